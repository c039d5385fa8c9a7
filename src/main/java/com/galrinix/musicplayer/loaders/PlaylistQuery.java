/*
 * Lists the MediaStore playlists, with optional built-in entries placed first. Each stored
 * playlist is kept only if it has tracks or if its name appears in the entries returned by
 * MediaUtils. deletePlaylist removes one playlist by id. The static fields are overwritten on
 * every load.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistQuery {

    /**
     * Each call assigns a new list, so a list returned by an earlier call is not changed by a
     * later one.
     */
    static ArrayList<Playlist> playlists;
    private static Cursor cursor;

    public static List<Playlist> loadPlaylists(Context context, boolean defaultPlaylist){

        playlists = new ArrayList<>();

        // The three special playlists are added before the stored ones, in the order LastAdded,
        // RecentlyPlayed, TopTracks.
        if(defaultPlaylist)
            addDefaultPlaylists(context);

        cursor = queryPlaylists(context);
        String name;
       if(cursor != null){
           if(cursor.moveToFirst()){

               do{
                   // Index 0 is _ID and index 1 is NAME, following the columns in queryPlaylists.
                   long id = cursor.getLong(0);
                   name = cursor.getString(1);

                   int count = MusicUtils.getPlaylistTrackCount(context, id);

                   Playlist playlist = new Playlist(id, name, count);

                   // Because of short-circuit evaluation, getPlaylistEntries is called only when
                   // count is 0, and once for each such playlist.
                   if (count > 0 || (MediaUtils.containsPlaylistValue(MediaUtils.getPlaylistEntries(context), playlist.getName())))
                   {
                       playlists.add(playlist);
                   }

               } while(cursor.moveToNext());
           }
       }
        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }

        return playlists;
    }

    private static void addDefaultPlaylists(Context c){

        Resources r = c.getResources();
        // Special playlists get a count of -1 instead of a real track count.
        Playlist lastAdded = new Playlist(MusicUtils.SpecialPlaylist.LastAdded.id, r.getString(MusicUtils.SpecialPlaylist.LastAdded.titleResId), -1);
        playlists.add(lastAdded);

        Playlist recentlyPlayed = new Playlist(MusicUtils.SpecialPlaylist.RecentlyPlayed.id, r.getString(MusicUtils.SpecialPlaylist.RecentlyPlayed.titleResId), -1);
        playlists.add(recentlyPlayed);

        Playlist topTracks = new Playlist(MusicUtils.SpecialPlaylist.TopTracks.id, r.getString(MusicUtils.SpecialPlaylist.TopTracks.titleResId), -1);
        playlists.add(topTracks);
    }


    public static final Cursor queryPlaylists(Context context){
        String[] columns = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
        // Stored playlists come back sorted by name.
        String sortOrder = MediaStore.Audio.Playlists.NAME;

        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

        return context.getContentResolver().query(uri, columns, null, null, sortOrder);

    }

    public static void deletePlaylist(Context context, long playlistId){

        try {
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            context.getContentResolver().delete(
                    uri,
                    MediaStore.Audio.Playlists._ID + " IN (" + playlistId + ")",
                    null );
        }
        catch (SecurityException e) {
            // A SecurityException is printed and swallowed, so the caller gets no signal that
            // nothing was deleted.
            e.printStackTrace();
        }
    }
}
