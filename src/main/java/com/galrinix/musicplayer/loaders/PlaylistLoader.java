/*
 * Builds a Song list from the rows of a QueueCursor, reading each column by a fixed index. The
 * static cursor field holds the cursor only during the call; it is closed and set back to null
 * before the list is returned.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;

import com.galrinix.musicplayer.model.Song;

import java.util.ArrayList;

public class PlaylistLoader {
    private static QueueCursor cursor;

    public static ArrayList<Song> loadQueueSongs(Context context) {

        Song song;
        ArrayList<Song> songs = new ArrayList<Song>();

        cursor = new QueueCursor(context);

        // With no rows, the loop is skipped and an empty list is returned after the cursor is
        // closed.
        if ((cursor != null) && (cursor.moveToFirst()))
            do {

                long id = cursor.getLong(0);
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                long albumId = cursor.getLong(3);
                String album = cursor.getString(4);
                int duration = cursor.getInt(5);
                // The artist id comes from column 7 and the track number from column 6, so the
                // reads do not follow column order.
                long artistId = cursor.getInt(7);
                int trackNumber = cursor.getInt(6);

                // This Song constructor takes no folder name or path, unlike the one MusicLoader
                // uses.
                song = new Song(id, albumId, artistId, title, artist, album, duration, trackNumber);
                songs.add(song);


            } while (cursor.moveToNext());

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return songs;
    }
}
