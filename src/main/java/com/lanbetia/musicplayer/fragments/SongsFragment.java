/*
 * Lists every song of the library in a ListView. onCreateView builds the list with an empty
 * SongAdapter using the artist_album row layout and then subscribes. The playable items loaded for
 * MEDIA_ID_TRACKS arrive through setItems.
 */
package com.lanbetia.musicplayer.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.adapter.SongAdapter;
import com.lanbetia.musicplayer.java.MediaIDHelper;

import java.util.ArrayList;

/**
 * The tracks tab: every song, in a list.
 */
public class SongsFragment extends LibraryFragment {
    private SongAdapter adapter;

    public static SongsFragment newInstance() {
        return new SongsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // Starts empty; subscribe fills it once the service answers.
        adapter = new SongAdapter(getActivity(), R.layout.artist_album, new ArrayList<>());
        list.setAdapter(adapter);
        subscribe();
        return list;
    }

    @Override
    String root() {
        // MusicService lists every song for this id but, unlike MEDIA_ID_MUSICS_BY_SONG, never
        // makes that list the default queue.
        return MediaIDHelper.MEDIA_ID_TRACKS;
    }

    @Override
    void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
        adapter.setItems(items);
    }
}
