package com.galrinix.musicplayer.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The songs played, most recent first, each song once: a new play of a song moves it to the front.
 */
public class HistoryStore extends SQLiteOpenHelper {

    private static final String TABLE = "history";
    // Grows with every play, so the latest play has the highest number
    private static final String PLAY = "play";
    private static final String SONG_ID = "song_id";

    private static HistoryStore instance;

    private HistoryStore(Context context) {
        super(context, "history.db", null, 1);
    }

    public static synchronized HistoryStore getInstance(Context context) {
        if (instance == null)
            instance = new HistoryStore(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + PLAY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SONG_ID + " INTEGER NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized void addSongId(long songId) {
        ContentValues values = new ContentValues(1);
        values.put(SONG_ID, songId);
        // The song's earlier row gives way to a new one with the next play number
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized long[] getRecentIds() {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{SONG_ID}, null, null, null, null,
                PLAY + " DESC");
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
