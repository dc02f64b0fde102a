package com.solvivel.babbalrai;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map registered in AudioCacheService under extra.FILENAME to the app's private
 * file of that name, then answers SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save not yet written when the service is stopped is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started through startForegroundService, so it must show a notification while it runs.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());

        String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR stays the answer when no map is registered under the name or the write throws.
        String result = "ERROR";
        // The flag is read once, before writing: a stop that comes after this check does not
        // interrupt the write, which still answers SAVED.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.solvivel.babbalrai.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries all of the request's extras, FILENAME among them, so a receiver can
        // tell which request it answers.
        broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Each item is written as true, key, file name, state name, pinned and progress; false ends
     * the list. AudioCacheLoader.read reads it back.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            for (Map.Entry<String, CacheItem> entry : cacheMap.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
            // A single false ends the list, so an empty map writes one byte. writeUTF throws when
            // a string encodes to more than 65535 bytes, which is answered as ERROR.
            out.writeBoolean(false);
        } finally {
            // Closing flushes the buffer, so a failed flush also surfaces here as an IOException.
            out.close();
        }
    }
}
