/*
 * Checks under Robolectric, against a music library set up by Device.setUp, how recorded plays and
 * song deletion show up in the app's lists. play records a play in two places, HistoryStore and
 * PlayCountStore, and titles builds a SongSource of the given type and reads the song titles from
 * the cursor that SongSource.getCursor returns. The delete test goes through the confirm dialog
 * and then steps the main looper until the file is gone. Only after that does it check the
 * library, a playlist and both play stores.
 */
package com.galrinix.musicplayer.store;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.loaders.PlaylistSongQuery;
import com.galrinix.musicplayer.loaders.SongQuery;
import com.galrinix.musicplayer.loaders.SongSource;
import com.galrinix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {

    private Context context;
    private File music;
    /**
     * Library song ids by title, filled in setUp; if a title were repeated, only the last id read
     * would be kept.
     */
    private final Map<String, Long> ids = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Keeps the folder holding the library files, so the delete test can look for Tide.mp3 on
        // disk.
        music = Device.setUp();
        for (Song song : MusicLoader.loadSongs(context))
            ids.put(song.getTitle(), song.getId());
    }

    // as the playback service records a play
    private void play(String title) {
        HistoryStore.getInstance(context).addSongId(ids.get(title));
        PlayCountStore.getInstance(context).bumpSongCount(ids.get(title));
    }

    private List<String> titles(SongSource.SongSourceType type) {
        // The new instance is not kept; its result is read through the static
        // SongSource.getCursor, so each call must construct before it reads.
        new SongSource(context, type);
        List<String> titles = new ArrayList<>();
        for (Song song : MusicLoader.readSongs(SongSource.getCursor()))
            titles.add(song.getTitle());
        return titles;
    }

    @Test
    public void recentSongsAreTheLatestPlayedFirstAndTopTracksTheMostPlayedFirst() {
        // Gravel is played 3 times, Tide 2 and Sunrise once, in that order. Latest first this
        // gives Sunrise, Tide, Gravel, with repeat plays listed once. Most played first it gives
        // Gravel, Tide, Sunrise, so each order is checked in full.
        for (String title : new String[]{"Gravel", "Gravel", "Gravel", "Tide", "Tide", "Sunrise"})
            play(title);
        assertEquals(Arrays.asList("Sunrise", "Tide", "Gravel"), titles(SongSource.SongSourceType.RecentSongs));
        assertEquals(Arrays.asList("Gravel", "Tide", "Sunrise"), titles(SongSource.SongSourceType.TopTracks));
        // last added: the whole library was just found
        assertEquals(6, SongQuery.loadSongs(context).size());
    }

    @Test
    public void deletingASongTakesItOutOfTheLibraryItsPlaylistAndThePlayStores() throws Exception {
        play("Tide");
        play("Sunrise");
        // Both played songs also go into one playlist, so the deletion can be seen to take Tide
        // out of it while Sunrise stays.
        long playlistId = PlaybackController.createPlaylist(context, "Mix");
        PlaybackController.addToPlaylist(context, new long[]{ids.get("Tide"), ids.get("Sunrise")}, playlistId);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The positive button of the latest dialog confirms the delete; the file is removed later,
        // hence the wait below.
        MusicUtils.showDeleteSongDialog2(activity, "Tide", new long[]{ids.get("Tide")});
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        File file = new File(music, "Tide.mp3");
        // Polls up to 250 times at 20 ms, about five seconds, running queued main-thread work each
        // round; it stops once the file is gone, and the assertion after it fails if it never
        // goes.
        for (int i = 0; i < 250 && file.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(file.exists());
        // The library had 6 songs before the delete and has 5 after.
        assertEquals(5, MusicLoader.loadSongs(context).size());
        assertEquals(1, PlaylistSongQuery.loadPlaylistSongs(context, playlistId).size());
        long[] sunrise = {ids.get("Sunrise")};
        // Tide's entries are gone, so Sunrise is the only id left in both the recent list and the
        // top list.
        assertArrayEquals(sunrise, HistoryStore.getInstance(context).getRecentIds());
        assertArrayEquals(sunrise, PlayCountStore.getInstance(context).getTopIds());
    }
}
