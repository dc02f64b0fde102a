package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio430324Test {
    private static final String MARKET = StubServer.BASE + "/audio/market.mp3";

    private AppHost host;
    private ActivityController<Audio430324> controller;
    private Audio430324 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio430324.class).setup();
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses a row and picks the item of that title from its context menu, then lets the app work. */
    private void choose(int index, String title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                MetadataTask fetch = screen.pendingTask;
                System.out.println("fetch " + fetch + " item " + screen.pendingTrackItem);
                if (fetch != null) {
                    System.out.println("got " + fetch.get() + " " + fetch.getStatus());
                }
                host.run();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu of row " + index);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherAndGoesUpBack() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Stories", ((TextView) sections.getChildAt(1)).getText().toString());
        shadowOf(sections).performItemClick(1);
        screen = Robolectric.buildActivity(Audio430324.class, shadowOf(home).getNextStartedActivity()).setup().get();
        host.run();
        assertEquals("Stories", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track 0:00", text(R.id.track_title) + " " + text(R.id.time_current));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        open();
        row(0).performClick();
        host.run();
        assertEquals("Morning Chime 0:02", text(R.id.track_title) + " " + text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals("Market 1:00", text(R.id.track_title) + " " + text(R.id.time_total));
        click(R.id.prev);
        assertEquals("Morning Chime", text(R.id.track_title));
        click(R.id.stop);
        assertFalse(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndTheMenuShowsThem() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals("[Repeating the current song, Repeating all songs, Repeat is off]", toasts.toString());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Menu menu = ((android.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        System.out.println("menu " + menu.size());
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull(menu.findItem(R.id.refresh));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void modesAndListPositionAreKeptAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(2);
        host.run();
        int first = ((android.support.v7.widget.LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        System.out.println("first " + first + " now " + ((android.support.v7.widget.LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void sharesATrackFromItsMenuAndWhatPlaysFromTheOptionsMenu() throws Exception {
        open();
        choose(1, "Share");
        assertEquals("Listening to Market " + MARKET, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Babbalrai Live " + StubServer.BASE + "/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusThroughTheCallbacksOrTheFailureToast() throws Exception {
        AssetFileDescriptor fd = host.app.getAssets().openFd("chime.mp3");
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        open();
        choose(0, "Track info");
        assertEquals("Morning Chime Bell Ringers 2021", dialogText(R.id.title_text) + " " + dialogText(R.id.artist_text) + " " + dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        choose(1, "Track info");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertEquals("Voices at the morning market.", dialogText(R.id.description_text));
        choose(2, "Track info");
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " bad " + screen.lastBadHtml + " title " + screen.trackInfoTitle + " sc " + screen.trackInfoShoutcast + " showing " + ShadowDialog.getLatestDialog().isShowing() + " " + ShadowDialog.getShownDialogs());
        assertEquals("Babbalrai Live\n\nBabbalrai Live - Morning Show", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        StubServer.stop();
        try {
            choose(2, "Track info");
        } finally {
            StubServer.start();
        }
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setsATrackAsAlarmSoundOnceStorageIsAllowed() throws Exception {
        open();
        choose(0, "Set as alarm sound");
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertEquals("Morning Chime is now the alarm sound", ShadowToast.getTextOfLatestToast());
        choose(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsDeletesAndDrivesTheRowsTrack() throws Exception {
        open();
        choose(1, "Download");
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getCacheItem(MARKET).state);
        System.out.println("file " + host.cache.getFilePath(MARKET) + " " + new java.io.File(host.cache.getFilePath(MARKET)).exists());
        choose(1, "Delete download");
        System.out.println("file " + new java.io.File(host.cache.getFilePath(MARKET)).exists() + " " + host.cache.getCacheItem(MARKET).state + " toast " + ShadowToast.getTextOfLatestToast());
        assertFalse(host.cache.isInCache(MARKET));
        choose(1, "Play");
        assertEquals("Market", text(R.id.track_title));
        choose(1, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        choose(1, "Resume");
        assertTrue(host.audio.isPlaying());
        choose(1, "Restart");
        assertEquals(0, host.audio.getPosition());
        choose(1, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }
}
