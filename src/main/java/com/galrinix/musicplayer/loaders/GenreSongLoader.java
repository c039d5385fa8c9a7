package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.Song;

import java.util.ArrayList;

/**
 * The songs of one genre, with their file paths, in the song order. Same columns and filter as
 * MusicLoader, read from the genre's members.
 */
public class GenreSongLoader {

    public static ArrayList<Song> loadSongs(Context context, long genreId) {
        return MusicLoader.readSongs(context.getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", genreId), new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA},
                "is_music=1 AND title != ''", null, AppPreferences.getInstance(context).getSongSortOrder()));
    }
}
