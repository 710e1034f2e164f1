/*
 * Lists the media items under one parent ID of the media browser and keeps a mini player and a
 * now-playing sheet in step with playback. The parent ID comes from the intent; the browser
 * connects to MusicService in onStart, and onConnected then installs a MediaControllerCompat on
 * the activity and subscribes to that parent. The subscription callback fills ArtistSongAdapter.
 * The controller callback refreshes the title, artist, art and play/pause button, then passes the
 * same data to NowPlayingHandler through updateBottomSheet. Two bottom sheets are nested: the
 * outer now-playing page and the inner queue list, which the back button collapses before the
 * outer one.
 */
package com.lanbetia.musicplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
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
import android.widget.BaseAdapter;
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
import com.lanbetia.musicplayer.adapter.ArtistSongAdapter;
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

public class ArtistSongsActivity extends AppCompatActivity implements NowPlayingHandler.ImagePulled {
    private final String TAG = ArtistSongsActivity.class.getSimpleName();

    RecyclerView mRecyclerView;
    PlayPauseView mPlayPause;
    /**
     * Media ID whose children are listed; it is read from the "__PARENT_ITEM" extra and passed to
     * subscribe once the browser connects.
     */
    String mParentItem;
    ArtistSongAdapter mArtistSongAdapter;
    private MediaBrowserCompat mMediaBrowser;
    LinearLayout content;
    ImageView toolBarImageView;
    LinearLayout currentSongsList;
    RecyclerView recyclerView;
    NowPlayingHandler mNowPlayingHandler;
    BottomSheetBehavior queuedSongs;
    BottomSheetBehavior bottomSheetBehavior;
    RelativeLayout relativeLayout;
    /**
     * Records whether openBottomSheet or closeBottomSheet ran last. The drag callback snaps the
     * outer sheet back to this state, and onConnected passes it to MusicUtils.updateNowPlaying.
     */
    boolean isbottomSheetExpanded;
    public View playcontrols;
    TextView title, artist;
    ImageView image;
    /**
     * Holds this activity as a Context for the anonymous callbacks, where "this" is the callback
     * object.
     */
    Context c;
    CurrentSongListAdapter currentSongListAdapter;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_songs);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        c = this;

        toolBarImageView = findViewById(R.id.music_bitmap);
        // The header shows the bitmap StoreImage holds under "saved_image"; when that is null the
        // layout's own image stays.
        Bitmap bitmap = StoreImage.getInstance().getBitmap("saved_image", c);
        if (bitmap != null) {
            toolBarImageView.setImageBitmap(bitmap);
        }
        MusicUtils.updateActionbarText(this, getIntent().getStringExtra("title"));

        currentSongsList = findViewById(R.id.current_songs);
        recyclerView = findViewById(R.id.playqueue);
        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        image = findViewById(R.id.album_art);
        playcontrols = findViewById(R.id.play_controls);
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
        // The adapter starts empty and is filled only when onChildrenLoaded delivers the parent's
        // children.
        mArtistSongAdapter = new ArtistSongAdapter(this, new ArrayList<MediaBrowserCompat.MediaItem>());
        // The browser is only built here; it connects in onStart, and onConnected does the rest of
        // the setup.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallbacks,
                null); // optional Bundle
        mRecyclerView.setAdapter(mArtistSongAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        relativeLayout = findViewById(R.id.pageView);
        relativeLayout.setClickable(true);
        isbottomSheetExpanded = false;

        // initializing the bottomsheet
        bottomSheetBehavior = BottomSheetBehavior.from(relativeLayout);
        // The queue sheet changes state only through pullUp, pullDown and the back button.
        queuedSongs = LockBottomSheetBehavior.from(currentSongsList);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Any drag is undone at once by resetting the state that isbottomSheetExpanded
                // records, so only openBottomSheet and closeBottomSheet move the outer sheet. For
                // example, dragging a collapsed sheet reports STATE_DRAGGING, and the flag is
                // false, so it is set back to STATE_COLLAPSED.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    if (isbottomSheetExpanded)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    else
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    //handle backpressed
    @Override
    public void onBackPressed() {
        // Back works from the innermost layer out: an expanded queue list collapses first, then an
        // expanded now-playing page, and only when both are shut does the activity handle back
        // itself.
        if (queuedSongs.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mNowPlayingHandler.songListCollapsed();
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            closeBottomSheet();
        } else
            super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting is asynchronous; the controller and subscription exist only after
        // mConnectionCallbacks.onConnected runs.
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is null when the browser never connected, so the callback is unregistered
        // only if one was set.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(controllerCallback);
        }
        mMediaBrowser.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler exists only if the sheet was opened at least once.
        if (mNowPlayingHandler != null) mNowPlayingHandler.onDestroy();
        mMediaBrowser.disconnect();
    }

    /**
     * A playable item starts playback of its URI, with a bundle that MusicUtils builds from the
     * item and its list position. A browsable item that is not playable does nothing here, and an
     * item that is neither only logs a warning.
     */
    public void onMediaItemSelected(MediaBrowserCompat.MediaItem item, int position) {
        if (item.isPlayable()) {
            Bundle bundle = MusicUtils.getMetadataBundle(item, position);
            MediaControllerCompat.getMediaController(this).getTransportControls().
                    playFromUri(item.getDescription().getMediaUri(), bundle);
        } else if (!item.isBrowsable()) {
            LogHelper.w(TAG, "Ignoring MediaItem that is neither browsable nor playable: ",
                    "mediaId=", item.getMediaId());
        }
    }

    // methods to handle pause and play functionality
    private void pausePlay() {
        // Every state other than STATE_PLAYING, including paused, stopped and buffering, sends
        // play. Until the browser connects there is no controller, and the tap does nothing.
        if (MediaControllerCompat.getMediaController(this) == null) return;
        if (MediaControllerCompat.getMediaController(this).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
            MediaControllerCompat.getMediaController(this).getTransportControls().pause();
        } else MediaControllerCompat.getMediaController(this).getTransportControls().play();
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    // The session token can be read only once the browser is connected, which is
                    // why the controller is built here rather than in onCreate.
                    MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();

                    try {
                        MediaControllerCompat mediaController = new MediaControllerCompat(c, token);
                        // Attaching the controller to the activity is what lets
                        // getMediaController(this) in pausePlay, openBottomSheet,
                        // onMediaItemSelected and updateBottomSheet find it.
                        MediaControllerCompat.setMediaController(ArtistSongsActivity.this, mediaController);

                        mediaController.registerCallback(controllerCallback);
                        // The children of mParentItem arrive later in
                        // mSubscriptionCallback.onChildrenLoaded.
                        mMediaBrowser.subscribe(mParentItem, mSubscriptionCallback);
                        MusicUtils.updateNowPlaying(ArtistSongsActivity.this, mediaController, isbottomSheetExpanded);
                        // This pushes the current metadata and state into the now-playing handler,
                        // if it already exists, so a reconnect does not leave it stale.
                        updateBottomSheet();
                    } catch (RemoteException e) {
                        // If the controller cannot be created it is never attached to the
                        // activity, so play/pause and sheet taps keep returning early.
                        Log.e(TAG, e.getMessage());
                    }
                }

                @Override
                public void onConnectionSuspended() {
                }

                @Override
                public void onConnectionFailed() {
                }
            };

    MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            title.setText(metadata.getDescription().getTitle());
            artist.setText(metadata.getDescription().getSubtitle());
            // Missing art falls back to the unknown-album drawable, so a new track never shows the
            // previous track's image.
            final Bitmap iconImage = metadata.getDescription().getIconBitmap();
            if (iconImage == null) {
                image.setImageDrawable(getResources().getDrawable(R.drawable.albumart_mp_unknown));
            } else {
                image.setImageBitmap(iconImage);
            }
            updateBottomSheet();

        }

        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            // The button is toggled only when its isPlay() state disagrees with the session, so
            // repeated callbacks do not flip it back. For example, a first STATE_PLAYING with
            // isPlay() true toggles it and sets the "pause" description; a second STATE_PLAYING
            // finds isPlay() false and leaves it alone. Every non-playing state counts as stopped.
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

    MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
            // The children are copied into a new list before they are handed to the adapter, which
            // gets one item per child in the browser's order.
            ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            for (MediaBrowserCompat.MediaItem item : children) {
                mediaItems.add(item);
            }
            mArtistSongAdapter.setItems(mediaItems);
        }
    };

    /**
     * A ListView adapter for rows with a title, subtitle and icon, which keeps its own copy of the
     * items it is given.
     */
    class ListAdapter extends BaseAdapter {
        ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        Context c;
        private final Bitmap mDefaultAlbumIcon;

        public ListAdapter(Context c, ArrayList<MediaBrowserCompat.MediaItem> i) {
            this.c = c;
            Resources resources = c.getResources();
            // Decoded once per adapter; it fills rows with no icon and is passed to
            // MusicUtils.resizeBitmap for rows that have one.
            mDefaultAlbumIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_default_art);
            items.addAll(i);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are just positions, so they change whenever setItems reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View row = null;
            // A new row is inflated only when there is no recycled view; a recycled row reuses the
            // ViewHolder stored in its tag, skipping the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                // inflating the row and binding its views to the holder
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.artist_list_item, parent, false);
                holder.subtitle = row.findViewById(R.id.description);
                holder.title = row.findViewById(R.id.title);
                holder.image = row.findViewById(R.id.image);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                row = convertView;
            }
            holder.subtitle.setText(items.get(position).getDescription().getSubtitle());
            holder.title.setText(items.get(position).getDescription().getTitle());
            final Bitmap iconImage = items.get(position).getDescription().getIconBitmap();
            if (iconImage == null) {
                // Each branch sets the image, so a recycled row never keeps the icon of the item
                // it showed before.
                holder.image.setImageBitmap(mDefaultAlbumIcon);
            } else {
                holder.image.setImageBitmap(MusicUtils.resizeBitmap(iconImage, mDefaultAlbumIcon));
            }

            return row;
        }

        public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
            // The list is cleared and refilled in place rather than replaced, so the object
            // getItems returned stays the adapter's live list.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public ArrayList<MediaBrowserCompat.MediaItem> getItems() {
            // Returns the adapter's own list, so changes made through it show up only after
            // notifyDataSetChanged.
            return items;
        }

        private class ViewHolder {
            TextView title;
            ImageView image;
            TextView subtitle;
        }
    }


    // functions to handle opening and closing of bottom sheet.
    private void openBottomSheet() {
        // Until the browser connects, the sheet stays shut.
        if (MediaControllerCompat.getMediaController(this) == null) return;
        //initialize now playing handler
        if (mNowPlayingHandler == null) {
            mNowPlayingHandler = new NowPlayingHandler(this);
            mNowPlayingHandler.initialize();
        }
        mNowPlayingHandler.songListVisible();
        // While the sheet is open, the mini player controls are hidden and the queue container is
        // shown; closeBottomSheet reverses both.
        playcontrols.setVisibility(View.GONE);
        currentSongsList.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        isbottomSheetExpanded = true;
    }

    private void closeBottomSheet() {
        // Closing the outer sheet leaves the queue sheet's own state as it is.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        playcontrols.setVisibility(View.VISIBLE);
        currentSongsList.setVisibility(View.GONE);
        isbottomSheetExpanded = false;
    }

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
        // Only the queue sheet collapses; the outer now-playing page stays open.
        queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }


    void updateBottomSheet() {
        // Reads the latest metadata and state from the controller rather than from callback
        // arguments; its callers run only after onConnected has attached a controller.
        MediaMetadataCompat metadata = MediaControllerCompat.getMediaController(this).getMetadata();
        PlaybackStateCompat state = MediaControllerCompat.getMediaController(this).getPlaybackState();
        if (mNowPlayingHandler != null) {
            mNowPlayingHandler.onMetadataChanged(metadata);
        }

        if (mNowPlayingHandler != null) {
            mNowPlayingHandler.onPlaybackStateChanged(state);
        }


    }

}
