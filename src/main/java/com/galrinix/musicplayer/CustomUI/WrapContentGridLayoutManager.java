/*
 * A GridLayoutManager with a fixed span count that differs from its parent only in how a layout
 * pass ends when the parent throws an IndexOutOfBoundsException.
 */
package com.galrinix.musicplayer.CustomUI;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An IndexOutOfBoundsException during layout is logged and swallowed instead of crashing.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The tag "probe" is the same one the linear manager uses, so both show up under one
            // log filter.
            Log.e("probe", "meet a IOOBE in RecyclerView");
        }
    }
}
