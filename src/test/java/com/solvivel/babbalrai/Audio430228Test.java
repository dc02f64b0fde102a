/*
 * Drives the Audio430228 screen end to end against a fresh AppHost per test. Screens are opened
 * only through launch, which records each controller so tearDown can destroy any that are still
 * alive. Every user action is followed by host.run, so started services, background tasks and
 * toasts settle before the assertions. Context menu entries are picked by group id through
 * contextItem and choose; the assertions after each choice show what that group does.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class Audio430228Test {
    private AppHost host;
    /**
     * Every controller launch builds, including recreated ones, for tearDown.
     */
    private final List<ActivityController<Audio430228>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @Test
    public void opensFromTheLauncherAndGoesUpBack() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher's first section is the one this screen shows.
        assertEquals("Morning Songs", ((TextView) sections.getChildAt(0)).getText().toString());
        shadowOf(sections).performItemClick(0);
        Intent open = shadowOf(home).getNextStartedActivity();
        Audio430228 screen = launch(open).get();
        // Lets the screen's list arrive and its bound services connect before rows and counts are
        // read.
        host.run();
        assertEquals("Morning Songs", screen.getTitle().toString());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Harbour", text(row(screen, 1), R.id.row_title));
        // With nothing played yet the player shows its empty state.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        // The home button starts HomeActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private ActivityController<Audio430228> launch(Intent intent) {
        ActivityController<Audio430228> screen = Robolectric.buildActivity(Audio430228.class, intent).setup();
        opened.add(screen);
        return screen;
    }

    @After
    public void tearDown() {
        // the screens' receivers would outlive the test in the shared LocalBroadcastManager
        for (ActivityController<Audio430228> screen : opened) {
            // Skips screens a test has already destroyed, such as the first one in the saved-list
            // test.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /**
     * Started without an intent of its own, as a plain launch of the screen.
     */
    private Audio430228 open() throws Exception {
        Audio430228 screen = launch(null).get();
        host.run();
        return screen;
    }

    private static View row(Activity screen, int index) {
        return AppHost.row(screen, index);
    }

    /**
     * Finds the text view inside an activity, a dialog or any other view.
     */
    private static String text(Object parent, int id) {
        View view = (parent instanceof Activity) ? ((Activity) parent).findViewById(id)
                : (parent instanceof Dialog) ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void tappedTrackPlaysWithControlsFollowing() throws Exception {
        Audio430228 screen = open();
        // not playing: next and previous only move the selection
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(1, host.audio.getPlaylist().currentIndex());

        // Tapping row 1 plays Harbour; its total of "1:00" comes from the 60000 ms duration
        // AppHost gives the remote sources.
        row(screen, 1).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Harbour", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Only the playing row shows its state marker; the others stay INVISIBLE, keeping their
        // space.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_state).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would: 30000 ms puts playback
        // at 30 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30, host.audio.getPosition() / 1000);

        click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        // Next from Harbour (row 1) reaches row 2, the live stream, and prev goes back.
        click(screen, R.id.next);
        assertEquals("Babbalrai Live", host.audio.getTitle());
        click(screen, R.id.prev);
        assertEquals("Harbour", host.audio.getTitle());
        click(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        // Stopping also resets the elapsed time shown.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    private static Menu menu(Audio430228 screen) {
        return AppHost.menu(screen);
    }

    /**
     * The first item in the row's context menu with that group id, or null when the menu has none.
     */
    private MenuItem contextItem(Audio430228 screen, int index, int group) {
        Menu menu = AppHost.contextMenu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(Audio430228 screen, int index, int group) throws Exception {
        // The screen must report the item as handled before the services it started are run.
        assertTrue(screen.onContextItemSelected(contextItem(screen, index, group)));
        host.run();
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreKept() throws Exception {
        Audio430228 screen = open();
        // Each press of the indicators shows a toast; repeat moves from the current song on the
        // first press to all songs on the second.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Both modes are kept in the screen's own preferences file, and the options menu checks
        // match them.
        SharedPreferences preferences = screen.getSharedPreferences("com.solvivel.babbalrai.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        Menu menu = menu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        row(screen, 0).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        // The options menu's stop item stops playback just like the stop button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() throws Exception {
        Audio430228 screen = open();
        // With no track selected the share text names the app; group 4 shares a row's title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Babbalrai", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, 0, 4);
        assertEquals("Listening to Morning Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(screen, 1).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Once a remote track plays, the share text adds its URL.
        assertEquals("Listening to Harbour " + StubServer.BASE + "/audio/harbour.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listIsSavedOnStopLoadedOnNextStartAndRefreshed() throws Exception {
        ActivityController<Audio430228> first = launch(null);
        host.run();
        // Stopping the screen saves the list, so its status reads SAVED.
        first.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio430228_PlaylistManager.getStatus(first.get()));
        first.destroy();

        StubServer.stop(); // the feed is out of reach: the list can only come from the saved file
        Audio430228 screen = open();
        // The server comes back after the list is shown, so the refresh below can reach the feed.
        StubServer.start();
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the list is reloaded and collapses
        // once it is saved again.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio430228_PlaylistManager.getStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void goToCurrentTrackToastAndTheNotificationOpensTheScreen() throws Exception {
        Audio430228 screen = open();
        // Asking for the current track with nothing playing only gives a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        row(screen, 0).performClick();
        host.run();
        // The intent saved in the foreground notification's content PendingIntent reopens the
        // screen, showing the playing track and its pause button.
        Intent open = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        Audio430228 reopened = launch(open).get();
        host.run();
        assertEquals("Morning Chime", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    /**
     * get blocks until the background fetch ends, and host.run then delivers its result on the
     * main looper.
     */
    private void finishTrackInfo(Audio430228 screen) throws Exception {
        if (screen.pendingTask != null) {
            screen.pendingTask.get();
        }
        host.run();
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndCanBeCancelled() throws Exception {
        Audio430228 screen = open();
        // Group 6 shows track info; for a bundled track it holds the file's tags and its
        // description.
        choose(screen, 0, 6);
        finishTrackInfo(screen);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Morning Chime", "Babbalrai Ensemble", "Sounds of the Day", "2019", "A short chime bundled with the app."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.description_text)));
        // The stream status section is hidden for a track that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        screen.removeDialog(2); // Robolectric prepares a dialog only when it creates it

        // For the live stream the title joins the stream name and the song from its status page.
        // The status text is built from the stub server's line: 3 current listeners, 5 unique, a
        // peak of 10, a limit of 100 and 128 kbps.
        choose(screen, 2, 6);
        finishTrackInfo(screen);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Babbalrai Live\n\nBabbalrai Live - Morning Show", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        info.dismiss();

        screen.showingTrackInfo = false;
        // Holds background tasks, so the progress dialog is still up when it is cancelled.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        choose(screen, 0, 6);
        MetadataTask fetch = screen.pendingTask;
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Cancelling the progress dialog cancels the fetch; once the held task runs, no info is
        // shown.
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        background.runAll();
        host.run();
        assertTrue(fetch.isCancelled());
        assertFalse(screen.showingTrackInfo);

        // turned while fetching: Android restores the dialog, which fetches again before the list is loaded back
        choose(screen, 0, 6);
        // The recreated screen gets back the progress dialog by hand, as Android would restore it.
        // Its new fetch then finishes and shows the info for row 0.
        screen = opened.get(0).recreate().get();
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        background.runAll();
        host.run();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Morning Chime", screen.trackInfoTitle);
    }

    @Test
    public void setsASoundThroughWriteSettingsAndStoragePermission() throws Exception {
        Audio430228 screen = open();
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // With write settings denied, confirming group 3 (alarm sound) sends the user to the
        // system screen for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(screen, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning with write settings allowed leads on to the storage permission request;
        // granting it starts the service that sets the alarm.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertEquals("Morning Chime is now the alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT) != null);

        // Group 2 (notification sound) refuses a live stream with a toast.
        choose(screen, 2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Without a phone the ringtone entry (group 1) is left out of the menu, and a forced
        // selection only gives a toast.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(screen, 0, 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device cannot ring: it has no phone", ShadowToast.getTextOfLatestToast());
        // With shared storage removed, setting the alarm sound stops at a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 0, 3);
        assertEquals("No shared storage to save the alarm sound to", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsDeletesAndPlaysFromARowsMenu() throws Exception {
        // Set before the screen opens, so every background task waits for runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Audio430228 screen = open();
        String harbour = StubServer.BASE + "/audio/harbour.mp3";
        File copy = new File(host.cache.getFilePath(harbour));
        // Group 12 pins the track, and the services choose runs leave a downloaded copy.
        choose(screen, 1, 12);
        assertTrue(host.cache.getCacheItem(harbour).pinned && copy.exists());
        // Group 19 deletes the copy once the held task runs, and the entry returns to READY.
        choose(screen, 1, 19);
        background.runAll();
        host.run();
        assertFalse(copy.exists());
        assertEquals(CacheItem.CacheState.READY, host.cache.getCacheItem(harbour).state);

        // Group 11 plays from the downloaded copy rather than streaming.
        choose(screen, 1, 11);
        assertTrue(copy.exists());
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
        assertEquals("Harbour", host.audio.getTitle());
        // Group 14 is absent for the row already playing. On it, 16 pauses, 15 resumes, 18 goes
        // back to the start and 17 stops; group 14 on row 0 plays that row instead.
        assertNull(contextItem(screen, 1, 14));
        choose(screen, 1, 16);
        assertTrue(host.audio.isPaused());
        choose(screen, 1, 15);
        assertTrue(host.audio.isPlaying());
        host.audio.seekTo(30000);
        choose(screen, 1, 18);
        assertEquals(0, host.audio.getPosition() / 1000);
        choose(screen, 1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        choose(screen, 0, 14);
        assertEquals("Morning Chime", host.audio.getTitle());

        String episode = StubServer.BASE + "/audio/episode1.mp3";
        // Called without host.run, so the download started by group 12 is still queued when group
        // 13 asks to cancel it.
        screen.onContextItemSelected(contextItem(screen, 3, 12));
        screen.onContextItemSelected(contextItem(screen, 3, 13));
        Intent started;
        String cancelled = null;
        // Drains the started services without running them, keeping the source URL of the cancel
        // request.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            if ("com.solvivel.babbalrai.FileDownloader.action.CANCEL".equals(started.getAction())) {
                cancelled = started.getStringExtra("com.solvivel.babbalrai.extra.FROM_URI");
            }
        }
        assertEquals(episode, cancelled);
    }
}
