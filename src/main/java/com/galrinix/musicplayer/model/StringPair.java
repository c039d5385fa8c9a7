/*
 * Holds two public, mutable strings; the no-argument form leaves both null.
 */
package com.galrinix.musicplayer.model;

public class StringPair {

    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public StringPair() { }
}
