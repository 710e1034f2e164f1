/*
 * Hosts a four-tab music library with a mini player bar and connects to MusicService through a
 * MediaBrowserCompat. onStart connects the browser. onConnected then attaches a
 * MediaControllerCompat, subscribes to the song list and wires the play/pause button, and the
 * first loaded song seeds the bar when the session has no metadata yet. Session metadata and
 * playback-state changes refresh the bar and are passed on to a NowPlayingHandler, which is
 * created the first time the bar is tapped and calls pullUp/pullDown to show or hide the queue
 * sheet. The static currentMusic is shared between item selection, initPlayer and the play button.
 */
package com.lanbetia.musicplayer.activity;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.adapter.CurrentSongListAdapter;
import com.lanbetia.musicplayer.adapter.PagerAdapter;
import com.lanbetia.musicplayer.databinding.ActivityMusicBinding;
import com.lanbetia.musicplayer.fragments.AlbumFragment;
import com.lanbetia.musicplayer.fragments.ArtistFragment;
import com.lanbetia.musicplayer.fragments.GenresFragment;
import com.lanbetia.musicplayer.fragments.SongsFragment;
import com.lanbetia.musicplayer.java.LogHelper;
import com.lanbetia.musicplayer.java.NowPlayingHandler;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.service.MusicService;
import com.lanbetia.musicplayer.util.MusicUtils;
import com.lanbetia.musicplayer.view.LockBottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends AppCompatActivity implements NowPlayingHandler.ImagePulled {
    public static final String EXTRA_START_FULLSCREEN =
            "com.lanbetia.musicplayer.EXTRA_START_FULLSCREEN";

    public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION =
            "com.lanbetia.musicplayer.CURRENT_MEDIA_DESCRIPTION";

    /**
     * Log tag derived from this class, used by the error and warning log calls below.
     */
    String TAG = LogHelper.makeLogTag(MusicActivity.class);

    /**
     * Titles of the four action bar tabs, filled by setTabs; index i is both the tab position and
     * the ViewPager page it selects.
     */
    public final String[] tabs = new String[4];
    /**
     * Behavior of the now-playing page sheet, opened by taps on the bar and closed by back or tab
     * selection.
     */
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Built on the first pullUp and reused afterwards, with only its items replaced.
     */
    CurrentSongListAdapter currentSongListAdapter;
    /**
     * Behavior of the queue list sheet, expanded by pullUp and collapsed by pullDown, back and tab
     * selection.
     */
    BottomSheetBehavior queuedSongs;
    ActivityMusicBinding binding = null;
    ActionBar actionBar;
    PagerAdapter pagerAdapter;
    /**
     * Stays null until openBottomSheet creates it, which is why most callers check it before use.
     */
    NowPlayingHandler mNowPlayingHandler;

    private MediaBrowserCompat mMediaBrowser;
    /**
     * Static, so it is shared by every instance and kept across activity recreation; set on item
     * selection or by initPlayer when the session has no metadata.
     */
    public static MediaBrowserCompat.MediaItem currentMusic;
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {

                    // The session token is only available once the connection exists, so the
                    // controller can be built no earlier than this callback.
                    MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();
                    try {
                        MediaControllerCompat mediaController = new MediaControllerCompat(
                                MusicActivity.this, token);
                        // Attaching the controller to the activity is what lets the later
                        // getMediaController(this) calls in this class return it.
                        MediaControllerCompat.setMediaController(MusicActivity.this, mediaController);

                        mediaController.registerCallback(controllerCallback);

                        // Song items for this root arrive in
                        // mSubscriptionCallback.onChildrenLoaded.
                        mMediaBrowser.subscribe("__BY_SONG__", mSubscriptionCallback);

                        buildTransportControls();
                    } catch (RemoteException e) {
                        // If building the controller fails, the subscription and button wiring are
                        // skipped.
                        Log.e(TAG, e.getMessage());
                    }
                }

                // Nothing is done on suspension or failure, so the splash screen stays visible.
                @Override
                public void onConnectionSuspended() {
                }

                @Override
                public void onConnectionFailed() {
                }
            };

    /**
     * Mirrors session changes into the mini player, then forwards them to the now-playing handler
     * once it exists.
     */
    MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            binding.playControls.title.setText(metadata.getDescription().getTitle());
            binding.playControls.artist.setText(metadata.getDescription().getSubtitle());

            // The icon bitmap may be absent; the placeholder album art is shown instead.
            Bitmap albumArt = metadata.getDescription().getIconBitmap();
            if (albumArt != null) {
                binding.playControls.albumArt.setImageBitmap(albumArt);
            } else {
                binding.playControls.albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_mp_unknown));
            }

            if (mNowPlayingHandler != null) mNowPlayingHandler.onMetadataChanged(metadata);
        }


        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The button is toggled only when it disagrees with the state, so repeated callbacks
            // are harmless. Example: two PLAYING updates in a row; the first sees isPlay() true
            // and toggles, the second sees false and does nothing.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                if (binding.playControls.playPause.isPlay()) {
                    binding.playControls.playPause.toggle();
                    binding.playControls.playPause.setContentDescription(getString(R.string.btn_pause));
                }
            } else {
                // Every state other than PLAYING, such as paused, stopped or buffering, shows the
                // play side of the button.
                if (!binding.playControls.playPause.isPlay()) {
                    binding.playControls.playPause.toggle();
                    binding.playControls.playPause.setContentDescription(getString(R.string.btn_play));
                }
            }
            if (mNowPlayingHandler != null) mNowPlayingHandler.onPlaybackStateChanged(state);
        }
    };

    MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            // The first load reveals the UI that onCreate kept hidden behind the splash, including
            // the action bar.
            binding.splash.setVisibility(View.GONE);
            binding.viewpager.setVisibility(View.VISIBLE);
            binding.playControls.getRoot().setVisibility(View.VISIBLE);
            actionBar.show();
            try {
                // With an empty child list songs.get(0) throws, which the catch below turns into a
                // toast and a log entry.
                ArrayList<MediaBrowserCompat.MediaItem> songs = new ArrayList<>();
                for (MediaBrowserCompat.MediaItem mediaItem : children) {
                    songs.add(mediaItem);
                }
                // Only the first song is used, as the fallback content for the bar.
                initPlayer(songs.get(0));
            } catch (Throwable t) {
                Toast.makeText(MusicActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                LogHelper.e(MusicActivity.class.getSimpleName(), t.getMessage(), t);
            }
        }

        @Override
        public void onError(@NonNull String id) {
            LogHelper.e(TAG, " subscription onError, id=" + id);
            // On error the splash stays visible, since only onChildrenLoaded hides it.
            Toast.makeText(MusicActivity.this, R.string.error_loading_media, Toast.LENGTH_LONG).show();
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout to initialize our UI:
        binding = ActivityMusicBinding.inflate(getLayoutInflater());
        View rootView = binding.getRoot();
        setContentView(rootView);

        // Hook up volume controls to media volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must run before the tab loop below, which reads tabs[0..3].
        setTabs();
        binding.pageView.pageView.setClickable(true);
        queuedSongs = LockBottomSheetBehavior.from(binding.currentSongsList.getRoot());

        //init song details view
        bottomSheetBehavior = BottomSheetBehavior.from(binding.pageView.pageView);

        // Any drag snaps the page sheet back to expanded, so it can only be collapsed from code,
        // by back or tab selection.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // Tapping either the album art or the text area of the bar opens the now-playing sheet.
        binding.playControls.albumArt.setOnClickListener(view -> {
            openBottomSheet();
        });

        binding.playControls.content.setOnClickListener(view -> {
            openBottomSheet();
        });

        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), this);
        binding.viewpager.setAdapter(pagerAdapter);
        actionBar = getSupportActionBar();
        // Hidden until the song list has loaded; onChildrenLoaded shows it again.
        actionBar.hide();
        //Enable Tabs on Action Bar
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.setDisplayShowTitleEnabled(false);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(@NonNull ActionBar.Tab tab, @NonNull FragmentTransaction ft) {
                // With the page sheet open, both sheets are collapsed first and the page change is
                // posted 300 ms later on the main thread; the queue view is hidden again at that
                // point.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    binding.currentSongsList.getRoot().setVisibility(View.GONE);
                    if (mNowPlayingHandler != null) mNowPlayingHandler.songListCollapsed();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    new Handler().postDelayed(() -> {
                        binding.viewpager.setCurrentItem(tab.getPosition());
                        binding.currentSongsList.getRoot().setVisibility(View.GONE);
                    }, 300);
                } else binding.viewpager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(@NonNull ActionBar.Tab tab, @NonNull FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(@NonNull ActionBar.Tab tab, @NonNull FragmentTransaction ft) {
            }
        };

        // The bound 4 matches the length of tabs.
        for (int i = 0; i < 4; i++) {
            actionBar.addTab(actionBar.newTab().setText(tabs[i]).setTabListener(tabListener));
        }

        // Keeps the selected tab in step with swipes; selecting the tab runs onTabSelected, which
        // sets the same page again.
        binding.viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });
        // Init media service for playback
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallbacks, null);
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open layer first: the queue sheet, then the page sheet, and
        // only then the default action.
        if (queuedSongs.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mNowPlayingHandler.songListCollapsed();
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            closeBottomSheet();
        else super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reconnects, so onConnected runs again and repeats the subscription and button
        // wiring.
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is null if no connection ever completed, hence the check before
        // unregistering.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        mMediaBrowser.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the handler only if the bar was ever tapped.
        if (mNowPlayingHandler != null) mNowPlayingHandler.onDestroy();

        mMediaBrowser.disconnect();
    }

    private void setTabs() {
        tabs[0] = getString(R.string.tracks_title);
        tabs[1] = getString(R.string.sort_by_album);
        tabs[2] = getString(R.string.sort_by_artist);
        tabs[3] = getString(R.string.browse_genres);
    }


    /**
     * Lets callers outside the activity use the shared browser connection.
     */
    public MediaBrowserCompat getmMediaBrowser() {
        return mMediaBrowser;
    }

    /**
     * Needs a connected controller. Playable items start playback from their URI with a metadata
     * bundle built from the item and its list position; browsable items pass silently, and
     * anything else is only logged.
     */
    public void onMediaItemSelected(MediaBrowserCompat.MediaItem item, int position) {
        if (item.isPlayable()) {
            Bundle extras = MusicUtils.getMetadataBundle(item, position);
            // Remembered so the play button can restart this item when the session state is NONE.
            currentMusic = item;
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .playFromUri(item.getDescription().getMediaUri(), extras);
        } else if (!item.isBrowsable()) {
            LogHelper.w(TAG, "Ignoring MediaItem that is neither browsable nor playable: ", "mediaId=", item.getMediaId());
        }
    }

    /**
     * Syncs the bar with the session at subscription time. The session's own metadata wins; only
     * when it is null does the given item fill the bar and become currentMusic.
     */
    private void initPlayer(MediaBrowserCompat.MediaItem item) {
        MediaMetadataCompat metadata = MediaControllerCompat.getMediaController(this).getMetadata();
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(this).getPlaybackState();

        // On the very first load the handler is usually still null; after a restart it may already
        // exist and is refreshed here.
        if (mNowPlayingHandler != null) mNowPlayingHandler.onMetadataChanged(metadata);
        if (mNowPlayingHandler != null) mNowPlayingHandler.onPlaybackStateChanged(state);

        // A null state leaves the button as it is.
        if (state != null) {
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                if (binding.playControls.playPause.isPlay()) {
                    binding.playControls.playPause.toggle();
                    binding.playControls.playPause.setContentDescription(getString(R.string.btn_pause));
                }
            } else {
                if (!binding.playControls.playPause.isPlay()) {
                    binding.playControls.playPause.toggle();
                    binding.playControls.playPause.setContentDescription(getString(R.string.btn_play));
                }
            }
        }

        MediaDescriptionCompat description;

        // Example: on a fresh launch with nothing loaded, metadata is null, so the first song's
        // title, subtitle and icon fill the bar.
        if (metadata != null) {
            description = metadata.getDescription();
        } else {
            currentMusic = item;
            description = item.getDescription();
        }
        binding.playControls.title.setText(description.getTitle());
        binding.playControls.artist.setText(description.getSubtitle());

        Bitmap albumArt = description.getIconBitmap();
        if (albumArt != null) {
            binding.playControls.albumArt.setImageBitmap(albumArt);
        } else binding.playControls.albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_mp_unknown));
    }

    /**
     * Each click reads the live state. NONE with a remembered item starts it from its URI at
     * position 0, PLAYING pauses, and any other state calls play().
     */
    private void buildTransportControls() {
        binding.playControls.playPause.setOnClickListener(view -> {
            int pbState = MediaControllerCompat.getMediaController(MusicActivity.this).getPlaybackState().getState();
            if (pbState == PlaybackStateCompat.STATE_NONE) {
                if (currentMusic != null) {
                    Bundle extras = MusicUtils.getMetadataBundle(currentMusic, 0);
                    MediaControllerCompat.getMediaController(MusicActivity.this).getTransportControls()
                            .playFromUri(currentMusic.getDescription().getMediaUri(), extras);
                }
            } else if (pbState == PlaybackStateCompat.STATE_PLAYING) {
                MediaControllerCompat.getMediaController(MusicActivity.this).getTransportControls().pause();
            } else MediaControllerCompat.getMediaController(MusicActivity.this).getTransportControls().play();
        });

        // controllerCallback is registered again here on the same controller after onConnected's
        // registration.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);

        // Register a Callback to stay in sync
        mediaController.registerCallback(controllerCallback);
    }

    /**
     * Unsubscribing first makes the given callback receive a fresh load even if the id was already
     * subscribed.
     */
    public void subscribe(String serviceId, MediaBrowserCompat.SubscriptionCallback subscribeCB) {
        mMediaBrowser.unsubscribe(serviceId);
        mMediaBrowser.subscribe(serviceId, subscribeCB);
    }

    /**
     * The handler is built and initialized once, on the first open; songListVisible is called on
     * every open.
     */
    private void openBottomSheet() {
        //initializing bottomsheet that shows current playlist
        if (mNowPlayingHandler == null) {
            mNowPlayingHandler = new NowPlayingHandler(this);
            mNowPlayingHandler.initialize();
        }
        mNowPlayingHandler.songListVisible();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        binding.currentSongsList.getRoot().setVisibility(View.VISIBLE);
    }

    /**
     * Undoes openBottomSheet: collapses the page sheet, hides the queue view and informs the
     * handler.
     */
    private void closeBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        binding.currentSongsList.getRoot().setVisibility(View.GONE);
        mNowPlayingHandler.songListCollapsed();
    }

    /**
     * Called back through NowPlayingHandler.ImagePulled. The first call builds the queue adapter
     * from QueueManager's items and the handler; later calls only swap in the current items.
     */
    @Override
    public void pullUp() {
        queuedSongs.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (currentSongListAdapter == null) {
            currentSongListAdapter = new CurrentSongListAdapter(this, QueueManager.getQueueItems(), mNowPlayingHandler);
            binding.currentSongsList.playqueue.setAdapter(currentSongListAdapter);
            binding.currentSongsList.playqueue.setLayoutManager(new LinearLayoutManager(this));
            binding.currentSongsList.playqueue.setItemAnimator(new DefaultItemAnimator());
        } else currentSongListAdapter.setItems(QueueManager.getQueueItems());
    }

    /**
     * Only the queue sheet is collapsed; the page sheet stays as it is.
     */
    @Override
    public void pullDown() {
        queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Asks the service to delete the song through the custom action, passing the id under
     * "music_id". Each tab fragment the pager adapter has created then resubscribes to reload its
     * list; fragments not yet created are skipped.
     */
    public void deleteMusic(String id) {
        Bundle extras = new Bundle();
        extras.putString("music_id", id);
        MediaControllerCompat.getMediaController(MusicActivity.this)
                .getTransportControls().sendCustomAction("custom_action_delete", extras);

        SongsFragment songs = pagerAdapter.getSongsFragment();
        if (songs != null) songs.subscribe();

        AlbumFragment album = pagerAdapter.getAlbumFragment();
        if (album != null) album.subscribe();

        GenresFragment genres = pagerAdapter.getGenresFragment();
        if (genres != null) genres.subscribe();

        ArtistFragment artist = pagerAdapter.getArtistFragment();
        if (artist != null) artist.subscribe();
    }
}
