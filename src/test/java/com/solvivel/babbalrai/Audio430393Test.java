/*
 * Tests the Audio430393 screen under Robolectric, against an AppHost that provides the audio
 * service, the cache service and the stub feed server. setUp opens a fresh screen for each test,
 * and every screen opened is recorded so tearDown can destroy it. The tests drive the screen
 * through view clicks, the options menu and the row context menu, where context items are found by
 * group id. host.run() is called after each action and before anything is checked. Results are
 * read from the host's services, the screen's views, toasts, dialogs and started intents.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

// The section screen's jobs through Audio430393's own code, on its list of a bundled bell, a remote file,
// a live stream and a feed of two episodes.
@RunWith(RobolectricTestRunner.class)
public class Audio430393Test {
    /**
     * URL of the remote file in row 1: the share text for River ends with it, and the cache
     * entries in the download test are keyed by it.
     */
    private static final String RIVER = StubServer.BASE + "/audio/river.mp3";

    /**
     * Every controller a test opened, including screens reopened from an intent, so tearDown can
     * destroy each one.
     */
    private final List<ActivityController<Audio430393>> opened = new ArrayList<>();
    private AppHost host;
    private ActivityController<Audio430393> controller;
    private Audio430393 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Background AsyncTask work runs inline on the calling thread, so a task's result is there
        // once the action returns; the track info test swaps this executor for a list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = open(null);
    }

    /**
     * A null intent opens the screen as the launcher would; the controller field is overwritten,
     * so later lifecycle calls act on the newest screen.
     */
    private Audio430393 open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio430393.class, intent).setup();
        opened.add(controller);
        host.run();
        return controller.get();
    }

    // Its receivers are registered with the app-wide broadcast manager, which outlives a test.
    @After
    public void tearDown() {
        for (ActivityController<Audio430393> screen : opened) {
            // Screens a test already destroyed itself, as the saved list test does, are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The executor override is static, so it is reset for the next test.
        ShadowPausedAsyncTask.reset();
    }

    private View row(int index) {
        return AppHost.row(screen, index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Looks only inside the music controls panel, where the track title and both time labels
        // live.
        return text(screen.findViewById(R.id.music_controls), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void play(int index) throws Exception {
        row(index).performClick();
        host.run();
    }

    private Menu menu() {
        return AppHost.menu(screen);
    }

    /** The item of the group in the row's context menu, as a long press builds it. */
    private MenuItem item(int index, int group) {
        // Built fresh for each lookup, as a long press on that row would build it.
        Menu menu = AppHost.contextMenu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when no item has the group; the ringtone test relies on this to see that an item is
        // absent.
        return null;
    }

    private void choose(int index, int group) throws Exception {
        // True means the screen handled the item's group.
        assertTrue(screen.onContextItemSelected(item(index, group)));
        host.run();
    }

    @Test
    public void opensWithItsFeedExpandedAndGoesUpToTheLauncher() {
        assertEquals("Evening Songs", screen.getTitle().toString());
        // Row 4 is the feed's second episode, which shows the feed starts expanded.
        assertEquals("Episode 2: Dusk", text(row(4), R.id.row_title));
        // With nothing loaded, the panel shows the placeholder title and zero for both times.
        assertEquals("No track 0:00 0:00", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        click(R.id.next); // not playing: only the selection moves
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(0, host.audio.getPlaylist().currentIndex());
        // Row 1 is the remote file, River, whose total time is one minute.
        play(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("River 1:00", text(R.id.track_title) + " " + text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the change counts as a user seek: 30000 ms seeks to 30 s and the
        // label reads 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30, host.audio.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // Next from River, at index 1, moves to the live stream at index 2.
        click(R.id.next);
        assertEquals("Babbalrai Live", host.audio.getTitle());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void shuffleAndRepeatCycleAreKeptAndCheckedInTheMenu() throws Exception {
        // The first tap selects repeat-one; the second moves on to repeating all tracks, which is
        // what gets stored.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat mode is stored under the name of the enum constant.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.solvivel.babbalrai.AudioActivity", 0).getString("REPEAT_MODE", null));
        Menu menu = menu();
        // The options menu reflects both stored modes as checked items.
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_on).isChecked());
        play(1);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void sharesThePlayingTrackAndARowsTrack() throws Exception {
        // Group 4 is share; the bundled bell's text carries no URL, while River's adds its
        // address.
        choose(0, 4);
        assertEquals("Listening to Evening Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        play(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to River " + RIVER, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheFilesOwnTags() throws Exception {
        // Group 6 opens track info; for the live stream it shows the stream title line and the
        // server status figures.
        choose(2, 6);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Babbalrai Live\n\nBabbalrai Live - Morning Show", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));

        choose(0, 6); // the bell's tags, as the test host gives them
        assertEquals("Evening Bell", text(info, R.id.title_text));
        assertEquals("Babbalrai Ensemble Sounds of the Night 2020 A short bell bundled with the app.",
                text(info, R.id.artist_text) + " " + text(info, R.id.album_text)
                + " " + text(info, R.id.year_text) + " " + text(info, R.id.description_text));

        // Cancelling the progress dialog drops the fetch: its result opens nothing.
        List<Runnable> fetches = new ArrayList<>();
        // Fetches are now queued instead of run, so the one for row 1 is still pending when its
        // progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        screen.onContextItemSelected(item(1, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        // The dropped fetch is completed only after the cancel.
        fetches.get(0).run();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Sets the write-settings app-op for this app's uid and package, which decides whether the
     * settings page is needed.
     */
    private void mayWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsASoundThroughBothPermissionsOrSaysWhyNot() throws Exception {
        // Errored means the app may not write settings, so choosing the ringtone goes through the
        // settings page first.
        mayWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1); // write settings first: the confirm dialog opens the settings page
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        mayWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result arrives with code 0 after the op was allowed, and the screen then requests
        // storage access.
        shadowOf(screen).receiveResult(settings, 0, null);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        assertEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage);
        // Request code 1 is the code this test passes for the storage request.
        screen.onRequestPermissionsResult(1, new String[] { storage }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertEquals("Evening Bell is now the ringtone", ShadowToast.getTextOfLatestToast());

        // Group 2 is the notification sound, refused for a stream; group 3 is the alarm sound,
        // refused without mounted storage.
        choose(2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertEquals("No shared storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());
        // Without a phone, the ringtone item (group 1) is not built at all.
        shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(0, 1));
    }

    @Test
    public void downloadsPlaysAndDeletesFromARowsMenuAfterTheCacheSync() throws Exception {
        // Leaves a stale playing state for River in the cache.
        host.cache.setItemState(RIVER, CacheItem.CacheState.PLAYING);
        // A full stop and restart of the screen rebinds the cache service.
        controller.pause().stop().restart().start().resume();
        host.run(); // the cache service is bound again and the sync task stops the stale state
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getCacheItem(RIVER).state);

        // Group 12 downloads and group 19 deletes; group 13 cancels a download.
        choose(1, 12);
        assertTrue(host.cache.isInCache(RIVER));
        choose(1, 19);
        assertFalse(host.cache.isInCache(RIVER));
        screen.onContextItemSelected(item(4, 12));
        screen.onContextItemSelected(item(4, 13));
        // The first started service is the download; the second is its cancel.
        shadowOf(host.app).getNextStartedService(); // the download, then its cancel
        assertTrue(shadowOf(host.app).getNextStartedService().getAction().endsWith("FileDownloader.action.CANCEL"));

        // On row 3: group 11 plays, 16 pauses, 15 resumes, 18 restarts from 0 s, 17 stops, and
        // group 14 starts River.
        choose(3, 11);
        assertTrue(host.audio.isPlaying() && host.audio.getTitle().equals("Episode 1: Dawn"));
        choose(3, 16);
        assertTrue(host.audio.isPaused());
        choose(3, 15);
        assertTrue(host.audio.isPlaying());
        host.audio.seekTo(30000);
        choose(3, 18);
        assertEquals(0, host.audio.getPosition() / 1000);
        choose(3, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        choose(1, 14);
        assertEquals("River", host.audio.getTitle());
    }

    @Test
    public void listIsSavedOnStopLoadedOnNextStartAndRefreshed() throws Exception {
        // Stopping the screen writes the list, so the status reads SAVED.
        controller.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio430393_PlaylistManager.readStatus(screen));
        controller.destroy();
        StubServer.stop(); // the feed is out of reach: the list can only come from the saved file
        screen = open(null);
        // Started again so that the refresh can reach the feed.
        StubServer.start();
        assertEquals("Episode 1: Dawn", text(row(3), R.id.row_title));
        MenuItem refresh = menu().findItem(R.id.refresh);
        // While the refresh runs, its action view stays expanded; it collapses once the list is
        // saved again.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio430393_PlaylistManager.readStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void goToCurrentTrackToastsAndTheNotificationOpensThisScreen() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        play(3);
        // The notification's content intent is read back as the intent it wraps.
        Intent tapped = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio430393.class.getName(), tapped.getComponent().getClassName());
        Audio430393 reopened = open(tapped);
        // The reopened screen shows the track that is playing in its own controls.
        assertEquals("Episode 1: Dawn", text(reopened.getWindow().getDecorView(), R.id.track_title));
    }
}
