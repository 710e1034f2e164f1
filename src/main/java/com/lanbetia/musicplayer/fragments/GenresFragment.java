/*
 * Shows MusicService's genres as a plain ListView, one row per group. onCreateView creates the
 * list and an empty adapter and then subscribes. Each loaded result for root() replaces the
 * adapter's items through setItems.
 */
package com.lanbetia.musicplayer.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.lanbetia.musicplayer.adapter.GenresAdapter;
import com.lanbetia.musicplayer.java.MediaIDHelper;

import java.util.ArrayList;

/**
 * The genres tab: one row a genre.
 */
public class GenresFragment extends LibraryFragment {
    private GenresAdapter adapter;

    public static GenresFragment newInstance() {
        return new GenresFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // Built before subscribe, since setItems writes straight into it.
        adapter = new GenresAdapter(getActivity(), new ArrayList<>());
        list.setAdapter(adapter);
        subscribe();
        return list;
    }

    @Override
    String root() {
        // MusicService groups songs by genre id for this one-part id, titling each group with the
        // genre name.
        return MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE;
    }

    @Override
    void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
        adapter.setItems(items);
    }
}
