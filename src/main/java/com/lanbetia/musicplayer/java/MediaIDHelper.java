/*
 * Builds and splits the media ids that MusicService uses for browsing and for the queue.
 */
package com.lanbetia.musicplayer.java;

/**
 * A media id is the browse path of an item, its categories joined by '/', then '|' and the
 * song's MediaStore _ID for a playable item: "__BY_ALBUM__/3|12".
 */
public class MediaIDHelper {
    public static final String MEDIA_ID_MUSICS_BY_SONG = "__BY_SONG__";
    public static final String MEDIA_ID_TRACKS = "__TRACKS__";
    public static final String MEDIA_ID_MUSICS_BY_ALBUM = "__BY_ALBUM__";
    public static final String MEDIA_ID_MUSICS_BY_ARTIST = "__BY_ARTIST__";
    public static final String MEDIA_ID_MUSICS_BY_GENRE = "__BY_GENRE__";

    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    /**
     * Joins categories with '/' and adds '|' and the music id only when one is given.
     * createMediaID("12", "__BY_ALBUM__", "3") gives "__BY_ALBUM__/3|12", and createMediaID(null,
     * "__BY_ARTIST__", "7") gives the browsable "__BY_ARTIST__/7".
     */
    public static String createMediaID(String musicID, String... categories) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < categories.length; i++) {
            if (i > 0) {
                sb.append(CATEGORY_SEPARATOR);
            }
            sb.append(categories[i]);
        }
        if (musicID != null) {
            sb.append(LEAF_SEPARATOR).append(musicID);
        }
        return sb.toString();
    }

    /**
     * The song's _ID, or null for a browsable item's media id.
     */
    public static String extractMusicIDFromMediaID(String mediaID) {
        // Only the first '|' counts; everything after it is returned.
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            return mediaID.substring(pos + 1);
        }
        return null;
    }

    /**
     * The categories of a media id: "__BY_ALBUM__/3|12" gives {"__BY_ALBUM__", "3"}.
     */
    public static String[] getHierarchy(String mediaID) {
        // The leaf part is cut off first so a music id is never taken as a category.
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            mediaID = mediaID.substring(0, pos);
        }
        // A plain id such as "__TRACKS__" gives a one-element array, which MusicService treats as
        // a top-level page.
        return mediaID.split(String.valueOf(CATEGORY_SEPARATOR));
    }
}
