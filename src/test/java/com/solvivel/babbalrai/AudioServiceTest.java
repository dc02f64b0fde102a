/*
 * Drives AudioService under Robolectric with the same start commands its notification and screens
 * send, then checks its state, position, notification and local broadcasts. setUp gives
 * ShadowMediaPlayer a duration for each data source the tracks use: the packaged chime 2000 ms,
 * MARKET 3000 ms and LIVE 4000 ms. It also records every broadcast in arrival order, binds a real
 * AudioCacheService and hands the service a playlist built from resources. Each command goes
 * through send, which calls onStartCommand and then drains the main looper, so prepared,
 * completion and broadcast callbacks have run before any assertion. endTrack moves the fake clock
 * to the end of the current track, and last picks the newest broadcast of one action.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Data sources of the tracks at index 1 and 2, as the tests play them; the MediaInfo given to
     * each in setUp is the duration that getDuration later reports.
     */
    private static final String MARKET = StubServer.BASE + "/audio/market.mp3";
    private static final String LIVE = StubServer.BASE + "/live";
    /**
     * Prefixes that the tests complete with an action or extra name; the receiver only hears
     * actions built from this prefix and the names listed in setUp.
     */
    private static final String BROADCAST = "com.solvivel.babbalrai.broadcast.";
    private static final String EXTRA = "com.solvivel.babbalrai.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every captured broadcast in arrival order for the whole test; assertions either read the
     * full sequence or search it from the end with last.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private AudioService service;
    private Playlist list;
    /**
     * Updated by the create listener whenever any MediaPlayer is made, so it always points at the
     * newest player's shadow.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws IOException {
        // The device's decoder: an asset is known by its offset in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        AssetFileDescriptor chime = app.getAssets().openFd("chime.mp3");
        // ShadowMediaPlayer finds media by data source, so this key must be built from the same
        // descriptor and start offset the service uses; with the transform above the key depends
        // only on the offset, and the length 0 does not change it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), 0), new MediaInfo(2000, 0));
        chime.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MARKET), new MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(4000, 0));
        IntentFilter filter = new IntentFilter();
        // Only these five actions are captured; anything else the service broadcasts is invisible
        // to the assertions.
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes a bindService call to AudioCacheService return this cache's binder, so the test
        // and the service share one cache and setItemFlag here is seen by playback.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        list = new Playlist.PlaylistBuilder("Audio430324", "Stories").withResources(app, R.array.Audio430324_track_files,
                R.array.Audio430324_track_titles, R.array.Audio430324_track_descriptions, R.array.Audio430324_track_types).build();
        // The notification's content intent opens this class, as the first test checks.
        list.ownerClass = "com.solvivel.babbalrai.Audio430324";
        service.setPlaylist(list);
        idle();
    }

    private void idle() {
        // Runs everything already queued on the main looper without moving the fake clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        // Delivers the command as the system would, with start id 1 every time; pause, stop, next
        // and prev pass -1 as the index.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        idle();
    }

    private void endTrack() {
        // Advances the clock by the time left, e.g. 3000 - 1200 = 1800 ms, so the shadow player
        // reaches its end and fires completion; both values are read before the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() - service.getPosition()));
    }

    private Intent last(String action) {
        // Searching from the end returns the most recent broadcast of that action, or null if none
        // arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void playsPausesResumesSeeksAndStopsASectionsList() {
        send(service.getPlayAction(), 1);
        List<String> sent = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Action name plus its STATE extra; only STATE_CHANGED carries one here, so the other
            // two show null.
            sent.add(intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(EXTRA + "STATE"));
        }
        // One play command yields exactly this order: track change, title text, then Preparing,
        // and Playing only after the prepared callback ran in idle.
        assertEquals(Arrays.asList("TRACK_CHANGED null", "NOW_PLAYING_TEXT_CHANGED null", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), sent);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Market", service.getTitle());
        assertEquals(3000, service.getDuration());
        assertEquals("Market", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        // The foreground notification's content intent must open the list's ownerClass and carry
        // fromNotification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.solvivel.babbalrai.Audio430324", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        service.seekTo(1200);
        idle();
        assertEquals(1200, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Half a second passes while paused; the resumed position must still be 1200, so time
        // spent paused does not count as playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Playing the same index while paused resumes from the held spot instead of restarting.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1200, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.hasTrack());
        // With no track held the service reports position -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPrevAndTrackEndsFollowRepeatAndShuffle() throws IOException {
        // Index 0 is the packaged asset, so it is not a stream.
        send(service.getPlayAction(), 0);
        assertFalse(service.isStreaming());
        send(service.getNextAction(), -1);
        assertEquals("Market", service.getTitle());
        send(service.getPrevAction(), -1);
        assertEquals("Morning Chime", service.getTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK the end of track 0 replays it in place.
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, list.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals(1, list.currentIndex());
        send(service.getPlayAction(), 2);
        endTrack();
        // With repeat off, the end of track 2 stops playback instead of wrapping to index 0.
        assertTrue(service.isStopped());

        // Shuffled, every track ends into the next of the list's play order, as a copy of it says
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // readHeader must run before readPlaylist; the copy read back holds the same shuffled
        // order and serves as the expected sequence.
        new Playlist.PlaylistLoader(list).write(app, "order.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(app, "order.json");
        Playlist copy = loader.readPlaylist(app);
        send(service.getPlayAction(), 2);
        // Aligns the copy with the track the service just started.
        copy.setCurrentIndex(2);
        for (int i = 0; i < 3; i++) {
            endTrack();
            // The copy advances with the same reason each time, so under ALL_TRACKS the service's
            // list must land on the same index and keep playing, including where the order wraps.
            copy.advance(Playlist.AdvanceReason.TRACK_ENDED);
            assertEquals(copy.currentIndex(), list.currentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void aSourceThatFailsGivesAnErrorWithAMessage() {
        // Setting MARKET as a data source throws, so play fails at once: an ERROR naming the
        // track's title and a stopped service.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MARKET), new IOException("refused"));
        send(service.getPlayAction(), 1);
        assertEquals("Unable to play Market", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // A media error at 500 ms into LIVE; playback starts normally, and only once the clock
        // passes 500 ms does the ERROR arrive and the state turn Stopped.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(LIVE)).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying() && service.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Unable to play Babbalrai Live", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws IOException {
        // Marking the URL cached and writing a one-byte file at the cache's path makes the service
        // play that file; the MediaInfo for the path lets the shadow prepare it.
        cache.setItemFlag(MARKET, true);
        File file = new File(cache.getFilePath(MARKET));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(3000, 0));
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && !service.isStreaming());
        // The player was given the local path, not the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
    }

    @Test
    public void resumeOnStartBeginsTheListsCurrentTrackAtItsSavedSpot() {
        // Saved spot is index 1 at 1500 ms, handed to the service again after the change.
        list.setCurrentIndex(1);
        list.position = 1500;
        service.setPlaylist(list);
        service.setResumeOnStart(true);
        // The first play of the list's current track starts from its saved position.
        send(service.getPlayAction(), 1);
        assertEquals(1500, service.getPosition());
        send(service.getPlayAction(), 0);
        send(service.getPlayAction(), 1);
        // After switching to track 0 and back, the saved spot no longer applies and track 1 starts
        // at 0.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void aDownloadsPlayForAnotherListHasItsManagerLoadItThenPlays() {
        Playlist.PlaylistBuilder radio = new Playlist.PlaylistBuilder("Audio430381", "Radio").withResources(app, R.array.Audio430381_track_files,
                R.array.Audio430381_track_titles, R.array.Audio430381_track_descriptions, R.array.Audio430381_track_types);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubServer.BASE + "/audio/garden.mp3"), new MediaInfo(3000, 0));
        // The load intent for the other list; wrapped in a PendingIntent below so the service can
        // start it.
        Intent load = Audio430381_PlaylistManager.createLoadIntent(app, "Audio430381_playlist.json");
        // The index is stale: the title names the track
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio430381")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio430381_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Garden")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The requested list is not the one the service holds, so nothing plays yet; instead the
        // service starts the load intent it was handed.
        assertTrue(service.isStopped());
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent sent = started.get(started.size() - 1);
        assertEquals(load.getAction(), sent.getAction());

        // the manager's answer, once it has read the list that the screen saved
        AudioService.onPlaylistLoaded(radio.build());
        // onPlaylistLoaded is called first here, so the list is in place when the service handles
        // this broadcast; CATEGORY_DEFAULT is added to the broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio430381_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals("Audio430381", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        // The stale index 0 is ignored and the TITLE extra picks Garden.
        assertEquals("Garden", service.getTitle());

        // A manager's new copy of the list that plays replaces it, the playing track current in it
        Playlist copy = radio.build();
        AudioService.onPlaylistLoaded(copy);
        idle();
        // A new object for the playing list's id replaces the held one while playback continues,
        // and the copy's current index is set to the playing track, Garden at 1.
        assertTrue(service.getPlaylist() == copy && service.isPlaying());
        assertEquals(1, copy.currentIndex());
    }
}
