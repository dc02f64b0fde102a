/*
 * Exercises the playlist manager IntentServices for expand, save, load and cancel, checking their
 * local broadcasts, their static current playlist, their stored status and the AudioService
 * holding the list. StubServer is started once for the class, and a test that uses a manager sets
 * its current playlist first, since that value lives in static state. listen registers a receiver
 * for one manager's action prefix, and every result from all receivers lands in received in
 * arrival order. broadcasts drains the main looper before reading names, so it is called before
 * received is inspected. The cancel test runs a manager on its own thread behind a holding proxy
 * to catch it mid-expansion.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Each case runs through another manager, so each manager's own code is run once.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the extras of the managers addressed by string; the Audio430381 cases mostly use
     * that class's own EXTRA_ constants instead.
     */
    private static final String EXTRA = "com.solvivel.babbalrai.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every receiver listen registers, so a test that listens to several managers sees
     * all their broadcasts in one ordered list.
     */
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any test runs a manager.
        StubServer.start();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            // Each action is the manager's prefix, then broadcast., then the name, e.g. prefix
            // plus broadcast.PLAYLIST_SAVED.
            filter.addAction(prefix + "broadcast." + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private List<String> broadcasts() {
        // Delivers pending local broadcasts first; without it received could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // indexOf plus 10, the length of broadcast., leaves the bare name, e.g.
            // PLAYLIST_EXPANDED.
            names.add(intent.getAction().substring(intent.getAction().indexOf("broadcast.") + 10));
        }
        return names;
    }

    private static Intent expand(String prefix, int files, int titles, int descriptions, int types) {
        // The four resource ids that an expansion reads, sent under the shared extra prefix with
        // the manager's action.EXPAND.
        return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    /** The playback service, holding the list. */
    private AudioService serviceWith(Playlist list) {
        // AudioService binds to AudioCacheService; this makes the bind return a freshly created
        // cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        return service;
    }

    @Test
    public void expandBuildsTheFeedSectionKeepsPlaybackAndSaves() throws Exception {
        listen(Audio430393_PlaylistManager.getActionPrefix());
        // An empty list given index 3, 1500 ms and ALL_TRACKS, the playback state the expansion
        // must carry into its new list.
        Playlist current = new Playlist.PlaylistBuilder("Audio430393", "Section").build();
        current.currentIndex = 3;
        current.position = 1500;
        current.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio430393_PlaylistManager.setCurrentPlaylist(current);
        AudioService service = serviceWith(current);
        Intent intent = expand(Audio430393_PlaylistManager.getActionPrefix(), R.array.Audio430393_track_files,
                R.array.Audio430393_track_titles, R.array.Audio430393_track_descriptions, R.array.Audio430393_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio430393.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Runs the expansion synchronously, so the new list and the saved file exist when it
        // returns.
        Robolectric.buildIntentService(Audio430393_PlaylistManager.class, intent).create().handleIntent();

        // SAVE_AFTER_EXPANDING makes the save follow the expansion, and the broadcasts come in
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("Audio430393", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio430393_PlaylistManager.getCurrentPlaylist();
        // Five tracks after expansion, the last of them titled by the feed.
        assertEquals(5, expanded.size());
        assertEquals("Episode 2: Dusk", expanded.itemAt(4).title);
        // Index, position and repeat mode survive into the expanded list.
        assertEquals(3, expanded.currentIndex());
        assertEquals(1500, expanded.position);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // After the save, the stored status is SAVED and the manager no longer reports saving or
        // expanding.
        assertEquals(PlaylistStatus.SAVED, Audio430393_PlaylistManager.readStatus(app));
        assertFalse(Audio430393_PlaylistManager.isSavingOrExpanding(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // readHeader must run before readPlaylist; the list read back from the saved file must
        // match the expanded one.
        loader.readHeader(app, "Audio430393.json");
        assertTrue(loader.readPlaylist(app).isSamePlaylist(expanded));
        // The service was handed the very object the manager now holds, not a copy.
        assertSame(expanded, service.getPlaylist());
        // Shuts down the service this test created.
        service.onDestroy();
    }

    @Test
    public void aListExpandedWhileItPlaysGoesOnInTheService() {
        String harbour = StubServer.BASE + "/audio/harbour.mp3";
        // A 60000 ms track, so it is still playing when the assertions run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harbour), new MediaInfo(60000, 0));
        Playlist current = new Playlist.PlaylistBuilder("Audio430228", "Section")
                .addTracks(new String[] { harbour }, new String[] { "Harbour" }, new String[] { "" }, new String[] { "file" }).build();
        AudioService service = serviceWith(current);
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", 0), 0, 1);
        // The manager's current list is the very object the service is playing.
        Audio430228_PlaylistManager.setCurrentPlaylist(current);
        Robolectric.buildIntentService(Audio430228_PlaylistManager.class, expand(Audio430228_PlaylistManager.getActionPrefix(),
                R.array.Audio430228_track_files, R.array.Audio430228_track_titles, R.array.Audio430228_track_descriptions,
                R.array.Audio430228_track_types)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The service took over the manager's expanded object: five tracks, the playing track now
        // at index 1, and playback still running.
        assertSame(Audio430228_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(5, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());

        // the fixed sections' managers hand on their expanded list as well
        Audio430324_PlaylistManager.setCurrentPlaylist(current);
        // Same check through the Audio430324 manager with its resource arrays.
        Robolectric.buildIntentService(Audio430324_PlaylistManager.class, expand(Audio430324_PlaylistManager.getActionPrefix(),
                R.array.Audio430324_track_files, R.array.Audio430324_track_titles, R.array.Audio430324_track_descriptions,
                R.array.Audio430324_track_types)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Audio430324_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        Audio430381_PlaylistManager.setCurrentPlaylist(current);
        // The Audio430381 manager is driven with its own action and extra constants rather than
        // strings.
        Robolectric.buildIntentService(Audio430381_PlaylistManager.class, new Intent(Audio430381_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio430381_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio430381_track_files)
                .putExtra(Audio430381_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio430381_track_titles)
                .putExtra(Audio430381_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio430381_track_descriptions)
                .putExtra(Audio430381_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio430381_track_types)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Audio430381_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        service.onDestroy();
    }

    @Test
    public void savedListLoadsBackFreshWithinItsAge() {
        String prefix = Audio430324_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist list = new Playlist.PlaylistBuilder("Audio430324", "Section").withResources(app, R.array.Audio430324_track_files,
                R.array.Audio430324_track_titles, R.array.Audio430324_track_descriptions, R.array.Audio430324_track_types).build();
        Audio430324_PlaylistManager.setCurrentPlaylist(list);
        // Writes the manager's current list to Audio430324.json.
        Intent save = new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio430324.json");
        Robolectric.buildIntentService(Audio430324_PlaylistManager.class, save).create().handleIntent();
        // Cleared, so whatever list the load yields must come from the file.
        Audio430324_PlaylistManager.setCurrentPlaylist(null);
        Intent load = Audio430324_PlaylistManager.createLoadIntent(app, "Audio430324.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.MINUTE_IN_MILLIS);
        Robolectric.buildIntentService(Audio430324_PlaylistManager.class, load).create().handleIntent();

        // Save then load, each answered once, in that order.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals("Audio430324", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded list matches the one that was saved, and the manager is no longer loading.
        assertTrue(Audio430324_PlaylistManager.getCurrentPlaylist().isSamePlaylist(list));
        assertEquals(PlaylistStatus.FRESH, Audio430324_PlaylistManager.readStatus(app));
        assertFalse(Audio430324_PlaylistManager.isLoading(app));
    }

    @Test
    public void oldOrMissingListIsNotLoaded() throws Exception {
        listen(Audio430381_PlaylistManager.getActionPrefix());
        Audio430381_PlaylistManager.setCurrentPlaylist(null); // a screen of an earlier test saved its list
        OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE);
        // A saved file whose timestamp of 1 is far older than the one-day limit below, so it loads
        // as STALE.
        out.write("{\"timestamp\":1,\"playlist\":{\"id\":\"Audio430381\"}}".getBytes());
        out.close();
        Intent old = Audio430381_PlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(Audio430381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Robolectric.buildIntentService(Audio430381_PlaylistManager.class, old).create().handleIntent();
        // A file that does not exist, asked for with no age limit, gives NOT_FOUND.
        Intent missing = Audio430381_PlaylistManager.createLoadIntent(app, "none.json");
        Robolectric.buildIntentService(Audio430381_PlaylistManager.class, missing).create().handleIntent();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("STALE", received.get(0).getStringExtra(Audio430381_PlaylistManager.EXTRA_STATUS));
        assertEquals("NOT_FOUND", received.get(1).getStringExtra(Audio430381_PlaylistManager.EXTRA_STATUS));
        // The stored status follows the latest load, so the missing file's NOT_FOUND wins over the
        // earlier STALE.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio430381_PlaylistManager.getStatus(app));
        // Neither load set a current playlist.
        assertNull(Audio430381_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFileThatIsNoSavedListIsALoadError() throws Exception {
        OutputStream out = app.openFileOutput("notalist.json", Context.MODE_PRIVATE);
        // Valid JSON without a saved list's fields.
        out.write("{\"name\":\"Section\"}".getBytes());
        out.close();
        Intent[] loads = { Audio430228_PlaylistManager.createLoadIntent(app, "notalist.json"),
                Audio430324_PlaylistManager.createLoadIntent(app, "notalist.json"),
                Audio430381_PlaylistManager.createLoadIntent(app, "notalist.json"),
                Audio430393_PlaylistManager.createLoadIntent(app, "notalist.json") };
        List<Class<? extends IntentService>> managers = Arrays.asList(Audio430228_PlaylistManager.class,
                Audio430324_PlaylistManager.class, Audio430381_PlaylistManager.class, Audio430393_PlaylistManager.class);
        for (int i = 0; i < loads.length; i++) {
            // Removing action.LOAD from the load action leaves that manager's prefix, so each pass
            // listens to the manager it is about to run.
            listen(loads[i].getAction().replace("action.LOAD", ""));
            Robolectric.buildIntentService(managers.get(i), loads[i]).create().handleIntent();
        }

        // Each of the four managers answers NOT_LOADED once and stores ERROR_LOADING.
        assertEquals(Collections.nCopies(4, "PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals(Collections.nCopies(4, PlaylistStatus.ERROR_LOADING), Arrays.asList(Audio430228_PlaylistManager.getStatus(app),
                Audio430324_PlaylistManager.readStatus(app), Audio430381_PlaylistManager.getStatus(app), Audio430393_PlaylistManager.readStatus(app)));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        String prefix = Audio430228_PlaylistManager.getActionPrefix();
        listen(prefix);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The feed is fetched through this proxy, which holds the request until the cancel is in
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // Signals that the fetch has reached the proxy, then holds it for up to 10 s.
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Once released, answers 404 with no body; length -1 means no response body is sent.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        proxy.start();
        // The default selector, restored in the finally block so later tests connect directly.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI goes through the holding proxy, whatever its host.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Playlist current = new Playlist.PlaylistBuilder("Audio430228", "Section").build();
        Audio430228_PlaylistManager.setCurrentPlaylist(current);
        Intent intent = expand(prefix, R.array.Audio430228_track_files, R.array.Audio430228_track_titles,
                R.array.Audio430228_track_descriptions, R.array.Audio430228_track_types);
        Audio430228_PlaylistManager service = Robolectric.buildIntentService(Audio430228_PlaylistManager.class, intent).create().get();
        try {
            // Runs on its own thread because the fetch blocks in the proxy; the test thread must
            // stay free to send the cancel.
            Thread worker = new Thread(() -> service.onHandleIntent(intent));
            worker.start();
            // Waits until the request is held, at which point the manager reports that it is
            // expanding.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            assertTrue(Audio430228_PlaylistManager.isExpanding(app));
            // The cancel arrives through onStartCommand while onHandleIntent is still running, as
            // a second command would.
            service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
            // Lets the held fetch return its 404 so the worker can end.
            release.countDown();
            worker.join(10000);
        } finally {
            // Restores the selector and stops the proxy even if an assertion failed; a second
            // countDown has no effect.
            ProxySelector.setDefault(direct);
            release.countDown();
            proxy.stop(0);
        }

        // Only an ERROR with status CANCELLED_EXPANDING and the list's id is sent, with no
        // PLAYLIST_EXPANDED.
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio430228", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio430228_PlaylistManager.getStatus(app));
        // The manager keeps the list it had before, and the service stopped itself.
        assertSame(current, Audio430228_PlaylistManager.getCurrentPlaylist());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
