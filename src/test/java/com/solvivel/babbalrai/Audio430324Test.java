/*
 * Robolectric tests of the Stories screen (Audio430324): opening it from HomeActivity, tapping and
 * driving tracks, shuffle and repeat modes, sharing, track info dialogs, setting a track as a
 * system sound behind the storage permission, and downloading, cancelling and deleting from a
 * row's long-press menu. A new AppHost is made before each test, and every test sets the
 * controller that tearDown later destroys. After each action the tests call host.run() so the
 * app's work is done before anything is asserted. pick() only selects a menu item, while choose()
 * also waits for any task the screen stored in pendingTask. The expected titles and URLs are those
 * served by StubServer under StubServer.BASE.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio430324Test {
    /**
     * URL of the Market track (row 1); the share text and the cache file path are both checked
     * against it.
     */
    private static final String MARKET = StubServer.BASE + "/audio/market.mp3";

    private AppHost host;
    private ActivityController<Audio430324> controller;
    private Audio430324 screen;

    @Before
    public void setUp() throws Exception {
        // A new host for each test; tearDown ends its audio and cache services after the screen is
        // destroyed.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // What the test started would outlive it: the screen's windows, the services' receivers
        controller.pause().stop().destroy();
        host.audio.onDestroy();
        host.cache.onDestroy();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        controller = Robolectric.buildActivity(Audio430324.class).setup();
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        // Fails with ClassCastException if the id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        return AppHost.row(screen, index);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private Menu menu() {
        return AppHost.menu(screen);
    }

    /** Long-presses a row and picks the item of that title from its menu. */
    private void pick(int index, String title) throws Exception {
        // Titles must match exactly, and the first match is used; onContextItemSelected must
        // return true, which means the screen handled the item.
        Menu menu = AppHost.contextMenu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                // No host.run() here, so the caller sees the state right after the pick; the
                // cancel test relies on this to cancel while the download still waits.
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu of row " + index);
    }

    /** Picks from a row's menu and lets the app work until it is done. */
    private void choose(int index, String title) throws Exception {
        pick(index, title);
        // pendingTask stays null when the item starts no task; get() waits for the task to finish,
        // so the host.run() that follows sees its result.
        if (screen.pendingTask != null) {
            screen.pendingTask.get();
        }
        host.run();
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as "-", so the joined strings show what is hidden: "Market -
        // Voices…" means the artist view is hidden for a track without tags.
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : "-";
    }

    @Test
    public void opensFromTheLauncherAndGoesUpBack() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // HomeActivity's section list is the first child of its content view; Stories is item 2.
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Stories", ((TextView) sections.getChildAt(2)).getText().toString());
        shadowOf(sections).performItemClick(2);
        // The intent HomeActivity started is passed in, so the screen opens just as it would from
        // the launcher.
        controller = Robolectric.buildActivity(Audio430324.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        host.run();
        assertEquals("Stories", screen.getTitle().toString());
        assertEquals("Market", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Before anything plays, the controls show "No track" and a zero time.
        assertEquals("No track 0:00", text(R.id.track_title) + " " + text(R.id.time_current));
        // The up button starts HomeActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        open();
        // Row 0 is Morning Chime, 2 seconds long, so the total time shows "0:02"; its row shows
        // the playing-state view.
        row(0).performClick();
        host.run();
        assertEquals("Morning Chime 0:02", text(R.id.track_title) + " " + text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // Next moves to Market (1:00), and prev returns to Morning Chime.
        click(R.id.next);
        assertEquals("Market 1:00", text(R.id.track_title) + " " + text(R.id.time_total));
        click(R.id.prev);
        assertEquals("Morning Chime", text(R.id.track_title));
        // After a stop, the play button is visible again.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndTheMenuShowsThem() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String toasts = "";
        // Three clicks on the repeat indicator go through single, all and then off, and the toasts
        // show that order.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts += ShadowToast.getTextOfLatestToast() + ". ";
        }
        assertEquals("Repeating the current song. Repeating all songs. Repeat is off. ", toasts);
        // The options menu sets the repeat mode directly, and the menu then shows both modes as
        // checked.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull(menu.findItem(R.id.refresh)); // a fixed list has nothing to refresh
    }

    @Test
    public void modesAndListPositionAreKeptAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // With three rows, scrolling to the last one leaves row 1 as the first fully visible row.
        recycler.scrollToPosition(2);
        host.run();
        assertEquals(1, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The screen is destroyed and a new one is built; the same row position and checked modes
        // show that both were restored.
        controller.pause().stop().destroy();
        open();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(1, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesATrackFromItsMenuAndWhatPlaysFromTheOptionsMenu() throws Exception {
        open();
        // A row's Share sends the title followed by the track's URL.
        choose(1, "Share");
        assertEquals("Listening to Market " + MARKET, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Once the live stream (row 2) plays, Share in the options menu names it with its /live
        // URL.
        row(2).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Babbalrai Live " + StubServer.BASE + "/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndAFailureToast() throws Exception {
        open();
        choose(0, "Track info"); // tags: Audio430324_TrackInfoCallback
        assertEquals("Morning Chime Babbalrai Ensemble Sounds of the Day 2019", dialogText(R.id.title_text) + " "
                + dialogText(R.id.artist_text) + " " + dialogText(R.id.album_text) + " " + dialogText(R.id.year_text));
        choose(1, "Track info"); // no tags: Audio430324_BasicTrackInfo
        assertEquals("Market - Voices at the morning market.", dialogText(R.id.title_text) + " " + dialogText(R.id.artist_text)
                + " " + dialogText(R.id.description_text));
        choose(2, "Track info"); // status page: Audio430324_StreamInfoListener
        assertEquals("Babbalrai Live\n\nBabbalrai Live - Morning Show", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        // With the server stopped the status page cannot be read; finally starts it again even if
        // choose throws.
        StubServer.stop();
        try {
            choose(2, "Track info"); // unreadable status page: Audio430324_StreamInfoListener, then Audio430324_TrackInfoError
        } finally {
            StubServer.start();
        }
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsAlarmSoundOnceStorageIsAllowed() throws Exception {
        open();
        choose(0, "Set as alarm sound");
        // The storage permission is asked with request code 3, which the result below must repeat.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // the phone turned while the prompt was up: the new screen has no track to set
        screen = controller.recreate().get();
        host.run();
        // The grant and its result are delivered by hand, as the system would after the prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The recreated screen lost the track picked before the rotation, so it reports it cannot
        // get it.
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // With the permission now granted, the same pick sets the sound and names the track in the
        // toast.
        choose(0, "Set as alarm sound");
        assertEquals("Morning Chime is now the alarm sound", ShadowToast.getTextOfLatestToast());
        // The live stream (row 2) is refused.
        choose(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayWhileAnotherSectionPlaysLoadsTheListThisScreenSaved() throws Exception {
        // The Radio screen plays Evening Bell first, so the audio service holds that section's
        // list when this screen opens.
        ActivityController<Audio430381> radio = Robolectric.buildActivity(Audio430381.class).setup();
        host.run();
        AppHost.row(radio.get(), 0).performClick();
        host.run();
        assertEquals("Evening Bell", host.audio.getTitle());
        radio.pause().stop().destroy();
        open();
        // Opening this screen wrote its list to Audio430324_playlist.json in the app's files dir.
        assertTrue(new File(host.app.getFilesDir(), "Audio430324_playlist.json").exists());
        choose(1, "Download and play");
        // The playlist id shows this screen's saved list was loaded for the download, not the
        // Radio list that was playing.
        assertEquals("Audio430324/playlist_857617_702461_430324 Market", host.audio.getPlaylist().id + " " + host.audio.getTitle());
        // The track plays from the downloaded file, not as a stream.
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
    }

    @Test
    public void rowsMenuDrivesItsTrackAndDownloadsCancelsAndDeletes() throws Exception {
        open();
        choose(1, "Play");
        assertEquals("Market", text(R.id.track_title));
        choose(1, "Pause");
        assertTrue(host.audio.isPaused());
        choose(1, "Resume");
        assertTrue(host.audio.isPlaying());
        // Seeking to 30 s and then choosing Restart brings the position back to 0.
        host.audio.seekTo(30000);
        choose(1, "Restart");
        assertEquals(0, host.audio.getPosition());
        choose(1, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());

        choose(1, "Download");
        // The cache service decides where the downloaded copy of the Market URL is stored.
        File file = new File(host.cache.getFilePath(MARKET));
        assertTrue(file.exists());
        choose(1, "Delete download");
        // Polls up to 500 times 10 ms, that is at most 5 seconds, before failing.
        for (int wait = 0; file.exists() && (wait < 500); wait++) {
            Thread.sleep(10); // deleted off the main thread
        }
        assertFalse(file.exists());
        // pick, not choose: nothing runs between the two picks, so the download has not finished
        // when its cancel is asked.
        pick(1, "Download");
        pick(1, "Cancel download"); // while the download waits: the downloader is told to cancel it
        List<Intent> asked = shadowOf(host.app).getAllStartedServices();
        // The cancel is the last service the app started; its action and FROM_URI extra name the
        // Market URL.
        Intent cancel = asked.get(asked.size() - 1);
        assertEquals("com.solvivel.babbalrai.FileDownloader.action.CANCEL " + MARKET,
                cancel.getAction() + " " + cancel.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI"));
    }
}
