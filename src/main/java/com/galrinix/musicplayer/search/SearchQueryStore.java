/*
 * Keeps recent search queries in a SQLite table, one row for each trimmed query with the time it
 * was last searched. getInstance shares one helper built on the application context. setQuery
 * writes a query and trims the table inside a single transaction, so both steps land together or
 * not at all.
 */
package com.galrinix.musicplayer.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Recent searches, newest first: one row per distinct query with the time it was last searched,
 * trimmed to the latest MAX_ENTRIES.
 */
public class SearchQueryStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "searchhistory.db";
    private static final int VERSION = 1;
    private static final String TABLE = "searchhistory";
    private static final String QUERY = "searchstring";
    private static final String TIME = "timesearched";
    /**
     * This is the cap the trim in setQuery uses, so at most this many rows remain after each
     * write.
     */
    private static final int MAX_ENTRIES = 25;

    private static SearchQueryStore instance;

    private SearchQueryStore(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    public static synchronized SearchQueryStore getInstance(Context context) {
        if (instance == null)
            instance = new SearchQueryStore(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The query text is the primary key, so searching the same query again can only replace
        // its row, never add a second one.
        db.execSQL("CREATE TABLE " + TABLE + " (" + QUERY + " TEXT NOT NULL PRIMARY KEY, "
                + TIME + " LONG NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the table, so stored searches are lost rather than carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized void setQuery(String query) {
        // Nothing typed is not a search.
        if (query == null || query.trim().isEmpty())
            return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(2);
            values.put(QUERY, query.trim());
            values.put(TIME, System.currentTimeMillis());
            // "Rock " and "Rock" both trim to "Rock", so the second search replaces the first row
            // and only the time changes.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Keeps the newest rows by time: with 26 rows, the oldest is missing from the
            // subquery's 25 and is deleted.
            db.delete(TABLE, QUERY + " NOT IN (SELECT " + QUERY + " FROM " + TABLE
                    + " ORDER BY " + TIME + " DESC LIMIT ?)", new String[]{String.valueOf(MAX_ENTRIES)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
