package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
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
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        System.out.println("items " + recycler.getAdapter().getItemCount() + " title " + screen.getTitle()
                + " track " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + " time " + ((TextView) screen.findViewById(R.id.time_current)).getText());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
