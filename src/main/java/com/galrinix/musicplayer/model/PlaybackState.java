package com.galrinix.musicplayer.model;

/**
 * A genre row of the genre list. Id and song count start at -1, and the name starts as an empty
 * string.
 */
public class PlaybackState {

    private boolean selected;
    private long id;
    private String name;
    private int songCount;
    public boolean longPressed;

    public PlaybackState() {
        this.selected = false;
        this.id = -1;
        this.name = "";
        this.songCount = -1;
        this.longPressed = false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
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

    public int getSongCount() {
        return this.songCount;
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }
}
