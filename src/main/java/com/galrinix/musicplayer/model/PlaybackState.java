package com.galrinix.musicplayer.model;

/**
 * Saved playback state. Position and repeat mode start at -1, and the path starts as an empty
 * string.
 */
public class PlaybackState {

    private boolean paused;
    private long position;
    private String path;
    private int repeatMode;
    public boolean shuffled;

    public PlaybackState() {
        this.paused = false;
        this.position = -1;
        this.path = "";
        this.repeatMode = -1;
        this.shuffled = false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public long getPosition() {
        return this.position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRepeatMode() {
        return this.repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }
}
