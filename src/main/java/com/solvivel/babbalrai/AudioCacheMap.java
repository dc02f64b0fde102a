package com.solvivel.babbalrai;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache file, keyed by track URL. Setting a state, flag or progress makes
 * the item if it is missing and tells statusListener. Items are kept in a concurrent map because
 * the saver reads them on its own thread.
 */
public class AudioCacheMap {
    /**
     * Called when a delete of a cached file finishes, with its key, its path and the result.
     */
    public interface CacheDeleteCallback {
        void onDeleteFinished(String url, String file, boolean success);
    }

    /** Stands for no map. It holds no items. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public CacheDeleteCallback deleteCallback;
    public StatusCallback statusListener;

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes in every item of the other map. Its items replace those of the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Items of other replace same-key items here, and statusListener is not told of them; an
        // empty other changes nothing.
        items.putAll(other.items);
    }

    /**
     * True when the map holds an item for the key, whatever its state.
     */
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's file is downloaded and kept (the item is pinned).
     */
    public boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() instead of null and adds nothing to the map,
        // unlike the set methods.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = itemFor(key);
        item.state = state;
        changed(key, item);
    }

    public void setFlag(String key, boolean flag) {
        CacheItem item = itemFor(key);
        item.pinned = flag;
        changed(key, item);
    }

    public void setProgress(String key, int progress) {
        CacheItem item = itemFor(key);
        item.progress = progress;
        changed(key, item);
    }

    /**
     * The cache directory, the app's own folder on shared storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solvivel.babbalrai/files/audio_cache").getPath();
    }

    /**
     * The file name in the cache directory for a key: the key with every character other than a
     * letter, digit, '.', '_' or '-' turned into '_'. A file name gives itself back.
     */
    public String getTempPath(String key) {
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Records the file name, within the cache directory, that the key's download is saved as.
     */
    public void setTempPath(String key, String path) {
        // This makes the item if it is missing but, unlike the set methods, does not tell
        // statusListener.
        itemFor(key).fileName = path;
    }

    /**
     * The full path of the key's cache file: its item's file name, or else the name getTempPath
     * makes, in the cache directory. A cache file name given as the key gives its own path.
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        // With no item, or an item whose file name is empty, getTempPath is used, so a key
        // "x/y.mp3" gives audio_cache/x_y.mp3.
        String name = item != null && item.fileName.length() > 0 ? item.fileName : getTempPath(key);
        return new File(getDirectory(), name).getPath();
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            // Only the state is passed, even when the flag or progress changed; with no listener,
            // changes are silent.
            statusListener.onStatusChanged(key, item.state);
        }
    }
}
