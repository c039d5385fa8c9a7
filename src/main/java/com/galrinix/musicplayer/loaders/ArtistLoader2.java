/*
 * Reads artist rows from MediaStore's artist table, either all of them or those matching a search,
 * and turns each row into a Track. queryArtists builds the cursor with the user's artist sort
 * order, and readArtists drains and closes it, so the two must agree on column order.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The artists (the Artists tab), in the artist sort order. Each artist is a Track whose title is
 * the name, with its album and song counts.
 */
public class ArtistLoader2 {

    public static List<Track> loadArtists(Context context) {
        return readArtists(queryArtists(context, null, null));
    }

    /**
     * Same rule as MusicLoader.searchSongs, on artist names.
     */
    public static List<Track> searchArtists(Context context, String text, int limit) {
        // Example: text ab, limit 5, with 3 names starting with ab and 4 holding it later: 3 < 5
        // runs the second query for 7 in all, then the list is cut to the first 5.
        List<Track> list = readArtists(queryArtists(context, "artist LIKE ?", new String[]{text + "%"}));
        if (list.size() < limit)
            list.addAll(readArtists(queryArtists(context, "artist LIKE ?", new String[]{"%_" + text + "%"})));
        // subList returns a view backed by list, not a new list.
        if (list.size() >= limit)
            return list.subList(0, limit);
        return list;
    }

    private static Cursor queryArtists(Context context, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                selection, selectionArgs, AppPreferences.getInstance(context).getArtistSortOrder());
    }

    private static List<Track> readArtists(Cursor cursor) {
        List<Track> artists = new ArrayList<>();
        // A null cursor gives an empty list.
        if (cursor != null) {
            while (cursor.moveToNext())
                artists.add(new Track(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            cursor.close();
        }
        return artists;
    }
}
