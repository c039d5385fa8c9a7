/*
 * Takes one playlist through its life using PlaybackController, MediaStore and the playlist
 * loaders directly: created, filled with three songs, reordered, thinned and deleted. After each
 * step it checks what PlaylistSongQuery reads back, in play order.
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.Playlist;
import com.galrinix.musicplayer.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.galrinix.musicplayer.loaders.LibraryTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void playlistIsCreatedFilledReorderedThinnedAndDeleted() throws Exception {
        Device.setUp();
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Long> ids = new HashMap<>();
        // Maps each title to its media id; the six test titles are distinct, so no entry is
        // overwritten.
        for (Song song : MusicLoader.loadSongs(context))
            ids.put(song.getTitle(), song.getId());

        long playlistId = PlaybackController.createPlaylist(context, "Road Trip");
        // The three ids are added in array order, and the next assertion shows that order as the
        // play order.
        PlaybackController.addToPlaylist(context, new long[]{ids.get("Sunrise"), ids.get("Highway"), ids.get("Tide")}, playlistId);
        List<Playlist> playlists = PlaylistQuery.loadPlaylists(context, false);
        assertEquals(1, playlists.size());
        assertEquals("Road Trip", playlists.get(0).getName());
        assertEquals(playlistId, playlists.get(0).getId());
        assertEquals(Arrays.asList("Sunrise", "Highway", "Tide"), names(PlaylistSongQuery.loadPlaylistSongs(context, playlistId)));

        // the playlist screen's drag of the last row to the top
        MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(), playlistId, 2, 0);
        // Moving index 2 to 0 shifts the others down, so Sunrise, Highway, Tide becomes Tide,
        // Sunrise, Highway.
        assertEquals(Arrays.asList("Tide", "Sunrise", "Highway"), names(PlaylistSongQuery.loadPlaylistSongs(context, playlistId)));

        // Removal is by media id, so Sunrise goes from wherever it sits and the other two keep
        // their order.
        MusicUtils.removeFromPlaylist(context, ids.get("Sunrise"), playlistId);
        assertEquals(Arrays.asList("Tide", "Highway"), names(PlaylistSongQuery.loadPlaylistSongs(context, playlistId)));

        PlaylistQuery.deletePlaylist(context, playlistId);
        // The one playlist is gone, so loading returns an empty list.
        assertTrue(PlaylistQuery.loadPlaylists(context, false).isEmpty());
    }
}
