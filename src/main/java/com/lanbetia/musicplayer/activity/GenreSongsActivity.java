/*
 * Lists the media items under a parent id taken from the launching intent and plays the one the
 * user taps, with a mini player and an expandable now-playing sheet. onStart connects a
 * MediaBrowserCompat to MusicService. On connect, a MediaControllerCompat is attached to the
 * activity, controllerCallback is registered and the parent id is subscribed. Loaded children fill
 * the RecyclerView adapter, and controller callbacks keep the title, artist, art and play/pause
 * view current. Tapping the mini player builds a NowPlayingHandler on first use; the handler calls
 * back through pullUp and pullDown to show or hide the queue sheet. Methods that read the
 * controller need the connection first: pausePlay and openBottomSheet return early without it, and
 * updateBottomSheet is only reached from callbacks that fire after it.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class GenreSongsActivity extends AppCompatActivity implements NowPlayingHandler.ImagePulled {
    private final String TAG = GenreSongsActivity.class.getSimpleName();
    RecyclerView mRecyclerView;
    /**
     * Media id read from the "__PARENT_ITEM" intent extra in onCreate and subscribed to each time
     * the browser connects.
     */
    String mParentItem;
    Adapter mAdapter;
    private MediaBrowserCompat mMediaBrowser;

    Toolbar toolbar;
    ImageView toolBarImageView;
    BottomSheetBehavior bottomSheetBehavior, queuedSongs;
    LinearLayout content, currentSongsList;
    RelativeLayout relativeLayout;
    CurrentSongListAdapter currentSongListAdapter;
    NowPlayingHandler mNowPlayingHandler;
    RecyclerView recyclerView;
    PlayPauseView mPlayPause;
    /**
     * True while the now-playing sheet is open. The drag callback uses it to pick the state to
     * snap back to, and onConnected passes it to MusicUtils.updateNowPlaying.
     */
    boolean isbottomSheetExpanded;


    ImageView image;
    TextView title, artist;
    View playcontrols;

    /**
     * The activity itself, set first thing in onCreate so the anonymous callbacks below have a
     * Context to use.
     */
    Context c;
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {

                    // The session token is only available once the browser has connected, which is
                    // why the controller is built here rather than in onCreate.
                    MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();

                    try {
                        MediaControllerCompat mediaController =
                                new MediaControllerCompat(c, token);
                        // Attaching the controller to the activity is what makes the later
                        // MediaControllerCompat.getMediaController(this) calls in pausePlay,
                        // openBottomSheet, updateBottomSheet and onStop return it instead of null.
                        MediaControllerCompat.setMediaController(GenreSongsActivity.this, mediaController);
                        mediaController.registerCallback(controllerCallback);
                        // Subscribing after the controller is attached means a playable item
                        // tapped from the loaded list already has transport controls to use.
                        mMediaBrowser.subscribe(mParentItem, mSubscriptionCallback);


                        // Fills the mini player from the session's current state right away, since
                        // controllerCallback only fires on later changes.
                        MusicUtils.updateNowPlaying((Activity) c, mediaController, isbottomSheetExpanded);
                        updateBottomSheet();

                    } catch (RemoteException e) {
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

            // Copies the new track's description into the mini player; a track without an icon
            // bitmap gets the unknown-album-art drawable instead.
            title.setText(metadata.getDescription().getTitle());
            artist.setText(metadata.getDescription().getSubtitle());
            Bitmap bitmap = metadata.getDescription().getIconBitmap();
            if (bitmap == null) {
                image.setImageDrawable(getResources().getDrawable(R.drawable.albumart_mp_unknown));
            } else {
                image.setImageBitmap(bitmap);
            }
            updateBottomSheet();

        }


        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {


            // isPlay() being true means the view is showing its play shape. Each branch toggles
            // only when the view disagrees with the session, so repeated callbacks with the same
            // state leave it unchanged; for example, STATE_PLAYING while the view shows play flips
            // it to pause and sets the pause description.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {

                if (mPlayPause.isPlay()) {
                    mPlayPause.toggle();
                    mPlayPause.setContentDescription(c.getString(R.string.btn_pause));
                }
            } else {
                if (!mPlayPause.isPlay()) { mPlayPause.toggle();
                    mPlayPause.setContentDescription(c.getString(R.string.btn_play));
                }
                updateBottomSheet();
            }
            // Forwards the new metadata and state to the now-playing handler, if it has been
            // created.
            updateBottomSheet();

        }


    };

    MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                                             @NonNull List<MediaBrowserCompat.MediaItem> children) {
                    super.onChildrenLoaded(parentId, children);
                    // Copies the children into an ArrayList because Adapter.setItems takes that
                    // type. setItems replaces the adapter's contents, so a repeated load does not
                    // append duplicates.
                    ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                    for (MediaBrowserCompat.MediaItem item : children) {
                        items.add(item);
                    }

                    mAdapter.setItems(items);


                }
            };

    /**
     * Wires the views and builds the adapter and the browser, but does not connect: connection
     * waits for onStart, so nothing from the session is shown yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_songs);
        c = this;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolBarImageView = findViewById(R.id.music_bitmap);
        // Reuses a bitmap stored under "saved_image" as the toolbar header; when none is stored,
        // the image from the layout stays.
        Bitmap bitmap = StoreImage.getInstance().getBitmap("saved_image", c);
        if (bitmap != null) {
            toolBarImageView.setImageBitmap(bitmap);
        }
        mRecyclerView = findViewById(R.id.recycler_view);
        currentSongsList = findViewById(R.id.current_songs);
        recyclerView = findViewById(R.id.playqueue);

        MusicUtils.updateActionbarText(this, getIntent().getStringExtra("title"));

        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        image = findViewById(R.id.album_art);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBottomSheet();
            }
        });

        playcontrols = findViewById(R.id.play_controls);
        content = findViewById(R.id.content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBottomSheet();
            }
        });
        mPlayPause = findViewById(R.id.play_pause);
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pausePlay();
            }
        });

        // If the extra is absent this is null, and that null is later passed to subscribe.
        mParentItem = getIntent().getStringExtra("__PARENT_ITEM");

        mAdapter = new Adapter(this, new ArrayList<MediaBrowserCompat.MediaItem>());

        // The connection callback is passed here; connect and disconnect happen in onStart and
        // onStop.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallbacks, null);


        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(c));


        relativeLayout = findViewById(R.id.pageView);
        relativeLayout.setClickable(true);
        isbottomSheetExpanded = false;
        // The queue sheet is only opened and closed through setState, in pullUp, pullDown and
        // onBackPressed.
        queuedSongs = LockBottomSheetBehavior.from(currentSongsList);
        bottomSheetBehavior = BottomSheetBehavior.from(relativeLayout);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // dragging is undone: the sheet snaps back to its current state
                if (newState==BottomSheetBehavior.STATE_DRAGGING)
                {
                    // The flag is used rather than getState because the sheet is already reporting
                    // STATE_DRAGGING at this point.
                    if (isbottomSheetExpanded){
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Back closes the innermost layer first: the queue sheet, then the now-playing sheet, and only
     * then the default back behaviour.
     */
    @Override
    public void onBackPressed(){
        if (queuedSongs.getState()==BottomSheetBehavior.STATE_EXPANDED) {
            queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // Tells the handler the queue list was closed, so its own state matches the collapsed
            // sheet.
            mNowPlayingHandler.songListCollapsed();
        } else if (bottomSheetBehavior.getState()==BottomSheetBehavior.STATE_EXPANDED){
            closeBottomSheet();
        }else {
            super.onBackPressed();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Each start reconnects, and onConnected runs again: it attaches a fresh controller,
        // re-registers controllerCallback and re-subscribes.
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(this);
        if (controllerCompat != null) {
            // Unregistering before the disconnect stops UI updates while the activity is not
            // visible. The controller is null if the browser never connected.
            controllerCompat.unregisterCallback(controllerCallback);
        }

        mMediaBrowser.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNowPlayingHandler != null) mNowPlayingHandler.onDestroy();

        // Disconnects again in case onStop did not; the handler's onDestroy runs only if the sheet
        // was ever opened.
        mMediaBrowser.disconnect();
    }


    /**
     * Plays a playable item through the controller attached in onConnected, sending its URI plus a
     * bundle built by MusicUtils.getMetadataBundle from the item and its list position.
     */
    public void onMediaItemSelected(MediaBrowserCompat.MediaItem item, int position) {
        if (item.isPlayable()) {
            Bundle extra = MusicUtils.getMetadataBundle(item, position);
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .playFromUri(item.getDescription().getMediaUri(), extra);
        } else if (item.isBrowsable()) {
            // browsable items are left alone here
        } else {
            LogHelper.w(TAG, "Ignoring MediaItem that is neither browsable nor playable: ",
                    "mediaId=", item.getMediaId());
        }
    }

    /**
     * Does nothing until the browser connects. Any state other than playing, including stopped or
     * none, sends play.
     */
    private void pausePlay() {
        if (MediaControllerCompat.getMediaController(this) == null) return;
        if (MediaControllerCompat.getMediaController(this).getPlaybackState().getState() ==
                PlaybackStateCompat.STATE_PLAYING) {
            MediaControllerCompat.getMediaController(this).getTransportControls().pause();
        } else{
            MediaControllerCompat.getMediaController(this).getTransportControls().play();

        }
    }

    /**
     * The handler is created once, on first open, and reused afterwards. Until then
     * updateBottomSheet has nothing to forward to. Until the browser connects, the sheet stays shut.
     */
    private void openBottomSheet(){
        if (MediaControllerCompat.getMediaController(this) == null) return;
        if (mNowPlayingHandler==null) {
            mNowPlayingHandler = new NowPlayingHandler(this);
            mNowPlayingHandler.initialize();

        }
        mNowPlayingHandler.songListVisible();

        // While the sheet is open, the mini player's controls are hidden and the queue container
        // is shown; closeBottomSheet reverses both.
        playcontrols.setVisibility(View.GONE);
        currentSongsList.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // The flag is set only after the state change, so a drag started from here snaps back to
        // expanded.
        isbottomSheetExpanded = true;
    }

    /**
     * Undoes openBottomSheet's view changes but keeps the handler, so the next open reuses it
     * without calling initialize again.
     */
    private void closeBottomSheet(){
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        playcontrols.setVisibility(View.VISIBLE);
        currentSongsList.setVisibility(View.GONE);
        isbottomSheetExpanded = false;
    }

    /**
     * Called through the NowPlayingHandler.ImagePulled interface. It expands the queue sheet and
     * shows QueueManager's current queue. The adapter and layout manager are created on the first
     * call only; later calls just swap in the latest queue items.
     */
    @Override
    public void pullUp() {

        queuedSongs.setState(BottomSheetBehavior.STATE_EXPANDED);

        if (currentSongListAdapter == null) {

            currentSongListAdapter = new CurrentSongListAdapter(this, QueueManager.getQueueItems(),mNowPlayingHandler);
            recyclerView.setAdapter(currentSongListAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
        else
            currentSongListAdapter.setItems(QueueManager.getQueueItems());
    }

    /**
     * Collapses only the queue sheet; the now-playing sheet keeps its state.
     */
    @Override
    public void pullDown() {

        queuedSongs.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Reads metadata and playback state from the controller instead of taking them as arguments,
     * so every caller forwards the session's latest values. Nothing is forwarded before
     * openBottomSheet has created the handler.
     */
    void updateBottomSheet() {
        MediaMetadataCompat metadata =
                MediaControllerCompat.getMediaController(GenreSongsActivity.this).getMetadata();
        final PlaybackStateCompat state =
                MediaControllerCompat.getMediaController(this).getPlaybackState();

        if (mNowPlayingHandler != null)
            mNowPlayingHandler.onMetadataChanged(metadata);

        if (mNowPlayingHandler != null)
            mNowPlayingHandler.onPlaybackStateChanged(state);
    }

    /**
     * RecyclerView adapter for the browse list. It keeps its own list, filled by the constructor
     * and replaced wholesale by setItems.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>{

        Activity activity;
        private ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        /**
         * Decoded once per adapter and reused for every row whose item has no icon bitmap, and
         * passed to resizeBitmap as well.
         */
        private final Bitmap mDefaultAlbumIcon;

        public class ViewHolder extends RecyclerView.ViewHolder{

            TextView subtitle, title;
            ImageView image;
            public ViewHolder(View itemView) {
                super(itemView);

                subtitle = itemView.findViewById(R.id.description);
                title = itemView.findViewById(R.id.title);
                image = itemView.findViewById(R.id.image);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap while layout is pending has no position and is dropped.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Replaces the play queue with the whole displayed list before playing, so
                        // the tapped position also indexes into that queue; tapping row 3 queues
                        // every row and plays the fourth entry.
                        MusicUtils.changeQueue(getItems());
                        MediaBrowserCompat.MediaItem item = items.get(getAdapterPosition());
                        ((GenreSongsActivity) activity).onMediaItemSelected(item, getAdapterPosition());
                        ((GenreSongsActivity) activity).playcontrols.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * Adds the given items to this adapter's own list rather than keeping the caller's list.
         */
        public Adapter(Activity a,  ArrayList<MediaBrowserCompat.MediaItem> items) {
            this.activity = a;
            this.mDefaultAlbumIcon = BitmapFactory.decodeResource(
                    a.getResources(), R.drawable.ic_default_art);

            this.items.addAll(items);

        }

        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.genre_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.subtitle.setText(items.get(position).getDescription().getSubtitle());

            holder.title.setText(items.get(position).getDescription().getTitle());


            final Bitmap icon = items.get(position).getDescription().getIconBitmap();

            if (icon == null) {
                holder.image.setImageBitmap(mDefaultAlbumIcon);
            } else {
                // Item icons are resized through MusicUtils with the default icon as a second
                // argument; icon-less items show the default directly.
                holder.image.setImageBitmap(MusicUtils.resizeBitmap(icon, mDefaultAlbumIcon));
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Clears and refills in place, then notifyDataSetChanged rebinds every visible row, since
         * no finer change information is available.
         */
        public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Returns the adapter's live list, not a copy; the row click passes it straight to
         * MusicUtils.changeQueue.
         */
        public ArrayList<MediaBrowserCompat.MediaItem> getItems() {
            return items;
        }
    }

    /**
     * Binds media items to rows of genre_list_item for a ListView, using the same binding rules as
     * Adapter.
     */
    class ListAdapter extends BaseAdapter {

        Context c;
        ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        private final Bitmap mDefaultAlbumIcon;


        public ListAdapter(Context c, ArrayList<MediaBrowserCompat.MediaItem> items) {
            this.c = c;

            this.mDefaultAlbumIcon = BitmapFactory.decodeResource(
                    c.getResources(), R.drawable.ic_default_art);

            this.items.addAll(items);

        }

        @Override
        public int getCount() {
            // Guards against a null list, although the field is initialised and setItems only
            // refills it in place.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row position doubles as the stable id, so ids shift when items are inserted or
            // removed.
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View row = convertView;

            // Inflates and caches the child views in a tag only for a new row; a recycled
            // convertView reuses its tagged holder and skips the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.genre_list_item, parent, false);

                viewHolder.subtitle = row.findViewById(R.id.description);

                viewHolder.title = row.findViewById(R.id.title);
                viewHolder.image = row.findViewById(R.id.image);
                row.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) row.getTag();
            }
            viewHolder.subtitle.setText(items.get(position).getDescription().getSubtitle());

            viewHolder.title.setText(items.get(position).getDescription().getTitle());


            final Bitmap icon = items.get(position).getDescription().getIconBitmap();

            // Same fallback as Adapter: rows whose item has no icon get the default icon, others a
            // resized copy.
            if (icon == null) {
                viewHolder.image.setImageBitmap(mDefaultAlbumIcon);
            } else {
                viewHolder.image.setImageBitmap(MusicUtils.resizeBitmap(icon, mDefaultAlbumIcon));
            }

            return row;
        }


        private class ViewHolder {
            TextView subtitle, title;
            ImageView image;

        }

        /**
         * Replaces the contents in place and notifies the list to redraw every row.
         */
        public void setItems(ArrayList<MediaBrowserCompat.MediaItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public ArrayList<MediaBrowserCompat.MediaItem> getItems() {
            return items;
        }

    }
}
