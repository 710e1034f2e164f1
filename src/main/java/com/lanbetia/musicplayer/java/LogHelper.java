/*
 * Wraps android.util.Log so that callers pass message parts and get per-class tags.
 */
package com.lanbetia.musicplayer.java;

import android.util.Log;

/**
 * Log calls with a tag per class; the message parts are joined in order.
 */
public class LogHelper {
    private static final String LOG_PREFIX = "mp_";

    public static String makeLogTag(Class<?> cls) {
        // Prefixes the simple class name; MusicService gives "mp_MusicService".
        return LOG_PREFIX + cls.getSimpleName();
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void w(String tag, Object... messages) {
        Log.w(tag, join(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    private static String join(Object... messages) {
        // Each part goes through StringBuilder.append, so a null part shows as "null" and numbers
        // print in decimal.
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            sb.append(m);
        }
        return sb.toString();
    }
}
