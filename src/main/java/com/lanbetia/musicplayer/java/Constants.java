/*
 * Holds shared constants, currently the pair of storage permissions to request at run time.
 */
package com.lanbetia.musicplayer.java;

import android.Manifest;

public class Constants {
    /**
     * The storage permissions that the manifest asks for: the music is read from, and deleted
     * on, the device's storage.
     */
    public static final String[] PERMISSION_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
