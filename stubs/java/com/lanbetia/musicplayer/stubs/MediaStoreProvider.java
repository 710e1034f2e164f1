// Stands in for the device's media store (Android's MediaStore content provider, authority
// "media"): the audio and album tables that the app queries, kept in an in-memory SQLite
// database and filled from the sample library in stubs/library.
package com.lanbetia.musicplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows come only from install; no scan of storage fills the tables as on a device, so a file put
 * in the music folder later gets no row.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUMS_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only external audio media and albums are served here, while the device's media store
        // also has artists, genres, playlists and more; such URIs throw IllegalArgumentException
        // as unknown.
        MATCHER.addURI("media", "external/audio/media", MEDIA);
        MATCHER.addURI("media", "external/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/albums/#", ALBUMS_ID);
    }

    private SQLiteDatabase db;

    /**
     * Registers the media store, copies the songs and art of stubs/library into the device's
     * music folder, adds one audio row per song and tells MediaPlayer each song's duration.
     * Returns the copied songs' paths; the song at index i has the _id i + 1.
     */
    public static List<String> install() {
        File library = new File("stubs/library");
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        if (!music.isDirectory() && !music.mkdirs()) {
            throw new IllegalStateException("Cannot create " + music);
        }
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Map<String, Long> artistIds = new HashMap<>(), albumIds = new HashMap<>(), genreIds = new HashMap<>();
        List<String> paths = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(new File(library, "library.tsv").toPath(), StandardCharsets.UTF_8);
            for (String line : lines.subList(1, lines.size())) {
                // file, title, artist, album, genre, duration_ms, album_art (file name or empty)
                String[] f = line.split("\t", -1);
                File song = copy(new File(library, f[0]), music);
                long duration = Long.parseLong(f[5]);
                long albumId = idOf(albumIds, f[3]);
                ContentValues values = new ContentValues();
                values.put(Media.TITLE, f[1]);
                values.put(Media.ARTIST, f[2]);
                values.put(Media.ARTIST_ID, idOf(artistIds, f[2]));
                values.put(Media.ALBUM, f[3]);
                values.put(Media.ALBUM_ID, albumId);
                values.put(Media.GENRE, f[4]);
                values.put(Media.GENRE_ID, idOf(genreIds, f[4]));
                values.put(Media.DURATION, duration);
                values.put(Media.DATA, song.getAbsolutePath());
                values.put(Media.SIZE, song.length());
                values.put(Media.IS_MUSIC, 1);
                values.put(Media.IS_RINGTONE, 0);
                values.put(Media.IS_ALARM, 0);
                provider.db.insertOrThrow("audio", null, values);
                if (!f[6].isEmpty()) {
                    ContentValues art = new ContentValues();
                    art.put("album_id", albumId);
                    art.put("path", copy(new File(library, f[6]), music).getAbsolutePath());
                    provider.db.insertWithOnConflict("album_art", null, art, SQLiteDatabase.CONFLICT_REPLACE);
                }
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                        new ShadowMediaPlayer.MediaInfo((int) duration, 0));
                paths.add(song.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the sample library " + library.getAbsolutePath(), e);
        }
        return paths;
    }

    private static File copy(File from, File toDir) throws IOException {
        File to = new File(toDir, from.getName());
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** Ids by distinct name, 1, 2, ... in order of first appearance. */
    private static long idOf(Map<String, Long> ids, String name) {
        Long id = ids.get(name);
        if (id == null) {
            id = ids.size() + 1L;
            ids.put(name, id);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        // The tables live in memory, unlike the device's lasting store, so every row is lost with
        // this provider and comes back only through install.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (" + Media._ID + " INTEGER PRIMARY KEY, "
                + Media.TITLE + " TEXT, " + Media.ARTIST + " TEXT, " + Media.ARTIST_ID + " INTEGER, "
                + Media.ALBUM + " TEXT, " + Media.ALBUM_ID + " INTEGER, "
                + Media.GENRE + " TEXT, " + Media.GENRE_ID + " INTEGER, "
                + Media.DURATION + " INTEGER, " + Media.DATA + " TEXT, " + Media.SIZE + " INTEGER, "
                + Media.IS_MUSIC + " INTEGER, " + Media.IS_RINGTONE + " INTEGER, " + Media.IS_ALARM + " INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, path TEXT)");
        // As on a device, an album exists while it has songs.
        db.execSQL("CREATE VIEW albums AS SELECT audio." + Media.ALBUM_ID + " AS " + Albums._ID + ", "
                + "MIN(" + Media.ALBUM + ") AS " + Albums.ALBUM + ", MIN(" + Media.ARTIST + ") AS " + Albums.ARTIST + ", "
                + "COUNT(*) AS " + Albums.NUMBER_OF_SONGS + ", album_art.path AS " + Albums.ALBUM_ART
                + " FROM audio LEFT JOIN album_art ON album_art.album_id = audio." + Media.ALBUM_ID
                + " GROUP BY audio." + Media.ALBUM_ID);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        String table = match == ALBUMS || match == ALBUMS_ID ? "albums" : "audio";
        Cursor cursor = db.query(table, projection, where(match, selection), args(uri, match, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = audioOnly(uri);
        int count = db.update("audio", values, where(match, selection), args(uri, match, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = audioOnly(uri);
        // Only the row is removed and the copied file stays in the music folder, whereas the
        // device's media store also deletes the file.
        int count = db.delete("audio", where(match, selection), args(uri, match, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Always throws, whereas the device's media store accepts inserts and returns the new
        // row's URI.
        throw new UnsupportedOperationException("insert is not supported: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case MEDIA:
                return "vnd.android.cursor.dir/audio";
            case MEDIA_ID:
                return "vnd.android.cursor.item/audio";
            case ALBUMS:
                return "vnd.android.cursor.dir/albums";
            default:
                return "vnd.android.cursor.item/album";
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static int audioOnly(Uri uri) {
        int match = match(uri);
        if (match != MEDIA && match != MEDIA_ID) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return match;
    }

    /** For a URI with an id, "_id = ?" and the given selection. */
    private static String where(int match, String selection) {
        if (match != MEDIA_ID && match != ALBUMS_ID) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        if (match != MEDIA_ID && match != ALBUMS_ID) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null) {
            args.addAll(List.of(selectionArgs));
        }
        return args.toArray(new String[0]);
    }
}
