/*
 * Shows MusicService's artist groups as a two-column grid. onCreateView builds the list in code
 * with an empty adapter and then calls subscribe. The children loaded for root() arrive through
 * setItems, which refills the adapter each time the service reports the page changed.
 */
package com.lanbetia.musicplayer.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbetia.musicplayer.adapter.ArtistAdapter;
import com.lanbetia.musicplayer.java.MediaIDHelper;

import java.util.ArrayList;

/**
 * The artists tab: a grid of artist cards.
 */
public class ArtistFragment extends LibraryFragment {
    private ArtistAdapter adapter;

    public static ArtistFragment newInstance() {
        return new ArtistFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Created before subscribe so the first result has an adapter to fill.
        adapter = new ArtistAdapter(getActivity(), new ArrayList<>());
        list.setAdapter(adapter);
        subscribe();
        return list;
    }

    @Override
    String root() {
        // A one-part id, for which MusicService returns one browsable item per artist, with its
        // song count as subtitle.
        return MediaIDHelper.MEDIA_ID_MUSICS_BY_ARTIST;
    }

    @Override
    void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
        adapter.setItems(items);
    }
}
