/*
 * Lists the children of one media-browser node, whose id comes from the launching intent, plays a
 * tapped item through the media session, and keeps a mini player bar and an expandable now-playing
 * sheet in step with the current track. onStart connects a MediaBrowserCompat to MusicService.
 * onConnected turns the session token into a MediaControllerCompat, attaches it to the activity,
 * registers the controller callback and subscribes to the parent node, whose loaded children
 * replace the adapter's list. Metadata and playback-state changes update the mini bar and are then
 * passed to the NowPlayingHandler through updateBottomSheet. That handler exists only after the
 * sheet is first opened, and the queue list inside the sheet is built on the first pullUp call.
 */
package com.lanbetia.musicplayer.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.adapter.CurrentSongListAdapter;
import com.lanbetia.musicplayer.java.LogHelper;
import com.lanbetia.musicplayer.java.NowPlayingHandler;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.java.StoreImage;
import com.lanbetia.musicplayer.service.MusicService;
import com.lanbetia.musicplayer.util.MusicUtils;
import com.lanbetia.musicplayer.view.LockBottomSheetBehavior;
import com.lanbetia.musicplayer.view.PlayPauseView;

import java.util.ArrayList;
import java.util.List;

public class AlbumSongsActivity extends AppCompatActivity implements NowPlayingHandler.ImagePulled {

    private final String TAG = AlbumSongsActivity.class.getSimpleName();
    Toolbar toolbar;
    RecyclerView mRecyclerView;
    ImageView toolBarImageView;
    private MediaBrowserCompat mMediaBrowser;
    Adapter mAdapter;
    Context c;
    /**
     * Media id of the node to browse, read from the "__PARENT_ITEM" extra; onConnected subscribes
     * with it, so a missing extra leaves this null when the subscription is made.
     */
    String mParentItem;
    TextView title, artist;
    ImageView image;
    public View playcontrols;
    PlayPauseView mPlayPause;
    LinearLayoutManager linearLayoutManager;
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Mirrors whether the main sheet was opened through openBottomSheet; the drag callback snaps
     * back to this state, and onConnected passes it to MusicUtils.updateNowPlaying.
     */
    boolean isbottomSheetExpanded;
    RelativeLayout relativeLayout;
    LinearLayout content, currentSongsList;
    NowPlayingHandler mNowPlayingHandler;
    /**
     * Second sheet, over the current-songs list, built with LockBottomSheetBehavior; a back press
     * collapses it before the main sheet.
     */
    BottomSheetBehavior queuedSongs;
    CurrentSongListAdapter currentSongListAdapter;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_songs);
        c = this;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        MusicUtils.updateActionbarText(this, getIntent().getStringExtra("title"));
        toolBarImageView = findViewById(R.id.music_bitmap);
        // The toolbar image is read under the key "saved_image"; when no bitmap is returned, the
        // image view keeps whatever its layout gives it.
        Bitmap bitmap = StoreImage.getInstance().getBitmap("saved_image", c);
        if (bitmap != null) {
            toolBarImageView.setImageBitmap(bitmap);
        }
        currentSongsList = findViewById(R.id.current_songs);
        recyclerView = findViewById(R.id.playqueue);
        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        image = findViewById(R.id.album_art);
        playcontrols = findViewById(R.id.play_controls);
        // The album art and the content area both open the same sheet; neither tap toggles it
        // closed.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBottomSheet();
            }
        });
        content = findViewById(R.id.content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBottomSheet();
            }
        });
        mRecyclerView = findViewById(R.id.recycler_view);
        mPlayPause = findViewById(R.id.play_pause);
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pausePlay();
            }
        });
        mParentItem = getIntent().getStringExtra("__PARENT_ITEM");
        // The adapter starts empty and is filled only when the subscription made in onConnected
        // delivers children.
        mAdapter = new Adapter(this, new ArrayList<MediaBrowserCompat.MediaItem>());
        // The browser is only built here; onStart connects it and onStop disconnects it, so the
        // list is fetched again on each start.
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                mConnectionCallbacks, null);
        mRecyclerView.setAdapter(mAdapter);
        linearLayoutManager = new LinearLayoutManager(c);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        relativeLayout = findViewById(R.id.pageView);
        // Making the sheet clickable lets it consume touches, so taps on it do not fall through to
        // the list underneath.
        relativeLayout.setClickable(true);
        isbottomSheetExpanded = false;
        bottomSheetBehavior = BottomSheetBehavior.from(relativeLayout);
        queuedSongs = LockBottomSheetBehavior.from(currentSongsList);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Dragging is blocked: snap back to the current expanded/collapsed state
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    if (isbottomSheetExpanded) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses unwind from the innermost layer: the queue sheet first, then the main
        // sheet, and only when both are collapsed does the default back action run.
        if (queuedSongs.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mNowPlayingHandler.songListCollapsed();
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            closeBottomSheet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // There is no controller if the browser never connected, hence the null check. The
        // callback is removed before disconnecting, so a stopped activity's views get no more
        // updates.
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
        if (controllerCompat != null) {
            controllerCompat.unregisterCallback(controllerCallback);
        }
        mMediaBrowser.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNowPlayingHandler != null) mNowPlayingHandler.onDestroy();
        mMediaBrowser.disconnect();
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {

                    // The steps are ordered so that the controller is attached to the activity
                    // before anything else runs. getMediaController(this) returns it from then on,
                    // and pausePlay, openBottomSheet, onMediaItemSelected and updateBottomSheet
                    // all depend on that.
                    MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();

                    try {
                        MediaControllerCompat mediaController =
                                new MediaControllerCompat(c, token);
                        MediaControllerCompat.setMediaController(AlbumSongsActivity.this, mediaController);
                        mediaController
                                .registerCallback(controllerCallback);
                        mMediaBrowser.subscribe(mParentItem, mSubscriptionCallback);
                        // Brings the mini bar up to date right away rather than waiting for the
                        // first metadata or state change.
                        MusicUtils.updateNowPlaying((Activity) c, mediaController, isbottomSheetExpanded);
                    } catch (RemoteException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                // Suspension and failure are not handled. After a failed connect no controller is
                // ever set, so pausePlay and openBottomSheet do nothing.
                @Override
                public void onConnectionSuspended() {
                }

                @Override
                public void onConnectionFailed() {
                }
            };

    /**
     * Runs only while registered, from onConnected until onStop. Each change refreshes the mini
     * bar and then forwards the controller's current values to the now-playing sheet.
     */
    MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            title.setText(metadata.getDescription().getTitle());
            artist.setText(metadata.getDescription().getSubtitle());
            Bitmap bitmap = metadata.getDescription().getIconBitmap();
            // Tracks with no embedded art show the unknown-album drawable.
            if (bitmap == null) {
                image.setImageDrawable(getResources().getDrawable(R.drawable.albumart_mp_unknown));
            } else {
                image.setImageBitmap(bitmap);
            }
            updateBottomSheet();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The view is toggled only when its isPlay() disagrees with the new state. For
            // example, a PLAYING state with isPlay() true toggles once and sets the pause
            // description, and a second PLAYING callback changes nothing. Every state other than
            // PLAYING (paused, stopped, buffering, none) takes the else branch.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                if (mPlayPause.isPlay()) {
                    mPlayPause.toggle();
                    mPlayPause.setContentDescription(c.getString(R.string.btn_pause));
                }
            } else {
                if (!mPlayPause.isPlay()) {
                    mPlayPause.toggle();
                    mPlayPause.setContentDescription(c.getString(R.string.btn_play));
                }
            }
            updateBottomSheet();
        }
    };

    MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId,
                                             List<MediaBrowserCompat.MediaItem> children) {
                    super.onChildrenLoaded(parentId, children);
                    // The children are copied into a new ArrayList because setItems takes that
                    // type. The adapter clears and refills its own list, so each load replaces the
                    // rows rather than appending to them.
                    ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<>();
                    for (MediaBrowserCompat.MediaItem item : children) {
                        list.add(item);
                    }
                    mAdapter.setItems(list);
                }
            };

    /**
     * Row adapter for the browsed children. It owns its item list, and a row tap sends the whole
     * list to MusicUtils.changeQueue before the tapped item is played.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        /**
         * Decoded once for each adapter; it is shown for items with no icon and is also passed to
         * resizeBitmap with items that have one.
         */
        private final Bitmap mDefaultAlbumIcon;

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView subtitle, title;
            ImageView image;

            public ViewHolder(View view) {
                super(view);
                this.subtitle = view.findViewById(R.id.description);
                this.title = view.findViewById(R.id.title);
                this.image = view.findViewById(R.id.image);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap while layout is pending has no position and is dropped.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The full current list is handed to MusicUtils.changeQueue before the
                        // play request is sent for the tapped row.
                        MusicUtils.changeQueue(getItems());
                        MediaBrowserCompat.MediaItem mediaItem = items.get(getAdapterPosition());
                        onMediaItemSelected(mediaItem, getAdapterPosition());
                        // The mini controls may be hidden until something is picked, so a
                        // selection always makes them visible.
                        playcontrols.setVisibility(View.VISIBLE);
                        updateBottomSheet();
                    }
                });
            }
        }

        /**
         * Live list backing the rows; getItems returns this same object, not a copy.
         */
        private ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();

        public Adapter(Context context, ArrayList<MediaBrowserCompat.MediaItem> list) {
            mDefaultAlbumIcon =
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_art);
            // The constructor copies the given list, so later changes to the caller's list do not
            // reach the adapter.
            items.addAll(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.subtitle.setText(items.get(position).getDescription().getSubtitle());
            holder.title.setText(items.get(position).getDescription().getTitle());
            Bitmap bitmap = items.get(position).getDescription().getIconBitmap();
            if (bitmap == null) {
                holder.image.setImageBitmap(mDefaultAlbumIcon);
            } else {
                // Items with art are passed through MusicUtils.resizeBitmap along with the default
                // icon; items without art show the default directly.
                holder.image.setImageBitmap(MusicUtils.resizeBitmap(bitmap,
                        mDefaultAlbumIcon));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Clears the list and refills it, then redraws every row with notifyDataSetChanged, since
         * no finer-grained change notice is sent.
         */
        public void setItems(ArrayList<MediaBrowserCompat.MediaItem> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Returns the live list; changing it alters what the adapter shows without any change
         * notice.
         */
        public ArrayList<MediaBrowserCompat.MediaItem> getItems() {
            return items;
        }
    }

    /**
     * The list is filled only by the subscription made in onConnected, after the controller is
     * attached, so a row tap finds a controller here. Playable items go to playFromUri with a
     * bundle built from the item and its row position. Browsable-only items are ignored without a
     * log, and items that are neither are logged as a warning.
     */
    public void onMediaItemSelected(MediaBrowserCompat.MediaItem item, int position) {
        if (item.isPlayable()) {
            Bundle bundle = MusicUtils.getMetadataBundle(item, position);
            MediaControllerCompat.getMediaController(AlbumSongsActivity.this).getTransportControls()
                    .playFromUri(item.getDescription().getMediaUri(), bundle);
        } else if (!item.isBrowsable()) {
            LogHelper.w(TAG, "Ignoring MediaItem that is neither browsable nor playable: ",
                    "mediaId=", item.getMediaId());
        }
    }

    private void pausePlay() {
        // Until the browser connects there is no controller, and the tap does nothing.
        if (MediaControllerCompat.getMediaController(AlbumSongsActivity.this) == null) return;
        // Only PLAYING leads to pause; any other state, including stopped or buffering, sends
        // play.
        if (MediaControllerCompat.getMediaController(AlbumSongsActivity.this).getPlaybackState().getState() ==
                PlaybackStateCompat.STATE_PLAYING) {
            MediaControllerCompat.getMediaController(AlbumSongsActivity.this).getTransportControls().pause();
        } else {
            MediaControllerCompat.getMediaController(AlbumSongsActivity.this).getTransportControls().play();
        }
    }

    /**
     * The NowPlayingHandler is created and initialized on the first open and reused after that.
     * Until then, updateBottomSheet does nothing. Until the browser connects, the sheet stays shut.
     */
    private void openBottomSheet() {
        if (MediaControllerCompat.getMediaController(this) == null) return;
        if (mNowPlayingHandler == null) {
            mNowPlayingHandler = new NowPlayingHandler(this);
            mNowPlayingHandler.initialize();
        }
        // The handler is told the song list is showing before the mini controls are hidden and the
        // sheet expands; closeBottomSheet reverses the visibility and flag changes but keeps the
        // handler.
        mNowPlayingHandler.songListVisible();
        playcontrols.setVisibility(View.GONE);
        currentSongsList.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        isbottomSheetExpanded = true;
    }

    /**
     * Collapses the main sheet and shows the mini controls again; mNowPlayingHandler is kept and
     * reused on the next open.
     */
    private void closeBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        playcontrols.setVisibility(View.VISIBLE);
        currentSongsList.setVisibility(View.GONE);
        isbottomSheetExpanded = false;
    }

    @Override
    public void pullUp() {
        // The first call builds the queue adapter with the current queue items and the handler,
        // then sets its layout manager and animator. Later calls only swap in fresh queue items.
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
        // Only collapses the queue sheet; its adapter and items are kept for the next pullUp.
        queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Reads metadata and state from the controller instead of taking them as arguments, so a row
     * tap can call it with nothing in hand. Until the sheet has first been opened the handler is
     * null and nothing is forwarded.
     */
    void updateBottomSheet() {
        MediaMetadataCompat metadataCompat = MediaControllerCompat.getMediaController(AlbumSongsActivity.this).getMetadata();
        PlaybackStateCompat playbackStateCompat = MediaControllerCompat.getMediaController(AlbumSongsActivity.this).getPlaybackState();
        if (mNowPlayingHandler != null) {
            mNowPlayingHandler.onMetadataChanged(metadataCompat);
        }
        if (mNowPlayingHandler != null) {
            mNowPlayingHandler.onPlaybackStateChanged(playbackStateCompat);
        }
    }
}
