/*
 * Feeds MusicLoader.readSongs a hand-built MatrixCursor whose columns follow a MediaStore audio
 * query, then checks which rows become songs and that the cursor is closed; no device library is
 * needed.
 */
package com.galrinix.musicplayer.loaders;

import android.database.MatrixCursor;

import com.galrinix.musicplayer.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicLoaderTest {

    /**
     * Fills the nine columns in header order with a fixed artist, album, duration, track and ids;
     * only the id, title and path vary between rows.
     */
    private static void row(MatrixCursor c, long id, String title, String path) {
        c.addRow(new Object[]{id, title, "Artist", "Album", 1000, 1, 2L, 3L, path});
    }

    @Test
    public void readSongsSkipsRowsWithoutPathAndOggFilesAndClosesTheCursor() {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "artist", "album", "duration",
                "track", "artist_id", "album_id", "_data"});
        row(c, 1, "kept", "/music/rock/a.mp3");
        row(c, 2, "no path", null);
        row(c, 3, "ogg", "/music/rock/b.ogg");
        // The .OGG row is kept while the .ogg row is dropped, so the extension check is
        // case-sensitive.
        row(c, 4, "OGG upper case kept", "/music/c.OGG");

        List<Song> songs = MusicLoader.readSongs(c);

        assertEquals(2, songs.size());
        assertEquals(1, songs.get(0).getId());
        assertEquals("/music/rock/a.mp3", songs.get(0).getFilePath());
        assertEquals(4, songs.get(1).getId());
        assertTrue(c.isClosed());
    }

    @Test
    public void readSongsOfNullCursorIsEmpty() {
        // A null cursor gives an empty list rather than an exception.
        assertTrue(MusicLoader.readSongs(null).isEmpty());
    }
}
