package com.solvivel.babbalrai;

/**
 * One track in an audio cache map. pinned is set while its downloaded file is kept, and fileName
 * is that file's name in the cache directory.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean pinned;
    /**
     * Empty, not null, while the item has no file.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Playback position kept for the track. */
    public int progress;

    /**
     * An item for a key that is not in the cache: no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
