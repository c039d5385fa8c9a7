/*
 * Loads the albums of one artist from the MediaStore into Album objects. queryAlbums builds the
 * cursor, and loadAlbums reads it row by row using fixed column indexes 0 to 4, then closes it.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.galrinix.musicplayer.model.Album;

import java.util.ArrayList;

public class AlbumQuery {
    public static ArrayList<Album> loadAlbums(Context context, long artistId){

        ArrayList<Album> entries = new ArrayList<>();
        // An artistId of -1 yields a null cursor, so the method returns an empty list.
        Cursor cursor = queryAlbums(context, artistId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    long id = cursor.getLong(0);
                    String albumName = cursor.getString(1);
                    String artistName = cursor.getString(2);
                    int trackCount = cursor.getInt(3);
                    int year = cursor.getInt(4);
                    // The artist id stored in each Album is the method argument, not a value read
                    // from the row.
                    Album entry = new Album(id, albumName,artistName, artistId, trackCount, year );
                    entries.add(entry);
                } while (cursor.moveToNext());

            }
        }

        if(cursor != null)
            cursor.close();

        return entries;
    }

    public static Cursor queryAlbums(Context context, long artistId){

        if(artistId == -1)
            return null;

        // This column order must match the indexes 0 to 4 that loadAlbums reads.
        String[] projection = new String[] { BaseColumns._ID, MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS, MediaStore.Audio.AlbumColumns.FIRST_YEAR  };

        // Rows are ordered by the album key column.
        final String trackSortOrder = MediaStore.Audio.Artists.Albums.ALBUM_KEY;

        // The URI is scoped to the given artist's albums on the external volume.
        Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, trackSortOrder);

        return cursor;
    }
}
