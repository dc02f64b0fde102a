/*
 * Robolectric tests of three parts that stand on their own. AspectRatioImageView measures itself
 * to its drawable's shape, bounded by a fraction of a chosen ancestor's height.
 * DetachingRecyclerView drops its adapter when it leaves the window. Glide's setup is read back
 * after it starts. The tests share no state.
 */
package com.solvivel.babbalrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StandalonePartsTest {

    @Test
    public void aspectRatioImageViewKeepsDrawableRatioWithinAncestorFraction() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the "@android:id/custom" given as parentViewId, so the view finds this
        // ancestor.
        ancestor.setId(android.R.id.custom);
        // The ancestor is never measured, so its 300 height exists only in these layout params;
        // with heightRatio 0.5 it sets the 150 cap seen below.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.parentViewId, "@android:id/custom")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ancestor.addView(view);
        // The AT_MOST width of 300 bounds the image, while the loose 1000 height leaves only the
        // drawable ratio and the ancestor cap to limit height.
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        int height = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);

        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(width, height);
        // A 200x100 drawable stretched to width 300 keeps its 2:1 ratio, so its height is 150,
        // which sits exactly at the cap.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // a square drawable is held to half the ancestor's 300 height
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        view.measure(width, height);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // in a vertical scroll the height is unspecified: the width bounds the image
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
        view.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // an ancestor id that the window does not hold: the walk ends at the window's root
        activity.setContentView(ancestor);
        ancestor.setId(View.NO_ID);
        // The 4:1 drawable at width 300 still measures 75 high, so losing the ancestor neither
        // throws nor shrinks the image.
        view.measure(width, height);
        assertEquals(75, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenLeavingTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Adding the recycler to the content root attaches it to the window, and removing it
        // detaches it, which is the moment the adapter is cleared.
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideStartsWithTheManifestModuleDecodingArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The test reads Glide's private decodeFormat field by reflection, because the format
        // chosen by the app's module has no public getter here.
        Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
    }
}
