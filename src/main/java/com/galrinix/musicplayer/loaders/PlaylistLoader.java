package com.galrinix.musicplayer.loaders;

import android.content.Context;

import com.galrinix.musicplayer.model.Song;

import java.util.ArrayList;

/**
 * Builds Song objects from the rows of a QueueCursor and returns them in cursor order. The list is
 * empty when the cursor has no rows.
 */
public class PlaylistLoader {
    private static QueueCursor cursor;

    public static ArrayList<Song> loadAlbums(Context paramContext) {

        Song Song;
        ArrayList<Song> callback = new ArrayList<Song>();

        cursor = new QueueCursor(paramContext);

        if ((cursor != null) && (cursor.moveToFirst()))
            do {

                long id = cursor.getLong(0);
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                long audio_id = cursor.getLong(3);
                String album = cursor.getString(4);
                int position = cursor.getInt(5);
                // Duration comes from column 7 and genre from column 6, so the reads do not follow
                // column order.
                long duration = cursor.getInt(7);
                int genre_id = (int) cursor.getInt(6);

                Song = new Song(id, audio_id, duration, title, artist, album, position, genre_id);
                callback.add(Song);


            } while (cursor.moveToNext());

        // The static field is cleared after closing so the closed cursor is not kept between
        // calls.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return callback;
    }
}
