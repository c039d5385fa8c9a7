/*
 * Loads the songs of one playlist in play order. Before reading, it checks the playlist's member
 * table. If the filtered song query returns a different number of rows than the unfiltered member
 * count, or if two adjacent rows share a play order, every member row is replaced in one batch
 * with contiguous play orders. The playlist is then queried again. The static fields hold the
 * context, playlist id and cursor of the latest call.
 */
package com.galrinix.musicplayer.loaders;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.galrinix.musicplayer.model.Song;

import java.util.ArrayList;

public class PlaylistSongQuery {

    /**
     * Static state is overwritten on each call to loadPlaylistSongs.
     */
    private static Context context;
    private static long playlistId;
    private static Cursor cursor;

    public static ArrayList<Song> loadPlaylistSongs(Context context, long id){

        ArrayList<Song> results = new ArrayList<>();
        PlaylistSongQuery.context = context;
        playlistId = id;

        // This count uses no filter, while queryPlaylistSongs keeps only music rows with a
        // non-empty title. Both counts are needed for the comparison below.
        int count = countPlaylistSongs(context, playlistId);
        cursor = queryPlaylistSongs(context, playlistId);

        if(cursor != null) {
            // Rewrite the playlist when songs are missing or play orders repeat
            boolean needsRewrite = false;

            // Example: 5 members, one of them with an empty title, give a count of 5 but 4
            // filtered rows, so a rewrite is needed.
            if (cursor.getCount() != count){

                needsRewrite = true;
            }

            if (!needsRewrite) {
                if (cursor.moveToFirst()) {

                    int playOrderColumn = cursor.getColumnIndexOrThrow(
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                    // Play orders read from the cursor are compared with the previous row; -1 is
                    // the starting value for the first row.
                    int lastPlayOrder = -1;

                    do {
                        int playOrder = cursor.getInt(playOrderColumn);
                        // Rows are sorted by play order, so repeats sit next to each other. Play
                        // orders 0,1,1,2 trigger a rewrite at the third row.
                        if (playOrder == lastPlayOrder) {
                            needsRewrite = true;
                            break;
                        }
                        lastPlayOrder = playOrder;

                    } while (cursor.moveToNext());
                }
            }

            if (needsRewrite) {

                // The rewrite is built from the filtered cursor, so members that fail the filter
                // are deleted from the playlist.
                rewritePlaylist(context, playlistId, cursor);
                cursor.close();
                // The playlist is queried again so that the rows read below reflect the rewritten
                // state.
                cursor = queryPlaylistSongs(context, playlistId);
            }
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    // The Media column constants share their names with the Members columns in the
                    // projection, so these lookups resolve.
                    long audioId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                    String songName = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    String artistName = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    long albumId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    long artistId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST_ID));
                    String albumName = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    // Duration is read as a long and narrowed to int.
                    int duration = (int) cursor.getLong(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    int number = cursor.getInt(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));

                    Song entry = new Song(audioId, albumId, artistId, songName,
                            artistName, albumName, duration, number);

                    results.add(entry);

                } while (cursor.moveToNext());
            }
        }

        if(cursor != null){
            cursor.close();
            cursor = null;
        }

        return results;
    }

    private static void rewritePlaylist(Context context, long playlistId, Cursor cursor) {


        int idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        ArrayList<ContentProviderOperation> operations =
                new ArrayList<>();

        // The delete of all members comes first in the batch; placing it after the inserts would
        // remove the new rows.
        operations.add(
                ContentProviderOperation.newDelete(uri)
                        .build());

        // If the cursor has no rows, the batch holds only the delete, and the playlist is left
        // empty.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {

            do {
                // Build the new playlist
                ContentProviderOperation.Builder builder;
                // Play order is taken from the cursor position, so the rows become 0, 1, 2 and so
                // on, with no gaps or repeats.
                builder = ContentProviderOperation.newInsert(uri)
                        .withValue(
                                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                                cursor.getPosition())
                        .withValue(
                                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                                cursor.getLong(idCol));
                // Every hundredth insert (positions 99, 199 and so on) allows the provider to
                // yield during a long batch.
                if (((cursor.getPosition() + 1) % 100) == 0) {
                    builder = builder.withYieldAllowed(true);
                }
                operations.add(builder.build());
            } while (cursor.moveToNext());
        }

        try {
            // Update the playlist
            ContentResolver resolver = context.getContentResolver();
            // The batch is sent to the "media" authority.
            resolver.applyBatch("media", operations);

        } catch (RemoteException | OperationApplicationException |
                SecurityException e) {
            // A failure is only printed. loadPlaylistSongs still queries the playlist again and
            // reads whatever state the provider holds.
            e.printStackTrace();
        }
    }

    private static int countPlaylistSongs(Context c, long id){
        Cursor countCursor = null;
        try {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
            countCursor = c.getContentResolver().query(uri,
                    new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID },
                    null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

            // A null cursor counts as 0 members.
            if (countCursor == null)
                return 0;

            return countCursor.getCount();

        } finally {

            if (countCursor != null) {
                countCursor.close();
            }
        }
    }

    public static final Cursor queryPlaylistSongs(Context context, Long playlistId){
        String[] columns = new String[] { MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ARTIST_ID, MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.DURATION, MediaStore.Audio.Playlists.Members.TRACK,
                MediaStore.Audio.Playlists.Members.SIZE, MediaStore.Audio.Playlists.Members.PLAY_ORDER };


        final StringBuilder selection = new StringBuilder();
        // These two conditions are the filter that countPlaylistSongs does not apply, which is
        // where a count mismatch can come from.
        selection.append(MediaStore.Audio.Media.IS_MUSIC + "=1");
        selection.append(" AND " + MediaStore.Audio.Media.TITLE + " != ''");

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        return context.getContentResolver().query(
                uri,
                columns,
                selection.toString(),
                null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER );
    }
}
