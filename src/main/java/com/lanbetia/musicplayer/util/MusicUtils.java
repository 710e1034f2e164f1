/*
 * Static helpers that move track data between the media session types, the UI and the playback
 * queue. getMetadataBundle flattens a MediaItem or QueueItem into a Bundle of title, artist, media
 * id, queue id, duration and PNG album art. getMetadata turns such a Bundle back into
 * MediaMetadataCompat, and openFullScreen sends one to NowPlayingActivity as an intent extra.
 * updateNowPlaying mirrors a MediaControllerCompat's metadata and playback state onto the
 * activity's play_controls bar, and changeQueue hands a numbered queue to QueueManager.
 */
package com.lanbetia.musicplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.activity.NowPlayingActivity;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.view.PlayPauseView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MusicUtils
{
    private static final String TAG = "MusicUtils";

    /**
     * Consecutive codes from 0 to 14, so each value names exactly one action.
     */
    public interface Defs
    {
        public final static int OPEN_URL = 0;
        public final static int ADD_TO_PLAYLIST = 1;
        public final static int USE_AS_RINGTONE = 2;
        public final static int PLAYLIST_SELECTED = 3;
        public final static int NEW_PLAYLIST = 4;
        public final static int PLAY_SELECTION = 5;
        public final static int GOTO_START = 6;
        public final static int GOTO_PLAYBACK = 7;
        public final static int PARTY_SHUFFLE = 8;
        public final static int SHUFFLE_ALL = 9;
        public final static int DELETE_ITEM = 10;
        public final static int SCAN_DONE = 11;
        public final static int QUEUE = 12;
        public final static int EFFECTS_PANEL = 13;
        public final static int CHILD_MENU_BASE = 14; // this should be the last item
    }

    /**
     * Reads from the private preferences file named after the package, returning defaultValue when
     * the key has never been stored.
     */
    public static int getIntPref(Context context, String key, int defaultValue)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Only dstBmp's width and height are used and its pixels are left untouched; for example a
     * 1000x1000 source and a 200x150 destination give a 200x150 copy, stretched unevenly and
     * scaled without filtering.
     */
    public static Bitmap resizeBitmap(Bitmap srcBmp, Bitmap dstBmp)
    {
        return Bitmap.createScaledBitmap(srcBmp, dstBmp.getWidth(), dstBmp.getHeight(), false);

    }

    public static void updateNowPlaying(Activity activity, MediaControllerCompat mediaController, boolean hide)
    {
        View view = activity.findViewById(R.id.play_controls);
        // Activities whose layout has no play_controls bar are left alone.
        if (view == null)
        {
            return;
        }
        MediaMetadataCompat currentMetadata = mediaController.getMetadata();
        PlaybackStateCompat currentState = mediaController.getPlaybackState();
        if (currentMetadata != null)
        {
            TextView title = view.findViewById(R.id.title);
            TextView artist = view.findViewById(R.id.artist);
            ImageView albumArt = view.findViewById(R.id.album_art);
            PlayPauseView mPlayPauseButton = view.findViewById(R.id.play_pause);
            // The button is toggled only when isPlay() is true while playing or false while not
            // playing, so repeated calls with an unchanged state leave it as it is.
            if (currentState.getState() == PlaybackStateCompat.STATE_PLAYING)
            {
                if (mPlayPauseButton.isPlay())
                {
                    mPlayPauseButton.toggle();
                    mPlayPauseButton.setContentDescription(activity.getString(R.string.btn_pause));
                }
            }
            else
            {
                if (!mPlayPauseButton.isPlay())
                {
                    mPlayPauseButton.toggle();
                    mPlayPauseButton.setContentDescription(activity.getString(R.string.btn_play));
                }
            }

            // The art comes from the description's icon bitmap, not from the
            // METADATA_KEY_ALBUM_ART entry.
            Bitmap img = currentMetadata.getDescription().getIconBitmap();
            title.setText(currentMetadata.getString(android.media.MediaMetadata.METADATA_KEY_TITLE));
            String artistName = currentMetadata.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST);

            // Without an icon bitmap the placeholder album art drawable is shown instead.
            if (img == null)
            {
                albumArt.setImageDrawable(activity.getResources().getDrawable(R.drawable.albumart_mp_unknown));
            }
            else
            {
                albumArt.setImageBitmap(img);
            }
            // Only the literal artist value "UNKNOWN" is swapped for the localized name; any other
            // value is shown as it is.
            artist.setText("UNKNOWN".equals(artistName) ? activity.getString(R.string.unknown_artist_name) : artistName);

            // hide only stops the bar from being made visible here; a bar that is already visible
            // stays visible.
            if (!hide)
                view.setVisibility(View.VISIBLE);
        }
        else
        {
            // With no metadata the bar is taken out of the layout entirely rather than just made
            // invisible.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The description is expected to carry a title, a subtitle and an extras Bundle, since their
     * values are read without null checks; a missing duration in the extras becomes 0.
     */
    static public Bundle getMetadataBundle(MediaBrowserCompat.MediaItem item, int queueId)
    {
        Bundle trackProperties = new Bundle();
        trackProperties.putString(
                MediaMetadataCompat.METADATA_KEY_TITLE,
                item.getDescription().getTitle().toString());
        trackProperties.putString(
                MediaMetadataCompat.METADATA_KEY_ARTIST,
                item.getDescription().getSubtitle().toString());
        trackProperties.putString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                item.getMediaId());
        // This custom key sits beside the standard metadata keys, and getMetadata does not copy it
        // back.
        trackProperties.putInt("queue_id", queueId);
        trackProperties.putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION,
                item.getDescription().getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        Bitmap bitmap = item.getDescription().getIconBitmap();
        if (bitmap != null)
        {
            byte[] albumArtBytes = convertBitmapToByteArray(bitmap);
            trackProperties.putByteArray(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArtBytes);
        }
        else
        {
            // An explicit null is stored so the key is always present; getMetadata reads a null
            // either way and builds metadata with no bitmap.
            trackProperties.putByteArray(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
        }
        return trackProperties;
    }

    /**
     * Same layout as the MediaItem overload, but the media id comes from the description, and the
     * caller's queueId is stored rather than the item's own queue id.
     */
    static public Bundle getMetadataBundle(MediaSessionCompat.QueueItem item, int queueId)
    {
        Bundle trackProperties = new Bundle();
        trackProperties.putString(
                MediaMetadataCompat.METADATA_KEY_TITLE,
                item.getDescription().getTitle().toString());
        trackProperties.putString(
                MediaMetadataCompat.METADATA_KEY_ARTIST,
                item.getDescription().getSubtitle().toString());
        trackProperties.putString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                item.getDescription().getMediaId());
        trackProperties.putInt("queue_id", queueId);
        trackProperties.putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION,
                item.getDescription().getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        Bitmap bitmap = item.getDescription().getIconBitmap();
        if (bitmap != null)
        {
            byte[] albumArtBytes = convertBitmapToByteArray(bitmap);
            trackProperties.putByteArray(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArtBytes);
        }
        else
        {
            trackProperties.putByteArray(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
        }
        return trackProperties;
    }

    /**
     * The song's metadata from a bundle of getMetadataBundle; the art is decoded from its PNG
     * bytes.
     */
    public static MediaMetadataCompat getMetadata(Bundle bundle)
    {
        // A null art entry gives a null bitmap instead of a decode attempt.
        byte[] art = bundle.getByteArray(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, bundle.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, bundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, bundle.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, bundle.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length))
                .build();
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect; the whole encoded image is held
     * in memory.
     */
    public static byte[] convertBitmapToByteArray(Bitmap bitmap)
    {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * The track is always packed with queue id 0. CLEAR_TOP with SINGLE_TOP reuses a running
     * NowPlayingActivity and finishes any activities above it, instead of stacking a new copy.
     */
    public static void openFullScreen(Intent intent, MediaBrowserCompat.MediaItem item, Context context)
    {
        Bundle bundle = MusicUtils.getMetadataBundle(item, 0);
        context.startActivity(new Intent(context, NowPlayingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.lanbetia.musicplayer.CURRENT_MEDIA_DESCRIPTION", bundle));
    }

    public static void updateActionbarText(AppCompatActivity activity, String title)
    {
        // Does nothing when the activity has no support action bar.
        if (activity.getSupportActionBar() != null)
        {
            activity.getSupportActionBar().setTitle(title);
        }
    }

    public static void changeQueue(ArrayList<MediaBrowserCompat.MediaItem> mediaItems)
    {
        ArrayList<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        // An empty list returns before QueueManager is called, so the current queue is kept.
        if (mediaItems.isEmpty())
        {
            return;
        }
        for (int i = 0; i < mediaItems.size(); i++)
        {
            // Queue ids equal list positions; for example three items get ids 0, 1 and 2.
            items.add(new MediaSessionCompat.QueueItem(mediaItems.get(i).getDescription(), i));
        }
        QueueManager.setQueueItems(items);
    }

}
