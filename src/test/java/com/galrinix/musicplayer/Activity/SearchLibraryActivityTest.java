/*
 * Checks the library search screen by typing queries into the toolbar's SearchView and reading the
 * result rows; the screen is opened from the intent the start screen's search item sends. Rows are
 * read back as the texts of section headers, song titles, album titles and artist names, in row
 * order. find polls until the first rows match. row finds the row holding a text so a test can tap
 * it or open its menu. Effects are checked through the PlaybackController queue, the shared Player
 * state and the intents the screen starts, using helpers from LibraryTabsTest.
 */
package com.galrinix.musicplayer.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.playback.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.galrinix.musicplayer.Device.nextIntent;
import static com.galrinix.musicplayer.Device.settle;
import static com.galrinix.musicplayer.fragment.LibraryTabsTest.main;
import static com.galrinix.musicplayer.fragment.LibraryTabsTest.menu;
import static com.galrinix.musicplayer.fragment.LibraryTabsTest.queue;
import static com.galrinix.musicplayer.fragment.LibraryTabsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// a screen tall enough to show every result
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class SearchLibraryActivityTest {

    /**
     * The text views a result row may hold. Each row has only those its type uses; the others come
     * back null and are skipped.
     */
    private static final int[] TEXTS = {R.id.section_header, R.id.msong_title, R.id.album_title, R.id.m_artist_name};
    private File music;
    private ActivityController<SearchLibraryActivity> screen;
    private SearchLibraryActivity search;
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        music = Device.setUp();
        // from the search item of the start screen's options menu
        shadowOf(main()).clickMenuItem(R.id.action_search);
        // The menu item has to start SearchLibraryActivity. Its intent then builds the screen, so
        // the screen gets exactly what the menu sent.
        Intent intent = nextIntent();
        assertEquals(SearchLibraryActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(SearchLibraryActivity.class, intent).setup();
        search = screen.get();
        results = (RecyclerView) search.findViewById(R.id.search_library_recyclerview);
    }

    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        // A row holding several of these views adds each text, in the order of TEXTS.
        for (int i = 0; i < results.getChildCount(); i++)
            for (int id : TEXTS)
                if (results.getChildAt(i).findViewById(id) != null)
                    shown.add(((TextView) results.getChildAt(i).findViewById(id)).getText().toString());
        return shown;
    }

    /** Types the text and waits for the results to begin with these rows. */
    private void find(String text, String... expected) throws Exception {
        ((SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search)
                .getActionView()).setQuery(text, false);
        List<String> first = null;
        // Up to 30 settle rounds, since results may not show right after setQuery. The last rows
        // seen are asserted, so a failure shows them.
        for (int i = 0; i < 30; i++) {
            settle();
            first = shown().subList(0, Math.min(expected.length, shown().size()));
            if (first.equals(Arrays.asList(expected)))
                return;
        }
        assertEquals(Arrays.asList(expected), first);
    }

    private View row(String text) {
        for (int i = 0; i < results.getChildCount(); i++)
            for (int id : TEXTS) {
                TextView view = (TextView) results.getChildAt(i).findViewById(id);
                if (view != null && view.getText().toString().equals(text))
                    return results.getChildAt(i);
            }
        // fail throws, so the null return is never reached.
        fail("no result " + text);
        return null;
    }

    @Test
    public void typingListsMatchingSongsAlbumsAndArtistsAndTapsOpenThem() throws Exception {
        // The query "o" gives three headers, one song, three albums and two artists: nine rows in
        // all.
        find("o", "Songs", "Blue Hour", "Albums", "Harbour", "Morning Songs", "Stone Road", "Artists", "Aurora Vale", "Cleo Marsh");
        assertEquals(9, shown().size());

        // A song row replaces the queue with that song and plays it. Album and artist rows start
        // their detail screens, which are built here to confirm they show the tapped name.
        row("Blue Hour").performClick();
        settle();
        assertEquals(Arrays.asList("Blue Hour"), queue());
        assertEquals("Blue Hour", PlaybackController.getTrackName());
        row("Stone Road").performClick();
        assertEquals("Stone Road", title(Robolectric.buildActivity(AlbumDetailActivity.class, nextIntent()).setup().get()));
        row("Cleo Marsh").performClick();
        assertEquals("Cleo Marsh", title(Robolectric.buildActivity(ArtistDetailActivity.class, nextIntent()).setup().get()));

        // With no match there is a single "Nothing found" row and no headers.
        find("xyz", "Nothing found");
        assertEquals(1, shown().size());

        // once the screen is closed, a change of the library is left to the screens still open
        screen.pause().stop().destroy();
        Player.getInstance().libraryChanged = true;
        Device.idle(300);
        assertTrue(Player.getInstance().libraryChanged);
    }

    @Test
    public void rowMenusActOnTheirOwnRow() throws Exception {
        find("a", "Songs", "Ash Creek", "Gravel", "Highway", "Albums", "Harbour", "Stone Road");
        // The song row's play item makes the queue Gravel alone and opens the classical
        // now-playing screen.
        menu(search, row("Gravel").findViewById(R.id.end_layout), R.id.popup_song_play);
        assertEquals(Arrays.asList("Gravel"), queue());
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), nextIntent().getComponent().getClassName());

        menu(search, row("Stone Road").findViewById(R.id.m_album_popupmenu), R.id.popup_edit_info);
        assertEquals(EditInfo.class.getName(), nextIntent().getComponent().getClassName());
        // EditInfo takes the album from the shared player state
        try (Cursor c = search.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "album='Stone Road'", null, null)) {
            c.moveToFirst();
            assertEquals(c.getLong(0), Player.getInstance().openedAlbumId);
        }
        assertEquals(Arrays.asList(new File(music, "crane/1 Gravel.mp3").getPath(), new File(music, "crane/2 Ash Creek.mp3").getPath()),
                Player.getInstance().tagEditPaths);

        // Add to queue on an artist appends that artist's songs, here Tide, after Gravel.
        menu(search, row("Cleo Marsh").findViewById(R.id.m_artist_popupmenu), R.id.popup_song_addto_queue);
        assertEquals(Arrays.asList("Gravel", "Tide"), queue());
    }
}
