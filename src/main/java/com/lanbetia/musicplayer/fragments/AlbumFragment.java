/*
 * Shows MusicService's album groups as a two-column grid. onCreateView builds the list in code
 * with an empty adapter and then calls subscribe. LibraryFragment then loads the children of
 * root() and passes them to setItems, which refills the adapter.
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

import com.lanbetia.musicplayer.adapter.AlbumAdapter;
import com.lanbetia.musicplayer.java.MediaIDHelper;

import java.util.ArrayList;

/**
 * The albums tab: a grid of album cards.
 */
public class AlbumFragment extends LibraryFragment {
    private AlbumAdapter adapter;

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is created in code, so inflater and container are not used.
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The adapter starts empty and is assigned before subscribe, so setItems always finds it
        // when results arrive.
        adapter = new AlbumAdapter(getActivity(), new ArrayList<>());
        list.setAdapter(adapter);
        subscribe();
        return list;
    }

    @Override
    String root() {
        // MusicService answers this one-part id with one browsable item per album, sorted by
        // title.
        return MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM;
    }

    @Override
    void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
        adapter.setItems(items);
    }
}
