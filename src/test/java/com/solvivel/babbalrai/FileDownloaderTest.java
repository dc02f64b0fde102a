package com.solvivel.babbalrai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
public class FileDownloaderTest {
    private static final String PREFIX = "com.solvivel.babbalrai.FileDownloader.broadcast.";
    /**
     * Sixteen bytes, sent whole by the fixed-length handlers and twice by the slow one.
     */
    private static final byte[] BODY = "0123456789abcdef".getBytes();

    private HttpServer server;
    /**
     * Shared by both waits in the slow handler; once counted down, every later await returns at
     * once.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final List<String> actions = new ArrayList<>();
    private File target;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port, read back through getAddress when building URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 selects chunked transfer, so no total size is sent and the body stays
            // open between writes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(BODY);
                out.flush();
                // Holds the connection after the first 16 bytes, keeping the download mid-body
                // while the cancel is sent; the 10 s limit bounds the wait if nothing releases it.
                released.await(10, TimeUnit.SECONDS);
                out.write(BODY);
                out.flush();
                released.await(10, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the name after the prefix, e.g. DOWNLOADED.
                actions.add(intent.getAction().substring(PREFIX.length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a slow handler that is still waiting finish instead of holding its
        // thread.
        released.countDown();
        server.stop(0);
    }

    private Intent download(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra("com.solvivel.babbalrai.extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra("com.solvivel.babbalrai.extra.TO_PATH", target.getAbsolutePath());
        // Responses of type text/html are refused, which the page path triggers.
        intent.putStringArrayListExtra("com.solvivel.babbalrai.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private void run(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the download is over when this
        // returns.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileArrivesWholeWithDownloaded() throws Exception {
        run(download("/track.mp3"));
        // Exactly one PROGRESS for the 16-byte body, between DOWNLOADING and DOWNLOADED, and the
        // file holds the body unchanged.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions);
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingPageAndUnacceptableTypeEndInError() {
        run(download("/missing.mp3"));
        run(download("/page.html"));
        // A 404 and a refused type each give DOWNLOADING then ERROR, with no PROGRESS.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions);
    }

    @Test
    public void cancelForTheRunningUrlStopsIt() throws Exception {
        Intent intent = download("/slow.mp3");
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // Runs on its own thread because the download blocks mid-body; the test thread must stay
        // free to send the cancel.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the output file exists, the sign that the download has begun
        // writing.
        while (!target.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Intent cancel = new Intent("com.solvivel.babbalrai.FileDownloader.action.CANCEL");
        cancel.putExtra("com.solvivel.babbalrai.extra.FROM_URI", intent.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI"));
        // Delivered as a second command to a running IntentService would be, with a new start id,
        // and matched to the download by FROM_URI.
        service.onStartCommand(cancel, 0, 2);
        // Lets the server finish so the worker's blocked read returns and the download can end.
        released.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded action list serves as the failure message.
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertTrue(actions.toString(), !actions.contains("DOWNLOADED"));

        // the cancel also reaches the worker's queue, where it ends with no report
        service.onHandleIntent(cancel);
        // a cancel with no extras, for whatever runs, is answered too
        service.onStartCommand(new Intent("com.solvivel.babbalrai.FileDownloader.action.CANCEL"), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the queued cancel nor the bare one produces an ERROR broadcast.
        assertTrue(actions.toString(), !actions.contains("ERROR"));
    }
}
