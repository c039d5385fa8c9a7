/*
 * Holds one playlist's id, name and song count, set once in the constructor; only id and name have
 * getters.
 */
package com.galrinix.musicplayer.model;

/**
 * Playlist entry. Built-in playlists have count -1.
 */
public class Playlist {

    private long id;
    private String name;
    private int count;

    public Playlist(long id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
