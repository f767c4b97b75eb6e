package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Subclassed from RecyclerView so we can clean up references
 * in onDetachedFromWindow().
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
     * Swapping in a null adapter on detach drops the adapter and recycles its views, so they are
     * not held while the view is off-window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clear out any adapter
        swapAdapter(null, true);
    }

}
