package com.solvivel.babbalrai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED for a download made for a cache file that is not current: marks
 * extra.KEY downloaded and pinned with the file at extra.PATH in the map of
 * extra.AUDIO_CACHE_FILENAME (the registered one, else the one in that file, else a new one) and
 * writes that file. Answers SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An update not yet written when the service is stopped is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started through startForegroundService, so it must show a notification while it runs.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());

        String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solvivel.babbalrai.extra.KEY");
        String path = intent.getStringExtra("com.solvivel.babbalrai.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet starts an empty map; any other read failure
                    // is answered as ERROR.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // The flag is checked after the load, so a stop that comes during the read still
            // cancels. A stop that comes after this check does not interrupt the write.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Only the last part of the path is stored: a PATH ending in "/a.mp3" keeps
                // "a.mp3".
                cacheMap.setTempPath(key, new File(path).getName());
                cacheMap.setFlag(key, true);
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The file is written even when the map is the registered one, so the file and the
                // map stay alike.
                AudioCacheSaver.write(this, filename, cacheMap);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.solvivel.babbalrai.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }
}
