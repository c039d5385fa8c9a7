/*
 * Reads every genre from the MediaStore. For each genre it runs a second query on the genre's
 * member list, used only to count rows. The outer genre cursor is closed on both the normal path
 * and the exception path. Each members cursor is closed as soon as its count is taken.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galrinix.musicplayer.model.PlaybackState;

import java.util.ArrayList;
import java.util.List;

public class GenreQuery {

    /**
     * Builds one PlaybackState per genre, with its name, its id and its member count as song
     * count. A RuntimeException ends loading and returns the entries gathered so far.
     */
    public static List<PlaybackState> loadGenres(Context context) {

        String[] genreColumns = new String[] {
                MediaStore.Audio.Genres.NAME,
                MediaStore.Audio.Genres._ID,
        };

        // Members are queried with a single column because only the row count is used.
        String[] memberColumns = new String[] {
                MediaStore.Audio.Media.DISPLAY_NAME
        };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                genreColumns,
                null,
                null,
                null);

        ArrayList<PlaybackState> genreEntries = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {

                Cursor membersCursor = null;
                do {
                    PlaybackState entry = new PlaybackState();

                    String genreName =
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));

                    entry.setName(genreName);
                    // An empty or missing genre name is stored as "no-genre".
                    if (entry.getName() == null || entry.getName().equalsIgnoreCase(""))
                        entry.setName("no-genre");

                    long id;
                    // The id is read as a string and then parsed. A non-numeric value throws
                    // NumberFormatException, which is a RuntimeException and so stops loading
                    // through the catch below.
                    String idStr = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
                    id = Long.parseLong(idStr);
                    Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);

                    entry.setId(id);

                    // One query per genre, so the number of queries grows with the number of
                    // genres.
                    membersCursor = context.getContentResolver().query(
                            uri,
                            memberColumns,
                            null,
                            null,
                            null );

                    if (membersCursor != null) {
                        // If the members cursor is null, the song count keeps whatever default
                        // PlaybackState has.
                        entry.setSongCount(membersCursor.getCount());
                        membersCursor.close();
                    }

                    // contains relies on PlaybackState.equals, so an entry equal to one already
                    // gathered is dropped.
                    if (!genreEntries.contains(entry))
                        genreEntries.add(entry);

                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            if (cursor != null)
                cursor.close();
        }

        return genreEntries;
    }
}
