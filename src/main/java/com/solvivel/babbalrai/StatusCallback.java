package com.solvivel.babbalrai;

/**
 * Told of every change to an item of an audio cache map, with the item's key and state.
 */
public interface StatusCallback {
    /**
     * filename holds the item's key in the map.
     */
    void onStatusChanged(String filename, CacheItem.CacheState state);
}
