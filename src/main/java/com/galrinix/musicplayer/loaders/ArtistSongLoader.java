package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.Song;

import java.util.ArrayList;

/**
 * The songs of one artist, with their file paths, in the artist song order.
 */
public class ArtistSongLoader {

    public static ArrayList<Song> loadSongs(Context context, long artistId) {
        return MusicLoader.readSongs(MusicLoader.queryMediaStore(context, MediaStore.Audio.Media.ARTIST_ID + "=?",
                new String[]{String.valueOf(artistId)}, AppPreferences.getInstance(context).getArtistSongSortOrder()));
    }
}
