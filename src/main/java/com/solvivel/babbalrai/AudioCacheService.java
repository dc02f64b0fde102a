/*
 * Runs an Android service that owns the in-memory audio cache map of the current cache file. It
 * drives downloads, saves, loads and updates by starting the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services with intents. Those workers answer with local
 * broadcasts, and four inner receivers turn them into map updates and into this service's own
 * AudioCache broadcasts for the app. Maps pass between the service and the workers through the
 * static registry keyed by cache file name: a map is put there before a saver starts and is read
 * back from there when a load arrives. The counter activeDownloads and the set pendingUrls track
 * downloads that download() started; each matching terminal broadcast removes one, and at zero the
 * service saves a changed map and leaves the foreground.
 */
package com.solvivel.babbalrai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the AudioCacheManager that bound clients call directly, since onBind hands out a
 * binder wrapping this instance.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Static registry of cache maps by cache file name, shared by every instance of the service
     * and created on first put. Worker intents carry only a file name, so the registry is where a
     * map is found by that name. ConcurrentHashMap rejects null keys and values, which is why
     * putCacheMap filters empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every send method and the ERROR forwarding in the downloader receiver
     * depend on it being set.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file whose save is in flight, or empty. startSaving refuses a second save
     * of the same name until a saver broadcast clears this.
     */
    private String savingFileName;
    /**
     * Name of the cache file that startLoader is loading, or empty. It blocks a duplicate loader
     * start for the same name, and the CANCELLED, FILE_NOT_FOUND and ERROR handlers only react to
     * this name.
     */
    private String loadingFileName;
    /**
     * Name that the live cacheMap belongs to. It starts empty, so the first switchFile adopts a
     * name and merges in whatever the map already held.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends. Each saver receiver branch starts its loader and
     * clears it, and startLoader also clears it when it loads that name.
     */
    private String nextFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it is told of every item status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusCallback externalListener;

    /**
     * Stamped by statusCallback on each item status change and by the loader receiver after a
     * load. hasChanged compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Start time of the last save that ended in SAVED, taken from the saver's TIMESTAMP extra; 0
     * until then.
     */
    private long lastSaveTime;

    /**
     * Number of foreground downloads in flight. download() raises it, and matching terminal
     * broadcasts lower it. It is clamped at 0, so extra terminal broadcasts cannot push it
     * negative.
     */
    private int activeDownloads;
    /**
     * URLs of downloads counted in activeDownloads. It is null instead of empty, so every check
     * goes through isPending or a null test. download() returns early for a URL already in it.
     */
    private Set<String> pendingUrls;

    /**
     * Registers a map under a cache file name, or unregisters the name when the map is null. An
     * empty or null name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the first put, or when the name has no entry.
     * switchToFile and the loader receiver take null to mean that no map is loaded for that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Attached to every map this service makes live, whether through the constructor, switchToFile
     * or a merge. Deletions the map carries out then come back as a DELETED broadcast, or as an
     * ERROR broadcast whose message is R.string.unable_to_delete_file formatted with the file.
     */
    private AudioCacheMap.CacheDeleteCallback cacheDeleteCallback
            = (url, file, success) -> {
        if (success) {
            sendDeleted(url, file);
        } else {
            sendErrorMessage(url, getString(R.string.unable_to_delete_file, file));
        }
    };

    /**
     * Live map of the current cache file. switchToFile and the loader's merge path replace it, and
     * onDestroy sets it to null, which is why the public methods check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteCallback);

    /**
     * Listener on the live map. Stamping lastUpdateTime first makes hasChanged true, so the next
     * end of the downloads, SAVE_CACHE with ONLY_IF_CHANGED, or onDestroy writes the change.
     */
    private StatusCallback statusCallback = (filename, state) -> {
        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
        sendStatusChanged(filename, state);
        if (externalListener != null) {
            externalListener.onStatusChanged(filename, state);
        }
    };

    /**
     * Saves the live map under currentFileName only when something changed since the last
     * successful save. An empty currentFileName is dropped by startSaving.
     */
    private void saveIfChanged() {
        if (!hasChanged()) {
            return;
        }

        startSaving(currentFileName, cacheMap);
    }

    /**
     * Writes a lasting notfound_<name> = true flag into the private "AudioCacheService"
     * preferences. loadFile reads the same key and refuses that name from then on. apply() writes
     * in the background, so the call returns before the write is on disk.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }

    /**
     * Starts one save at a time per name. The intent carries only the file name and a timestamp,
     * so the map is first registered under that name. savingFileName is set before the service
     * starts, which makes a repeated call for the same name a no-op until the saver answers.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, cacheMap);
            intent.putExtra("com.solvivel.babbalrai.extra.FILENAME", filename);
            // The saver answers with this time, the time the items were taken.
            intent.putExtra("com.solvivel.babbalrai.extra.TIMESTAMP", System.currentTimeMillis());
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current. When the registry has no map for it, a fresh map is registered and
     * the loader is started to fill it. With startloader true, the old map's items are first
     * merged into the fresh map. When the registry has a map, that map is reused with this
     * service's callbacks reattached, and with startloader true the old live map is merged into
     * it. The loader starts whenever no map is registered; startloader only controls merging.
     */
    private void switchToFile(String filename, boolean startloader) {
        AudioCacheMap existingAudioCacheMap = AudioCacheService.getCacheMap(filename);

        if (existingAudioCacheMap == null) {
            AudioCacheMap replaced = cacheMap;
            cacheMap = new AudioCacheMap(cacheDeleteCallback);
            if (startloader && replaced != null) {
                cacheMap.mergeFrom(replaced);
            }
            cacheMap.statusListener = statusCallback;
            AudioCacheService.putCacheMap(filename, cacheMap);
            // Runs in both merge modes. If filename is already being loaded, startLoader skips it.
            startLoader(filename);
        } else {
            existingAudioCacheMap.deleteCallback = cacheDeleteCallback;
            existingAudioCacheMap.statusListener = statusCallback;
            if (startloader && cacheMap != null && existingAudioCacheMap != cacheMap) {
                existingAudioCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = existingAudioCacheMap;
        }
        // Set after the map swap, so the receivers' isCurrentCache tests match the new map from
        // here on.
        currentFileName = filename;
    }

    /**
     * Worked case: an item changes at 1000, a save starts at 1200 and carries TIMESTAMP 1200,
     * another change comes at 1300, and SAVED sets lastSaveTime to 1200. Since 1300 > 1200, the
     * map still counts as changed.
     */
    private boolean hasChanged() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast concerns this service when its
     * AUDIO_CACHE_FILENAME equals currentFileName, or when the live map answers contains(url) for
     * its URL. Each action has its own if, so any intent runs at most one branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.AUDIO_CACHE_FILENAME");
            // A download started while a different file was current carries that other name, so it
            // fails this test after a switchFile.
            boolean isCurrentCache = filename != null && filename.equals(currentFileName);

            if ("com.solvivel.babbalrai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentCache || cacheMap.contains(url))) {
                    String localFile = intent.getStringExtra("com.solvivel.babbalrai.extra.TO_PATH");
                    // The URL is added to pendingUrls here as well, so later terminal broadcasts
                    // for it count as foreground completions.
                    cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(url);
                    sendDownloading(url, localFile);
                }
            }

            if ("com.solvivel.babbalrai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentCache || cacheMap.contains(url))) {
                    String localFile = intent.getStringExtra("com.solvivel.babbalrai.extra.TO_PATH");
                    // The flag is set before the state, so a status listener reacting to
                    // DOWNLOADED already sees the flag set.
                    cacheMap.setFlag(url, true);
                    cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);

                    // Plays the finished file when the download was asked to autoplay. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.solvivel.babbalrai.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.solvivel.babbalrai.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // This has to be computed before the URL leaves pendingUrls below, because
                    // isPending would be false after that.
                    boolean wasDownload = (isCurrentCache) || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    sendDownloaded(url, localFile);
                    // At zero in-flight downloads, the map is saved if it changed, and
                    // stopForeground(true) removes the download notification.
                    if (wasDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Download for a cache file other than the current one:
                if (!isCurrentCache) {
                    // A finished download for a non-current cache file goes to AudioCacheUpdater.
                    // This also runs when the block above already handled the URL because the live
                    // map contains it.
                    String filepath = intent.getStringExtra("com.solvivel.babbalrai.extra.TO_PATH");
                    // We do nothing without a cache file name, key and path:
                    if (filename == null || filename.isEmpty()
                            || url == null || url.isEmpty()
                            || filepath == null || filepath.isEmpty()) {
                        return;
                    }
                    // Service to run an AudioCacheUpdater:
                    Intent serviceIntent = new Intent(
                            "com.solvivel.babbalrai.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            AudioCacheService.this.getApplicationContext(),
                            AudioCacheUpdater.class);
                    // We put all resolved extras into new intent:
                    if (intent != null) {
                        // Copies every extra of the downloader broadcast, including AUTOPLAY and
                        // AUTOPLAY_INTENT, into the updater intent.
                        serviceIntent.putExtras(intent.getExtras());
                    }
                    // Though we have those explicitly:
                    serviceIntent.putExtra("com.solvivel.babbalrai.extra.AUDIO_CACHE_FILENAME", filename);
                    // The updater is addressed by KEY and PATH, while the downloader used FROM_URI
                    // and TO_PATH, so the values are copied under the updater's names.
                    serviceIntent.putExtra("com.solvivel.babbalrai.extra.KEY", url);
                    serviceIntent.putExtra("com.solvivel.babbalrai.extra.PATH", filepath);
                    // Start the service
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }

            }

            // Shows progress in the same notification id that startForeground uses, so the
            // foreground notification is updated in place.
            if ("com.solvivel.babbalrai.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentCache || cacheMap.contains(url))) {
                    // File progress received...
                    long progress = intent.getLongExtra("com.solvivel.babbalrai.extra.PROGRESS_BYTES", 0);
                    // Missing byte counts default to 0, and a 0 maximum gives setProgress no bar
                    // to draw.
                    long filesize = intent.getLongExtra("com.solvivel.babbalrai.extra.TOTAL_BYTES", 0);
                    String f;
                    String localFile = intent.getStringExtra("com.solvivel.babbalrai.extra.TO_PATH");
                    if (localFile != null) {
                        f = localFile;
                        // Keeps only the last path segment and accepts either separator. For
                        // example, "/data/files/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3",
                        // and a bare "c.mp3" stays as it is.
                        int slash = f.lastIndexOf('/');
                        if (slash < 0) {
                            slash = f.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            f = f.substring(slash + 1);
                        }
                    } else {
                        f = "";
                    }

                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(f)
                            .setProgress((int) filesize, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }

            // Marks the item CANCELLED and releases one foreground slot only for a current-file or
            // pending download, using the same bookkeeping as DOWNLOADED.
            if ("com.solvivel.babbalrai.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentCache || cacheMap.contains(url))) {
                    cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || isPending(url)) {
                        if (pendingUrls!=null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.solvivel.babbalrai.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrentCache || cacheMap.contains(url))) {
                    cacheMap.setState(url, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.solvivel.babbalrai.extra.ERROR_MESSAGE");

                    // The downloader's message is forwarded in the FILE extra of an AudioCache
                    // ERROR broadcast. Without a message, the generic ERROR with an empty FILE is
                    // sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.solvivel.babbalrai.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        sendError();
                    }
                    // Same release of the foreground slot as CANCELLED, so a failed download still
                    // lets the service save and leave the foreground.
                    if (isCurrentCache || isPending(url)) {
                        if (pendingUrls!=null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, reacting only to the name in savingFileName, so answers about other
     * names are ignored. Every handled result clears savingFileName, so another save of that name
     * can start, and then starts any queued nextFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solvivel.babbalrai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save hasChanged stays true. It moves to the time the save started, so a
                    // change made while saving is still to be saved.
                    lastSaveTime = intent.getLongExtra("com.solvivel.babbalrai.extra.TIMESTAMP", 0);
                    sendSaved(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            if ("com.solvivel.babbalrai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }

            if ("com.solvivel.babbalrai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE set, a load from loadFile is
     * folded into the current file and its own file is removed. Without it, a load from
     * startLoader completes a switch to that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.solvivel.babbalrai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
                if (intent.getBooleanExtra("com.solvivel.babbalrai.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFileName)) {
                        // The loaded file's map is taken from the registry. If that name has no
                        // entry, nothing is merged or deleted and no LOADED is sent.
                        AudioCacheMap loadedCacheMap = AudioCacheService.getCacheMap(filename);
                        if (loadedCacheMap != null) {
                            if (loadedCacheMap != null) {
                                loadedCacheMap.deleteCallback = cacheDeleteCallback;
                                loadedCacheMap.statusListener = statusCallback;
                                if (loadedCacheMap != cacheMap && cacheMap != null) {
                                    // The current items are merged into the loaded map, which then
                                    // becomes the live map and is registered under
                                    // currentFileName. From here on the other file's data belongs
                                    // to the current name.
                                    loadedCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedCacheMap;
                                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted in the background, and the result is
                            // dropped.
                            File existingFile = getFileStreamPath(filename);
                            String existingFilePath = existingFile.getAbsolutePath();
                            if (existingFile.exists()) {
                                new FileDeleteTask((deleted) -> {
                                }).execute(existingFilePath);
                            }
                            // The flag makes loadFile skip this name from now on, and removing the
                            // registry entry drops the map from under the old name.
                            markFileNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Stamped so hasChanged is true and the merged map gets written under
                            // the current name.
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    }
                    // loadingFileName is not reset here.
                    return;
                }
                // A load for a file the service has already switched away from is ignored. The
                // state stays as it is, and no LOADED is sent.
                if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                    // Reuses the registered map for this name and merges the live map's items into
                    // it when they are different objects.
                    switchToFile(filename, true);
                    if (filename.equals(nextFileName)) {
                        nextFileName = "";
                    }
                    lastUpdateTime = System.currentTimeMillis();
                    sendLoaded(filename);
                    loadingFileName = "";
                }
                return;
            }

            // Cancels only the load that startLoader recorded, and frees the name for a new
            // startLoader call.
            if ("com.solvivel.babbalrai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    sendCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.solvivel.babbalrai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
                // In merge mode a missing file is flagged, so loadFile stops asking for it, and
                // the failure stays silent.
                if (intent.getBooleanExtra("com.solvivel.babbalrai.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                    // loadingFileName is not reset here.
                    return;
                }
                // In normal mode a missing file is reported as a generic error broadcast.
                if (filename != null && filename.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }

                return;
            }

            // Errors in merge mode are dropped silently. Normal-mode errors are reported only for
            // the name being loaded.
            if ("com.solvivel.babbalrai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
                if (intent.getBooleanExtra("com.solvivel.babbalrai.extra.MERGE_AND_DELETE", false)) {
                    // loadingFileName is not reset here.
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles results of AudioCacheUpdater, which downloader receiver starts for downloads
     * finished under a non-current cache file. A key still in pendingUrls marks a download this
     * service counted, so only that case adjusts activeDownloads and the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvivel.babbalrai.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solvivel.babbalrai.extra.KEY");
                // We disregard results if we don't have a key:
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.solvivel.babbalrai.extra.PATH");
                // Plays the file once the updater has stored it, as the DOWNLOADED branch does for
                // the current file.
                if (intent.getBooleanExtra("com.solvivel.babbalrai.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlay = intent.getParcelableExtra("com.solvivel.babbalrai.extra.AUTOPLAY_INTENT");
                    if (autoPlay != null) {
                        try {
                            autoPlay.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // Was it foreground or background download?
                if (isPending(key)) {
                    // It was a foreground download. We complete the operation:
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, so listeners hear of the file
                    // either way. Only the pending branch releases a foreground slot.
                    sendDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // It was a background download. We just broadcast the info:
                    sendDownloaded(key, path);
                }
                return;
            }

            // Nothing is broadcast for a cancelled update. Only a counted download gives back its
            // slot.
            if ("com.solvivel.babbalrai.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solvivel.babbalrai.extra.KEY");
                // We disregard results if we don't have a key:
                if (key == null || key.length() <= 0) {
                    return;
                }
                // We only do something if is was a foreground download:
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Handled like CANCELLED: a failed update only releases the slot of a counted
            // download.
            if ("com.solvivel.babbalrai.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solvivel.babbalrai.extra.KEY");
                // We disregard results if we don't have a key:
                if (key == null || key.length() <= 0) {
                    return;
                }
                // We only do something if is was a foreground download:
                if (isPending(key)) {
                    if (pendingUrls!=null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Built once and shared by startForeground and the progress updates, so its settings persist
     * between them. It posts on the "audio_cache" channel that onCreate creates on Android O and
     * later. setOnlyAlertOnce keeps repeated progress posts from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false));
        }
        return notificationBuilder;
    }

    /**
     * Saves the live map under fileName whether or not it changed. startSaving still drops an
     * empty name or a name already being saved.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so a URL added both by download() and by the DOWNLOADING
     * broadcast is stored once.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Broadcasts the enum name of the new state together with the file name. state must not be
     * null, since its name() is read.
     */
    final void sendStatusChanged(String fileName, CacheItem.CacheState state) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.STATUS", state.name());
        broadcast.putExtra("com.solvivel.babbalrai.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The send methods below all build an AudioCache broadcast with CATEGORY_DEFAULT and send it
     * locally through broadcastManager. Listeners filtering on that category receive them.
     */
    final void sendDownloading(String fromUri, String toPath) {
        // Broadcast file downloading:
        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.solvivel.babbalrai.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        // Broadcast file download completed:
        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.solvivel.babbalrai.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE, for failures that come without a
     * text.
     */
    final void sendError() {
        // Broadcast the error:
        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Callers pass the item URL as fileName, so FILE names the item and ERROR_MESSAGE carries the
     * text.
     */
    final void sendErrorMessage(String fileName, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.solvivel.babbalrai.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void sendLoaded(String fileName) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void sendSaved(String fileName) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void sendCancelled(String fileName) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used by both delete paths: the map's own delete callback and the background delete in
     * deleteCachedFile.
     */
    final void sendDeleted(String fromUri, String toPath) {
        // Broadcast file deletion:
        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.solvivel.babbalrai.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts the loader with a plain startService unless the name is empty or already loading.
     * loadingFileName is set first so the loader receiver can match the answer. Clearing
     * nextFileName stops the saver receiver from starting the same load again.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0
                || fileName.equals(loadingFileName)) {
            return;
        }

        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.solvivel.babbalrai.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        if (fileName.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * False for a null URL or while no download is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * When cacheMap is null after onDestroy, these three setters drop the call without a result.
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemState(String key, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, state);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Switches the live map to another cache file. A null name throws on length(). When there is
     * no current name yet, the file is adopted and the items collected so far are merged into it.
     * Otherwise the current file is registered and saved first, and the switch then starts without
     * merging. For example, with current "a" and a call for "b", "a" is saved and "b" gets either
     * its registered map or a fresh map plus a loader.
     */
    @Override
    public void switchFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(fileName, true);
                return;
            }
            AudioCacheService.putCacheMap(currentFileName, cacheMap);
            saveFile(currentFileName);
        }
        // Also reached with a null cacheMap, where the switch sets up a fresh map for the name.
        switchToFile(fileName, false);
    }

    /**
     * Asks the loader to read another cache file in merge mode. The loader receiver then folds
     * that file into the current one and deletes it. Names flagged by markFileNotFound and the
     * current name are skipped, and a null name throws on length().
     */
    @Override
    public void loadFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        if (notFound || fileName.equals(currentFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.solvivel.babbalrai.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.solvivel.babbalrai.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
        // We will merge the loaded file data into currently active file on loaded.
    }

    /**
     * Downloads without overwrite or autoplay and returns download()'s acceptance result.
     */
    @Override
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists, or when
     * a download was started. It returns false when there is no live map, the URL is empty, or
     * CachePolicy.isAllowed() refuses. The cached check runs before the policy check, so a cached
     * file is still served when new downloads are refused.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        // If it is already being downloaded we do nothing:
        if (isPending(fromUri)) {
            return true;
        }
        // Create initial notification
        Notification downloadNotification = getNotificationBuilder()
                .setContentText("").build();
        // Start the download:
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cacheMap.isInCache(fromUri)) {
                    String localFile = cacheMap.getFilePath(fromUri);
                    // An item whose file has gone missing falls through and is downloaded again.
                    if (new File(localFile).exists()) {
                        // Update just state of the item:
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        // Broadcast that the file is already in cache:
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.solvivel.babbalrai.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.solvivel.babbalrai.extra.TO_PATH", localFile);
                        broadcastManager.sendBroadcast(broadcast);
                        // A download-and-play plays the file that is already here.
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                        return true;
                    }
                }
                if (!CachePolicy.isAllowed()) {
                    // It ends from here.
                    return false;
                }
                // The item is marked QUEUED before the downloader starts, so cancelDownload can
                // already cancel it.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String tempPath = cacheMap.getTempPath(fromUri);
                cacheMap.setTempPath(fromUri, tempPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.solvivel.babbalrai.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.solvivel.babbalrai.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.solvivel.babbalrai.extra.AUTOPLAY", autoplay);
                // The current file name is stamped on the request, and the downloader receiver
                // uses it to tell current-file downloads from others.
                downloadIntent.putExtra(
                        "com.solvivel.babbalrai.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                downloadIntent.putExtra("com.solvivel.babbalrai.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.solvivel.babbalrai.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                downloadIntent.putExtra("com.solvivel.babbalrai.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.solvivel.babbalrai.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                // Increase the count of active downloads:
                activeDownloads++;
                // Show foreground download notification:
                startForeground(R.id.audio_download_notification, downloadNotification);
                startService(downloadIntent);
                addPendingUrl(fromUri);
                return true;
            }
        }
        // Failed to initiate the download:
        return false;
    }

    /**
     * Asks FileDownloader to cancel, only for items in QUEUED or DOWNLOADING. activeDownloads and
     * pendingUrls are not touched here. The CANCELLED or ERROR handlers above adjust them when the
     * downloader answers.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED
                        || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent(
                            "com.solvivel.babbalrai.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
                    cancelIntent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.solvivel.babbalrai.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    cancelIntent.putExtra(
                            "com.solvivel.babbalrai.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the item is in the cache, even when its path is empty. The deletion
     * itself runs in the background, and its outcome arrives as a DELETED or ERROR broadcast. A
     * file that is already gone just has its flag cleared and its state reset to READY, with no
     * broadcast. Returns false without a live map, for an empty URL, or when
     * CachePolicy.isAllowed() refuses.
     */
    @Override
    public boolean deleteCachedFile(String fromUri) {
        if (this.cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!CachePolicy.isAllowed()) {
                    return false;
                }
                if (this.cacheMap.isInCache(fromUri)) {
                    String f = this.cacheMap.getFilePath(fromUri);
                    if (f != null && f.length() > 0) {
                        if (new File(f).exists()) {
                            new FileDeleteTask((success) -> {
                                if (success) {
                                    this.cacheMap.setFlag(fromUri, false);
                                    this.cacheMap.setState(
                                            fromUri,
                                            CacheItem.CacheState.READY);
                                    sendDeleted(fromUri, f);
                                } else {
                                    sendErrorMessage(
                                            fromUri,
                                            getString(
                                                    R.string.unable_to_delete_file,
                                                    f));
                                }
                            }).execute(f);
                        } else {
                            this.cacheMap.setFlag(fromUri, false);
                            this.cacheMap.setState(
                                    fromUri,
                                    CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a live map this returns CacheItem.empty(), so callers get an item object instead of
     * null.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Uses contains, the same test the downloader receiver uses to accept broadcasts for
     * non-current cache files.
     */
    @Override
    public boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    /**
     * Returns an empty string without a live map, instead of null.
     */
    @Override
    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Each bind gets a new binder wrapping this service, through which clients reach the
     * AudioCacheManager methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the live map's listener and the
     * four local receivers. Each receiver is registered only when its field is null, so a second
     * onCreate on the same instance does not register a receiver twice. Registering the saver and
     * loader receivers also resets savingFileName and loadingFileName.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration, which keeps the frequent
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Audio cache notification channel:
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    android.app.Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already made a map, so this only replaces a null or EMPTY_MAP
        // value before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(cacheDeleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // File downloader broadcasts are handled by downloaderReceiver:
            IntentFilter filter = new IntentFilter(
                    "com.solvivel.babbalrai.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.solvivel.babbalrai.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solvivel.babbalrai.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solvivel.babbalrai.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solvivel.babbalrai.FileDownloader.broadcast.ERROR");
            // Categories:
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solvivel.babbalrai.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.solvivel.babbalrai.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solvivel.babbalrai.AudioCacheSaver.broadcast.ERROR");
            // Categories:
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solvivel.babbalrai.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.solvivel.babbalrai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solvivel.babbalrai.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solvivel.babbalrai.AudioCacheLoader.broadcast.ERROR");
            // Categories:
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Cache updater broadcasts are handled by updaterReceiver:
            IntentFilter filter = new IntentFilter(
                    "com.solvivel.babbalrai.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.solvivel.babbalrai.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solvivel.babbalrai.AudioCacheUpdater.broadcast.ERROR");
            // Categories:
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches command intents by action, and every path returns START_NOT_STICKY, so the system
     * does not recreate the service with a null intent after killing it. START and SET_ITEM only
     * keep the started service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.solvivel.babbalrai.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        // With no FILENAME extra, SAVE_CACHE saves the current file. With ONLY_IF_CHANGED set, the
        // save happens only if hasChanged() is true.
        if (action.equals("com.solvivel.babbalrai.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName!=null && currentFileName.length()>0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.solvivel.babbalrai.extra.ONLY_IF_CHANGED",
                    false);
            if (!onlyIfChanged || hasChanged()) {
                saveFile(fileName);
            }
            return START_NOT_STICKY;
        }

        // Loads FILENAME, or the current file when the extra is missing, in normal mode, so a
        // LOADED answer completes a switch only for the current name.
        if (action.equals("com.solvivel.babbalrai.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.solvivel.babbalrai.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName!=null && currentFileName.length()>0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
            return START_NOT_STICKY;
        }

        if (action.equals("com.solvivel.babbalrai.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        // Extras are passed straight to download(), and its result is dropped, since a command has
        // no caller to answer.
        if (action.equals("com.solvivel.babbalrai.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI"),
                    intent.getBooleanExtra("com.solvivel.babbalrai.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.solvivel.babbalrai.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.solvivel.babbalrai.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;
        }

        if (action.equals("com.solvivel.babbalrai.AudioCache.action.DELETE")) {
            deleteCachedFile(
                    intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI"));
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first, so no worker broadcast changes state during teardown.
     * Because savingFileName was just reset, saveIfChanged can start a save even while an earlier
     * one is still in flight. The map stays reachable through the registry after cacheMap becomes
     * null, and its callbacks are detached so it stops calling into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
