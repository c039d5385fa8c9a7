/*
 * Robolectric tests of the album, artist, folder, genre and playlist detail screens. Each screen
 * is opened by tapping a row on the start screen's tab that holds the matching list. Helpers poll
 * lists for expected row texts, simulate long presses and finger drags, and read playlist members
 * from the media store. The tests check screen titles, row order, the play queue, deleted files
 * and the stored playlist order.
 */
package com.galrinix.musicplayer.Activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.fragment.LibraryTabsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.galrinix.musicplayer.Device.idle;
import static com.galrinix.musicplayer.Device.launch;
import static com.galrinix.musicplayer.Device.next;
import static com.galrinix.musicplayer.Device.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    private Application app;
    private File music;

    @Before
    public void setUp() throws Exception {
        // The returned folder holds the test songs. The delete test checks that a file in it is
        // gone.
        music = Device.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** Waits until the list shows these rows, in this order. */
    private static RecyclerView rows(Activity screen, int listId, int textId, String... expected) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        // Polls up to 100 times, each time calling idle(50) and sleeping 5 ms, so rows that show
        // up late still match. If they never match, the assertion after the loop reports the last
        // texts seen.
        for (int i = 0; i < 100 && !texts(list, textId).equals(Arrays.asList(expected)); i++) {
            idle(50);
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList(expected), texts(list, textId));
        return list;
    }

    private static View row(Activity screen, int listId, int textId, String text) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        for (int i = 0; i < 100; i++) {
            List<String> texts = texts(list, textId);
            for (int at = 0; at < texts.size(); at++) {
                // Matches by prefix, and the first row that matches wins.
                if (texts.get(at).startsWith(text))
                    return list.getChildAt(at);
            }
            idle(50);
            Thread.sleep(5);
        }
        // fail throws, so the null return below is never reached.
        fail("no row " + text + " in " + texts(list, textId));
        return null;
    }

    /** From the start screen, the tab with this list, then a tap on the row with this name. */
    private Activity openFromTab(int listId, int textId, String name) throws Exception {
        Activity main = launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewPager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        // Chooses the page whose view contains the list id. If several match, the last one wins;
        // if none does, the pager stays where it is.
        for (int i = 0; i < tabs.getCount(); i++) {
            if (tabs.getItem(i).getView().findViewById(listId) != null)
                pager.setCurrentItem(i);
        }
        idle(50);
        row(main, listId, textId, name).performClick();
        // The tapped row opens another screen, and that screen is what the tests go on to check.
        return next().get();
    }

    private static String title(Activity screen) {
        return ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString();
    }

    private static boolean nowPlaying(Activity screen) {
        // Either now-playing style counts as success.
        return screen instanceof NowPlayingActivityClassicalStyle || screen instanceof NowPlayingSquareImageStyle;
    }

    @Test
    public void albumListsItsSongsAndItsButtonPlaysThem() throws Exception {
        Activity album = openFromTab(R.id.fragment_malbum_recyclerview, R.id.m_album_title, "Morning Songs");
        assertTrue(album instanceof AlbumDetailActivity);
        assertEquals("Morning Songs", title(album));
        rows(album, R.id.album_detail_recyclerview, R.id.msong_title, "Sunrise", "Blue Hour");

        album.findViewById(R.id.album_detail_fab).performClick();
        assertTrue(nowPlaying(next().get()));
        // The queue holds the album's songs in list order, and playback starts at the first one.
        assertEquals(Arrays.asList("Sunrise", "Blue Hour"), StartTest.queueTitles());
        assertEquals("Sunrise", PlaybackController.getTrackName());
        assertTrue(PlaybackController.isPlaying());
    }

    @Test
    public void songsDeletedOnTheAlbumScreenLeaveItsList() throws Exception {
        Activity album = openFromTab(R.id.fragment_malbum_recyclerview, R.id.m_album_title, "Morning Songs");
        RecyclerView list = rows(album, R.id.album_detail_recyclerview, R.id.msong_title, "Sunrise", "Blue Hour");
        // The long press selects the first row, Sunrise, so the delete menu item acts on it.
        longPress(list.getChildAt(0));
        shadowOf(album).clickMenuItem(R.id.action_song_delete);
        idle(50);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // the files go after their media-store rows
        File sunrise = new File(music, "01 Sunrise.mp3");
        // Waits up to 400 × 5 ms, about 2 s, for the file to disappear.
        for (int i = 0; i < 400 && sunrise.exists(); i++)
            Thread.sleep(5);

        assertFalse(sunrise.exists());
        rows(album, R.id.album_detail_recyclerview, R.id.msong_title, "Blue Hour");
    }

    @Test
    public void artistShowsItsAlbumsAndSongs() throws Exception {
        Activity artist = openFromTab(R.id.fragment_martist_recyclerview, R.id.m_artist_name, "Aurora Vale");
        assertTrue(artist instanceof ArtistDetailActivity);
        assertEquals("Aurora Vale", title(artist));
        // The artist screen shows both an album list and a song list.
        rows(artist, R.id.fragment_malbum_recyclerview, R.id.m_album_title, "Morning Songs", "Night Drive");
        // The songs are expected in alphabetical title order, across both of the artist's albums.
        RecyclerView songs = rows(artist, R.id.fragment_msong_recyclerView, R.id.msong_title, "Blue Hour", "Highway", "Sunrise");
        // the second line names the album here
        assertEquals(Arrays.asList("Morning Songs", "Night Drive", "Morning Songs"), texts(songs, R.id.msong_artist));

        // back first leaves selection mode, then a tap opens the album again
        longPress(songs.getChildAt(0));
        // With one row selected, the title shows the count instead of the artist's name.
        assertEquals("1 " + artist.getString(R.string.selected), title(artist));
        artist.onBackPressed();
        // Pressing back while rows are selected must not close the screen.
        assertFalse(artist.isFinishing());
        assertEquals("Aurora Vale", title(artist));
        row(artist, R.id.fragment_malbum_recyclerview, R.id.m_album_title, "Night Drive").performClick();
        Activity album = next().get();
        assertTrue(album instanceof AlbumDetailActivity);
        rows(album, R.id.album_detail_recyclerview, R.id.msong_title, "Highway");
    }

    @Test
    public void folderListsTheSongsInIt() throws Exception {
        Activity folder = openFromTab(R.id.fragment_mfolder_recyclerview, R.id.mfolder_title, "crane");
        assertTrue(folder instanceof FolderDetailActivity);
        assertEquals("crane", title(folder));
        rows(folder, R.id.folder_detail_recyclerview, R.id.msong_title, "Ash Creek", "Gravel");

        folder.findViewById(R.id.fab).performClick();
        assertTrue(nowPlaying(next().get()));
        // The folder's button turns shuffle mode to 1.
        assertEquals(1, PlaybackController.getShuffleMode());
        List<String> queue = StartTest.queueTitles();
        // The queue order is shuffled, so it is sorted before comparing.
        queue.sort(null);
        assertEquals(Arrays.asList("Ash Creek", "Gravel"), queue);
    }

    /** A long press that is not consumed: the finger lifting also clicks. */
    private static void longPress(View row) {
        row.performLongClick();
        row.performClick();
    }

    @Test
    public void genreListsItsSongsAndSelectedOnesGoToTheQueue() throws Exception {
        Activity genre = openFromTab(R.id.fragment_mgenres_recyclerview, R.id.mgenres_title, "Rock");
        assertTrue(genre instanceof GenresDetailActivity);
        assertEquals("Rock", title(genre));
        RecyclerView list = rows(genre, R.id.genres_detail_recyclerview, R.id.msong_title, "Ash Creek", "Gravel", "Highway");
        List<String> before = StartTest.queueTitles();

        longPress(list.getChildAt(0));
        // The third row, Highway, joins the selection, which gives two songs.
        list.getChildAt(2).performClick();
        // Unlike the artist screen, this title names songs in the count.
        assertEquals("2 " + genre.getString(R.string.songs) + " " + genre.getString(R.string.selected), title(genre));
        shadowOf(genre).clickMenuItem(R.id.action_song_addto_queue);
        idle(50);

        // Selected songs go to the end of the queue in list order, after everything already
        // queued.
        before.addAll(Arrays.asList("Ash Creek", "Highway"));
        assertEquals(before, StartTest.queueTitles());
        assertEquals("Rock", title(genre));
        // the selection is gone: a tap plays again
        list.getChildAt(1).performClick();
        idle(50);
        assertEquals("Gravel", PlaybackController.getTrackName());
    }

    private static List<String> members(long playlist) {
        List<String> titles = new ArrayList<>();
        // Members are ordered by PLAY_ORDER, so the list shows the order stored in the media
        // store.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[]{MediaStore.Audio.Playlists.Members.TITLE}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (c.moveToNext())
                titles.add(c.getString(0));
        }
        return titles;
    }

    /** A finger put on the row at x, moved by (dx, dy) in eight steps and lifted. */
    private static void move(RecyclerView list, View row, float x, float dx, float dy) {
        // The touch lands at the vertical middle of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 8; step++) {
            // Each step covers an eighth of the move, so with dx = 300, step 1 is at x + 37.5.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * step / 8, y + dy * step / 8, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // After the finger lifts, idle(50) is called twenty more times before the caller checks
        // the store.
        for (int i = 0; i < 20; i++) {
            idle(50);
        }
    }

    @Test
    public void playlistSongsAreReorderedAndRemovedInTheMediaStore() throws Exception {
        // a playlist already on the device
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road trip");
        // The new playlist's id is the last segment of the URI that insert returns.
        long playlist = Long.parseLong(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist);
        // Play orders 0, 1 and 2 set the starting order Tide, Gravel, Sunrise.
        int order = 0;
        for (String title : new String[]{"Tide", "Gravel", "Sunrise"}) {
            // Each member is looked up by title among the audio rows, so the test songs must
            // include these three titles.
            try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.TITLE + "=?", new String[]{title}, null)) {
                c.moveToFirst();
                values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, c.getLong(0));
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
                resolver.insert(membersUri, values);
            }
        }

        Activity screen = openFromTab(R.id.fragment_mplaylist_recyclerview, R.id.mplaylist_title, "Road trip");
        assertTrue(screen instanceof PlaylistDetailActivity);
        // The playlist name is checked in a text view on the screen rather than in the action bar.
        assertEquals("Road trip", ((TextView) screen.findViewById(R.id.txtPlaylistName)).getText().toString());
        RecyclerView list = rows(screen, R.id.playlist_detail_recyclerview, R.id.mqueue_song_title, "Tide", "Gravel", "Sunrise");

        // dragged by its handle below the next row
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.reorder);
        // Presses at the handle's horizontal centre and moves down 1.5 row heights, past the
        // middle of the next row, so Tide and Gravel swap.
        move(list, first, handle.getLeft() + handle.getWidth() / 2f, 0, first.getHeight() * 1.5f);
        // The media store is checked before the list, which shows the drop wrote the new order to
        // the store.
        assertEquals(Arrays.asList("Gravel", "Tide", "Sunrise"), members(playlist));
        rows(screen, R.id.playlist_detail_recyclerview, R.id.mqueue_song_title, "Gravel", "Tide", "Sunrise");

        // swiped away
        View second = list.getChildAt(1);
        // Starts a third of the way into Tide's row and moves right by 60% of its width, which
        // swipes it away.
        move(list, second, second.getWidth() / 3f, second.getWidth() * 0.6f, 0);
        assertEquals(Arrays.asList("Gravel", "Sunrise"), members(playlist));
        rows(screen, R.id.playlist_detail_recyclerview, R.id.mqueue_song_title, "Gravel", "Sunrise");

        // play next goes to the queue; the playlist's list stays as it is
        LibraryTabsTest.menu(screen, list.getChildAt(1).findViewById(R.id.end_layout), R.id.popup_song_play_next);
        // Play next puts Sunrise directly after the current queue position.
        assertEquals("Sunrise", StartTest.queueTitles().get(PlaybackController.getQueuePosition() + 1));
        rows(screen, R.id.playlist_detail_recyclerview, R.id.mqueue_song_title, "Gravel", "Sunrise");
    }
}
