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

    /**
     * Column indexes follow the projection in queryMediaStore: 0 id, 1 title, 2 artist, 3 album, 4
     * duration, 5 track, 6 artist id, 7 album id, 8 file path. A null cursor gives an empty list.
     * Otherwise the cursor is always closed here.
     */
    public static ArrayList<Song> readSongs(Cursor paramCursor) {
        ArrayList<Song> callback = new ArrayList<>();

        if ((paramCursor != null) && (paramCursor.moveToFirst()))
            do {

                // Rows with a null file path are skipped entirely.
                String path = paramCursor.getString(8);

                if (path != null) {

                    currentFile = new File(path);
                    String audio_ext = getExtension(path);
                    String parent_path = currentFile.getParent();
                    // Used as the folder name when the path has no parent directory.
                    String parent_name = "Unknow Folder";
                    if (currentFile.getParentFile() != null)
                        parent_name = currentFile.getParentFile().getName();

                    long id = paramCursor.getLong(0);
                    String title = paramCursor.getString(1);
                    String artist = paramCursor.getString(2);
                    String album = paramCursor.getString(3);
                    int duration = paramCursor.getInt(4);
                    int position = paramCursor.getInt(5);
                    long artist_id = (int) paramCursor.getInt(6);
                    long album_id = paramCursor.getLong(7);

                    // ogg files are left out of the list
                    if (!audio_ext.equals("ogg"))
                        callback.add(new Song(id, album_id, artist_id, title, artist, album, duration, position, parent_name, parent_path, path));

                }

            } while (paramCursor.moveToNext());

        if (paramCursor != null)
            paramCursor.close();

        return callback;
    }

    /**
     * Returns the text after the last dot, or the whole string if it has no dot. For example
     * "a/song.mp3" gives "mp3" and "track" gives "track". The comparison against "ogg" is
     * case-sensitive.
     */
    public static String getExtension(String file) {
        String[] arr = file.split("\\.");
        String extension = arr[arr.length - 1];
        return extension;
    }


    public static ArrayList<Song> loadSongs(Context paramContext) {
        return readSongs(querySongs(paramContext, null, null));
    }

    /**
     * Prefix matches come first. If there are fewer than paramInt of them, titles with the text
     * after at least one leading character are appended. The result is then cut to paramInt. For
     * example, with paramInt 10, 4 prefix hits and 9 inner hits, the result is the 4 prefix hits
     * plus the first 6 inner hits.
     */
    public static List<Song> searchSongs(Context paramContext, String paramString, int paramInt) {
        ArrayList<Song> list = new ArrayList<>();
        list = readSongs(querySongs(paramContext, "title LIKE ?", new String[]{paramString + "%"}));
        List<Song> callback = list;
        // Because of "%_", a title whose only match is at its start is not added a second time.
        if (list.size() < paramInt)
            list.addAll(readSongs(querySongs(paramContext, "title LIKE ?", new String[]{"%_" + paramString + "%"})));

        if (list.size() >= paramInt)
            callback = list.subList(0, paramInt);

        return callback;
    }

    public static Cursor querySongs(Context paramContext, String paramString, String[] paramArrayOfString) {
        return queryMediaStore(paramContext, paramString, paramArrayOfString, AppPreferences.getInstance(paramContext).getSongSortOrder());
    }

    /**
     * The music-only and non-empty-title filter is always applied, and any extra selection is
     * ANDed to it. Returns null when the query throws SQLiteException or SecurityException, so
     * callers must accept a null cursor.
     */
    static Cursor queryMediaStore(Context paramContext, String paramString1, String[] paramArrayOfString, String paramString2) {
        if (!TextUtils.isEmpty(paramString1))
            paramString1 = "is_music=1 AND title != '' AND " + paramString1;
        else
            paramString1 = "is_music=1 AND title != ''";
        try {

            // The order of this projection fixes the column indexes read in readSongs.
            return paramContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA}, paramString1, paramArrayOfString, paramString2);

        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SecurityException ez) {
            ez.printStackTrace();
        }
        return null;
    }

}
