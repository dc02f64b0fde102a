/*
 * Wraps RecyclerView so that leaving the window also drops its adapter, with the three
 * constructors passing straight through to the platform ones.
 */
package com.solvivel.babbalrai;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDetachedFromWindow() {
        // release the adapter once the view leaves the window
        super.onDetachedFromWindow();
        // Passing true removes the current child views and recycles them rather than keeping them
        // attached.
        swapAdapter(null, true);
    }
}
