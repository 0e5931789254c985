/*
 * RecyclerView that clears its adapter when it leaves the window. The superclass detach runs
 * first. Passing true to swapAdapter also removes and recycles the item views currently shown, so
 * the list holds none of them once off screen.
 */
package com.pelverel.mobilelegendsmp3;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter so its views are released once detached
        swapAdapter(null, true);
    }

}
