/*
 * Loads music tracks added after a cutoff, newest first. The cutoff is the later of four weeks
 * before now and a value stored in AppPreferences. querySongs builds the cursor, and loadSongs
 * maps each row to a Song by fixed column indexes, then closes the cursor.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.Song;

import java.util.ArrayList;

public class SongQuery {


    public static ArrayList<Song> loadSongs(Context context) {

        ArrayList<Song> results = new ArrayList<>();
        // The cursor is held in a static field for the duration of the call and set back to null
        // once it is closed.
        cursor = querySongs(context);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    // Indexes 0 to 7 follow the column array in querySongs; reordering either one
                    // breaks the other.
                    long id = cursor.getLong(0);
                    String songName = cursor.getString(1);
                    String artist = cursor.getString(2);
                    String albumName = cursor.getString(3);
                    int duration = cursor.getInt(4);
                    int number = cursor.getInt(5);
                    long artistId = cursor.getInt(6);
                    long albumId = cursor.getLong(7);

                    Song entry = new Song(id, albumId, artistId, songName, artist, albumName, duration, number);
                    results.add(entry);

                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return results;
    }

    private static Cursor cursor;

    public static final Cursor querySongs(Context context){

        String[] columns = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.AudioColumns.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID };

        // Four weeks back, in seconds
        long cutoff = System.currentTimeMillis() / 1000 - DateUtils.WEEK_IN_MILLIS / 1000 * 4;
        long lastAddedCutoff = AppPreferences.getInstance(context).getLastAddedCutoff();
        // The later of the two cutoffs wins. If the stored value is older than four weeks, or 0,
        // the four-week cutoff is used.
        if (lastAddedCutoff < cutoff) {
            lastAddedCutoff = cutoff;
        }
        // Keeps only music rows with a non-empty title whose DATE_ADDED is later than the cutoff,
        // which is appended as a number.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1" +
                " AND " + MediaStore.Audio.Media.TITLE + " != ''" +
                " AND " + MediaStore.Audio.Media.DATE_ADDED + ">"
                + (lastAddedCutoff);

        // Newest additions come first.
        String trackSortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return context.getContentResolver().query(uri, columns, selection, null, trackSortOrder);
    }
}
