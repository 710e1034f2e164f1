/*
 * Base for the library tabs. Each subclass names the browse id it shows and how to take its items.
 * subscribe asks the host MusicActivity to load that id, and every result is copied into a new
 * list for setItems.
 */
package com.lanbetia.musicplayer.fragments;

import android.support.v4.media.MediaBrowserCompat;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanbetia.musicplayer.activity.MusicActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of MusicActivity: it shows the children of MusicService's root for its kind.
 */
abstract class LibraryFragment extends Fragment {
    /**
     * The browse id whose children this tab lists.
     */
    abstract String root();

    /**
     * Receives each loaded page; called again whenever the service reports the id changed.
     */
    abstract void setItems(ArrayList<MediaBrowserCompat.MediaItem> items);

    /**
     * Loads the page again from MusicService; pages that are not shown are left.
     */
    public void subscribe() {
        // A detached fragment has no activity to subscribe through, so the call does nothing.
        if (!isAdded()) {
            return;
        }
        ((MusicActivity) getActivity()).subscribe(root(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                // The children are copied into a new ArrayList because setItems takes that type.
                setItems(new ArrayList<>(children));
            }
        });
    }
}
