/*
 * Shows the rows of another cursor in the order of a given id array, dropping rows whose ids are
 * not listed and recording ids that have no row. buildIndex, run once from the constructor, maps
 * each source id to its row position and then lists the source positions in id-array order. onMove
 * turns a filtered position into a move of the source, and every getter reads the source's current
 * row. close also closes the source.
 */
package com.galrinix.musicplayer.loaders;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilteredCursor extends AbstractCursor {
    private final Cursor source;
    private ArrayList<Integer> positions;
    /**
     * Found ids are removed from this map, so an id repeated in the array matches only once, and
     * its second copy is recorded as missing.
     */
    private HashMap<Long, Integer> idToPosition;
    /**
     * Holds the extras of the ids that were found, in the same order as positions.
     */
    private ArrayList<Object> extras;
    private ArrayList<Long> missingIds;

    public FilteredCursor(Cursor source, long[] ids, String idColumn, List<? extends Object> extras) {
        if (source == null)
            throw new IllegalArgumentException("Non-null cursor is needed");
        this.source = source;
        this.missingIds = buildIndex(ids, idColumn, extras);
    }

    // Orders the source rows by the given ids; returns the ids that were not found
    private ArrayList<Long> buildIndex(long[] ids, String idColumn, List<? extends Object> extras) {
        // Extras are kept by the index j of the id array, so extras must be at least as long as
        // that array.
        ArrayList<Long> missingIds = new ArrayList<Long>();
        this.positions = new ArrayList<>(this.source.getCount());
        this.extras = new ArrayList<>();
        this.idToPosition = new HashMap<>(this.source.getCount());
        int idColumnIndex = this.source.getColumnIndex(idColumn);
        // With an empty source the whole block is skipped, so the count is 0 and no ids are
        // reported missing, even when ids were given.
        if (this.source.moveToFirst()) {
            do
                this.idToPosition.put(this.source.getLong(idColumnIndex), this.source.getPosition());
            while (this.source.moveToNext());
            // For example, source ids 5, 7 and 9 at positions 0, 1 and 2, with ids [9, 4, 5], give
            // positions [2, 0] and missing ids [4]; row 7 is dropped.
            for (int j = 0; (ids != null && j < ids.length); j++) {
                long id = ids[j];
                if (this.idToPosition.containsKey(id)) {
                    this.positions.add(this.idToPosition.get(id));
                    this.idToPosition.remove(id);
                    if (extras != null)
                        this.extras.add(extras.get(j));
                } else {
                    missingIds.add(id);
                }
            }
            // Puts the source back on its first row after the indexing scan.
            this.source.moveToFirst();
        }
        return missingIds;
    }

    public ArrayList<Long> getMissingIds() {
        return this.missingIds;
    }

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

    public String getString(int column) {
        return this.source.getString(column);
    }

    public short getShort(int column) {
        return this.source.getShort(column);
    }

    public int getInt(int column) {
        return this.source.getInt(column);
    }

    public long getLong(int column) {
        return this.source.getLong(column);
    }

    public float getFloat(int column) {
        return this.source.getFloat(column);
    }

    public double getDouble(int column) {
        return this.source.getDouble(column);
    }

    public boolean isNull(int column) {
        return this.source.isNull(column);
    }

    /**
     * Rejects positions outside 0..getCount()-1; otherwise it moves the source to the stored row,
     * so in the example above position 0 reads source row 2.
     */
    public boolean onMove(int oldPosition, int newPosition) {
        if (newPosition < 0 || newPosition >= getCount())
            return false;
        this.source.moveToPosition(this.positions.get(newPosition));
        return true;
    }
}
