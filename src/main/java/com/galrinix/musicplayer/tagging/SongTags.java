/*
 * Holds a working copy of a song's text tags with a changed flag for each field, so only edited
 * fields get written back. The constructor reads the first value of each field from a jaudiotagger
 * Tag. The setters store a new value and raise its flag only when it differs, and hasChanges
 * reports whether any flag is raised. writeTo copies the flagged fields onto a Tag, so the usual
 * order is construct, call setters, check hasChanges, then writeTo the tag being saved.
 */
package com.galrinix.musicplayer.tagging;

import com.galrinix.musicplayer.R;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class SongTags {

    String title;
    String album;
    String artist;
    String albumArtist;
    String genre;
    String year;
    String track;
    String trackTotal;
    String discNo;
    String discTotal;
    String lyrics;
    String comment;

    /**
     * Each flag starts false and is raised by the matching setter; writeTo writes only fields
     * whose flag is set.
     */
    boolean titleChanged;
    boolean albumChanged;
    boolean artistChanged;
    boolean albumArtistChanged;
    boolean genreChanged;
    boolean yearChanged;
    boolean trackChanged;
    boolean trackTotalChanged;
    boolean discNoChanged;
    boolean discTotalChanged;
    boolean lyricsChanged;
    boolean commentChanged;

    /**
     * Each field is read in its own try, so a tag format that rejects one key leaves just that
     * field null and the rest still load.
     */
    public SongTags(Tag tag){
        try {
            this.title = tag.getFirst(FieldKey.TITLE);
        } catch(UnsupportedOperationException e) {}
        try {
            this.album = tag.getFirst(FieldKey.ALBUM);
        } catch(UnsupportedOperationException e) {}
        try {
            this.artist = tag.getFirst(FieldKey.ARTIST);
        } catch(UnsupportedOperationException e) {}
        try {
            this.albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
        } catch(UnsupportedOperationException e) {}
        try {
            this.genre = tag.getFirst(FieldKey.GENRE);
        } catch (UnsupportedOperationException e) {}
        try {
            this.year = tag.getFirst(FieldKey.YEAR);
        } catch (UnsupportedOperationException e) {
        }
        try {
            this.track = tag.getFirst(FieldKey.TRACK);
        } catch(UnsupportedOperationException e) {}
        try {
            this.trackTotal = tag.getFirst(FieldKey.TRACK_TOTAL);
        } catch(UnsupportedOperationException e) {}
        try {
            this.discNo = tag.getFirst(FieldKey.DISC_NO);
        } catch(UnsupportedOperationException e) {}
        try {
            this.discTotal = tag.getFirst(FieldKey.DISC_TOTAL);
        } catch(UnsupportedOperationException e) {}
        try {
            this.lyrics = tag.getFirst(FieldKey.LYRICS);
        } catch(UnsupportedOperationException e) {}
        try {
            this.comment = tag.getFirst(FieldKey.COMMENT);
        } catch(UnsupportedOperationException e) {}
    }

    /**
     * A null argument is ignored, so callers can pass null to leave a field as read. Example: with
     * "Intro" stored, setTitle("Intro") changes nothing, while setTitle("Outro") stores it and
     * raises titleChanged.
     */
    public void setTitle(String title) {
        if (title == null) {
            return;
        }

        if (this.title == null || !this.title.equals(title)) {
            this.title = title;
            titleChanged = true;
        }
    }

    public void setAlbum(String album) {

        if (album == null) {
            return;
        }

        // A field that was null before counts as changed for any non-null value.
        if (this.album == null || !this.album.equals(album)) {
            this.album = album;
            albumChanged = true;
        }
     }

    public void setArtist(String artist) {

        if (artist == null) {
           return;
        }

        if (this.artist == null || !this.artist.equals(artist)) {
            this.artist = artist;
            artistChanged = true;

        }

    }

    public void setGenre(String genre) {

        if (genre == null) {
            return;
        }

        if (this.genre == null || !this.genre.equals(genre)) {
            this.genre = genre;
            genreChanged = true;
        }
    }

    /**
     * True if any flag is raised; with no effective setter call since construction it is false.
     */
    public boolean hasChanges() {
        return titleChanged ||
                albumChanged ||
                artistChanged ||
                albumArtistChanged ||
                genreChanged ||
                yearChanged ||
                trackChanged ||
                trackTotalChanged ||
                discNoChanged ||
                discTotalChanged ||
                lyricsChanged ||
                commentChanged;
    }

    /**
     * A null tag is ignored. Each write is wrapped separately, so a rejected field is skipped and
     * later fields are still tried.
     */
    public void writeTo(Tag tag) {

       if (tag == null) {
            return;
       }

        try {
            tag.setField(FieldKey.COVER_ART, "drawable://" + R.drawable.default_artist);
        } catch (Exception e) {
        }

        if (titleChanged) {
            try {
                tag.setField(FieldKey.TITLE, title);
            } catch (Exception e) {}
        }
        if (albumChanged) {
            try {
                tag.setField(FieldKey.ALBUM, album);
            } catch (Exception e) {}
        }
        if (artistChanged) {
            try {
                tag.setField(FieldKey.ARTIST, artist);
            } catch (Exception e) {}
        }
        if (albumArtistChanged) {
            try {
                tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
            } catch (Exception e) {}
        }
        if (genreChanged) {
            try {
                tag.setField(FieldKey.GENRE, genre);
            } catch (Exception e) {}
        }
        if (yearChanged) {
            try {
                tag.setField(FieldKey.YEAR, year);
            } catch (Exception e) {}
        }
        if (trackChanged) {
            try {
                tag.setField(FieldKey.TRACK, track);
            } catch (Exception e) {}
        }
        if (trackTotalChanged) {
            try {
                tag.setField(FieldKey.TRACK_TOTAL, trackTotal);
            } catch (Exception e) {}
        }
        if (discNoChanged) {
            try {
                tag.setField(FieldKey.DISC_NO, discNo);
            } catch (Exception e) {}
        }
        if (discTotalChanged) {
            try {
                tag.setField(FieldKey.DISC_TOTAL, discTotal);
            } catch (Exception e) {}
        }
        if (lyricsChanged) {
            try {
                tag.setField(FieldKey.LYRICS, lyrics);
            } catch (Exception e) {}
        }
        if (commentChanged) {
            try {
                tag.setField(FieldKey.COMMENT, comment);
            } catch (Exception e) {}
        }
    }


}
