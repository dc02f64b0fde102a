package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio430228Test {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @Test
    public void opensFromTheLauncherAndGoesUpBack() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Morning Songs", ((TextView) sections.getChildAt(0)).getText().toString());
        shadowOf(sections).performItemClick(0);
        Intent open = shadowOf(home).getNextStartedActivity();
        Audio430228 screen = Robolectric.buildActivity(Audio430228.class, open).setup().get();
        host.run();
        assertEquals("Morning Songs", screen.getTitle().toString());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Harbour", text(row(screen, 1), R.id.row_title));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private Audio430228 open() throws Exception {
        Audio430228 screen = Robolectric.buildActivity(Audio430228.class).setup().get();
        host.run();
        return screen;
    }

    private static View row(Activity screen, int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private static String text(Object parent, int id) {
        View view = (parent instanceof Activity) ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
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

        row(screen, 1).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Harbour", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_state).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30, host.audio.getPosition() / 1000);

        click(screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        click(screen, R.id.next);
        assertEquals("Babbalrai Live", host.audio.getTitle());
        click(screen, R.id.prev);
        assertEquals("Harbour", host.audio.getTitle());
        click(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
    }
}
