/*
 * Counts plays for each song id in a SQLite table and returns the ids from most to least played.
 * bumpSongCount first makes sure a zero row exists and then adds one, so a song's first play
 * stores 1. removeItem drops a song's count entirely.
 */
package com.galrinix.musicplayer.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * How often each song was played; the most played come first.
 */
public class PlayCountStore extends SQLiteOpenHelper {

    private static final String TABLE = "playcount";
    private static final String SONG_ID = "song_id";
    private static final String COUNT = "count";

    private static PlayCountStore instance;

    private PlayCountStore(Context context) {
        super(context, "playcount.db", null, 1);
    }

    public static synchronized PlayCountStore getInstance(Context context) {
        if (instance == null)
            instance = new PlayCountStore(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The song id is the primary key, which is what lets INSERT OR IGNORE in bumpSongCount
        // skip songs that already have a row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + SONG_ID + " INTEGER PRIMARY KEY, "
                + COUNT + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops every stored count.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized void bumpSongCount(long songId) {
        SQLiteDatabase db = getWritableDatabase();
        Object[] id = {songId};
        // For a new id this adds (id, 0). For a known id it does nothing, and the existing count
        // is left for the update to raise.
        db.execSQL("INSERT OR IGNORE INTO " + TABLE + " VALUES (?, 0)", id);
        db.execSQL("UPDATE " + TABLE + " SET " + COUNT + " = " + COUNT + " + 1 WHERE " + SONG_ID + " = ?", id);
    }

    public synchronized long[] getTopIds() {
        // Songs with equal counts come back in an order this query does not fix.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{SONG_ID}, null, null, null, null,
                COUNT + " DESC");
        // The array is sized from getCount, so an empty table gives an empty array.
        long[] ids = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++)
            ids[i] = cursor.getLong(0);
        cursor.close();
        return ids;
    }

    public synchronized void removeItem(long songId) {
        getWritableDatabase().delete(TABLE, SONG_ID + " = ?", new String[]{String.valueOf(songId)});
    }
}
