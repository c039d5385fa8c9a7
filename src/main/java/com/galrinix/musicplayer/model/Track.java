package com.galrinix.musicplayer.model;

/**
 * Artist entry. The UI flags highlighted and selected both start false.
 */
public class Track {

    public boolean highlighted;
    private long id;
    private String title;
    private int songCount;
    private int albumCount;
    private boolean selected;

    /**
     * Unknown numbers are -1 and the title is an empty string.
     */
    public Track() {
        this.highlighted = false;
        this.selected = false;
        this.id = -1;
        this.title = "";
        this.songCount = -1;
        this.albumCount = -1;
    }

    /**
     * The arguments take albumCount before songCount, which is the reverse of the field order.
     */
    public Track(long id, String title, int albumCount, int songCount) {
        this.highlighted = false;
        this.selected = false;
        this.id = id;
        this.title = title;
        this.songCount = songCount;
        this.albumCount = albumCount;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getAlbumCount() {
        return this.albumCount;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getSongCount() {
        return this.songCount;
    }
}
