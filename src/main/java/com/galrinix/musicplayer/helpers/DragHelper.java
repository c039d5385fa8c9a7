package com.galrinix.musicplayer.helpers;

import android.support.v7.widget.RecyclerView;

/**
 * Implemented by the screen that owns the ItemTouchHelper; a row's drag handle calls it.
 */
public interface DragHelper {

    void onStartDrag(RecyclerView.ViewHolder holder);
}
