/*
 * Robolectric tests of the Radio screen (Audio430381): opening it from HomeActivity, tapping a
 * track and seeking, shuffle and repeat modes, sharing, track info dialogs, setting a sound behind
 * the write-settings and storage permissions, and downloads driven from a row's menu. setUp sends
 * every AsyncTask to the background list, and run() works through that list on the test thread,
 * calling host.run() after each task. This makes background work finish in a fixed order before
 * any assert. pick() here calls run() after selecting the item, so each pick completes its work.
 * tearDown destroys the screen and clears the "audio_cache.dat" cache map.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio430381Test {
    /**
     * URL of the Garden track (row 1); share text, cache path and the cancel intent are checked
     * against it.
     */
    private static final String GARDEN = StubServer.BASE + "/audio/garden.mp3";

    // Background tasks wait here until run() lets them finish, as a worker thread would.
    private final List<Runnable> background = new ArrayList<>();
    private AppHost host;
    private ActivityController<Audio430381> controller;
    private Audio430381 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // AsyncTask executions are queued in background instead of starting, so only run()
        // completes them.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() throws Exception {
        // The broadcast manager and the cache registry outlive a test: the screen's receiver must go.
        controller.pause().stop().destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void run() throws Exception {
        // Each queued task runs on the test thread, followed by host.run(); tasks queued by a
        // finishing task are run in the same loop, oldest first, until the queue is empty.
        host.run();
        while (!background.isEmpty()) {
            background.remove(0).run();
            host.run();
        }
    }

    private void open(Intent intent) throws Exception {
        // A null intent makes Robolectric give the screen a default intent.
        controller = Robolectric.buildActivity(Audio430381.class, intent).setup();
        screen = controller.get();
        run();
    }

    private static String text(Object parent, int id) {
        // The parent may be an Activity, a Dialog or a View; any other object is cast to View and
        // fails.
        View view = (parent instanceof Activity) ? ((Activity) parent).findViewById(id)
                : (parent instanceof Dialog) ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private View row(int index) {
        return AppHost.row(screen, index);
    }

    /** Long-presses a row and picks the context menu item of that title. */
    private void pick(int index, String title) throws Exception {
        Menu menu = AppHost.contextMenu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                // Running here lets a background task started by the item, such as a download,
                // finish before the caller asserts.
                run();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private Menu menu() {
        return AppHost.menu(screen);
    }

    private String shared() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // share started by the latest action.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherAndGoesUpBack() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Radio is item 3 of the home section list.
        assertEquals("Radio", ((TextView) sections.getChildAt(3)).getText().toString());
        shadowOf(sections).performItemClick(3);
        open(shadowOf(home).getNextStartedActivity());
        assertEquals("Radio", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Garden", text(row(1), R.id.row_title));
        // With nothing played yet, the controls read "No track" and a zero time.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedTrackPlaysWithTheControlsFollowing() throws Exception {
        open(null);
        row(1).performClick();
        run();
        assertEquals("Garden", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as though the user dragged to 30000; the service then reports 30
        // s and the screen shows "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30, host.audio.getPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // Next from Garden goes to the live stream in row 2, and prev comes back.
        click(R.id.next);
        assertEquals("Babbalrai Live", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Garden", host.audio.getTitle());
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        // A stop also resets the shown current time.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndTheMenuChecksThem() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // Each repeat click must give these toasts in this order: single, all, off.
        for (String toast : new String[] { "Repeating the current song", "Repeating all songs", "Repeat is off" }) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // This list has no refresh item in its options menu.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() throws Exception {
        open(null);
        // Before anything plays, the share names only the app, with no track or URL.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Babbalrai", shared());
        pick(1, "Share");
        // A row's Share adds the track's URL after its title.
        assertEquals("Listening to Garden " + GARDEN, shared());
        row(0).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing while Evening Bell plays gives its title with no URL after it.
        assertEquals("Listening to Evening Bell", shared());
    }

    private Dialog trackInfo(int index) throws Exception {
        // The latest dialog after the pick is the track info dialog.
        pick(index, "Track info");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsStatus() throws Exception {
        open(null);
        Dialog info = trackInfo(0);
        assertEquals(Arrays.asList("Evening Bell", "Babbalrai Ensemble", "Sounds of the Night", "2020", "A short bell bundled with the app."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
        // A file's tags leave the stream status view hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.cancel();
        screen.removeDialog(2); // Robolectric prepares a dialog only when it creates it
        info = trackInfo(1); // no tags: Audio430381_BasicTrackInfo
        // Garden has no tags, so screen.trackInfoArtist is empty, which gives the double space in
        // the joined string.
        assertEquals("Garden  Birds in the garden at dusk.", text(info, R.id.title_text) + " " + screen.trackInfoArtist + " " + text(info, R.id.description_text));
        info.cancel();
        screen.removeDialog(2);
        info = trackInfo(2);
        assertEquals("Babbalrai Live\n\nBabbalrai Live - Morning Show", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        // For the stream the status text is shown and the artist view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void unreadableStreamStatusGivesTheFailureToastThenPlainInfo() throws Exception {
        open(null);
        // Stopping the stub server makes the status page unreadable, so this pick fails with a
        // toast; the server is started again before the next pick.
        StubServer.stop();
        trackInfo(2);
        StubServer.start();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        Dialog info = trackInfo(2); // the failed status page is not asked for again
        assertEquals("Babbalrai Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsASoundThroughWriteSettingsAndStoragePermissionButNotALiveStream() throws Exception {
        open(null);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // With write-settings access set to errored, the pick first shows a dialog; its positive
        // button opens the system's manage-write-settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is allowed before the result arrives, so the screen goes on to ask for the
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered with the screen's own request code, and run() completes the sound
        // setting.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        run();
        assertEquals("Evening Bell is now the alarm sound", ShadowToast.getTextOfLatestToast());
        // the phone turned while the prompt was up: the new screen has no track to set
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is denied again, so this pick asks for it, and the screen turns before the
        // answer.
        pick(0, "Set as alarm sound");
        screen = controller.recreate().get();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answer reuses the earlier request code; the recreated screen no longer has the track
        // and says so.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        pick(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsDeletesAndPlaysFromTheRowMenu() throws Exception {
        open(null);
        // The cache service decides where the downloaded copy of Garden is stored.
        File copy = new File(host.cache.getFilePath(GARDEN));
        pick(1, "Download");
        // pick() ran the queued download, so the file is checked at once with no waiting; the
        // delete is also done by the time pick returns.
        assertTrue(copy.exists());
        pick(1, "Delete download");
        assertFalse(copy.exists());

        pick(1, "Download and play");
        assertTrue(copy.exists());
        // Download and play leaves the track playing from the file, not streaming.
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
        pick(1, "Pause");
        assertTrue(host.audio.isPaused());
        pick(1, "Resume");
        // Seeking to 30 s and then choosing Restart brings the position back to under one second.
        host.audio.seekTo(30000);
        pick(1, "Restart");
        assertEquals(0, host.audio.getPosition() / 1000);
        pick(1, "Stop");
        assertTrue(host.audio.isStopped());
        // Play on row 2 starts the live stream.
        pick(2, "Play");
        assertEquals("Babbalrai Live", host.audio.getTitle());

        pick(1, "Delete download");
        // while another section plays: the list this screen saved is loaded for the download's play
        ActivityController<Audio430324> stories = Robolectric.buildActivity(Audio430324.class).setup();
        AppHost.row(stories.get(), 0).performClick();
        run();
        assertEquals("Morning Chime", host.audio.getTitle());
        stories.pause().stop().destroy();
        pick(1, "Download and play");
        // The playlist id shows this screen's saved list was loaded, with Garden playing from the
        // file.
        assertEquals("Audio430381/playlist_857617_702461_430381 Garden", host.audio.getPlaylist().id + " " + host.audio.getTitle());
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());

        pick(1, "Delete download");
        // The items are built by hand with ids 12 and 13 in group 1 and passed straight to the
        // handler; with no run() between them, the download task is still queued when the cancel
        // is sent.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(12, 1, 0, "Download"));
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(13, 1, 0, "Cancel download"));
        Intent cancel = null;
        // Keeps the last CANCEL among all started services; if none was started, cancel stays null
        // and the assert below fails with NullPointerException.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            cancel = "com.solvivel.babbalrai.FileDownloader.action.CANCEL".equals(started.getAction()) ? started : cancel;
        }
        assertEquals(GARDEN, cancel.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI"));
    }

    @Test
    public void modesAndListPositionAreKeptAcrossARestart() throws Exception {
        open(null);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // With three rows, scrolling to the last one leaves row 1 as the first fully visible row.
        recycler.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out
        assertEquals(1, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The screen is destroyed and a new one is built; the same row position and checked modes
        // show that both were restored.
        controller.pause().stop().destroy();
        open(null);
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(1, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }
}
