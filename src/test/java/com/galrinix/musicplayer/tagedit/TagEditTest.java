/*
 * Checks the tag editor screen EditInfo from end to end under Robolectric: values typed into it
 * are written into the audio files' tags, read back with jaudiotagger, and the library queries
 * then show them. edit opens the editor as its callers do, by setting the Player fields
 * tagEditorType, tagEditPaths and openedAlbumId before the activity is built; the tests use type 1
 * for one song, 2 for an album and 3 for an artist. After OK the writing finishes in the
 * background, so waitFor steps the main thread until a Player flag shows it is done: artistsDirty
 * set after a song edit, writingTags back to false after an album or artist edit. Cover picking
 * and cancel are covered too.
 */
package com.galrinix.musicplayer.tagedit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.galrinix.musicplayer.Activity.EditInfo;
import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.loaders.AlbumSongLoader;
import com.galrinix.musicplayer.loaders.ArtistLoader;
import com.galrinix.musicplayer.loaders.ArtistLoader2;
import com.galrinix.musicplayer.loaders.ArtistSongLoader;
import com.galrinix.musicplayer.loaders.GenreQuery;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.model.Album;
import com.galrinix.musicplayer.model.PlaybackState;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.model.Track;
import com.galrinix.musicplayer.playback.Player;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.galrinix.musicplayer.Device.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagEditTest {

    private Application app;
    /**
     * The Player singleton carries the editor's input and the flags the tests wait on.
     */
    private Player player;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        player = Player.getInstance();
    }

    /** Runs the main thread (and lets the background tasks run) until done holds. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 400 rounds of Device.idle(50) and a 5 ms sleep; the final assertion turns a
        // timeout into a failure, not a silent pass.
        for (int i = 0; i < 400 && !done.call(); i++) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    /** Opens the editor the way the adapters' "edit info" items do. */
    private Activity edit(int sortType, List<Song> songs, long albumId) throws Exception {
        // These fields are set before build runs the activity's setup, since they tell the editor
        // what to edit.
        player.tagEditorType = sortType;
        // A fresh list, so that no path from an earlier edit is carried along.
        player.tagEditPaths = new ArrayList<>();
        for (Song song : songs)
            player.tagEditPaths.add(song.getFilePath());
        player.openedAlbumId = albumId;
        return Robolectric.buildActivity(EditInfo.class).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        EditText field = (EditText) screen.findViewById(id);
        field.setText(text);
    }

    private static Tag tag(String path) throws Exception {
        return AudioFileIO.read(new File(path)).getTag();
    }

    /**
     * Returns null when no library song has that title; the cancel test uses this to check that
     * the title is still there.
     */
    private Song song(String title) {
        for (Song song : MusicLoader.loadSongs(app))
            if (song.getTitle().equals(title))
                return song;
        return null;
    }

    private Album album(String name) {
        // ArtistLoader.loadArtists yields Album objects here, matched by name; null means no such
        // album, as the rename test expects for the old name.
        for (Album album : ArtistLoader.loadArtists(app))
            if (album.getName().equals(name))
                return album;
        return null;
    }

    private List<String> genres() {
        List<String> names = new ArrayList<>();
        for (PlaybackState genre : GenreQuery.loadGenres(app))
            names.add(genre.getName());
        return names;
    }

    @Test
    public void songEditWritesTheFileAndTheLibraryShowsIt() throws Exception {
        Song highway = song("Highway");
        Activity screen = edit(1, Arrays.asList(highway), highway.getAlbumId());
        assertEquals("Highway", ((EditText) screen.findViewById(R.id.editTextTitle)).getText().toString());

        type(screen, R.id.editTextTitle, "Highway Home");
        type(screen, R.id.editTextAlbum, "Night Roads");
        type(screen, R.id.editTextArtist, "Dana Ray");
        type(screen, R.id.editTextGenres, "Jazz");
        screen.findViewById(R.id.btnOk).performClick();
        // the lists are marked for reload once the rescan is done
        waitFor(() -> player.artistsDirty);

        assertTrue(screen.isFinishing());
        Tag tag = tag(highway.getFilePath());
        assertEquals("Highway Home", tag.getFirst(FieldKey.TITLE));
        assertEquals("Night Roads", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Dana Ray", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        // Looked up by the new title, since the old one no longer matches after the rescan.
        Song shown = song("Highway Home");
        assertEquals("Night Roads", shown.getAlbum());
        assertEquals("Dana Ray", shown.getArtist());
        assertTrue(genres().contains("Jazz"));
    }

    @Test
    public void albumRenameReachesEveryFileOfTheAlbum() throws Exception {
        Album morning = album("Morning Songs");
        List<Song> songs = AlbumSongLoader.loadSongs(app, morning.getId());
        // a file without any tag among them is passed over, and the files after it still written
        File untagged = new File(app.getFilesDir(), "untagged.mp3");
        // The untagged file is a copy of the first album song with its tag deleted, put at index 1
        // so that tagged files come both before and after it.
        Files.copy(Paths.get(songs.get(0).getFilePath()), untagged.toPath());
        AudioFileIO.delete(AudioFileIO.read(untagged));
        Song bare = new Song();
        bare.setFilePath(untagged.getPath());
        // songs itself is left without the copy, so the checks below look only at the real album
        // files.
        List<Song> selection = new ArrayList<>(songs);
        selection.add(1, bare);
        Activity screen = edit(2, selection, morning.getId());
        assertEquals("Morning Songs", ((EditText) screen.findViewById(R.id.editTextAlbum)).getText().toString());

        type(screen, R.id.editTextAlbum, "Daybreak");
        screen.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
        // the lists show the "working" state until the files are rescanned
        assertTrue(player.writingTags);
        waitFor(() -> !player.writingTags);

        for (Song song : songs) {
            // Only the album field changes; each title stays as it was.
            assertEquals("Daybreak", tag(song.getFilePath()).getFirst(FieldKey.ALBUM));
            assertEquals(song.getTitle(), tag(song.getFilePath()).getFirst(FieldKey.TITLE));
        }
        assertEquals(null, album("Morning Songs"));
        // The renamed album holds 2 songs.
        assertEquals(2, AlbumSongLoader.loadSongs(app, album("Daybreak").getId()).size());
        assertTrue(player.albumsDirty);
    }

    @Test
    public void artistRenameReachesEveryFileOfTheArtist() throws Exception {
        // Index 1 of the artist list is checked to be Ben Crane before its songs are loaded.
        Track crane = ArtistLoader2.loadArtists(app).get(1);
        assertEquals("Ben Crane", crane.getTitle());
        List<Song> songs = ArtistSongLoader.loadSongs(app, crane.getId());
        // An artist edit passes album id 0, as no album is open.
        Activity screen = edit(3, songs, 0);

        type(screen, R.id.editTextArtist, "Ben Crane Trio");
        screen.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
        waitFor(() -> !player.writingTags);

        for (Song song : songs)
            assertEquals("Ben Crane Trio", tag(song.getFilePath()).getFirst(FieldKey.ARTIST));
        List<String> artists = new ArrayList<>();
        for (Track artist : ArtistLoader2.loadArtists(app))
            artists.add(artist.getTitle());
        // The list keeps its order; only the middle name has changed.
        assertEquals(Arrays.asList("Aurora Vale", "Ben Crane Trio", "Cleo Marsh"), artists);
    }

    /** The user taps the cover and picks a picture in the gallery; returns the picture's file. */
    private static File pickCover(Activity screen) throws Exception {
        // Puts a real image file in the public Pictures folder, so that the picked Uri is a file
        // Uri with a path.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.png");
        picture.getParentFile().mkdirs();
        // The source path is relative to the working directory the tests run in.
        Files.copy(Paths.get("src/main/res/drawable/default_artist.png"), picture.toPath());
        screen.findViewById(R.id.imgAlbumArt).performClick();
        // Tapping the cover must start a chooser; its result is answered with the picture's file
        // Uri, as a gallery would send it.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return picture;
    }

    private String albumArt(long albumId) {
        // Asks the media provider for the album art row of albumId and returns its _data column,
        // the cover file path; a missing row fails the test.
        Cursor art = app.getContentResolver().query(Uri.parse("content://media/external/audio/albumart/" + albumId),
                new String[]{"_data"}, null, null, null);
        assertTrue(art.moveToFirst());
        String path = art.getString(0);
        art.close();
        return path;
    }

    @Test
    public void coverPickedForAnAlbumBecomesItsAlbumArt() throws Exception {
        Album harbour = album("Harbour");
        Activity screen = edit(2, AlbumSongLoader.loadSongs(app, harbour.getId()), harbour.getId());
        File picture = pickCover(screen);
        screen.findViewById(R.id.btnOk).performClick();
        waitFor(() -> !player.writingTags);

        assertEquals(picture.getAbsolutePath(), albumArt(harbour.getId()));

        // a picture the gallery hands over without a file path leaves the cover as it is
        Uri shared = Uri.parse("content://com.example.gallery/pictures/7");
        // The Uri can be opened for reading, so only the missing file path sets it apart from the
        // first pick.
        shadowOf(app.getContentResolver()).registerInputStream(shared, new FileInputStream(picture));
        Activity again = edit(2, AlbumSongLoader.loadSongs(app, harbour.getId()), harbour.getId());
        again.findViewById(R.id.imgAlbumArt).performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(shared));
        again.findViewById(R.id.btnOk).performClick();
        // No Player flag is waited for here; a fixed idle(500) comes first, then the screen is
        // checked to have finished.
        idle(500);
        assertTrue(again.isFinishing());
        assertEquals(picture.getAbsolutePath(), albumArt(harbour.getId()));
    }

    @Test
    public void songEditWithACoverRetitlesThatSongOnly() throws Exception {
        Song sunrise = song("Sunrise");
        Song blueHour = song("Blue Hour");
        Activity screen = edit(1, Arrays.asList(sunrise), sunrise.getAlbumId());
        File picture = pickCover(screen);
        type(screen, R.id.editTextTitle, "Dawn");
        screen.findViewById(R.id.btnOk).performClick();
        // Both must hold: the screen has closed and artistsDirty has been set.
        waitFor(() -> screen.isFinishing() && player.artistsDirty);

        assertEquals("Dawn", tag(sunrise.getFilePath()).getFirst(FieldKey.TITLE));
        // Blue Hour is unchanged, so the new title went to the edited song only.
        assertEquals("Blue Hour", tag(blueHour.getFilePath()).getFirst(FieldKey.TITLE));
        // The picked cover is stored for the album of the edited song.
        assertEquals(picture.getAbsolutePath(), albumArt(sunrise.getAlbumId()));
    }

    @Test
    public void cancelLeavesTheFileAlone() throws Exception {
        Song tide = song("Tide");
        // Compared byte for byte afterwards, so any write to the file fails the test, not only a
        // changed title.
        byte[] before = Files.readAllBytes(Paths.get(tide.getFilePath()));
        Activity screen = edit(1, Arrays.asList(tide), tide.getAlbumId());

        type(screen, R.id.editTextTitle, "Low Tide");
        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel sets no flag to wait for, so 40 fixed rounds, as in waitFor, give any background
        // write time to happen before the check.
        for (int i = 0; i < 40; i++) {
            idle(50);
            Thread.sleep(5);
        }

        assertArrayEquals(before, Files.readAllBytes(Paths.get(tide.getFilePath())));
        // The library still lists the song under its old title.
        assertFalse(song("Tide") == null);
    }
}
