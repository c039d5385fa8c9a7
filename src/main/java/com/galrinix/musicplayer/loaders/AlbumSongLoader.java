package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.Song;

import java.util.ArrayList;

/**
 * The songs of one album, with their file paths, in the album song order (by default track number,
 * then title).
 */
public class AlbumSongLoader {

    public static ArrayList<Song> loadSongs(Context context, long albumId) {
        return MusicLoader.readSongs(MusicLoader.queryMediaStore(context, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(albumId)}, AppPreferences.getInstance(context).getAlbumSongSortOrder()));
    }
}
