package com.lanbetia.musicplayer.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbetia.musicplayer.activity.MusicActivity;
import com.lanbetia.musicplayer.adapter.AlbumAdapter;
import com.lanbetia.musicplayer.java.MediaIDHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums tab: a grid of album cards.
 */
public class AlbumFragment extends Fragment {
    private AlbumAdapter adapter;

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(getActivity());
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new AlbumAdapter(getActivity(), new ArrayList<>());
        grid.setAdapter(adapter);
        subscribe();
        return grid;
    }

    /**
     * Loads the grid again from MusicService; pages that are not shown are left.
     */
    public void subscribe() {
        if (!isAdded()) {
            return;
        }
        ((MusicActivity) getActivity()).subscribe(MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                adapter.setItems(new ArrayList<>(children));
            }
        });
    }
}
