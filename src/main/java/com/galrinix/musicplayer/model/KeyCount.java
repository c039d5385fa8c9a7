/*
 * Counts how often a key was seen: a new entry starts at 1 and increment adds one.
 * Player.recordKey matches entries by key alone, so name keeps the value given by the first call.
 */
package com.galrinix.musicplayer.model;

public class KeyCount {

    private String name;
    private String key;
    private int count;
    public boolean longPressed;
    private boolean selected;

    public KeyCount(String name, String key) {
        this.count = 1;
        this.longPressed = false;
        this.selected = false;
        this.name = name;
        this.key = key;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getName() {
        return this.name;
    }

    public String getKey() {
        return this.key;
    }

    public int getCount() {
        return this.count;
    }

    public void increment() {
        this.count++;
    }
}
