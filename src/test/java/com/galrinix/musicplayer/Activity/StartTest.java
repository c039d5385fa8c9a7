/*
 * Robolectric tests that launch the program as the launcher would and drive its screens the way a
 * user does: the library home with its tabs, selection menus, shuffle button and drawer; the
 * sleep-timer dialog; audio opened from another app; the rate prompt; and, in style 2, the radial
 * menu leading to DataActivity and the tutorial player. Each test begins with Device.setUp, which
 * resets the program's singletons, copies the music onto storage and wires up the media provider
 * and playback service. The test then reaches screens through launch, next and nextIntent, which
 * also consume the intents each screen starts. PlaybackController's static state is read to check
 * playback.
 */
package com.galrinix.musicplayer.Activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.EqualizerPro.EqualizerActivity;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.fragment.LibraryTabsTest;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.store.HistoryStore;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuWidget;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.galrinix.musicplayer.Device.idle;
import static com.galrinix.musicplayer.Device.launch;
import static com.galrinix.musicplayer.Device.next;
import static com.galrinix.musicplayer.Device.nextIntent;
import static com.galrinix.musicplayer.Device.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (SplashActivity) and the screens it leads to: the library home (MainActivity), the
 * old-style library (DataActivity), the tutorial now-playing screen and About.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The six test songs in A–Z order, as the Songs tab lists them by default; positions used
     * below are 1 Blue Hour, 3 Highway, 4 Sunrise, 5 Tide.
     */
    private static final List<String> TITLES = Arrays.asList("Ash Creek", "Blue Hour", "Gravel", "Highway", "Sunrise", "Tide");

    private Application app;
    private File music;

    /**
     * Runs before every test, so no test sees the queue, preferences or history another test left.
     */
    @Before
    public void setUp() throws Exception {
        music = Device.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Written with commit, not apply, so the value is stored before launch lets the splash read
     * it; style 2 sends the splash to NowPlayingActivity instead of MainActivity.
     */
    private void style(int style) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_new_style_setting", style).commit();
    }

    /**
     * Finds the list on page 0 of the screen's pager and waits for it to load. Each of up to 100
     * rounds advances the main-thread clock 50 ms and sleeps 5 ms of real time so background
     * loading can finish, giving about 5 s of main-thread time in all. It then asserts the row
     * titles, top to bottom, equal expected, and returns the list so callers can click rows by
     * their index on screen.
     */
    private static RecyclerView songRows(Activity screen, List<String> expected) throws Exception {
        RecyclerView list = (RecyclerView) ((FragmentPagerAdapter) ((ViewPager) screen.findViewById(R.id.main_viewPager))
                .getAdapter()).getItem(0).getView().findViewById(R.id.fragment_msong_recyclerView);
        for (int i = 0; i < 100 && !texts(list, R.id.msong_title).equals(expected); i++) {
            idle(50);
            Thread.sleep(5);
        }
        assertEquals(expected, texts(list, R.id.msong_title));
        return list;
    }

    /**
     * Only works for screens with a support action bar; the title also carries the selection count
     * while rows are selected.
     */
    private static String title(Activity screen) {
        return ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles of the queue's songs, read from the device's media library. */
    static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (long id : PlaybackController.getQueueTrackIds()) {
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE},
                    MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null)) {
                c.moveToFirst();
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    /**
     * Both events share the same down time and are 50 ms apart in event time; the coordinates are
     * in the receiving view's own space.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps segment i of the screen's radial menu (10 segments, 0 at 12 o'clock, clockwise). */
    private static void tapRadial(Activity screen, int segment) {
        // The menu's centre is taken as the centre of the img_viewPager bounds, with the tap
        // placed 1.2 × the menu's min size from it. x adds r·sin and y subtracts r·cos because
        // screen y grows downward. Segment 5 gives 180°, sin 0 and cos −1, so the tap lands r
        // straight below the centre. Segment 9 gives 324°, about 0.59 r left and 0.81 r up.
        RadialMenuWidget menu = (RadialMenuWidget) screen.findViewById(R.id.radialmenu);
        View pager = screen.findViewById(R.id.img_viewPager);
        double angle = Math.toRadians(segment * 36);
        float r = menu.getMinSize() * 1.2f;
        tap(menu, pager.getX() + pager.getWidth() / 2f + (float) (r * Math.sin(angle)),
                pager.getY() + pager.getHeight() / 2f - (float) (r * Math.cos(angle)));
    }

    /**
     * Fires the drawer item as if chosen, then gives 250 ms of main-thread time for posted work
     * such as starting a screen or showing a dialog.
     */
    private static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(250);
    }

    @Test
    public void splashBlursTheBackgroundAndOpensTheLibraryHome() throws Exception {
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        assertNotNull(Player.getInstance().coverDrawable);
        // assertSame: the background is the very drawable the splash prepared, not a copy.
        assertSame(Player.getInstance().coverDrawable, main.findViewById(R.id.root_layout).getBackground());
        assertEquals("Music Player", title(main));
        SmartTabLayout tabs = (SmartTabLayout) main.findViewById(R.id.viewpagertab);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 6; i++)
            names.add(((TextView) tabs.getTabAt(i)).getText().toString());
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Playlist", "Genres", "Folder"), names);
        songRows(main, TITLES);
        // nothing was loaded: the whole library is queued, paused, and the mini player shows it
        assertEquals(6, PlaybackController.getQueueTrackIds().length);
        assertFalse(PlaybackController.isPlaying());
        assertEquals(PlaybackController.getTrackName(), text(main, R.id.txt_binding_playing_song_title_main));

        // nextIntent polls the application for the next started activity, so this reads the intent
        // the click produced.
        main.findViewById(R.id.bottom_bar).performClick();
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void aScreenComeBackToHearsEachPlaybackBroadcastOnce() throws Exception {
        // After a full pause, stop, restart, start and resume cycle, only one receiver for the
        // metachanged broadcast may remain registered.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.galrinix.musicplayer.metachanged")).size());
    }

    @Test
    public void splashOpensNowPlayingInStyle2() throws Exception {
        style(2);
        Activity screen = launch();
        assertTrue(screen instanceof NowPlayingActivity);
        assertNotNull(Player.getInstance().coverDrawable);
    }

    @Test
    public void sortFromTheOptionsMenu() throws Exception {
        Activity main = launch();
        songRows(main, TITLES);
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_za);
        List<String> reversed = new ArrayList<>(TITLES);
        java.util.Collections.reverse(reversed);
        songRows(main, reversed);
        shadowOf(main).clickMenuItem(R.id.menu_sort_by_az);
        songRows(main, TITLES);
    }

    @Test
    public void longPressSelectsThenPlayOrAddToQueue() throws Exception {
        Activity main = launch();
        RecyclerView list = songRows(main, TITLES);
        // The long press alone does not count as a selection; the click that follows on the same
        // row must select it for the count to reach 2 with row 4.
        list.getChildAt(1).performLongClick();
        list.getChildAt(1).performClick();
        list.getChildAt(4).performClick();
        assertEquals("2 Songs selected", title(main));
        shadowOf(main).clickMenuItem(R.id.action_song_play);
        idle(250);
        // Compared as sets, because only membership of the played songs is checked, not their
        // order.
        assertEquals(new HashSet<>(Arrays.asList("Blue Hour", "Sunrise")), new HashSet<>(queueTitles()));
        assertTrue(PlaybackController.isPlaying());
        assertEquals("Music Player", title(main));

        list = songRows(main, TITLES);
        list.getChildAt(5).performLongClick();
        list.getChildAt(5).performClick();
        shadowOf(main).clickMenuItem(R.id.action_song_addto_queue);
        idle(250);
        // The two songs played first fill indexes 0 and 1, so the appended Tide is expected third.
        assertEquals("Tide", queueTitles().get(2));
    }

    @Test
    public void shuffleAllQueuesEverySongAndOpensNowPlaying() throws Exception {
        Activity main = launch();
        songRows(main, TITLES);
        main.findViewById(R.id.fab).performClick();
        assertEquals(new HashSet<>(TITLES), new HashSet<>(queueTitles()));
        // Shuffle mode 1 is what the shuffle button sets; the queue still holds all six songs.
        assertEquals(1, PlaybackController.getShuffleMode());
        assertTrue(PlaybackController.isPlaying());
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Activity main = launch();
        // Each nextIntent consumes one started intent, so each assertion reads the intent of the
        // drawer item just before it; reordering the calls pairs them wrongly.
        drawer(main, R.id.nav_equalizer);
        assertEquals(EqualizerActivity.class.getName(), nextIntent().getComponent().getClassName());
        drawer(main, R.id.nav_setting);
        assertEquals(NewSettingActivity.class.getName(), nextIntent().getComponent().getClassName());
        drawer(main, R.id.nav_share_app);
        Intent share = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share item wraps its ACTION_SEND intent in a chooser, read here from EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        drawer(main, R.id.nav_follow);
        assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());
        drawer(main, R.id.nav_rate_app);
        assertEquals("market://details?id=com.galrinix.musicplayer", nextIntent().getDataString());
        drawer(main, R.id.nav_sleep_timer);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        drawer(main, R.id.nav_about);
        Activity about = next().get();
        assertTrue(about instanceof AboutActivity);
        about.findViewById(R.id.btnGoBack).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void sleepTimerCountsDownAndPausesPlayback() throws Exception {
        Activity main = launch();
        drawer(main, R.id.nav_sleep_timer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // These view references are kept from the first showing and read again after the drawer
        // reopens the timer, so the test relies on the same dialog being shown again.
        EditText minutes = (EditText) dialog.findViewById(R.id.editText_minute);
        Button start = (Button) dialog.findViewById(R.id.btnStart);
        minutes.setText("1");
        start.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Stop", start.getText().toString());
        // reopened, the dialog counts the time left by the wall clock
        Thread.sleep(1100);
        drawer(main, R.id.nav_sleep_timer);
        idle(200);
        assertTrue(minutes.getText().toString(), minutes.getText().toString().matches("0:5[0-8]"));
        dialog.findViewById(R.id.btnClose).performClick();

        // With the earlier idles, the main-thread clock passes 58 s. The 2.5 s after Highway
        // starts carry it past one minute, so the timer fires while the song plays.
        idle(58_000);
        songRows(main, TITLES).getChildAt(3).performClick();
        idle(2_500);
        // paused in the middle of Highway
        assertFalse(PlaybackController.isPlaying());
        assertEquals("Highway", PlaybackController.getTrackName());
        // Position below duration shows playback was paused mid-song, not stopped by reaching the
        // end.
        assertTrue(PlaybackController.position() < PlaybackController.duration());
        drawer(main, R.id.nav_sleep_timer);
        idle(200);
        assertEquals("Start", start.getText().toString());
    }

    @Test
    public void openingAnAudioFileFromAnotherAppPlaysIt() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(music, "Highway.mp3")), "audio/mpeg")
                .setClass(app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, view).setup();
        // Waits at most 50 × 20 ms of main-thread time for playback to begin.
        for (int i = 0; i < 50 && !PlaybackController.isPlaying(); i++)
            idle(20);
        assertTrue(PlaybackController.isPlaying());
        assertEquals(Arrays.asList("Highway"), queueTitles());
        assertEquals(NowPlayingActivityClassicalStyle.class.getName(), nextIntent().getComponent().getClassName());

        // the usual form: the song's content URI in the device's media library
        long tide;
        // Looks up Tide's media id so the second intent can carry a content URI rather than a file
        // path.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.TITLE + "='Tide'", null, null)) {
            c.moveToFirst();
            tide = c.getLong(0);
        }
        view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tide), "audio/mpeg")
                .setClass(app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, view).setup();
        for (int i = 0; i < 50 && !"Tide".equals(PlaybackController.getTrackName()); i++)
            idle(20);
        // The extra 100 ms gives the history time to record the play after the track name
        // switches.
        idle(100);
        // it played: it is the most recent in the history
        assertEquals(tide, HistoryStore.getInstance(app).getRecentIds()[0]);
        assertEquals(Arrays.asList("Tide"), queueTitles());
    }

    @Test
    public void rateDialogComesOnTheFifthLaunch() throws Exception {
        // The launch count is preset before launch so that this launch is the one that shows the
        // prompt on back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_laugh_count", 8).commit();
        Activity main = launch();
        main.onBackPressed();
        MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate this app", rate.getTitleView().getText().toString());
        // The rate dialog holds back the exit: back does not finish the screen while it shows.
        assertFalse(main.isFinishing());
        rate.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.galrinix.musicplayer", nextIntent().getDataString());
    }

    @Test
    public void dataActivityListsTheLibraryAndSorts() throws Exception {
        style(2);
        Activity nowPlaying = launch();
        // Segment 5, at 6 o'clock, opens DataActivity from the style-2 now-playing screen.
        tapRadial(nowPlaying, 5);
        Activity data = next().get();
        assertTrue(data instanceof DataActivity);
        songRows(data, TITLES);
        shadowOf(data).clickMenuItem(R.id.menu_sort_by_za);
        List<String> reversed = new ArrayList<>(TITLES);
        java.util.Collections.reverse(reversed);
        RecyclerView list = songRows(data, reversed);
        list.getChildAt(0).performLongClick();
        list.getChildAt(0).performClick();
        assertEquals("1 Songs selected", title(data));
        shadowOf(data).clickMenuItem(R.id.action_song_play);
        idle(250);
        // With Z–A order, row 0 is Tide, and playing a selection of one replaces the whole queue
        // with it.
        assertEquals(Arrays.asList("Tide"), queueTitles());

        // an album selected in its tab is shared with its songs, beside the song still selected
        ViewPager pager = (ViewPager) data.findViewById(R.id.main_viewPager);
        pager.setCurrentItem(1);
        RecyclerView albums = (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView()
                .findViewById(R.id.fragment_malbum_recyclerview);
        // LibraryTabsTest.row finds the album's row by its title text.
        View stoneRoad = LibraryTabsTest.row(albums, R.id.m_album_title, "Stone Road");
        stoneRoad.performLongClick();
        stoneRoad.performClick();
        shadowOf(data).clickMenuItem(R.id.action_share);
        idle(250);
        // The shared streams are the file URIs of the still-selected Tide plus both songs of the
        // selected album, compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(music, "Tide.mp3")), Uri.fromFile(new File(music, "crane/1 Gravel.mp3")),
                Uri.fromFile(new File(music, "crane/2 Ash Creek.mp3")))),
                new HashSet<>(nextIntent().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));

        ((NavigationView) data.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sleep_timer, 0);
        idle(250);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tutorialControlsDrivePlayback() throws Exception {
        style(2);
        Activity nowPlaying = launch();
        // Segment 9 opens the tutorial; the queue starts paused on its first song, Ash Creek.
        tapRadial(nowPlaying, 9);
        Activity tutorial = next().get();
        assertTrue(tutorial instanceof TutorialActivity);
        assertFalse(PlaybackController.isPlaying());
        assertEquals("Ash Creek", text(tutorial, R.id.txt_title_playing_song));

        tutorial.findViewById(R.id.btnPlayPause).performClick();
        idle(250);
        assertTrue(PlaybackController.isPlaying());
        tutorial.findViewById(R.id.btnPlayPause).performClick();
        idle(250);
        assertFalse(PlaybackController.isPlaying());
        tutorial.findViewById(R.id.btnPlayNextSong).performClick();
        idle(350);
        // Both the controller and the tutorial's title must follow the skip.
        assertEquals("Blue Hour", PlaybackController.getTrackName());
        assertEquals("Blue Hour", text(tutorial, R.id.txt_title_playing_song));
        tutorial.findViewById(R.id.btnPlayPause).performClick();
        idle(250);
        assertFalse(PlaybackController.isPlaying());
        // after the change of track one updater still runs: the volume panel shows ten seconds
        View panel = tutorial.findViewById(R.id.relativeLayout_volume_control);
        // Tapping the top bar shows the volume panel; 7 s later it must still be visible, so the
        // panel's hide timer is not cut short by the track change.
        tutorial.findViewById(R.id.linearTop).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        idle(7_000);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Segment 4 switches repeat to mode 1.
        tapRadial(tutorial, 4);
        assertEquals(1, PlaybackController.getRepeatMode());

        // a touch at 6 o'clock on the arc seeks to the middle of the song
        SeekArc arc = (SeekArc) tutorial.findViewById(R.id.seekArc);
        // The track radius is half the arc's smaller side less 4 dp. A 300 × 300 arc at density 1
        // gives r = 146, so the tap lands at (150, 296), the bottom of the track.
        float r = Math.min(arc.getWidth(), arc.getHeight()) / 2f - 4 * tutorial.getResources().getDisplayMetrics().density;
        tap(arc, arc.getWidth() / 2f, arc.getHeight() / 2f + r);
        idle(20);
        // A tolerance of 20 ms allows for rounding in the arc's progress and the clock's 20 ms
        // idle.
        assertEquals(PlaybackController.duration() / 2, PlaybackController.position(), 20);
    }
}
