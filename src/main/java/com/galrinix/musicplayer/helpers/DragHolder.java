/*
 * Lets a row react when a drag or swipe picks it up and when it ends.
 */
package com.galrinix.musicplayer.helpers;

public interface DragHolder {

    void onItemSelected();

    void onItemDeselected();
}
