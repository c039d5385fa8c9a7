/*
 * Calls the loaders directly, with no screen, against the library Device.setUp creates. It checks
 * the albums, artists, genres and songs they return, the sort orders stored in AppPreferences, and
 * the search that puts prefix matches first and stops at a result limit. Results are compared as
 * name lists through names().
 */
package com.galrinix.musicplayer.loaders;

import android.content.Context;
import android.provider.MediaStore;

import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.Album;
import com.galrinix.musicplayer.model.PlaybackState;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Context context;
    private File music;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        music = Device.setUp();
    }

    /**
     * Turns loader results into display names: an Album by name, a Track by title, and anything
     * else cast to Song, so any other element type throws ClassCastException.
     */
    static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items)
            names.add(item instanceof Album ? ((Album) item).getName()
                    : item instanceof Track ? ((Track) item).getTitle() : ((Song) item).getTitle());
        return names;
    }

    @Test
    public void albumsTabListsEachAlbumOnceInTheChosenOrder() {
        List<Album> albums = ArtistLoader.loadArtists(context);
        assertEquals(Arrays.asList("Harbour", "Morning Songs", "Night Drive", "Stone Road"), names(albums));
        // Index 3 in the default order is Stone Road, whose artist is Ben Crane.
        assertEquals("Ben Crane", albums.get(3).getArtist());

        // The next load reads the sort order stored in AppPreferences, so appending DESC to the
        // default order reverses the list.
        AppPreferences.getInstance(context).setAlbumSortOrder(MediaStore.Audio.Albums.DEFAULT_SORT_ORDER + " DESC");
        assertEquals(Arrays.asList("Stone Road", "Night Drive", "Morning Songs", "Harbour"),
                names(ArtistLoader.loadArtists(context)));
    }

    @Test
    public void artistsTabCountsAlbumsAndSongsInTheChosenOrder() {
        List<Track> artists = ArtistLoader2.loadArtists(context);
        assertEquals(Arrays.asList("Aurora Vale", "Ben Crane", "Cleo Marsh"), names(artists));
        // Aurora Vale has Morning Songs and Night Drive, two albums holding three songs.
        assertEquals(2, artists.get(0).getAlbumCount());
        assertEquals(3, artists.get(0).getSongCount());

        AppPreferences.getInstance(context).setArtistSortOrder(MediaStore.Audio.Artists.DEFAULT_SORT_ORDER + " DESC");
        assertEquals(Arrays.asList("Cleo Marsh", "Ben Crane", "Aurora Vale"), names(ArtistLoader2.loadArtists(context)));
    }

    @Test
    public void albumArtistAndGenreOpenTheirSongsWithFilePaths() {
        // Index 1 in the default album order is Morning Songs.
        Album morning = ArtistLoader.loadArtists(context).get(1);
        List<Song> albumSongs = AlbumSongLoader.loadSongs(context, morning.getId());
        // track order, not title order
        assertEquals(Arrays.asList("Sunrise", "Blue Hour"), names(albumSongs));
        assertEquals(new File(music, "01 Sunrise.mp3").getPath(), albumSongs.get(0).getFilePath());

        List<Track> artists = ArtistLoader2.loadArtists(context);
        assertEquals(Arrays.asList("Morning Songs", "Night Drive"), names(AlbumQuery.loadAlbums(context, artists.get(0).getId())));
        // Artist index 1 is Ben Crane, whose songs come back A to Z, so Gravel is second.
        List<Song> craneSongs = ArtistSongLoader.loadSongs(context, artists.get(1).getId());
        assertEquals(Arrays.asList("Ash Creek", "Gravel"), names(craneSongs));
        assertEquals(new File(music, "crane/1 Gravel.mp3").getPath(), craneSongs.get(1).getFilePath());

        PlaybackState rock = null;
        // Rock is found by name because the test does not fix the genres' order; if Rock were
        // missing, rock.getSongCount() would throw NullPointerException.
        for (PlaybackState genre : GenreQuery.loadGenres(context))
            if (genre.getName().equals("Rock"))
                rock = genre;
        assertEquals(3, rock.getSongCount());
        assertEquals(Arrays.asList("Ash Creek", "Gravel", "Highway"), names(GenreSongLoader.loadSongs(context, rock.getId())));
    }

    @Test
    public void searchPutsNamesStartingWithTheTextFirstAndStopsAtTheLimit() {
        // Stone Road starts with s and comes before Morning Songs, which only contains it; with a
        // limit of 1, only Stone Road is kept.
        assertEquals(Arrays.asList("Stone Road", "Morning Songs"), names(ArtistLoader.searchAlbums(context, "s", 7)));
        assertEquals(Arrays.asList("Stone Road"), names(ArtistLoader.searchAlbums(context, "s", 1)));
        // Cleo Marsh starts with c while Ben Crane only contains it, so Cleo Marsh comes first.
        assertEquals(Arrays.asList("Cleo Marsh", "Ben Crane"), names(ArtistLoader2.searchArtists(context, "c", 7)));
    }
}
