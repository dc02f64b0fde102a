/*
 * Tests AudioCacheService against a loopback HTTP server on a free port, which serves a full
 * 16-byte track and a slow track held back until a latch is released. AudioCache broadcasts are
 * collected through a local receiver. Services the cache starts are not run by themselves: runNext
 * takes the next started service, checks its class and handles its intent at once, so each test
 * sets when the downloader, loader, saver and updater run. The static cache map registry outlives
 * a test, so tearDown clears the entry for each cache file name the tests use.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that service actions, broadcasts and extras put in front of their names.
     */
    private static final String ACTION = "com.solvivel.babbalrai.AudioCache.action.";
    private static final String BROADCAST = "com.solvivel.babbalrai.AudioCache.broadcast.";
    private static final String EXTRA = "com.solvivel.babbalrai.extra.";
    /**
     * Each cache file name a test uses; tearDown clears the registry entry of each one.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio430228_cache.dat", "a.dat", "b.dat"};
    private static final byte[] BODY = "0123456789abcdef".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service created, so reopen and tearDown can destroy them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The slow handler waits on this for up to 10 s before writing its body; tearDown and the
     * cancel test release it.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted storage; one test removes it to see downloads refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 sends the headers at once with a chunked body, so the client sees a
            // response that has not ended.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                released.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        // A local broadcast matches only when all of its categories are in the filter, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        released.countDown();
        server.stop(0);
        // Delivers any broadcasts still posted before the receiver is removed.
        idle();
        // The broadcast manager and the map registry outlive a test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        destroyServices();
        for (String file : FILES) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void destroyServices() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        services.clear();
    }

    private AudioCacheService service() {
        // Only created: tests call onStartCommand themselves or bind to the service.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /** Runs the next service the app started, which must be of the given class, and delivers its broadcasts. */
    private Intent runNext(Class<? extends IntentService> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Handles the intent synchronously on the test thread; idle then delivers the broadcasts
        // it posted.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        idle();
        return intent;
    }

    /** AudioCache broadcasts so far, without the status changes. */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                // Strips the prefix, so the action for a finished download becomes "DOWNLOADED".
                actions.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        return actions;
    }

    private AudioCacheService downloaded() {
        AudioCacheService service = service();
        service.queueDownload(url);
        runNext(FileDownloader.class);
        // Cleared so a test sees only the broadcasts that follow.
        broadcasts.clear();
        return service;
    }

    /** The cache file as a new service finds it: the old services are gone, so is the registry entry. */
    private AudioCacheService reopen(String file) {
        destroyServices();
        // Cleared so that runNext picks up the loader this service starts, not an older request.
        shadowOf(app).clearStartedServices();
        // With no entry in the registry, the new service has to read the file itself.
        AudioCacheService.putCacheMap(file, null);
        AudioCacheService service = service();
        service.switchFile(file);
        runNext(AudioCacheLoader.class);
        return service;
    }

    /** Saves a cache file that holds the track downloaded, through a service that then goes away. */
    private void saveFile(String file) {
        AudioCacheService service = reopen(file);
        // The flag together with the DOWNLOADED state is what later loads count as in the cache.
        service.setItemFlag(url, true);
        service.setItemState(url, CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        runNext(AudioCacheSaver.class);
        destroyServices();
    }

    @Test
    public void downloadActionFetchesTheTrackIntoTheCache() throws Exception {
        AudioCacheService service = service();
        // Asks for the download through an intent with the URL in the FROM_URI extra, as another
        // component would.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url), 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        runNext(FileDownloader.class);
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        // The downloading notification is dropped once the download is in.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadAndPlaySendsTheIntentWhenTheFileIsIn() {
        // Reaches the service through its binder.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) service().onBind(new Intent())).service.get();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The third argument asks for the pending intent to be sent once the file is in, and
        // nothing is sent before the downloader has run.
        assertTrue(service.download(url, false, true, play));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        runNext(FileDownloader.class);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // downloaded already: played from the file
        assertTrue(service.download(url, false, true, play));
        // For a file already downloaded, the intent is sent at once without a new download.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void secondDownloadOfACachedFileAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = downloaded();
        // Reported as a success even though no downloader is started.
        assertTrue(service.queueDownload(url));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertTrue(shadowOf(service).isForegroundStopped()); // no Downloading notification for it

        // with overwrite, the file is fetched anew
        File file = new File(service.getFilePath(url));
        // Overwrites the cached file with other bytes, so a fresh fetch can be seen to replace
        // them.
        Files.write(file.toPath(), "old".getBytes());
        assertTrue(service.download(url, true, false, null));
        runNext(FileDownloader.class);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = service();
        String slow = url.replace("track", "slow");
        service.queueDownload(slow);
        // The downloader is started for real, so the slow response is read while the test goes on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        File file = new File(service.getFilePath(slow));
        // A single deadline of 10 s covers both waits below.
        long deadline = System.currentTimeMillis() + 10000;
        // The file appears once the download has begun writing.
        while (!file.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        service.cancelDownload(slow);
        // Delivers the cancel request, started as the second command.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The downloader stopped itself; Android then destroys it, dropping the queued cancel intent.
        downloader.destroy();
        // Lets the held response end so the download can finish cancelling.
        released.countDown();
        int cancels = 0;
        // The count is rebuilt on each pass; two CANCELLED statuses are expected before the
        // deadline.
        while (cancels < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
            cancels = 0;
            for (Intent intent : broadcasts) {
                cancels += "CANCELLED".equals(intent.getStringExtra(EXTRA + "STATUS")) ? 1 : 0;
            }
        }
        assertEquals(2, cancels);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(file.exists()); // no part file to be taken as downloaded next time
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() {
        AudioCacheService service = downloaded();
        File file = new File(service.getFilePath(url));
        // The DELETE action removes the file, sets the entry back to READY and broadcasts DELETED.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        idle();
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertFalse(service.isInCache(url));
        assertEquals(Arrays.asList("DELETED"), actions());

        // A directory holding an entry sits where the file of this URL would be, so the delete
        // fails and reports its path.
        String other = url.replace("track", "other");
        service.setItemFlag(other, true);
        File full = new File(service.getFilePath(other));
        assertTrue(new File(full, "inside").mkdirs());
        assertTrue(service.deleteCachedFile(other));
        idle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("Unable to delete " + full.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savedMapComesBackInAFreshService() throws Exception {
        saveFile("audio_cache.dat");
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheService service = reopen("audio_cache.dat");
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
        runNext(AudioCacheLoader.class);
        assertTrue(service.isInCache(url));
        // ERROR comes from the first load in saveFile, when the file does not exist yet; then
        // SAVED, the LOADED of reopen, and the LOADED of LOAD_CACHE.
        assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED", "LOADED"), actions());

        // a change made while a save runs is still to be saved
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        // The pause puts the state change after the save was asked for.
        Thread.sleep(5);
        service.setItemState(url, CacheItem.CacheState.READY);
        runNext(AudioCacheSaver.class);
        // runNext checks that this save is still started even with ONLY_IF_CHANGED set, because
        // the change made during the earlier save is still to be saved.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        runNext(AudioCacheSaver.class);
    }

    @Test
    public void loadFileMergesAnotherFileAndDeletesIt() {
        saveFile("Audio430228_cache.dat");
        AudioCacheService service = reopen("audio_cache.dat");
        String queued = url.replace("track", "queued");
        service.setItemState(queued, CacheItem.CacheState.QUEUED);
        // Merges the other file into the open map: its downloaded track comes in, the queued entry
        // keeps QUEUED, and that file is deleted.
        service.loadFile("Audio430228_cache.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(queued).state);
        assertFalse(app.getFileStreamPath("Audio430228_cache.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() {
        AudioCacheService service = reopen("a.dat");
        service.queueDownload(url);
        // The downloader request is kept aside, so that it runs only after the switch to another
        // file.
        Intent request = shadowOf(app).getNextStartedService();
        // Switching saves a.dat before loading b.dat, which is the order of the two runNext calls.
        service.switchFile("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        idle();
        // The finished download goes to an updater, and the track lands in a.dat but not in the
        // open map of b.dat.
        runNext(AudioCacheUpdater.class);
        assertFalse(service.isDownloaded(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        service = reopen("a.dat");
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
    }

    @Test
    public void downloadStartedBeforeTheFirstFileIsKeptInIt() {
        // No cache file is open yet when the download is queued.
        AudioCacheService service = service();
        service.queueDownload(url);
        Intent request = shadowOf(app).getNextStartedService();
        service.switchFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        idle();
        assertTrue(service.isInCache(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void emptyUrlAndRefusingPolicyStartNoDownload() {
        AudioCacheService service = service();
        // An empty URL is refused.
        assertFalse(service.download("", false, false, null));
        // A DOWNLOAD action without a URL starts nothing.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD"), 0, 1);
        service.setItemFlag(url, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, both a new download and the delete are refused, and the entry
        // stays in the cache.
        assertFalse(service.queueDownload(url.replace("track", "new")));
        assertFalse(service.deleteCachedFile(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(service.isInCache(url));
    }

    @Test
    public void missingCacheFileIsReportedAndNotAskedForAgain() {
        AudioCacheService service = reopen("audio_cache.dat");
        // The first load of a file that does not exist reports only an error.
        assertEquals(Arrays.asList("ERROR"), actions());
        service.loadFile("gone.dat");
        // loadFile asks the loader to merge the file and delete it.
        assertTrue(runNext(AudioCacheLoader.class).getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        // The same missing file is not asked for a second time.
        service.loadFile("gone.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
