/*
 * A RecyclerView whose three constructors only forward to the superclass; its one added behaviour
 * runs when the view is detached from its window.
 */
package com.mivorio.dev876742.app999136;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// RecyclerView that lets go of its adapter once it leaves the window.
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
        // Passing true removes and recycles the current item views, so none stays bound to the old
        // adapter's data.
        swapAdapter(null, true);
    }
}
