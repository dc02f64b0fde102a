/*
 * Tests Playlist against the section resource arrays and the loopback StubServer, which is started
 * once for the class before any test runs. The tests cover building a list from resource arrays,
 * expanding a feed entry into the feed's episodes and details, a failed feed fetch versus a
 * cancelled one, saving a list and reading it back through PlaylistLoader, and moving next and
 * previous under each repeat and shuffle mode. Every list is built from the Robolectric
 * application context.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * The single title, description and type arrays only line up with a one-element files array,
     * which is what both callers pass.
     */
    private Playlist.PlaylistBuilder expander(String[] files, String type) {
        return new Playlist.PlaylistBuilder("Audio430228/list", "Section")
                .addTracks(files, new String[] { "Feed" }, new String[] { "A feed" }, new String[] { type });
    }

    /**
     * Section 430324 holds no feed entry, so this builder needs no network and returns its three
     * tracks straight from the arrays.
     */
    private Playlist section430324() {
        return new Playlist.PlaylistBuilder(context).withResources(context, R.array.Audio430324_track_files,
                R.array.Audio430324_track_titles, R.array.Audio430324_track_descriptions, R.array.Audio430324_track_types).build();
    }

    @Test
    public void sectionListIsBuiltFromItsArrays() throws Exception {
        // Only sections 430228 and 430393 count as holding a feed; 430324 and 430381 are expected
        // to build without any fetch.
        assertTrue(Playlist.hasFeed(context, R.array.Audio430228_track_types, R.array.Audio430228_track_files));
        assertTrue(Playlist.hasFeed(context, R.array.Audio430393_track_types, R.array.Audio430393_track_files));
        assertFalse(Playlist.hasFeed(context, R.array.Audio430324_track_types, R.array.Audio430324_track_files));
        assertFalse(Playlist.hasFeed(context, R.array.Audio430381_track_types, R.array.Audio430381_track_files));

        Playlist list = section430324();
        assertEquals(3, list.size());
        // A freshly built list has no current track, shown as index -1.
        assertEquals(-1, list.currentIndex());
        AudioItem asset = list.itemAt(0);
        assertEquals("Morning Chime", asset.title);
        assertTrue(asset.isAsset() && !asset.hasUrl());
        // The asset item's url is a name inside the APK assets, and opening it proves the bundled
        // file exists and is not empty.
        assertTrue(context.getAssets().openFd(asset.url).getLength() > 0);
        AudioItem file = list.itemAt(1);
        assertEquals("Voices at the morning market.", file.description);
        assertTrue(file.isDownloadable() && !file.source.isLive());
        assertTrue(list.itemAt(2).source.isLive());
    }

    @Test
    public void feedEntryExpandsIntoTheFeedsTracksAndDetails() {
        Resources res = context.getResources();
        // This builder is made from an id and a name instead of a context, so category and repeat
        // mode are set on its fields before the tracks are added.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("Audio430228/list", "Section");
        expander.category = "Sounds";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist list = expander.addTracks(res.getStringArray(R.array.Audio430228_track_files),
                res.getStringArray(R.array.Audio430228_track_titles), res.getStringArray(R.array.Audio430228_track_descriptions),
                res.getStringArray(R.array.Audio430228_track_types)).build();

        assertEquals("Audio430228/list", list.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        // The single feed entry is replaced by the feed's two episodes, which end up at indexes 3
        // and 4 behind the section's own tracks.
        assertEquals(5, list.size());
        assertTrue(list.itemAt(2).source.isLive());
        AudioItem episode = list.itemAt(3);
        assertEquals("Episode 1: Dawn", episode.title);
        assertEquals("The first light.", episode.description);
        assertEquals(StubServer.BASE + "/audio/episode1.mp3", episode.url);
        assertTrue(episode.isDownloadable() && !episode.source.isLive());
        assertEquals("Episode 2: Dusk", list.itemAt(4).title);
        assertEquals("Sounds from the Babbalrai studio.", list.description);
        assertEquals(StubServer.BASE + "/podcast.png", list.artwork);
        assertEquals("Babbalrai Studio", list.artist);
        // The feed's category replaces the "Sounds" set on the builder, so feed details win over
        // builder fields.
        assertEquals("Music", list.category);
        assertEquals(StubServer.BASE + "/podcast", list.link);
        assertFalse(expander.isPending() || expander.isRunning());
    }

    @Test
    public void unreachableFeedGivesNoListWithoutCancel() {
        // Nothing listens on port 1 of the loopback address, so the feed fetch fails at once.
        Playlist.PlaylistBuilder expander = expander(new String[] { "http://localhost:1/podcast.xml" }, "feed");
        assertTrue(expander.isPending());
        assertNull(expander.build());
        // A failed fetch also gives a null list, but isCancelled stays false, which is how callers
        // tell a failure from a cancel.
        assertFalse(expander.isCancelled());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        // "asked" fires once the slow server has the request, and "release" holds back its
        // response until the cancel has been made.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/feed.xml", exchange -> {
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = ("<rss><channel><item><title>T</title><enclosure url=\"" + StubServer.BASE
                    + "/audio/episode1.mp3\"/></item></channel></rss>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            exchange.close();
        });
        slow.start();
        final Playlist.PlaylistBuilder expander = expander(
                new String[] { "http://127.0.0.1:" + slow.getAddress().getPort() + "/feed.xml" }, "feed");
        // Starting from a non-null marker shows that the null checked later was really returned by
        // build.
        final Object[] built = { "unset" };
        Thread worker = new Thread(() -> built[0] = expander.build());
        worker.start();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // The response is released only after the cancel, so the feed arrives while the builder is
        // already cancelled.
        release.countDown();
        // The join is bounded so that a build that never returns fails the test instead of hanging
        // it.
        worker.join(10000);
        slow.stop(0);
        assertNull(built[0]);
        assertTrue(expander.isCancelled());
    }

    @Test
    public void savedListReadsBackTheSame() throws Exception {
        Playlist list = section430324();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.shuffle();
        list.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).write(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(context, "saved.json");
        assertFalse(loader.hasFailed());
        // The header timestamp must fall between the moment before the write and now, which shows
        // that the write stamps the current time.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.isSamePlaylist(list));
        assertTrue(read.matchesIds(list));
        assertEquals(2, read.currentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertFalse(loader.isReading());

        // a cancel between the header and the list gives no list
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        assertNull(loader.readPlaylist(context));
    }

    @Test
    public void missingOrForeignFileIsNoPlaylist() throws Exception {
        try {
            new Playlist.PlaylistLoader().readHeader(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = context.openFileOutput("other.json", Context.MODE_PRIVATE);
        out.write("{\"name\":\"x\"}".getBytes());
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(context, "other.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void nextAndPreviousHonourRepeatAndShuffle() {
        Playlist list = section430324();
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        list.advance(manual);
        assertEquals(0, list.currentIndex());
        list.previous();
        assertEquals(0, list.currentIndex());
        list.setCurrentIndex(2);
        list.advance(manual);
        assertEquals(-1, list.currentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        list.advance(manual);
        assertEquals(2, list.currentIndex());
        list.advance(manual);
        assertEquals(-1, list.currentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.advance(manual);
        assertEquals(0, list.currentIndex());
        list.previous();
        assertEquals(2, list.currentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        list.setCurrentIndex(-1);
        Integer[] played = new Integer[3];
        for (int k = 0; k < 3; k++) {
            list.advance(manual);
            played[k] = list.currentIndex();
        }
        // Three shuffled advances from -1 visit each of the three indexes exactly once, in any
        // order.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(Arrays.asList(played)));
        list.previous();
        // Previous steps back along the shuffled order rather than to index minus one, and two
        // more advances run past the end to -1.
        assertEquals(played[1].intValue(), list.currentIndex());
        list.advance(manual);
        list.advance(manual);
        assertEquals(-1, list.currentIndex());
    }
}
