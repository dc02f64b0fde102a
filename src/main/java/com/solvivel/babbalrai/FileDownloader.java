/*
 * Downloads one URL to a file at a time on the IntentService worker thread and reports each stage
 * as a local broadcast. The stages are DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED, and
 * each broadcast carries the starting intent's extras. Cancel intents are handled on the main
 * thread in onStartCommand, which sets the shared cancelled flags that the worker's
 * ProgressListener polls. The fromUri and timestamp fields record the running job so that a cancel
 * can be matched to it. onCreate must set broadcastManager before any broadcast is sent.
 */
package com.solvivel.babbalrai;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by the worker thread and read on the main thread by onStartCommand, hence volatile;
     * it keeps the last job's value until the next job overwrites it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Set in onCreate and used by every broadcast method.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag so the transfer stops
     * at its next progress callback.
     */
    volatile ProgressListener progressListener;
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // A download still running when the service is destroyed sees this and ends at its next
        // progress report.
        cancelled = true;
        if (null != progressListener) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it comes here only to end in turn.
        if ("com.solvivel.babbalrai.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset for each job, since an earlier cancel may have left it true.
        cancelled = false;
        fromUri = intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the staleness check in onStartCommand.
        timestamp = intent.getLongExtra("com.solvivel.babbalrai.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.solvivel.babbalrai.extra.TO_PATH");

        String acceptMimeType = intent.getStringExtra("com.solvivel.babbalrai.extra.ACCEPT_HEADER");

        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.solvivel.babbalrai.extra.UNACCEPTABLE_MIME_TYPES");

        boolean overwrite = intent.getBooleanExtra("com.solvivel.babbalrai.extra.OVERWRITE", true);

        if (null == fromUri || null == toPath) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result can only come after an IOException, which has already sent an ERROR
        // broadcast, so nothing more is sent for it.
        File file = downloadFile(fromUri, toPath, acceptMimeType, unacceptableMimeTypes, overwrite, intent);

        // Cancel wins over success, so a file returned after a cancel is reported as CANCELLED,
        // not DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (null != file) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }

    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (null == fromUri || null == toPath) return null;

        File file = new File(toPath);
        // A directory target gets a name guessed from the URL alone; for example "/sdcard/dl" with
        // ".../a.pdf" becomes "/sdcard/dl/a.pdf".
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (null == filename) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // An existing file is kept untouched, and no DOWNLOADING broadcast is sent, yet
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi fully awake for the length of the transfer.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (null != wifiLock) {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the download goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);

            // The listener gets its own copy of the intent and is stored in the field so cancels
            // can reach it.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            // Returning here still runs the finally block, so the lock is released on success too.
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is handled; the exception message becomes the ERROR_MESSAGE extra.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if (null != wifiLock && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.solvivel.babbalrai.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (null != originalIntent) {
            // Original extras go in first, so the FROM_URI put afterwards replaces any copied
            // value. A cancel with no extras adds none.
            cancelledIntent.putExtras(originalIntent);
        }

        cancelledIntent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * FROM_URI and ERROR_MESSAGE are put after the copied extras, so they replace any values of
     * the same name.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.solvivel.babbalrai.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (null != originalIntent) {
            errorIntent.putExtras(originalIntent.getExtras());
        }

        errorIntent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.solvivel.babbalrai.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.solvivel.babbalrai.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (null != originalIntent) {
            downloadingIntent.putExtras(originalIntent.getExtras());
        }

        downloadingIntent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
        // Replaces the caller's TO_PATH with the resolved absolute path, which may include a
        // guessed file name.
        downloadingIntent.putExtra("com.solvivel.babbalrai.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.solvivel.babbalrai.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (null != originalIntent) {
            downloadedIntent.putExtras(originalIntent.getExtras());
        }

        downloadedIntent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.solvivel.babbalrai.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // Cancels must be handled here because onHandleIntent runs intents one after another
            // and would only see this one after the current download ends.
            if (null != action && action.equals("com.solvivel.babbalrai.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.solvivel.babbalrai.extra.TIMESTAMP", 0);


                // Pass timestamp and uri to check we are being called with most recent data
                boolean acceptable = true;
                // For example, a cancel stamped 100 against a job stamped 200 is stale and
                // ignored; if either stamp is 0 the cancel is accepted.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // If the timestamp passed in is older than our task then ignore this
                    acceptable = false;
                }

                // A null URI cancels whatever is running, regardless of its timestamp. An empty
                // URI never matches. Any other URI must equal the current job's URI and must not
                // be stale.
                if (null == fromUri || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && acceptable)) {
                    cancelled = true;
                    if (null != progressListener) {
                        progressListener.cancelled = true;
                    }
                    // Reports the service's current URI, not the one in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, including a cancel, still goes to the superclass to be queued for the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges Downloader callbacks to PROGRESS broadcasts and carries the cancel flag back to the
     * download loop.
     */
    private final class ProgressListener implements Downloader.DownloadCallback {
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancelled, it stops broadcasting and keeps returning true.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size, with a minimum of 2 MiB. A 100 MiB total gives 5
            // MiB; a 10 MiB total gives 512 KiB, so 2 MiB is used. An unset total of 0 also gives
            // 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    private void broadcastProgress(String fromUri, long completedBytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.solvivel.babbalrai.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (null != originalIntent) {
            progressIntent.putExtras(originalIntent.getExtras());
        }

        progressIntent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.solvivel.babbalrai.extra.PROGRESS_BYTES", completedBytes);
        // This is 0 if setTotalBytes was not called before progress began.
        progressIntent.putExtra("com.solvivel.babbalrai.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(progressIntent);
    }

}
