/*
 * Drives a now-playing screen from a media session. initialize looks up the activity's views,
 * wires their clicks to the MediaControllerCompat transport controls, and paints the current song,
 * playback state, repeat mode and shuffle mode. The activity then forwards session updates through
 * onPlaybackStateChanged and onMetadataChanged, which refresh the buttons, titles, background
 * colour and seek bar range. While playing, a single-thread scheduler posts a progress task to a
 * Handler about once a second, and updateProgress estimates the position from the last stored
 * PlaybackStateCompat. initialize must run before any other method, since every view field stays
 * null until then, and onDestroy stops the scheduler for good.
 */
package com.lanbetia.musicplayer.java;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.palette.graphics.Palette;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.activity.MusicActivity;
import com.lanbetia.musicplayer.util.MusicUtils;
import com.lanbetia.musicplayer.view.PlayPauseView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The activity passed in must host the views looked up in initialize, have a media controller
 * attached, and implement ImagePulled for the pull-up button to work.
 */
public class NowPlayingHandler {
    Activity activity;

    public NowPlayingHandler(Activity activity) {
        this.activity = activity;
    }
    /**
     * Progress ticks come first 100 ms after scheduling and then every 1000 ms.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;
    private static String TAG = NowPlayingHandler.class.getSimpleName();

    /**
     * The scheduler thread posts this to mHandler, so updateProgress touches the seek bar on the
     * thread that built this object rather than on the executor thread.
     */
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    private final Handler mHandler = new Handler();
    long currentPosition;

    private ImageView pullUp;
    /**
     * True while the song list is expanded. The pull-up click reads it to choose between
     * collapsing and expanding.
     */
    public boolean isPulledUp;

    /**
     * Each index also selects the matching entry in repeatIcons.
     */
    private final int[] repeatMode = {PlaybackStateCompat.REPEAT_MODE_NONE,
            PlaybackStateCompat.REPEAT_MODE_ONE, PlaybackStateCompat.REPEAT_MODE_ALL};
    /**
     * setDrawable fills these. Indexes 0 and 2 hold the same plain repeat icon, so the tint is
     * what separates off (white) from repeat-all (primary colour).
     */
    private final Drawable[] repeatIcons = new Drawable[3];
    /**
     * shufflePosition cycles through this array the same way repeatPosition cycles through
     * repeatMode.
     */
    private final int[] shuffleMode = {PlaybackStateCompat.SHUFFLE_MODE_NONE,
            PlaybackStateCompat.SHUFFLE_MODE_ALL};
    private RelativeLayout relativeLayout;
    private RelativeLayout pageView;
    /**
     * These index repeatMode/repeatIcons and shuffleMode. The click handlers advance them, and
     * setRepeat(int) and setShuffle(int) bring them back in line with the session.
     */
    private int repeatPosition, shufflePosition;
    /**
     * Handle for the running progress timer. It stays null until the first schedule, and
     * stopSeekbarUpdate cancels it.
     */
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * One background thread whose only job is posting mUpdateProgressTask. onDestroy shuts it
     * down, after which scheduleSeekbarUpdate does nothing.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

    private ImageView repeat, shuffle;

    private ImageView mBackgroundImage;
    private PlayPauseView mPlayPause;
    private TextView mLine1, mLine2, mLine3, mStart, mEnd, songIndex;
    private ProgressBar mLoading;
    private SeekBar mSeekbar;
    private ImageView mSkipPrev;
    private ImageView mSkipNext;
    private View mControllers;

    private Drawable mPauseDrawable;
    private Drawable mPlayDrawable;

    /**
     * Latest state given to updatePlaybackState. updateProgress extrapolates from it and returns
     * early while it is null.
     */
    private PlaybackStateCompat mLastPlaybackState;



    /**
     * Call this once the activity's layout is set and its media controller is attached, because
     * the end of this method reads getMediaController(activity) without a null check.
     * updateFromParams first paints the song from MusicActivity.currentMusic, then the session's
     * own metadata, if any, overwrites it.
     */
    public void initialize() {
        currentPosition = 50;
        repeatPosition = 0;
        shufflePosition = 0;
        relativeLayout = activity.findViewById(R.id.relative_layout);
        mBackgroundImage = activity.findViewById(R.id.background_image);
        mPauseDrawable = ContextCompat.getDrawable(activity, R.drawable.uamp_ic_pause_white_24dp);
        mPlayDrawable = ContextCompat.getDrawable(activity, R.drawable.uamp_ic_play_arrow_white_24dp);
        pageView = activity.findViewById(R.id.pageView);
        mPlayPause = activity.findViewById(R.id.play_pausee);

        mSkipNext = activity.findViewById(R.id.next);
        mSkipPrev = activity.findViewById(R.id.prev);

        mStart = activity.findViewById(R.id.startText);
        mEnd = activity.findViewById(R.id.endText);

        songIndex = activity.findViewById(R.id.song_index);

        pullUp = activity.findViewById(R.id.pull_up);
        // Toggles the song list. songListExpanded and songListCollapsed flip isPulledUp
        // themselves.
        pullUp.setOnClickListener(v -> {
           if(isPulledUp)
               songListCollapsed();
           else
               songListExpanded();
        });

        mSeekbar = activity.findViewById(R.id.seekBar11);

        mLine1 = activity.findViewById(R.id.line1);
        mLine2 = activity.findViewById(R.id.line2);
        mLine3 = activity.findViewById(R.id.line3);

        mLoading = activity.findViewById(R.id.progressBar1);

        mControllers = activity.findViewById(R.id.controllers);

        // This must run before setRepeat(int) near the end of this method, which reads
        // repeatIcons.
        setDrawable();

        repeat = activity.findViewById(R.id.repeat);
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRepeat();
            }
        });
        shuffle = activity.findViewById(R.id.shuffle);
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setShuffle();
            }
        });

        mSkipNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat.getMediaController(activity).getTransportControls()
                        .skipToNext();
            }
        });

        mSkipPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat.getMediaController(activity).getTransportControls()
                        .skipToPrevious();
            }
        });

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the skip handlers, this one returns quietly when no controller is
                // attached.
                final MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
                if(mediaController == null)
                    return;

                PlaybackStateCompat stateObj = mediaController.getPlaybackState();

                if (stateObj != null) {
                    MediaControllerCompat.TransportControls controls =
                            MediaControllerCompat.getMediaController(activity).getTransportControls();
                    // Playing or buffering pauses; none, paused or stopped plays; any other state,
                    // such as an error, is only logged. The timer is started or stopped here at
                    // once instead of waiting for the state callback.
                    switch (stateObj.getState()) {
                        case PlaybackStateCompat.STATE_PLAYING: // fall through
                        case PlaybackStateCompat.STATE_BUFFERING:
                            controls.pause();
                            stopSeekbarUpdate();
                            break;
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_STOPPED:
                            controls.play();
                            scheduleSeekbarUpdate();
                            break;

                        default:
                            LogHelper.d(TAG, "onClick with state ", stateObj.getState());
                    }
                }
            }
        });

        // Progress is in milliseconds, matching the max set in updateDuration. Dividing by 1000
        // gives seconds for formatElapsedTime, so a progress of 95000 shows 01:35.
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // this void runs when user dragging seek bar before stopping
                mStart.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the timer so that a tick cannot move the thumb while the user drags it.
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only on release, with the dragged millisecond position. The
                // timer is then restarted.
                MediaControllerCompat.getMediaController(activity).getTransportControls()
                        .seekTo(seekBar.getProgress());
                scheduleSeekbarUpdate();
            }
        });



        // Shows the title, artist and art of MusicActivity.currentMusic before the session's
        // metadata is read below.
        updateFromParams();

        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        PlaybackStateCompat state = mediaController.getPlaybackState();
        // Stores the state and sets the buttons. For a playing state this already starts the
        // timer.
        updatePlaybackState(state);
        // Syncs the repeat and shuffle icons to the session's modes. setShuffle(int) also sends
        // the shuffle mode back to the session.
        setRepeat(mediaController.getRepeatMode());
        setShuffle(mediaController.getShuffleMode());


        MediaMetadataCompat metadata = mediaController.getMetadata();
        if (metadata != null) {
            updateMediaDescription(metadata.getDescription());
            updateDuration(metadata);
        }
        // Places the thumb once even when paused, because no timer runs then.
        updateProgress();
        // Starts the timer for buffering as well as for playing. scheduleSeekbarUpdate cancels any
        // earlier timer first, so the one already started for PLAYING is replaced, not doubled.
        if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
            scheduleSeekbarUpdate();
        }
    }

    /**
     * Click handler. It advances through the cycle none, one, all, none, sends the new mode to the
     * session, then sets the icon, tint and toast. For example, repeatPosition 2 becomes 3 and
     * wraps to 0, so REPEAT_MODE_NONE is sent with a white tint and the off toast.
     */
    private void setRepeat() {
        MediaControllerCompat.TransportControls controls =
                MediaControllerCompat.getMediaController(activity).getTransportControls();
        repeatPosition++;
        if (repeatPosition >= repeatMode.length) {
            repeatPosition = 0;
        }
        controls.setRepeatMode(repeatMode[repeatPosition]);
        repeat.setImageDrawable(repeatIcons[repeatPosition]);
        if(repeatPosition == 1){
            ImageViewCompat.setImageTintList(repeat, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary)));
            Toast.makeText(activity,activity.getString(R.string.btn_repeat_current), Toast.LENGTH_SHORT).show();
        }else if(repeatPosition == 2){
            ImageViewCompat.setImageTintList(repeat, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary)));
            Toast.makeText(activity,activity.getString(R.string.btn_repeat_all), Toast.LENGTH_SHORT).show();
        }else{
            ImageViewCompat.setImageTintList(repeat, ColorStateList.valueOf(Color.WHITE));
            Toast.makeText(activity,activity.getString(R.string.btn_repeat_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reflects a mode reported by the session without sending it back. A value matching none of
     * the three leaves repeatPosition unchanged. The icon changes only for values below 3, while
     * the tint always follows repeatPosition.
     */
    private void setRepeat(int rpt) {
        if (rpt == PlaybackStateCompat.REPEAT_MODE_NONE) {
            repeatPosition = 0;
        }
        else if (rpt == PlaybackStateCompat.REPEAT_MODE_ONE) {
            repeatPosition = 1;
        }
        else if (rpt == PlaybackStateCompat.REPEAT_MODE_ALL) {
            repeatPosition = 2;
        }
        if (rpt < 3) {
            repeat.setImageDrawable(repeatIcons[repeatPosition]);
        }
        if(repeatPosition == 1 || repeatPosition == 2){
            ImageViewCompat.setImageTintList(repeat, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary)));
        }else{
            ImageViewCompat.setImageTintList(repeat, ColorStateList.valueOf(Color.WHITE));
        }
    }

    /**
     * The index order must match repeatMode: none, one, all.
     */
    private void setDrawable() {
        repeatIcons[0] = ContextCompat.getDrawable(activity, R.drawable.ic_repeat_white_24dp);
        repeatIcons[1] = ContextCompat.getDrawable(activity, R.drawable.ic_repeat_one_white_24dp);
        repeatIcons[2] = ContextCompat.getDrawable(activity, R.drawable.ic_repeat_white_24dp);
    }

    /**
     * Click handler. It toggles between none and all, sends the mode to the session, then tints
     * and shows a toast; a white tint means off.
     */
    private void setShuffle() {
        shufflePosition++;
        if (shufflePosition >= shuffleMode.length) {
            shufflePosition = 0;
        }
        MediaControllerCompat.getMediaController(activity).getTransportControls()
                .setShuffleMode(shuffleMode[shufflePosition]);

        if(shufflePosition == 0){
            ImageViewCompat.setImageTintList(shuffle, ColorStateList.valueOf(Color.WHITE));
            Toast.makeText(activity,activity.getString(R.string.btn_shuffle_off), Toast.LENGTH_SHORT).show();
        }else{
            ImageViewCompat.setImageTintList(shuffle, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary)));
            Toast.makeText(activity,activity.getString(R.string.btn_shuffle_on), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only SHUFFLE_MODE_ALL is shown as shuffle on. Every other value is shown as off.
     */
    private void setShuffle(int mode){
        if (mode == PlaybackStateCompat.SHUFFLE_MODE_ALL){
            ImageViewCompat.setImageTintList(shuffle, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.colorPrimary)));
            shufflePosition=1;
        }else{
            ImageViewCompat.setImageTintList(shuffle, ColorStateList.valueOf(Color.WHITE));
            shufflePosition=0;
        }
        // Writes the mapped mode back to the session, so any value other than SHUFFLE_MODE_ALL is
        // sent as SHUFFLE_MODE_NONE.
        MediaControllerCompat.getMediaController(activity).getTransportControls()
                .setShuffleMode(shuffleMode[shufflePosition]);

    }

    /**
     * Cancels any running timer before starting a new one, so repeated calls leave a single timer.
     * Ticks run on the executor thread and are handed to mHandler, so the seek bar changes on the
     * handler's thread.
     */
    private void scheduleSeekbarUpdate() {
        stopSeekbarUpdate();
        // An executor that has been shut down rejects new tasks with RejectedExecutionException,
        // so after onDestroy this check skips scheduling.
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(mUpdateProgressTask);
                        }

                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Ends the timer and its thread for good. The screen that owns this handler calls it when it
     * is destroyed.
     */
    public void onDestroy() {
        // By default shutdown also cancels the periodic progress task, and later
        // scheduleSeekbarUpdate calls are skipped by its isShutdown check.
        mExecutorService.shutdown();
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // cancel(false) lets a tick that is already running finish, so one last progress post
            // can still arrive.
            mScheduleFuture.cancel(false);
        }
    }

    /**
     * Example: a stored position of 30000 ms, last updated 2500 ms ago at speed 1.0, gives 32500.
     * In any state other than playing, the stored position is shown as is. The local
     * currentPosition hides the field of the same name, which this method does not touch.
     */
    private void updateProgress() {
        if (mLastPlaybackState == null) {
            return;
        }
        long currentPosition = mLastPlaybackState.getPosition();

        if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Calculate the elapsed time between the last position update and now and unless
            // paused, we can assume (delta * speed) + current position is approximately the
            // latest position. This ensure that we do not repeatedly call the getPlaybackState()
            // on MediaControllerCompat.
            long timeDelta = SystemClock.elapsedRealtime() - mLastPlaybackState.getLastPositionUpdateTime();
            currentPosition += (int) timeDelta * mLastPlaybackState.getPlaybackSpeed();
        }
        mSeekbar.setProgress((int) currentPosition);
    }

    /**
     * Builds metadata from the bundle MusicUtils returns for MusicActivity.currentMusic, decoding
     * the album-art bytes into a Bitmap when present, so a song shows before the session reports
     * one. Only the description is used, so the duration set here does not reach the seek bar.
     */
    private void updateFromParams() {
        Bundle extras = MusicUtils.getMetadataBundle(MusicActivity.currentMusic,0);
        final byte[] data = extras.getByteArray(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        final Bitmap icon;
        if (data != null) {
            icon = BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            icon = null;
        }
        MediaMetadataCompat metaData = new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, extras.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, extras.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                .build();

        if(metaData.getDescription() != null)
            updateMediaDescription(metaData.getDescription());
    }


    /**
     * Sets the title and subtitle, then colours three views from the album art's vibrant swatch.
     * It falls back to the album_title colour when there is no art or no vibrant swatch. The
     * swatch colour arrives later through the Pallete callback.
     */
    private void updateMediaDescription(MediaDescriptionCompat description) {
        if (description == null) {
            return;
        }

        mLine1.setText(description.getTitle());
        mLine2.setText(description.getSubtitle());

        if(description.getIconBitmap() != null){
            // The shared Pallete singleton holds one listener, so a newer song's listener replaces
            // an older one before its result arrives.
            Pallete.getInstance().setReadyListner(new Pallete.PalleteProcessed() {
                @Override
                public void onReady(Palette palette) {
                    Palette.Swatch swatch = palette.getVibrantSwatch();
                    int backgroundColor = ContextCompat.getColor(activity, R.color.album_title);
                    if (swatch != null) {
                        backgroundColor = swatch.getRgb();
                    }
                    mBackgroundImage.setBackgroundColor(backgroundColor);
                    relativeLayout.setBackgroundColor(backgroundColor);
                    pageView.setBackgroundColor(backgroundColor);
                }
            }).createPallete(description.getIconBitmap());
        }else{
            // A palette still being made for an earlier song must not paint over this one.
            Pallete.getInstance().setReadyListner(null);
            mBackgroundImage.setBackgroundColor(ContextCompat.getColor(activity,R.color.album_title));
            relativeLayout.setBackgroundColor(ContextCompat.getColor(activity,R.color.album_title));
            pageView.setBackgroundColor(ContextCompat.getColor(activity,R.color.album_title));
        }
        // A null bitmap clears the image and leaves the background colour showing.
        mBackgroundImage.setImageBitmap(description.getIconBitmap());
    }

    /**
     * Stores the state for updateProgress, then sets the spinner, the play/pause button and the
     * timer for that state. Each toggle runs only when isPlay() disagrees with the state, so the
     * same state arriving twice does not flip the button back.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        mLastPlaybackState = state;

        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                if(mPlayPause.isPlay()){
                    mPlayPause.toggle();
                    mPlayPause.setContentDescription(activity.getString(R.string.btn_pause));
                }
                mControllers.setVisibility(View.VISIBLE);
                // Each PLAYING update restarts the timer. scheduleSeekbarUpdate cancels the
                // previous one first, so only one runs.
                scheduleSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                mControllers.setVisibility(View.VISIBLE);
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                if(!mPlayPause.isPlay()){
                    mPlayPause.toggle();
                    mPlayPause.setContentDescription(activity.getString(R.string.btn_play));
                }

                stopSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                mLoading.setVisibility(View.INVISIBLE);
                mPlayPause.setVisibility(View.VISIBLE);
                if(!mPlayPause.isPlay()){
                    mPlayPause.toggle();
                }
                stopSeekbarUpdate();
                break;
            // Buffering swaps the button for the spinner and sets the third line. No other state
            // here changes that line.
            case PlaybackStateCompat.STATE_BUFFERING:
                mPlayPause.setVisibility(View.INVISIBLE);
                mLoading.setVisibility(View.VISIBLE);
                mLine3.setText(R.string.loading);
                stopSeekbarUpdate();
                break;
            default:
                LogHelper.d(TAG, "Unhandled state ", state.getState());
        }

        // The skip buttons follow the session's allowed-action bits on every update, including
        // states the switch above only logs.
        mSkipNext.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == 0
                ? View.INVISIBLE : View.VISIBLE);
        mSkipPrev.setVisibility((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0
                ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * The seek bar max is the duration in milliseconds, cast to int, and the end label shows whole
     * seconds. For example, 215000 ms shows 03:35. A missing duration reads as 0.
     */
    private void updateDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        mSeekbar.setMax(duration);
        mEnd.setText(DateUtils.formatElapsedTime(duration/1000));
    }

    /**
     * Entry point for the activity's controller callback. It follows the same path as the initial
     * state in initialize.
     */
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        updatePlaybackState(state);
    }

    /**
     * Null metadata changes nothing, including the song index label.
     */
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        if (metadata != null) {
            updateMediaDescription(metadata.getDescription());
            updateDuration(metadata);
            songListVisible();
        }
    }

    /**
     * The activity must implement ImagePulled, or this cast throws ClassCastException.
     */
    public void songListExpanded(){
        pullUp.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_close_black_24dp));
        ((ImagePulled) activity).pullUp();
        isPulledUp = true;
    }

    public void songListCollapsed(){
        pullUp.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_keyboard_arrow_up_black_24dp));
        ((ImagePulled) activity).pullDown();
        isPulledUp = false;
    }

    /**
     * Shows a 1-based position. For example, current index 0 with 12 queued items shows 1/12.
     */
    public void songListVisible(){
        int index = QueueManager.getCurrentIndex()+1;
        int size = QueueManager.getQueueItems().size();
        songIndex.setText(""+ index +"/"+size);
    }

    /**
     * Implemented by the host activity to expand or collapse the song list.
     */
    public interface ImagePulled {
        void pullUp();
        void pullDown();
    }

}
