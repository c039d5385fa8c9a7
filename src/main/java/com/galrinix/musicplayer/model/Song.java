/*
 * Holds one song's media ids, tags, duration and file location, plus the selected and checked UI
 * flags. Duration is stored in milliseconds but read back in whole seconds. Identity rests on id
 * alone through equals and hashCode. Lists and sets therefore treat two Song objects with the same
 * id as one, even if their other fields differ.
 */
package com.galrinix.musicplayer.model;

public class Song {

    private long id;
    private int trackNumber;
    private long albumId;
    private long artistId;
    private String title;
    private String artist;
    private String album;
    /**
     * Milliseconds as passed to the constructor; getDuration divides by 1000.
     */
    private int durationMs;
    /**
     * A public flag kept apart from selected; both start false in every constructor.
     */
    public boolean checked;
    private String folderName;
    private String folderPath;
    private String filePath;
    private boolean selected;

    /**
     * Unknown numbers are -1 and strings are empty. folderName, folderPath and filePath stay null.
     */
    public Song() {
        this.checked = false;
        this.selected = false;
        this.id = -1;
        this.albumId = -1;
        this.artistId = -1;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.durationMs = -1;
        this.trackNumber = -1;
    }

    /**
     * folderName, folderPath and filePath stay null in this form. setFilePath can set the path later.
     */
    public Song(long id, long albumId, long artistId, String title, String artist, String album, int duration, int trackNumber) {
        this.checked = false;
        this.selected = false;
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.durationMs = duration;
        this.trackNumber = trackNumber;
    }

    /**
     * Full form that also takes the folder name, folder path and file path; no argument is
     * checked.
     */
    public Song(
            long id,
            long albumId,
            long artistId,
            String title,
            String artist,
            String album,
            int duration,
            int trackNumber,
            String folderName,
            String folderPath,
            String filePath
    ) {
        this.checked = false;
        this.selected = false;
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.durationMs = duration;
        this.trackNumber = trackNumber;
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.filePath = filePath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public long getAlbumId() {
        return this.albumId;
    }

    public String getAlbum() {
        return this.album;
    }

    public long getArtistId() {
        return this.artistId;
    }

    public String getArtist() {
        return this.artist;
    }

    /**
     * Integer division truncates: 185999 ms gives 185, and the default -1 gives 0.
     * Player.setRingtone multiplies this back by 1000, so it writes 185000.
     */
    public int getDuration() {
        return this.durationMs / 1000;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getFolderName() {
        return this.folderName;
    }

    public String getFolderPath() {
        return this.folderPath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    /**
     * Two songs are the same when they have the same id, whichever list loaded them.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Song && ((Song) other).id == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of id into the low 32 with XOR, matching equals on id: id 5
        // hashes to 5, and id 1L << 32 hashes to 1.
        return (int) (this.id ^ (this.id >>> 32));
    }
}
