/*
 * Tests the background tasks that fetch track details and the service that sets a system sound.
 * ShoutcastTask reads a SHOUTCAST status line from the stream server's root. The metadata tasks
 * read tags through Robolectric's shadow retriever. SetRingtoneService copies a track, makes it
 * the default sound and reports through local broadcasts and a toast. Each test gets a new
 * loopback server on a free port, and every callback, tag list or broadcast suffix goes into the
 * shared results list in arrival order.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * These bytes are never decoded; they are only copied and compared, so they need not be real
     * audio.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private HttpServer server;
    private String base;
    /**
     * The handler reads this field on the HTTP server's thread while the test thread sets it, so
     * it is volatile.
     */
    private volatile String statusPage;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, so every test gets its own server and nothing collides with
        // StubServer's fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes("UTF-8");
            // With no page set, the handler answers 404, and a length of -1 tells HttpServer there
            // is no body.
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/tones/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * get blocks until the background work is done, and idling the main looper then runs the
     * result callbacks posted there, so results is complete when this returns.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The listener records a success as its ShoutcastInfo object and an error as the string "url
     * code", so one list holds both kinds of outcome in order.
     */
    private ShoutcastTask shoutcast() {
        return new ShoutcastTask(new ShoutcastTask.Listener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int errorCode) {
                results.add(url + " " + errorCode);
            }
        });
    }

    @Test
    public void shoutcastTaskReadsTheStatusLineAtTheServerRoot() throws Exception {
        statusPage = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, live</body></html>";
        // Only /7.html at the root is served, so the info can only come from the root status page
        // and not from the stream's own path.
        finish(shoutcast().execute(base + "/stream/live"));
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        // The six leading comma fields map in order to current, status, peak, max, unique and
        // bitrate.
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        // The title keeps the comma after "Song", so every field after the sixth makes up the
        // title.
        assertEquals("Band - Song, live", info.getTitleText());
    }

    @Test
    public void unreadableStatusPageGivesErrorThenNull() throws Exception {
        String stream = base + "/live";
        statusPage = null;
        finish(shoutcast().execute(stream));
        statusPage = "<html><body>stream offline</body></html>";
        finish(shoutcast().execute(stream));
        // A 404 gives error -1 and a page without the status line gives error -3, and each error
        // is followed by a null info callback.
        assertEquals(Arrays.asList(stream + " -1", null, stream + " -3", null), results);
    }

    private MetadataTask.Listener tagListener() {
        return (title, artist, album, year) -> results.add(Arrays.asList(title, artist, album, year));
    }

    @Test
    public void tagTasksReadTagsOfAssetAndUrlAndNullsWhenUnreadable() throws Exception {
        // The tags are keyed by a DataSource built from the same file descriptor, offset and
        // length that the asset task hands to the retriever, so the shadow can match them.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        Files.write(file.toPath(), AUDIO);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AUDIO.length);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, AUDIO.length);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String url = base + "/song.mp3";
        // The URL key carries an empty header map, matching how the URL task sets its data source.
        DataSource remote = DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        String broken = base + "/broken.mp3";
        // Making setDataSource throw for this URL gives the all-null result expected last.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<>()),
                new IllegalArgumentException("setDataSource failed"));

        finish(new AssetMetadataTask(tagListener()).execute(afd));
        finish(new UrlMetadataTask(tagListener()).execute(url));
        finish(new UrlMetadataTask(tagListener()).execute(broken));
        // Each task reports all four fields, title, artist, album and year, with null for any tag
        // it could not read.
        assertEquals(Arrays.asList(Arrays.asList("Song", null, null, "1999"), Arrays.asList(null, "Band", "Album", null),
                Arrays.asList(null, null, null, null)), results);
    }

    /**
     * Runs SetRingtoneService synchronously for one item and records the outcome. A URL starting
     * with http becomes a FILE item to download; any other value becomes an ASSET name looked up
     * in the given folder. Idling the main looper afterwards delivers the local broadcast and the
     * toast.
     */
    private void setSound(String url, String folder, int type) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the service's action prefix leaves only "RINGTONE_SET" or "ERROR" in
                // results.
                results.add(intent.getAction().substring("com.solvivel.babbalrai.SetRingtoneService.".length()));
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET) {{ addAction(SetRingtoneService.ERROR); addCategory(Intent.CATEGORY_DEFAULT); }});
        AudioItem item = new AudioItem(url.startsWith("http") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET, url, "Bell", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setRingtoneServiceCopiesTrackAndMakesItTheDefault() throws Exception {
        setSound(base + "/tones/bell.mp3", "", RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The alarm setting now holds a content URI, and reading it back gives exactly the bytes
        // the server sent, which shows the track was copied.
        Uri alarm = Uri.parse(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        assertArrayEquals(AUDIO, ByteStreams.toByteArray(resolver.openInputStream(alarm)));
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        assertEquals("Bell is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setRingtoneServiceReportsErrorForMissingAsset() {
        // No asset named missing.mp3 exists under tones, so the copy fails, the ringtone setting
        // stays unset, and only the error broadcast and error toast appear.
        setSound("missing.mp3", "tones", RingtoneManager.TYPE_RINGTONE);
        assertNull(Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE));
        assertEquals(Arrays.asList("ERROR"), results);
        assertEquals("Unable to set Bell as the sound", ShadowToast.getTextOfLatestToast());
    }
}
