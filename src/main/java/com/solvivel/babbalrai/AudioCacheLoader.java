package com.solvivel.babbalrai;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by extra.FILENAME into a map and registers it in
 * AudioCacheService under that name before answering LOADED. Otherwise it answers FILE_NOT_FOUND,
 * CANCELLED or ERROR. Every answer carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * This is volatile because onDestroy sets it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A map read when the service is stopped is not registered, and CANCELLED is answered.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
        // This stays ERROR on an IOException or IllegalArgumentException, for example a file that
        // ends before its false marker.
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = read(this, filename);
            // This is checked only after the whole file is read, so a stop mid-read still finishes
            // reading but registers nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The action is this prefix plus the result, for example
        // com.solvivel.babbalrai.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.solvivel.babbalrai.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads what AudioCacheSaver.write wrote. A missing file throws FileNotFoundException, and an
     * unknown state name IllegalArgumentException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try {
            // Each record opens with a true marker, then key, file name, state name, pinned flag
            // and progress; a false marker ends the list.
            while (in.readBoolean()) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                cacheMap.items.put(key, item);
            }
        } finally {
            // This is closed in finally so the file is released even when a read throws.
            in.close();
        }
        return cacheMap;
    }
}
