/*
 * Holds one album's ids, name, artist, track count and year, plus two UI flags, the public
 * highlighted and the accessor-backed selected, both false on creation. Only id, name, artist and
 * selected can be read back here; artistId, trackCount and year are set only through the
 * constructors.
 */
package com.galrinix.musicplayer.model;

public class Album {

    public boolean highlighted;
    private long id;
    private String name;
    private int trackCount;
    private int year;
    private String artist;
    private long artistId;
    private boolean selected;

    /**
     * In an empty album, -1 stands in for id, artist id, track count and year, and name and artist
     * are empty strings rather than null.
     */
    public Album() {
        this.highlighted = false;
        this.selected = false;
        this.id = -1;
        this.name = "";
        this.artist = "";
        this.artistId = -1;
        this.trackCount = -1;
        this.year = -1;
    }

    /**
     * Stores the values as given with no checks, so a null name or artist passes straight through.
     */
    public Album(long id, String name, String artist, long artistId, int trackCount, int year) {
        this.highlighted = false;
        this.selected = false;
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.artistId = artistId;
        this.trackCount = trackCount;
        this.year = year;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getArtist() {
        return this.artist;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
