package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galrinix.musicplayer.store.HistoryStore;
import com.galrinix.musicplayer.store.PlayCountStore;

/**
 * The automatic playlists kept by the app's own stores: RecentSongs (most recently played first)
 * and TopTracks (most played first). Creating one makes it the source the static getCursor reads.
 */
public class SongSource {

    public enum SongSourceType {
        RecentSongs, TopTracks
    }

    private static Context context;
    private static SongSourceType type;

    public SongSource(Context context, SongSourceType type) {
        SongSource.context = context.getApplicationContext();
        SongSource.type = type;
    }

    /**
     * MusicLoader's columns for the source's songs, in the store's order. Songs the library no
     * longer has are left out. Null when the library gives no cursor.
     */
    public static Cursor getCursor() {
        long[] ids = type == SongSourceType.RecentSongs ? HistoryStore.getInstance(context).getRecentIds()
                : PlayCountStore.getInstance(context).getTopIds();
        StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        selection.append(")");
        Cursor cursor = MusicLoader.querySongs(context, selection.toString(), args);
        return cursor == null ? null : new FilteredCursor(cursor, ids, MediaStore.Audio.Media._ID, null);
    }
}
