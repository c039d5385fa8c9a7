package com.galrinix.musicplayer.listeners;

/**
 * Told by BaseActivity when the playing track changes (onMetaChanged) or the library changed
 * (onRefresh).
 */
public interface PlaybackListener {

    void onMetaChanged();

    void onRefresh();
}
