/*
 * Holds a tab's title and a count, both set once by the constructor and read through getters.
 */
package com.galrinix.musicplayer.adapters;

public class Tab {

    public Tab(String title, int count) {
        this.title = title;
        this.count = count;
    }

    private String title;
    private int count;

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
