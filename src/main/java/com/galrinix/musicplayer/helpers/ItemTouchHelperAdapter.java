package com.galrinix.musicplayer.helpers;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /** Called once a drag or swipe has ended. */
    void onItemClear();
}
