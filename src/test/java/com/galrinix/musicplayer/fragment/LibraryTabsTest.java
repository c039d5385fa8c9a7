/*
 * Drives the main screen in Robolectric against the library that Device.setUp prepares, acting as
 * a user would on the song, album, artist, playlist, genre and folder tabs. After each action it
 * checks the playback queue, the MediaStore rows, the files on disk and the intents the app
 * starts. Static helpers find a tab by the list it holds, wait for rows, open popup menus through
 * the window manager shadow and answer MaterialDialog prompts. Most helpers that act end with
 * settle() so the next assertion sees finished work. State is read back through small MediaStore
 * queries rather than through the screens.
 */
package com.galrinix.musicplayer.fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.Activity.AlbumDetailActivity;
import com.galrinix.musicplayer.Activity.ArtistDetailActivity;
import com.galrinix.musicplayer.Activity.MainActivity;
import com.galrinix.musicplayer.Activity.NowPlayingActivityClassicalStyle;
import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.galrinix.musicplayer.Device.nextIntent;
import static com.galrinix.musicplayer.Device.settle;
import static com.galrinix.musicplayer.Device.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The library tabs of the start screen: their rows, row menus, options menu and selections. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {

    /**
     * Song titles in the order the songs tab shows them, which is also the queue that tapping a
     * songs row builds; Highway sits at index 3.
     */
    static final List<String> TITLES = Arrays.asList("Ash Creek", "Blue Hour", "Gravel", "Highway", "Sunrise", "Tide");
    /**
     * Ids of each tab's RecyclerView; tab() searches the pages for the page holding one of these,
     * so each id also names its tab.
     */
    static final int SONGS = R.id.fragment_msong_recyclerView, ALBUMS = R.id.fragment_malbum_recyclerview,
            ARTISTS = R.id.fragment_martist_recyclerview, PLAYLISTS = R.id.fragment_mplaylist_recyclerview,
            GENRES = R.id.fragment_mgenres_recyclerview, FOLDERS = R.id.fragment_mfolder_recyclerview;

    private Application app;
    private File music;

    @Before
    public void setUp() throws Exception {
        // Returns the folder the test songs live in; file checks below resolve relative paths such
        // as crane/1 Gravel.mp3 against it.
        music = Device.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    public static MainActivity main() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its pager pages
        // have views by the time tab() looks inside them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Swipes to the tab holding this list. */
    static RecyclerView tab(MainActivity main, int listId) throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewPager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        // Scans the pager's pages in order and stops at the first page whose view contains the id,
        // then shows that page and returns the list found under it.
        for (int i = 0; i < tabs.getCount(); i++) {
            if (tabs.getItem(i).getView().findViewById(listId) != null) {
                pager.setCurrentItem(i);
                settle();
                return (RecyclerView) tabs.getItem(i).getView().findViewById(listId);
            }
        }
        // fail throws, so the return below is never reached; it is there only because the method
        // must return a value.
        fail("no tab with list " + listId);
        return null;
    }

    /** Waits until the list shows these rows, in this order. */
    static void rows(RecyclerView list, int textId, String... expected) throws Exception {
        // Polls for up to 30 settle rounds and stops early once the texts match; if they never do,
        // the assertEquals after the loop reports the last texts seen.
        for (int i = 0; i < 30 && !texts(list, textId).equals(Arrays.asList(expected)); i++)
            settle();
        assertEquals(Arrays.asList(expected), texts(list, textId));
    }

    /**
     * Retries up to 30 rounds until the text appears. The index of the text is used as the child
     * index, so this relies on texts() listing the laid-out children in child order; with
     * duplicate texts the first match wins.
     */
    public static View row(RecyclerView list, int textId, String text) throws Exception {
        for (int i = 0; i < 30; i++) {
            List<String> texts = texts(list, textId);
            if (texts.contains(text))
                return list.getChildAt(texts.indexOf(text));
            settle();
        }
        fail("no row " + text + " in " + texts(list, textId));
        return null;
    }

    /**
     * A song row's overflow button is the view with id end_layout; menu() and tapMenuItem() click
     * it to open that row's popup.
     */
    static View songMenu(RecyclerView songs, String title) throws Exception {
        return row(songs, R.id.msong_title, title).findViewById(R.id.end_layout);
    }

    /** Long press, then the lift of the finger. */
    static void select(View row) throws Exception {
        // Both events go to the same row, long click first, then the plain click.
        row.performLongClick();
        row.performClick();
        settle();
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null when there is
     * none; the popup menu's items are shown in such a list.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the menu button, then this item of the popup menu it shows. */
    public static void menu(Activity screen, View button, int itemId) throws Exception {
        tapMenuItem(screen, button, itemId);
        settle();
    }

    /** The same, without waiting for the work the item starts. */
    static void tapMenuItem(Activity screen, View button, int itemId) throws Exception {
        button.performClick();
        // The main looper is idled after the click so the popup's window is in place before the
        // window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The last view the window manager shadow holds is taken as the popup just shown, which
        // assumes no other window opened after it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        ListView list = listIn(windows.get(windows.size() - 1));
        assertTrue("no popup menu shown", list != null);
        ListAdapter items = list.getAdapter();
        // Each adapter entry is a MenuItem. The entry whose id matches is clicked through
        // performItemClick with its position and adapter item id, as a real tap would report them.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, items.getItemId(i));
                return;
            }
        }
        fail("no item " + itemId + " in the popup menu");
    }

    static MaterialDialog dialog() {
        // Casts the newest dialog to MaterialDialog; if the latest dialog is of another type, this
        // throws ClassCastException.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(boolean yes) throws Exception {
        // Positive for yes, negative for no; the delete test uses the negative answer to check
        // that nothing is removed.
        dialog().getActionButton(yes ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
        settle();
    }

    /** Types into the dialog's field and presses its positive button. */
    static void type(String text) throws Exception {
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    /** Taps this entry of the dialog's list. */
    static void pick(String entry) throws Exception {
        // Only the children the dialog's RecyclerView has laid out are searched, so an entry
        // outside the laid-out range is reported as missing.
        RecyclerView items = dialog().getRecyclerView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i).findViewById(R.id.md_title)).getText().toString().equals(entry)) {
                items.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        fail("no " + entry + " in " + dialog().getItems());
    }

    public static String title(Activity screen) {
        // Reads the support action bar's title; the selection tests use it to see the selection
        // count and the return to the normal title.
        return ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString();
    }

    static List<String> titles(Uri uri, String selection, String[] args, String order) {
        // Reads only the TITLE column of the matched rows, in the given order; try-with-resources
        // closes the cursor.
        List<String> titles = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Media.TITLE}, selection, args, order)) {
            while (c.moveToNext())
                titles.add(c.getString(0));
        }
        return titles;
    }

    public static List<String> queue() {
        // Maps each queued track id to its title with one MediaStore query per id, keeping queue
        // order; an id whose row is gone adds nothing, so a deleted song drops out of the result.
        List<String> queue = new ArrayList<>();
        for (long id : PlaybackController.getQueueTrackIds())
            queue.addAll(titles(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{String.valueOf(id)}, null));
        return queue;
    }

    static List<String> playlist(String name) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Finds the playlist by name and reads its members ordered by play_order. Null, not an
        // empty list, means no playlist has that name, and the playlist test's final check relies
        // on that.
        try (Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "name=?", new String[]{name}, null)) {
            if (!c.moveToFirst())
                return null;
            return titles(MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)), null, null, "play_order");
        }
    }

    @Test
    public void tappingASongPlaysTheListFromThatRow() throws Exception {
        MainActivity main = main();
        RecyclerView songs = tab(main, SONGS);
        // Highway is the fourth title, so the queue becomes all six songs with position 3, and
        // playback starts on Highway.
        row(songs, R.id.msong_title, "Highway").performClick();
        settle();
        assertEquals(TITLES, queue());
        assertEquals(3, PlaybackController.getQueuePosition());
        assertEquals("Highway", PlaybackController.getTrackName());
        assertTrue(PlaybackController.isPlaying());
    }

    @Test
    public void songMenuQueuesTheSongAndOpensItsAlbumAndArtist() throws Exception {
        MainActivity main = main();
        RecyclerView songs = tab(main, SONGS);
        // Play next puts Tide right after the current position. Add to queue then appends Gravel,
        // so the eight entries are the six titles with Tide at index 1 and Gravel at the end,
        // meaning the position here is 0.
        menu(main, songMenu(songs, "Tide"), R.id.popup_song_play_next);
        assertEquals("Tide", queue().get(PlaybackController.getQueuePosition() + 1));
        menu(main, songMenu(songs, "Gravel"), R.id.popup_song_addto_queue);
        assertEquals(Arrays.asList("Ash Creek", "Tide", "Blue Hour", "Gravel", "Highway", "Sunrise", "Tide", "Gravel"), queue());

        menu(main, songMenu(songs, "Sunrise"), R.id.popup_song_goto_album);
        // The go-to items only start an intent; building the detail activity from nextIntent()
        // checks that the intent carries the right album and artist.
        Activity album = Robolectric.buildActivity(AlbumDetailActivity.class, nextIntent()).setup().get();
        assertEquals("Morning Songs", title(album));
        menu(main, songMenu(songs, "Gravel"), R.id.popup_song_goto_artist);
        Activity artist = Robolectric.buildActivity(ArtistDetailActivity.class, nextIntent()).setup().get();
        assertEquals("Ben Crane", title(artist));
    }

    @Test
    public void songMenuSharesTheFileAndSetsTheRingtone() throws Exception {
        MainActivity main = main();
        RecyclerView songs = tab(main, SONGS);
        menu(main, songMenu(songs, "Gravel"), R.id.popup_song_share);
        // The started intent wraps the real send in EXTRA_INTENT; its stream is a file Uri of the
        // song.
        Intent send = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(music, "crane/1 Gravel.mp3")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // without leave to change system settings, Android's settings screen asks for it
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The default ringtone is read before the denied attempt so that the attempt can be shown
        // to leave it unchanged.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        menu(main, songMenu(songs, "Tide"), R.id.popup_song_ringtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextIntent().getAction());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With writing allowed, the default ringtone Uri ends in Tide's media id, and that row is
        // flagged IS_RINGTONE = 1.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        menu(main, songMenu(songs, "Tide"), R.id.popup_song_ringtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE}, "_id=?",
                new String[]{ringtone.getLastPathSegment()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new File(music, "Tide.mp3").getPath(), c.getString(0));
            assertEquals(1, c.getInt(1));
        }
    }

    @Test
    public void albumArtistGenreAndFolderMenusActOnTheirSongs() throws Exception {
        MainActivity main = main();
        menu(main, row(tab(main, ALBUMS), R.id.m_album_title, "Morning Songs").findViewById(R.id.m_album_footer), R.id.popup_song_play_next);
        // Morning Songs' two songs, in track order Sunrise then Blue Hour, go after position 0 of
        // the six-song queue, so the queue grows to eight.
        assertEquals(Arrays.asList("Ash Creek", "Sunrise", "Blue Hour", "Blue Hour", "Gravel", "Highway", "Sunrise", "Tide"), queue());
        menu(main, row(tab(main, ARTISTS), R.id.m_artist_name, "Cleo Marsh").findViewById(R.id.m_artist_popupmenu), R.id.popup_song_addto_queue);
        // Cleo Marsh's one song, Tide, is appended after those eight entries, landing at index 8.
        assertEquals("Tide", queue().get(8));

        // Play on the Rock row replaces the queue with the genre's three songs.
        menu(main, row(tab(main, GENRES), R.id.mgenres_title, "Rock").findViewById(R.id.mgenres_popupmenu), R.id.popup_song_play);
        assertEquals(Arrays.asList("Ash Creek", "Gravel", "Highway"), queue());
        assertTrue(PlaybackController.isPlaying());
        // The next intent started is the now playing screen, identified by its component class.
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), nextIntent().getComponent().getClassName());

        // Folder rows are titled with their song count, as in crane ( 2 Songs ).
        menu(main, row(tab(main, FOLDERS), R.id.mfolder_title, "crane ( 2 Songs )").findViewById(R.id.mfolder_popupmenu), R.id.popup_share);
        Intent send = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The two URIs are compared as sets, so the order of the shared files is not checked.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(music, "crane/1 Gravel.mp3")), Uri.fromFile(new File(music, "crane/2 Ash Creek.mp3")))),
                new HashSet<>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void deletingASongAsksFirstThenRemovesRowFileAndQueueEntry() throws Exception {
        MainActivity main = main();
        RecyclerView songs = tab(main, SONGS);
        File highway = new File(music, "Highway.mp3");
        // The first delete is declined to show the file stays; only the confirmed second one
        // removes the row, the file and the queue entry.
        menu(main, songMenu(songs, "Highway"), R.id.popup_song_delete);
        confirm(false);
        assertTrue(highway.exists());
        menu(main, songMenu(songs, "Highway"), R.id.popup_song_delete);
        confirm(true);
        rows(songs, R.id.msong_title, "Ash Creek", "Blue Hour", "Gravel", "Sunrise", "Tide");
        assertFalse(highway.exists());
        assertFalse(queue().contains("Highway"));

        // two deletes confirmed while the worker is still busy each remove their own song
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds AsyncTask.SERIAL_EXECUTOR until the latch opens, so tasks later put on
        // that executor wait behind it; both deletes are confirmed before they can run, and
        // countDown then releases them in order.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        for (String title : new String[]{"Tide", "Gravel"}) {
            tapMenuItem(main, songMenu(songs, title), R.id.popup_song_delete);
            Device.idle(100);
            // The positive button is clicked directly rather than through confirm(), which would
            // call settle() while the executor is still held.
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            Device.idle(100);
        }
        busy.countDown();
        settle();
        // Both Tide and Gravel are gone, so each confirmed delete removed its own song rather than
        // whichever row was chosen last.
        rows(songs, R.id.msong_title, "Ash Creek", "Blue Hour", "Sunrise");
        assertFalse(new File(music, "Tide.mp3").exists() || new File(music, "crane/1 Gravel.mp3").exists());
    }

    @Test
    public void deletingAnAlbumArtistGenreOrFolderRemovesItsFiles() throws Exception {
        MainActivity main = main();
        RecyclerView albums = tab(main, ALBUMS);
        // Stone Road holds the crane files Gravel and Ash Creek, so both files go and the queue
        // keeps the other four songs.
        menu(main, row(albums, R.id.m_album_title, "Stone Road").findViewById(R.id.m_album_footer), R.id.popup_song_delete);
        confirm(true);
        rows(albums, R.id.m_album_title, "Harbour", "Morning Songs", "Night Drive");
        assertFalse(new File(music, "crane/1 Gravel.mp3").exists() || new File(music, "crane/2 Ash Creek.mp3").exists());
        assertEquals(Arrays.asList("Blue Hour", "Highway", "Sunrise", "Tide"), queue());

        RecyclerView artists = tab(main, ARTISTS);
        menu(main, row(artists, R.id.m_artist_name, "Cleo Marsh").findViewById(R.id.m_artist_popupmenu), R.id.popup_song_delete);
        confirm(true);
        // Ben Crane vanished with Stone Road, so removing Cleo Marsh leaves only Aurora Vale.
        rows(artists, R.id.m_artist_name, "Aurora Vale");
        assertFalse(new File(music, "Tide.mp3").exists());

        RecyclerView genres = tab(main, GENRES);
        // Rock's menu opened before Pop's songs are loaded leaves the delete on Pop
        tapMenuItem(main, row(genres, R.id.mgenres_title, "Pop").findViewById(R.id.mgenres_popupmenu), R.id.popup_song_delete);
        row(genres, R.id.mgenres_title, "Rock").findViewById(R.id.mgenres_popupmenu).performClick();
        settle();
        // The dialog still names Pop, the genre whose delete was tapped before Rock's popup
        // opened.
        assertEquals("Delete Pop ?", dialog().getContentView().getText().toString());
        confirm(true);
        rows(genres, R.id.mgenres_title, "Rock");
        assertFalse(new File(music, "01 Sunrise.mp3").exists() || new File(music, "02 Blue Hour.mp3").exists());

        RecyclerView folders = tab(main, FOLDERS);
        // Only Highway is left in the Music folder by now; deleting it leaves the folders tab
        // empty, which rows() with no expected names checks.
        menu(main, row(folders, R.id.mfolder_title, "Music ( 1 Songs )").findViewById(R.id.mfolder_popupmenu), R.id.popup_song_delete);
        confirm(true);
        rows(folders, R.id.mfolder_title);
        assertFalse(new File(music, "Highway.mp3").exists());
    }

    @Test
    public void sortingFromTheOptionsMenuAppliesToTheShownTab() throws Exception {
        MainActivity main = main();
        RecyclerView albums = tab(main, ALBUMS);
        // clickMenuItem goes to the activity's options menu; the sort applies to the tab that
        // tab() last showed.
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_za);
        rows(albums, R.id.m_album_title, "Stone Road", "Night Drive", "Morning Songs", "Harbour");
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_az);
        rows(albums, R.id.m_album_title, "Harbour", "Morning Songs", "Night Drive", "Stone Road");

        RecyclerView artists = tab(main, ARTISTS);
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_za);
        rows(artists, R.id.m_artist_name, "Cleo Marsh", "Ben Crane", "Aurora Vale");
        // By number of songs, the artists go Aurora Vale (3), Ben Crane (2), Cleo Marsh (1), most
        // first.
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_number_of_songs);
        rows(artists, R.id.m_artist_name, "Aurora Vale", "Ben Crane", "Cleo Marsh");

        RecyclerView folders = tab(main, FOLDERS);
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_za);
        rows(folders, R.id.mfolder_title, "Music ( 4 Songs )", "crane ( 2 Songs )");
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_az);
        rows(folders, R.id.mfolder_title, "crane ( 2 Songs )", "Music ( 4 Songs )");
        // Music holds 4 songs and crane 2, so the count order puts Music first, while A to Z puts
        // crane first.
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_number_of_songs);
        rows(folders, R.id.mfolder_title, "Music ( 4 Songs )", "crane ( 2 Songs )");
    }

    @Test
    public void selectionAcrossTabsGoesToANewPlaylistIsSharedAndDeleted() throws Exception {
        MainActivity main = main();
        select(row(tab(main, ALBUMS), R.id.m_album_title, "Stone Road"));
        select(row(tab(main, ARTISTS), R.id.m_artist_name, "Cleo Marsh"));
        // The action bar counts one artist and one album while both rows are selected.
        assertEquals("1Ar,1Al, selected", title(main));
        shadowOf(main).clickMenuItem(R.id.action_song_addto_playlist);
        settle();
        pick("Create new playlist");
        type("Picks");
        // Stone Road gives Ash Creek and Gravel, and Cleo Marsh gives Tide; the songs are compared
        // as a set because playlist order is not checked here.
        assertEquals(new HashSet<>(Arrays.asList("Ash Creek", "Gravel", "Tide")), new HashSet<>(playlist("Picks")));

        shadowOf(main).clickMenuItem(R.id.action_share);
        settle();
        Intent send = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // After the share, the title is back to the app's name, so the selection has ended.
        assertEquals("Music Player", title(main));

        select(row(tab(main, GENRES), R.id.mgenres_title, "Rock"));
        select(row(tab(main, FOLDERS), R.id.mfolder_title, "crane ( 2 Songs )"));
        shadowOf(main).clickMenuItem(R.id.action_song_delete);
        settle();
        confirm(true);
        // Rock covers Highway, Gravel and Ash Creek, and the crane folder repeats the last two, so
        // three files go. Tide survives, so the earlier selection no longer counts.
        for (String gone : new String[]{"Highway.mp3", "crane/1 Gravel.mp3", "crane/2 Ash Creek.mp3"})
            assertFalse(gone, new File(music, gone).exists());
        assertTrue(new File(music, "Tide.mp3").exists());
    }

    @Test
    public void aSongSelectedThroughItsAlbumAndTheSongsTabIsSharedOnce() throws Exception {
        MainActivity main = main();
        select(row(tab(main, ALBUMS), R.id.m_album_title, "Stone Road"));
        select(row(tab(main, SONGS), R.id.msong_title, "Gravel"));
        shadowOf(main).clickMenuItem(R.id.action_share);
        settle();

        List<Uri> shared = nextIntent().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Gravel is selected both through Stone Road and on its own, yet it is shared once, so the
        // shared songs hold no duplicates.
        assertEquals(2, shared.size());
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(music, "crane/1 Gravel.mp3")), Uri.fromFile(new File(music, "crane/2 Ash Creek.mp3")))),
                new HashSet<>(shared));
    }

    @Test
    public void playlistIsCreatedFilledPlayedRenamedAndDeleted() throws Exception {
        MainActivity main = main();
        RecyclerView playlists = tab(main, PLAYLISTS);
        // The create button opens a name dialog, which type() fills in and accepts.
        main.findViewById(R.id.btnCreateNewPlaylist).performClick();
        settle();
        type("Road");
        rows(playlists, R.id.mplaylist_title, "Road");

        menu(main, songMenu(tab(main, SONGS), "Highway"), R.id.popup_song_addto_playlist);
        // Add to playlist offers the existing playlists by name in a dialog; picking Road adds
        // Highway to it.
        pick("Road");
        assertEquals(Collections.singletonList("Highway"), playlist("Road"));

        // with the automatic playlists hidden, the first row is this playlist
        playlists = tab(main, PLAYLISTS);
        // Play on a playlist row replaces the queue with the playlist's members.
        menu(main, row(playlists, R.id.mplaylist_title, "Road").findViewById(R.id.mplaylist_popupmenu), R.id.popup_song_play);
        assertEquals(Collections.singletonList("Highway"), queue());

        menu(main, row(playlists, R.id.mplaylist_title, "Road").findViewById(R.id.mplaylist_popupmenu), R.id.popup_rename_playlist);
        type("Night");
        rows(playlists, R.id.mplaylist_title, "Night");
        // Renaming keeps the members; the playlist is found again under its new name.
        assertEquals(Collections.singletonList("Highway"), playlist("Night"));

        menu(main, row(playlists, R.id.mplaylist_title, "Night").findViewById(R.id.mplaylist_popupmenu), R.id.popup_song_delete);
        confirm(true);
        rows(playlists, R.id.mplaylist_title);
        // After the delete, no playlist is named Night, so playlist() returns null.
        assertEquals(null, playlist("Night"));
    }

    @Test
    public void automaticPlaylistsComeFirstWhenTheSettingShowsThem() throws Exception {
        // a playlist already on the device
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Gym");
        // The playlist and its member are written straight into MediaStore before the activity
        // starts, so the tab finds them on its first load; Tide goes in at play order 0.
        Uri gym = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        values = new ContentValues();
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "title='Tide'", null, null)) {
            c.moveToFirst();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, c.getLong(0));
        }
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
        app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(gym.getLastPathSegment())), values);
        // commit() stores the setting before main() builds the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("toggle_show_auto_playlist", true).commit();

        MainActivity main = main();
        RecyclerView playlists = tab(main, PLAYLISTS);
        // The three automatic playlists come before the device's own Gym.
        rows(playlists, R.id.mplaylist_title, "Last added", "Recently played", "Top tracks", "Gym");
        // Last added counts all six library songs; the label text begins with a space.
        assertEquals(" 6 Songs", ((TextView) row(playlists, R.id.mplaylist_title, "Last added").findViewById(R.id.mplaylist_totoalSong)).getText().toString());
        menu(main, row(playlists, R.id.mplaylist_title, "Gym").findViewById(R.id.mplaylist_popupmenu), R.id.popup_song_play);
        assertEquals(Collections.singletonList("Tide"), queue());
        menu(main, row(playlists, R.id.mplaylist_title, "Last added").findViewById(R.id.mplaylist_popupmenu), R.id.popup_song_addto_queue);
        // Playing Gym leaves a one-song queue, and appending Last added's six songs gives seven.
        assertEquals(7, queue().size());
    }
}
