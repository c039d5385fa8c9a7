/*
 * Connects an ItemTouchHelper to an ItemTouchHelperAdapter. Moves and swipes reach the adapter as
 * adapter positions. Row holders that implement DragHolder are told when a gesture picks them up
 * and when it ends, and the adapter gets onItemClear after each finished gesture.
 */
package com.galrinix.musicplayer.helpers;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Rows are dragged up and down from their handles (not by long press) and swiped sideways to
 * remove them.
 */
public class TabTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;

    public TabTouchCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Both are adapter positions at the moment of the move; the adapter's return value tells
        // the helper whether the row moved.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Idle means the gesture ended, and instanceof also rejects the null holder passed then,
        // so only a row being picked up is told.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof DragHolder)
            ((DragHolder) viewHolder).onItemSelected();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first to reset the row's view, then the holder and the adapter are told, once
        // per finished drag or swipe.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof DragHolder)
            ((DragHolder) viewHolder).onItemDeselected();
        adapter.onItemClear();
    }
}
