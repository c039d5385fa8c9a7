package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums (the Albums tab), in the album sort order. Each Album carries its artist's id.
 */
public class ArtistLoader {

    public static List<Album> loadArtists(Context context) {
        return readAlbums(queryAlbums(context, null, null));
    }

    /**
     * Same rule as MusicLoader.searchSongs, on album names: names starting with the text first,
     * then names holding it after their first character, cut to limit.
     */
    public static List<Album> searchAlbums(Context context, String text, int limit) {
        List<Album> list = readAlbums(queryAlbums(context, "album LIKE ?", new String[]{text + "%"}));
        if (list.size() < limit)
            list.addAll(readAlbums(queryAlbums(context, "album LIKE ?", new String[]{"%_" + text + "%"})));
        if (list.size() >= limit)
            return list.subList(0, limit);
        return list;
    }

    private static Cursor queryAlbums(Context context, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ARTIST_ID, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.FIRST_YEAR},
                selection, selectionArgs, AppPreferences.getInstance(context).getAlbumSortOrder());
    }

    private static List<Album> readAlbums(Cursor cursor) {
        List<Album> albums = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext())
                albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getInt(4), cursor.getInt(5)));
            cursor.close();
        }
        return albums;
    }
}
