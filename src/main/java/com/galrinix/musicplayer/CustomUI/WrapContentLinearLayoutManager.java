/*
 * Linear layout manager for RecyclerView that absorbs an IndexOutOfBoundsException thrown during
 * layout and scrolls smoothly at a fixed rate. The context given to either constructor is kept for
 * building the smooth scroller.
 */
package com.galrinix.musicplayer.CustomUI;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    Context context;

    public WrapContentLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
        this.context = context;
    }

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("probe", "meet a IOOBE in RecyclerView");
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,
                                       RecyclerView.State state, final int position) {

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context) {

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel, which is 55 ms per inch, so at 440 dpi it is
                // 0.125 ms and a 1000 px scroll takes about 125 ms.
                return 55f / displayMetrics.densityDpi;


            }
        };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
