package com.mivorio.dev230101.app298731;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that drops its adapter when it gets detached from the window.
 */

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

    /**
     * Override for onDetachedFromWindow() to disconnect the adapter.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes the current views and recycles them, so a detached list
        // keeps no adapter or item views alive.
        swapAdapter(null, true);
    }

}
