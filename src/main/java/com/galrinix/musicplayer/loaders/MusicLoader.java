/*
 * Reads music from the MediaStore external audio table into Song objects. queryMediaStore limits
 * rows to music with a non-empty title in both branches, joins any extra condition with AND, and
 * asks for nine columns in a fixed order that readSongs reads by index. querySongs adds the user's
 * song sort order from AppPreferences. readSongs turns each row that has a file path into a Song,
 * skips .ogg files and closes the cursor. loadSongs returns the whole library, and searchSongs
 * matches titles.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.helper.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicLoader {

    private static File currentFile;
    private static final long[] emptyIds = new long[0];
    static int count;

    public static ArrayList<Song> readSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();

        if ((cursor != null) && (cursor.moveToFirst()))
            do {

                // Column 8 is DATA, the file path; rows without a path produce no Song.
                String path = cursor.getString(8);

                if (path != null) {

                    currentFile = new File(path);
                    String extension = getExtension(path);
                    String folderPath = currentFile.getParent();
                    // This default is kept when the path has no parent directory, as with a bare
                    // file name.
                    String folderName = "Unknow Folder";
                    if (currentFile.getParentFile() != null)
                        folderName = currentFile.getParentFile().getName();

                    long id = cursor.getLong(0);
                    String title = cursor.getString(1);
                    String artist = cursor.getString(2);
                    String album = cursor.getString(3);
                    int duration = cursor.getInt(4);
                    int trackNumber = cursor.getInt(5);
                    long artistId = cursor.getInt(6);
                    long albumId = cursor.getLong(7);

                    // ogg files are left out of the list
                    if (!extension.equals("ogg"))
                        songs.add(new Song(id, albumId, artistId, title, artist, album, duration, trackNumber, folderName, folderPath, path));

                }

            } while (cursor.moveToNext());

        // A null cursor, as returned after a failed query, gives an empty list.
        if (cursor != null)
            cursor.close();

        return songs;
    }

    /**
     * Returns the text after the last dot. For example, "a/song.mp3" gives "mp3", while a path
     * with no dot returns the whole string.
     */
    public static String getExtension(String file) {
        String[] arr = file.split("\\.");
        String extension = arr[arr.length - 1];
        return extension;
    }


    public static ArrayList<Song> loadSongs(Context context) {
        return readSongs(querySongs(context, null, null));
    }

    /**
     * Prefix matches come first. If there are fewer than limit of them, titles with the text
     * after at least one leading character are appended. The result is then cut to limit. For
     * example, with limit 10, 4 prefix hits and 9 inner hits, the result is the 4 prefix hits
     * plus the first 6 inner hits.
     */
    public static List<Song> searchSongs(Context context, String text, int limit) {
        ArrayList<Song> list = readSongs(querySongs(context, "title LIKE ?", new String[]{text + "%"}));
        List<Song> result = list;
        // addAll changes list itself, and result still refers to it, so the second query's hits
        // are added after the prefix hits.
        if (list.size() < limit)
            list.addAll(readSongs(querySongs(context, "title LIKE ?", new String[]{"%_" + text + "%"})));

        // subList returns a view backed by list rather than a separate list.
        if (list.size() >= limit)
            result = list.subList(0, limit);

        return result;
    }

    public static Cursor querySongs(Context context, String selection, String[] selectionArgs) {
        return queryMediaStore(context, selection, selectionArgs, AppPreferences.getInstance(context).getSongSortOrder());
    }

    static Cursor queryMediaStore(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // For example, "title LIKE ?" becomes "is_music=1 AND title != '' AND title LIKE ?".
        if (!TextUtils.isEmpty(selection))
            selection = "is_music=1 AND title != '' AND " + selection;
        else
            selection = "is_music=1 AND title != ''";
        // SQLite and permission errors are printed and turned into a null cursor, which readSongs
        // treats as no songs.
        try {

            return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA}, selection, selectionArgs, sortOrder);

        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SecurityException ez) {
            ez.printStackTrace();
        }
        return null;
    }

}
