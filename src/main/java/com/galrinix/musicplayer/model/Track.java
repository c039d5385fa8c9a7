package com.galrinix.musicplayer.model;

/**
 * Track entry. The UI flags highlighted and selected both start false.
 */
public class Track {

    public boolean highlighted;
    private long id;
    private String title;
    private int duration;
    private int trackNumber;
    private boolean selected;

    /**
     * Unknown numbers are -1 and the title is an empty string.
     */
    public Track() {
        this.highlighted = false;
        this.selected = false;
        this.id = -1;
        this.title = "";
        this.duration = -1;
        this.trackNumber = -1;
    }

    /**
     * The arguments take trackNumber before duration, which is the reverse of the field order.
     */
    public Track(long id, String title, int trackNumber, int duration) {
        this.highlighted = false;
        this.selected = false;
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.trackNumber = trackNumber;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getTrackNumber() {
        return this.trackNumber;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getDuration() {
        return this.duration;
    }
}
