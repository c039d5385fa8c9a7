/*
 * Presents the playback queue as a cursor in queue order. The track data comes from a MediaStore
 * query sorted by id. reload reads the queue ids from PlaybackController, fetches the matching
 * rows, and records their ids in ascending order. It also removes from the queue any id the media
 * store no longer returns. onMove maps a queue position to a row of that id-sorted cursor by
 * binary search, and the value getters read from that row.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.galrinix.musicplayer.PlaybackController;

import java.util.Arrays;

public class QueueCursor extends AbstractCursor {

    /**
     * TRACK appears twice, so column indexes 6 and 8 both refer to the track number.
     */
    private static final String[] projection = new String[] {
            BaseColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.TRACK,
            MediaStore.Audio.AudioColumns.ARTIST_ID,
            MediaStore.Audio.AudioColumns.TRACK };

    /**
     * sortedIds lists the ids in the order of the inner cursor's rows (ascending _ID); trackIds
     * lists them in queue order.
     */
    private long sortedIds[];
    private long trackIds[];
    private int count;
    private int position;
    private Cursor cursor;
    private final Context context;

    public QueueCursor(Context context) {
        this.context = context;
        reload();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        if (oldPosition == newPosition)
            return true;

        // Before any rows have been loaded, or past the end of the queue, the move is refused.
        if (trackIds == null || sortedIds == null ||
                newPosition >= trackIds.length) {
            return false;
        }

        // Map the queue position to the row of the id-sorted cursor
        long newId = trackIds[newPosition];
        // Binary search works because sortedIds is ascending. Example: queue [42,7,19] gives
        // sortedIds [7,19,42], so queue position 0 maps to id 42 and cursor row 2.
        int crsrIndex = Arrays.binarySearch(sortedIds, newId);
        cursor.moveToPosition(crsrIndex);
        position = newPosition;
        return true;
    }

    @Override
    public String getString(int column) {
        try {
            return cursor.getString(column);
        }
        catch (Exception ex) {
            // On a read failure, observers are told the content changed, and an empty string is
            // returned instead of an exception.
            onChange(true);
            return "";
        }
    }

    @Override
    public short getShort(int column) {
        return cursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        try {
            return cursor.getInt(column);
        }
        catch (Exception ex) {
            onChange(true);
            return 0;
        }
    }

    @Override
    public long getLong(int column) {
        try {
            return cursor.getLong(column);
        }
        catch (Exception ex) {
            onChange(true);
            return 0;
        }
    }

    @Override
    public float getFloat(int column) {
        return cursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    @Override
    public int getType(int column) {
        return cursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return cursor.isNull(column);
    }

    @Override
    public String[] getColumnNames() {
        return projection;
    }

    @Override
    public void deactivate() {
        if (cursor != null)
            cursor.deactivate();
    }

    @Override
    public boolean requery() {
        // requery rebuilds everything from the current queue and always reports success.
        reload();
        return true;
    }

    @Override
    public void close() {
        try {
            if (cursor != null) {
                // The inner cursor is closed and set to null, and any exception is ignored, before
                // the cursor's own close runs.
                cursor.close();
                cursor = null;
            }
        } catch (Exception ignored) { }
        super.close();
    }

    private void reload() {

        // the cursor of the previous load is closed before it is dropped
        if (cursor != null)
            cursor.close();
        cursor = null;
        trackIds = PlaybackController.getQueueTrackIds();
        Log.d("lol1", trackIds.toString() + "   " + trackIds.length );
        // count is set from the queue before the query, and it is reduced later if the query fails
        // or tracks are removed.
        count = trackIds.length;
        if (count == 0)
            return;

        StringBuilder selection = new StringBuilder();
        // Builds a clause such as "_id IN (42,7,19)" from the queue ids.
        selection.append(BaseColumns._ID + " IN (");
        for (int i = 0; i < count; i++) {
            selection.append(trackIds[i]);
            if (i < count - 1)
                selection.append(",");
        }
        selection.append(")");

        cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection.toString(), null, BaseColumns._ID);

        if (cursor == null) {
            // A failed query leaves the cursor with zero rows.
            count = 0;
            return;
        }

        int foundCount = cursor.getCount();
        sortedIds = new long[foundCount];

        cursor.moveToFirst();
        int colIdx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        for (int i = 0; i < foundCount; i++) {
            sortedIds[i] = cursor.getLong(colIdx);
            cursor.moveToNext();
        }
        // position is reset and the inner cursor is put back on its first row after the id scan.
        position = -1;
        cursor.moveToFirst();

        int removed = 0;
        // Ids the media store did not return are removed from the queue. removeTrack's return
        // values are summed to tell whether anything changed.
        for (int i = trackIds.length - 1; i >= 0; --i) {
            long trackId = trackIds[i];
            if (Arrays.binarySearch(sortedIds, trackId) < 0) {
                removed += PlaybackController.removeTrack(trackId);
            }
        }

        if (removed > 0) {
            // After removals, trackIds and count are re-read so that positions line up with the
            // remaining queue. sortedIds keeps the ids that were found.
            trackIds = PlaybackController.getQueueTrackIds();
            count = trackIds.length;
            if (count == 0) {
                sortedIds = null;
                return;
            }
        }
    }
}
