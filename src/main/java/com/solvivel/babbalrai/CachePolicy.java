package com.solvivel.babbalrai;

import android.os.Environment;

/**
 * Whether the audio cache can be used now. Its directory is on shared storage (see
 * AudioCacheMap.getDirectory), so that decides.
 */
public class CachePolicy {
    /**
     * Downloads and deletes need shared storage mounted for writing.
     */
    public static boolean isAllowed() {
        // Only MEDIA_MOUNTED counts, so read-only storage, which isCacheAllowed accepts, allows no
        // downloads or deletes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached files can be read while shared storage is mounted, even read-only. While it is not,
     * a cached file counts as missing.
     */
    public static boolean isCacheAllowed() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads may start when downloads are allowed.
     */
    public static boolean isQueueAllowed() {
        // Same rule as isAllowed, so read-only storage holds the queue back.
        return isAllowed();
    }
}
