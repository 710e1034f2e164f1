/*
 * Shows the playing song full screen, driven by the MusicService session. onCreate builds the
 * views and a MediaBrowserCompat. onStart connects it and onStop disconnects it. On each
 * connection a controller is built, callbacks are registered, and a NowPlayingHandler is created
 * the first time. Metadata and playback state then flow from the session through
 * controllerCallback into the handler. The handler reaches back through ImagePulled to open or
 * close the queue sheet, which is filled from QueueManager.
 */
package com.lanbetia.musicplayer.activity;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.adapter.CurrentSongListAdapter;
import com.lanbetia.musicplayer.java.NowPlayingHandler;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.service.MusicService;
import com.lanbetia.musicplayer.util.MusicUtils;
import com.lanbetia.musicplayer.view.LockBottomSheetBehavior;

/**
 * Full-screen now playing: the now-playing and queue sheets, open, for the song given under
 * MusicActivity.EXTRA_CURRENT_MEDIA_DESCRIPTION until the session's own metadata arrives.
 */
public class NowPlayingActivity extends AppCompatActivity implements NowPlayingHandler.ImagePulled {
    private final String TAG = NowPlayingActivity.class.getSimpleName();
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Null until the first successful connection, then kept across later stop/start reconnections
     * so its views are initialized only once.
     */
    NowPlayingHandler mNowPlayingHandler;
    /**
     * Behaviour of the queue sheet. pullUp and pullDown set it, and onBackPressed reads it.
     */
    BottomSheetBehavior queuedSongs;
    /**
     * Built lazily on the first pullUp; later pulls only swap in the current queue.
     */
    CurrentSongListAdapter currentSongListAdapter;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        // The now-playing sheet opens expanded here rather than starting collapsed.
        BottomSheetBehavior.from(findViewById(R.id.pageView)).setState(BottomSheetBehavior.STATE_EXPANDED);
        View currentSongsList = findViewById(R.id.current_songs);
        currentSongsList.setVisibility(View.VISIBLE);
        // Queue sheet behaviour, kept so pullUp, pullDown and back handling can drive it.
        queuedSongs = LockBottomSheetBehavior.from(currentSongsList);
        recyclerView = findViewById(R.id.playqueue);
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                mConnectionCallbacks, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        mMediaBrowser.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNowPlayingHandler != null) mNowPlayingHandler.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (queuedSongs.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mNowPlayingHandler.songListCollapsed();
        } else {
            super.onBackPressed();
        }
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    try {
                        MediaControllerCompat mediaController =
                                new MediaControllerCompat(NowPlayingActivity.this, mMediaBrowser.getSessionToken());
                        MediaControllerCompat.setMediaController(NowPlayingActivity.this, mediaController);
                        mediaController.registerCallback(controllerCallback);
                        // The handler is created in the same call that registers
                        // controllerCallback, before that callback forwards anything to it.
                        if (mNowPlayingHandler == null) {
                            mNowPlayingHandler = new NowPlayingHandler(NowPlayingActivity.this);
                            mNowPlayingHandler.initialize();
                        }
                        // Before the session has metadata, the song description passed in the
                        // launching intent stands in until onMetadataChanged brings the real one.
                        if (mediaController.getMetadata() == null) {
                            mNowPlayingHandler.onMetadataChanged(MusicUtils.getMetadata(
                                    getIntent().getBundleExtra(MusicActivity.EXTRA_CURRENT_MEDIA_DESCRIPTION)));
                        } else {
                            mNowPlayingHandler.onMetadataChanged(mediaController.getMetadata());
                        }
                        // The current state is pushed once by hand, since controllerCallback only
                        // reports later changes.
                        mNowPlayingHandler.onPlaybackStateChanged(mediaController.getPlaybackState());
                    } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            };

    /**
     * Forwards every session change to mNowPlayingHandler. It is registered in onConnected and
     * unregistered in onStop.
     */
    MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mNowPlayingHandler.onMetadataChanged(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mNowPlayingHandler.onPlaybackStateChanged(state);
        }
    };

    @Override
    public void pullUp() {
        queuedSongs.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (currentSongListAdapter == null) {
            currentSongListAdapter = new CurrentSongListAdapter(this, QueueManager.getQueueItems(), mNowPlayingHandler);
            recyclerView.setAdapter(currentSongListAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        } else {
            currentSongListAdapter.setItems(QueueManager.getQueueItems());
        }
    }

    @Override
    public void pullDown() {
        queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
}
