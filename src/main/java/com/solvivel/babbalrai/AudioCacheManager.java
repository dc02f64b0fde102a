/*
 * Item updates and lookups go by key, and download calls by source URI. Nothing here implements
 * them.
 */
package com.solvivel.babbalrai;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache, keyed by track URL.
 */
public interface AudioCacheManager {
    void setItemProgress(String key, int progress);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    /**
     * These two take a cache file name, not a track key like the item methods.
     */
    void switchFile(String fileName);

    void loadFile(String fileName);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String key);

    boolean isDownloaded(String key);

    boolean isInCache(String key);

    String getFilePath(String key);
}
