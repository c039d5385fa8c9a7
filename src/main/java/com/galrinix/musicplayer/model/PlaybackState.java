package com.galrinix.musicplayer.model;

/**
 * Saved playback state. Id and repeat mode start at -1, and the name starts as an empty
 * string.
 */
public class PlaybackState {

    private boolean paused;
    private long id;
    private String name;
    private int repeatMode;
    public boolean shuffled;

    public PlaybackState() {
        this.paused = false;
        this.id = -1;
        this.name = "";
        this.repeatMode = -1;
        this.shuffled = false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRepeatMode() {
        return this.repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }
}
