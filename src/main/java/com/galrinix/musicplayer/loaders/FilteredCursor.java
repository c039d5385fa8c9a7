package com.galrinix.musicplayer.loaders;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows only the source rows whose id is in the given array, in the order of that array. All value
 * reads go to the source row that onMove selected.
 */
public class FilteredCursor extends AbstractCursor {
    private final Cursor source;
    private ArrayList<Integer> positions;
    private HashMap<Long, Integer> idToPosition;
    private ArrayList<Object> extras;
    private ArrayList<Long> ids;

    public FilteredCursor(Cursor paramCursor, long[] paramArrayOfLong, String paramString, List<? extends Object> paramList) {
        if (paramCursor == null)
            throw new IllegalArgumentException("Non-null cursor is needed");
        this.source = paramCursor;
        this.ids = buildIndex(paramArrayOfLong, paramString, paramList);
    }

    // Orders the source rows by the given ids; returns the ids that were not found
    private ArrayList<Long> buildIndex(long[] paramArrayOfLong, String paramString, List<? extends Object> paramList) {
        // Extras are kept by the index j of the id array, so paramList must be at least as long as
        // that array.
        ArrayList<Long> localArrayList = new ArrayList<Long>();
        this.positions = new ArrayList(this.source.getCount());
        this.extras = new ArrayList<>();
        this.idToPosition = new HashMap<>(this.source.getCount());
        int i = this.source.getColumnIndex(paramString);
        // When the source has no rows, nothing is indexed and no requested id is reported as
        // missing.
        if (this.source.moveToFirst()) {
            do
                this.idToPosition.put(Long.valueOf(this.source.getLong(i)), Integer.valueOf(this.source.getPosition()));
            while (this.source.moveToNext());
            for (int j = 0; (paramArrayOfLong != null && j < paramArrayOfLong.length); j++) {
                long l = paramArrayOfLong[j];
                if (this.idToPosition.containsKey(Long.valueOf(l))) {
                    this.positions.add(this.idToPosition.get(Long.valueOf(l)));
                    // Removing the id means a repeated id matches only once. Its later copies are
                    // added to the missing list.
                    this.idToPosition.remove(Long.valueOf(l));
                    if (paramList != null)
                        this.extras.add(paramList.get(j));
                } else {
                    localArrayList.add(Long.valueOf(l));
                }
            }
            // Rewinds the source after the index pass has moved it to the end.
            this.source.moveToFirst();
        }
        return localArrayList;
    }

    public ArrayList<Long> getIds() {
        return this.ids;
    }

    /**
     * Closing this cursor also closes the source cursor.
     */
    public void close() {
        this.source.close();
        super.close();
    }

    public int getCount() {
        return this.positions.size();
    }

    public String[] getColumnNames() {
        return this.source.getColumnNames();
    }

    public String getString(int paramInt) {
        return this.source.getString(paramInt);
    }

    public short getShort(int paramInt) {
        return this.source.getShort(paramInt);
    }

    public int getInt(int paramInt) {
        return this.source.getInt(paramInt);
    }

    public long getLong(int paramInt) {
        return this.source.getLong(paramInt);
    }

    public float getFloat(int paramInt) {
        return this.source.getFloat(paramInt);
    }

    public double getDouble(int paramInt) {
        return this.source.getDouble(paramInt);
    }

    public boolean isNull(int paramInt) {
        return this.source.isNull(paramInt);
    }

    /**
     * Maps a filtered position to its source row. Positions outside 0..count-1 are refused.
     */
    public boolean onMove(int paramInt1, int paramInt2) {
        if (paramInt2 < 0 || paramInt2 >= getCount())
            return false;
        this.source.moveToPosition(this.positions.get(paramInt2));
        return true;
    }
}
