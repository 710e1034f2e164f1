/*
 * Serves the device's music to the app's own screens and plays it. Browsing reloads every song
 * from the media store on each request. It lists the songs directly, groups them by album, artist
 * or genre id, or lists one group's songs, and caches each album's art. Playback runs one
 * MediaPlayer behind the session. mState records the last published state and decides what play,
 * pause and seek may do. QueueManager holds the queue, the current index and the repeat and
 * shuffle modes, and the service advances through them on completion and skip.
 */
package com.lanbetia.musicplayer.service;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.lanbetia.musicplayer.R;
import com.lanbetia.musicplayer.java.LogHelper;
import com.lanbetia.musicplayer.java.MediaIDHelper;
import com.lanbetia.musicplayer.java.QueueManager;
import com.lanbetia.musicplayer.util.MusicUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Browses the device's music by song, album, artist and genre, and plays the queue that the
 * screens set in QueueManager with a MediaPlayer behind a MediaSessionCompat.
 */
public class MusicService extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener {
    private static final String TAG = LogHelper.makeLogTag(MusicService.class);
    /**
     * Given only to clients from this package, and the app's screens subscribe to concrete pages
     * instead. Asked for itself, it yields an empty list, because no song groups under "__ROOT__".
     */
    private static final String MEDIA_ID_ROOT = "__ROOT__";
    /**
     * Session custom action whose extras carry the song's music id under "music_id".
     */
    public static final String CUSTOM_ACTION_DELETE = "custom_action_delete";

    /**
     * Every top-level page, each notified after a delete so subscribed tabs reload.
     */
    private static final String[] ROOTS = {MediaIDHelper.MEDIA_ID_MUSICS_BY_SONG,
            MediaIDHelper.MEDIA_ID_TRACKS, MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM,
            MediaIDHelper.MEDIA_ID_MUSICS_BY_ARTIST, MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE};

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    /**
     * The last state passed to setState. Every session callback checks it before touching mPlayer.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * Album art per album id. A null result is cached too, so an album without art is looked up
     * only once while the service lives.
     */
    private final Map<Long, Bitmap> mAlbumArt = new HashMap<>();

    /**
     * One row of the media store's audio table.
     */
    private static class Song {
        /**
         * Filled from the columns of loadSongs' projection, in the same order.
         */
        long id, albumId, artistId, genreId, duration;
        String title, artist, album, genre, path;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        mSession.setActive(true);
        setState(PlaybackStateCompat.STATE_NONE);
    }

    @Override
    public void onDestroy() {
        // The player exists only after the first play, so it may still be null here.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Returning null refuses the connection, so only this app can browse.
        return getPackageName().equals(clientPackageName) ? new BrowserRoot(MEDIA_ID_ROOT, null) : null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        String[] hierarchy = MediaIDHelper.getHierarchy(parentId);
        List<Song> songs = loadSongs();
        if (parentId.equals(MediaIDHelper.MEDIA_ID_MUSICS_BY_SONG) || parentId.equals(MediaIDHelper.MEDIA_ID_TRACKS)) {
            for (Song song : songs) {
                items.add(songItem(song, parentId));
            }
            // Until a screen sets a queue, the whole library is the queue, so the first song that
            // the main screen shows can be played.
            if (parentId.equals(MediaIDHelper.MEDIA_ID_MUSICS_BY_SONG) && !QueueManager.isMusicQueueSet()) {
                // The default queue holds the items just built from the same media ids, so the
                // first song shown can be played by index.
                QueueManager.setQueueItems(items);
            }
        } else if (hierarchy.length == 1) {
            for (List<Song> group : group(songs, parentId).values()) {
                items.add(groupItem(group, parentId));
            }
            // Groups come out in first-appearance order from the title-sorted songs, so they are
            // sorted by their own titles here.
            items.sort(Comparator.comparing(item -> item.getDescription().getTitle().toString()));
        } else if (hierarchy.length == 2) {
            // hierarchy[1] is the group id as text. An unknown id finds no group and sends an
            // empty list.
            List<Song> group = group(songs, hierarchy[0]).get(hierarchy[1]);
            if (group != null) {
                for (Song song : group) {
                    items.add(songItem(song, hierarchy[0], hierarchy[1]));
                }
            }
        }
        // Always sent synchronously, after the media store has been read on the calling thread.
        result.sendResult(items);
    }

    private List<Song> loadSongs() {
        // Reads every music row, sorted by title. A null cursor yields an empty list instead of
        // failing.
        List<Song> songs = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.GENRE_ID,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return songs;
        }
        try {
            // Column indexes match the projection above; reordering one requires reordering the
            // other.
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.id = cursor.getLong(0);
                song.title = cursor.getString(1);
                song.artist = cursor.getString(2);
                song.artistId = cursor.getLong(3);
                song.album = cursor.getString(4);
                song.albumId = cursor.getLong(5);
                song.genre = cursor.getString(6);
                song.genreId = cursor.getLong(7);
                song.duration = cursor.getLong(8);
                song.path = cursor.getString(9);
                songs.add(song);
            }
        } finally {
            // Closed even if a column read throws.
            cursor.close();
        }
        return songs;
    }

    /**
     * The songs by album, artist or genre id.
     */
    private Map<String, List<Song>> group(List<Song> songs, String category) {
        // LinkedHashMap keeps groups in the order their first song appears, so title order here.
        // Keys are ids as text so that they match the second part of a media id.
        Map<String, List<Song>> groups = new LinkedHashMap<>();
        for (Song song : songs) {
            long key = category.equals(MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM) ? song.albumId
                    : category.equals(MediaIDHelper.MEDIA_ID_MUSICS_BY_ARTIST) ? song.artistId
                    : category.equals(MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE) ? song.genreId : -1;
            // A category other than album, artist or genre gives -1 for every song, so the result
            // is empty.
            if (key == -1) {
                continue;
            }
            List<Song> group = groups.get(String.valueOf(key));
            if (group == null) {
                group = new ArrayList<>();
                groups.put(String.valueOf(key), group);
            }
            group.add(song);
        }
        return groups;
    }

    private MediaBrowserCompat.MediaItem groupItem(List<Song> group, String category) {
        // The first song supplies the group's id and title. For albums it also supplies the
        // subtitle, which is that song's artist; artists and genres show the song count instead.
        Song first = group.get(0);
        String id, title, subtitle;
        // group.size() is both the plural quantity and the format argument, so three songs choose
        // the plural form with 3 inserted.
        String count = getResources().getQuantityString(R.plurals.song_count, group.size(), group.size());
        if (category.equals(MediaIDHelper.MEDIA_ID_MUSICS_BY_ALBUM)) {
            id = String.valueOf(first.albumId);
            title = first.album;
            subtitle = first.artist;
        } else if (category.equals(MediaIDHelper.MEDIA_ID_MUSICS_BY_ARTIST)) {
            id = String.valueOf(first.artistId);
            title = first.artist;
            subtitle = count;
        } else {
            id = String.valueOf(first.genreId);
            title = first.genre;
            subtitle = count;
        }
        Bitmap art = null;
        // Takes the art of the first song whose album has any, since an artist or genre spans
        // several albums.
        for (int i = 0; i < group.size() && art == null; i++) {
            art = albumArt(group.get(i).albumId);
        }
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(null, category, id))
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconBitmap(art)
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * The categories become the path of the media id, recording the page the song was found on.
     * The file path becomes the media uri that play later reads back with getPath, and the
     * duration goes into the extras under the metadata duration key.
     */
    private MediaBrowserCompat.MediaItem songItem(Song song, String... categories) {
        Bundle extras = new Bundle();
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.duration);
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDHelper.createMediaID(String.valueOf(song.id), categories))
                .setTitle(song.title)
                .setSubtitle(song.artist)
                .setMediaUri(Uri.fromFile(new File(song.path)))
                .setIconBitmap(albumArt(song.albumId))
                .setExtras(extras)
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The album's art from the media store, or null where the device has none.
     */
    private Bitmap albumArt(long albumId) {
        // containsKey rather than a null check, so cached misses return null without a new query.
        if (mAlbumArt.containsKey(albumId)) {
            return mAlbumArt.get(albumId);
        }
        Bitmap art = null;
        // Looks up the album row by _ID and decodes the image at its ALBUM_ART path.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                MediaStore.Audio.Albums._ID + " = ?", new String[]{String.valueOf(albumId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                art = BitmapFactory.decodeFile(cursor.getString(0));
            }
            cursor.close();
        }
        mAlbumArt.put(albumId, art);
        return art;
    }

    private void play(String path, MediaMetadataCompat metadata) {
        // Metadata is published before preparing, so the sheets show the song even if it then
        // fails to play.
        mSession.setMetadata(metadata);
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            // The listeners are set once, when the player is first created, and stay for every
            // later song.
            mPlayer.setOnCompletionListener(this);
            // The position is published once the player has reached it.
            mPlayer.setOnSeekCompleteListener(mp -> setState(mState));
        }
        // reset returns the player to idle from any state, which setDataSource requires.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(path);
            // prepare blocks the calling thread until the file is ready.
            mPlayer.prepare();
            mPlayer.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        } catch (IOException e) {
            LogHelper.e(TAG, "Cannot play " + path, e);
            // STATE_ERROR publishes position 0 and leaves the player unstarted. A later onPlay
            // ignores this state; skipping starts a new song.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void play(MediaSessionCompat.QueueItem item) {
        // QueueManager's next or previous may give null, and then playback is left unchanged.
        if (item == null) {
            return;
        }
        // The path comes back out of the file uri that songItem stored.
        play(item.getDescription().getMediaUri().getPath(), MusicUtils.getMetadata(MusicUtils.getMetadataBundle(item, 0)));
    }

    private void setState(int state) {
        mState = state;
        // The position is read only while playing or paused, because in other states mPlayer may
        // be null or unprepared.
        long position = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED
                ? mPlayer.getCurrentPosition() : 0;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_FROM_URI | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SET_REPEAT_MODE | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f)
                .build());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Repeat one restarts the same song. Otherwise the queue advances if repeat all is on or
        // the song was not last. Otherwise the player stops. For example, the last song of three
        // with no repeat stops.
        int repeat = QueueManager.getRepeatMode();
        if (repeat == PlaybackStateCompat.REPEAT_MODE_ONE) {
            // Calling start after completion plays the file again from its beginning.
            mPlayer.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        } else if (QueueManager.isMusicQueueSet()
                && (repeat == PlaybackStateCompat.REPEAT_MODE_ALL || !QueueManager.isLastItem())) {
            play(QueueManager.next());
        } else {
            // Once stopped, the player must be prepared again, which is why onPlay goes through
            // play instead of calling start.
            mPlayer.stop();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    /**
     * Deletes the song from the media store and its file, and has every list reload.
     */
    private void deleteSong(String musicId) {
        // The music id must be numeric, or parseLong throws.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(musicId));
        // The file path is read before the row is deleted, since the path is stored in that row.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                new File(cursor.getString(0)).delete();
            }
            cursor.close();
        }
        getContentResolver().delete(uri, null, null);
        // Every page is notified, because the song may appear in any listing.
        for (String root : ROOTS) {
            notifyChildrenChanged(root);
        }
    }

    /**
     * Turns controller commands into player actions. Each command first checks mState so the
     * player is only called in states that allow it.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            // extras must hold "queue_id", the song's index in the queue, along with the metadata
            // fields that MusicUtils reads.
            QueueManager.setCurrentIndex(extras.getInt("queue_id"));
            // A new list starts unshuffled in QueueManager; the session's shuffle mode, which the
            // sheets show, stays in force.
            QueueManager.shuffle(mSession.getController().getShuffleMode());
            play(uri.getPath(), MusicUtils.getMetadata(extras));
        }

        @Override
        public void onPlay() {
            // A paused player resumes where it stopped. From none or stopped, the queue's current
            // song is prepared anew. In any other state, including error, nothing happens.
            if (mState == PlaybackStateCompat.STATE_PAUSED) {
                mPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            } else if ((mState == PlaybackStateCompat.STATE_NONE || mState == PlaybackStateCompat.STATE_STOPPED)
                    && QueueManager.isMusicQueueSet() && !QueueManager.getQueueItems().isEmpty()) {
                play(QueueManager.getQueueItems().get(QueueManager.getCurrentIndex()));
            }
        }

        @Override
        public void onPause() {
            // Only a playing player is paused, so a repeated pause changes nothing.
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onSkipToNext() {
            // QueueManager moves the index, and play ignores a null item.
            play(QueueManager.next());
        }

        @Override
        public void onSkipToPrevious() {
            play(QueueManager.previous());
        }

        @Override
        public void onSeekTo(long pos) {
            // Seeking needs a prepared player. The position in milliseconds is narrowed to int,
            // and the new state is published when the seek completes.
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED) {
                mPlayer.seekTo((int) pos);
            }
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            // QueueManager keeps the mode that onCompletion reads, and the session shows it to
            // controllers.
            QueueManager.setRepeatMode(repeatMode);
            mSession.setRepeatMode(repeatMode);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            // The queue is reordered in QueueManager first, and then the mode is published to
            // controllers.
            QueueManager.shuffle(shuffleMode);
            mSession.setShuffleMode(shuffleMode);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Other custom actions are ignored.
            if (CUSTOM_ACTION_DELETE.equals(action)) {
                deleteSong(extras.getString("music_id"));
            }
        }
    }
}
