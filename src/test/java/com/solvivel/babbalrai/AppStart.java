/*
 * Walks the app's first screens as a user would: the launcher, the first section, then a tap on
 * its first row. After each action host.run drains the services and main looper work the app
 * started, so every screen is drawn in a settled state. show lays each screen out at a fixed phone
 * size, renders it into a PNG and prints every visible text in view order.
 */
package com.solvivel.babbalrai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app on the Robolectric host (see README). Opens the launcher, taps the first
 * section, plays its first track, and for each screen writes a screenshot under target/ and prints
 * the screen's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The host comes first, so storage, the stub server and both services exist before any
        // screen binds to them.
        AppHost host = new AppHost();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        show(home, "target/start-launcher.png");

        // The section list is the launcher's only content view, found as the first child of
        // android.R.id.content.
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sections).performItemClick(0);
        // Robolectric only records the started intent, so the section screen is built from it by
        // hand.
        Activity section = Robolectric.buildActivity(Audio430228.class, shadowOf(home).getNextStartedActivity()).setup().get();
        host.run();
        // Measuring and laying out first makes the RecyclerView create its rows; before that
        // getChildAt(0) has no row to click.
        layOut(section);
        ((RecyclerView) section.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        show(section, "target/start-section.png");
    }

    /**
     * Exact 480 by 800 specs make the layout match the bitmap that show draws into.
     */
    private static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = layOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getTitle() + " (" + png + ")");
        printText(root);
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE is skipped together with all of its
     * children, and empty texts print nothing.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
