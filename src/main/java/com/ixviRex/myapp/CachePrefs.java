/*
 * Gives fixed answers for the cache settings, except storage, which is read from the external
 * storage state on every call.
 */
package com.ixviRex.myapp;

import android.os.Environment;

/** The download cache's settings: the app has no settings screen, so caching is on; storage from its state. */
public class CachePrefs {
    /** Cached files are used and kept. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Downloads left QUEUED are started again by the screens. */
    public static boolean isAutoCachingEnabled() {
        return true;
    }

    /** The cache directory lives on external storage, which must be mounted writable. */
    public static boolean isStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
