package com.lanbetia.musicplayer.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.activity.MusicActivity;
import com.lanbetia.musicplayer.adapter.SongAdapter;
import com.lanbetia.musicplayer.java.MediaIDHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks tab: every song, in a list.
 */
public class SongsFragment extends Fragment {
    private SongAdapter adapter;

    public static SongsFragment newInstance() {
        return new SongsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new SongAdapter(getActivity(), R.layout.artist_album, new ArrayList<>());
        list.setAdapter(adapter);
        subscribe();
        return list;
    }

    /**
     * Loads the list again from MusicService; pages that are not shown are left.
     */
    public void subscribe() {
        if (!isAdded()) {
            return;
        }
        ((MusicActivity) getActivity()).subscribe(MediaIDHelper.MEDIA_ID_TRACKS, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                adapter.setItems(new ArrayList<>(children));
            }
        });
    }
}
