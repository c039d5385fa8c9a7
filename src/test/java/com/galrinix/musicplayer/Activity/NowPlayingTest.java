/*
 * Drives the app's now-playing screens and playing queue under Robolectric on a 411 by 891 dp
 * screen, checking the shared PlaybackController, preferences, media store and started intents.
 * Input arrives as real touch events, clicks and popup-menu picks. Each test starts from
 * Device.setUp. The pref helper writes the style before launch, so the start screen or the library
 * bar opens the wanted screen. ring and seekBar work out a point and hand it to finger, which
 * routes down, six moves and up through the decor view. Results are read back as song titles
 * through queue and title, against the six-song queue Ash Creek, Blue Hour, Gravel, Highway,
 * Sunrise, Tide.
 */
package com.galrinix.musicplayer.Activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.EqualizerPro.EqualizerActivity;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.fragment.LibraryTabsTest;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.store.HistoryStore;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuWidget;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.galrinix.musicplayer.Device.idle;
import static com.galrinix.musicplayer.Device.launch;
import static com.galrinix.musicplayer.Device.next;
import static com.galrinix.musicplayer.Device.nextIntent;
import static com.galrinix.musicplayer.Device.settle;
import static com.galrinix.musicplayer.Device.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The now-playing screens: NowPlayingActivity (style 2, from the start), the classical and
 * square-image screens that the library home opens, and the playing queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NowPlayingTest {

    private Application app;
    /**
     * Folder returned by Device.setUp that holds the songs' files; the file-opening test builds
     * its file URI from it.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        music = Device.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private void pref(String key, int value) {
        // commit writes synchronously, so the value is stored before the following launch reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, value).commit();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Maps a cursor whose first column holds audio ids to their titles in cursor order, then
     * closes it; used for a playlist's members sorted by play order.
     */
    private List<String> titles(Cursor ids) {
        List<String> titles = new ArrayList<>();
        while (ids.moveToNext())
            titles.add(title(ids.getLong(0)));
        ids.close();
        return titles;
    }

    /**
     * Looks up one title by media-store id and reads the first row, so the id must exist.
     */
    private String title(long id) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media._ID + "=?", new String[]{"" + id}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Titles of the controller's queue in queue order, for comparing with what a list shows.
     */
    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (long id : PlaybackController.getQueueTrackIds())
            titles.add(title(id));
        return titles;
    }

    /**
     * A finger put on the screen at the view's point (x, y), moved by (dx, dy) and lifted, as the
     * window routes it; list, if given, is laid out between the moves as frames would.
     */
    private static void finger(Activity screen, View view, float x, float y, float dx, float dy, View list) {
        // The start point is turned from view-relative into window coordinates, because the decor
        // view receives events in window space.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        x += at[0];
        y += at[1];
        View root = screen.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // All events share down time t. Moves come 20 ms apart, each a sixth further, so the sixth
        // move covers the whole (dx, dy) and the up at 140 ms lands at the end point.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE,
                    x + dx * step / 6, y + dy * step / 6, 0));
            if (list != null) {
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            }
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // A short idle lets work posted by the gesture run before the caller checks state.
        idle(10);
    }

    /** A finger on the radial menu's ring, 0 at 12 o'clock, 10 segments clockwise, moved by dx. */
    private static void ring(Activity screen, int segment, float dx) {
        View menu = screen.findViewById(R.id.radialmenu);
        View pager = screen.findViewById(R.id.img_viewPager);
        // Each segment is 36 degrees, and the point lies r from the art pager's centre. x uses sin
        // and y uses minus cos, so 0 is straight up and angles grow clockwise. For segment 4, at
        // 144 degrees, sin is about 0.59 and cos about -0.81, so the touch lands right of and
        // below the centre.
        double angle = Math.toRadians(segment * 36);
        float r = ((RadialMenuWidget) menu).getMinSize() * 1.2f;
        finger(screen, menu, pager.getX() + pager.getWidth() / 2f + (float) (r * Math.sin(angle)),
                pager.getY() + pager.getHeight() / 2f - (float) (r * Math.cos(angle)), dx, 0, null);
    }

    /** Touches the seek bar at this fraction of its track. */
    private static void seekBar(Activity screen, int id, float fraction) {
        SeekBar bar = (SeekBar) screen.findViewById(id);
        // x is measured inside the paddings: fraction 0 is the track's start, 1 its end and 0.75
        // three quarters along the width between them.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        finger(screen, bar, x, bar.getHeight() / 2f, 0, 0, null);
    }

    /** Seeks with the song's bar once it has taken the track's length from the screen's updater. */
    private static void seekTrack(Activity screen, float fraction) {
        // Polls up to 100 times, 20 ms apart, until the bar's maximum equals the track duration,
        // so the fraction is taken of the track's real length. If it never matches, the touch
        // happens anyway and the position check then fails.
        for (int i = 0; i < 100 && ((SeekBar) screen.findViewById(R.id.seekBar)).getMax() != PlaybackController.duration(); i++)
            idle(20);
        seekBar(screen, R.id.seekBar, fraction);
    }

    /** Opens the popup menu from this button and picks the item, as a finger would. */
    private static void menu(Activity screen, int button, int itemId) throws Exception {
        LibraryTabsTest.menu(screen, screen.findViewById(button), itemId);
    }

    private Activity nowPlaying() throws Exception {
        // launch reads this preference, so it has to be written first.
        pref("key_new_style_setting", 2);
        return launch();
    }

    /** The library home's bar opens the now-playing style set in the settings. */
    private Activity fromLibrary(int style) throws Exception {
        // 0 opens the classical screen and 1 the square-image one, as classicalScreen and
        // squareImageScreen check. next() gives the activity the bar's click started.
        pref("key_classical_nowplaying_style", style);
        launch().findViewById(R.id.bottom_bar).performClick();
        return next().get();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // 350 ms of idling lets the controller and the screen catch up before the test reads them.
        idle(350);
    }

    private static void assertNear(long expected, long actual) {
        // Accepts a gap below 60 either way: 918 against 880 passes, against 850 fails.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 60);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertOpens(Class<?> screen) throws Exception {
        // Only the component class name of the next started intent is compared.
        assertEquals(screen.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void nowPlayingControlsRadialMenuAndArtPager() throws Exception {
        Activity screen = nowPlaying();
        // opening the screen leaves the queue as the start set it up: first song, paused
        assertEquals(0, PlaybackController.getQueuePosition());
        assertFalse(PlaybackController.isPlaying());
        assertEquals("Ash Creek", text(screen, R.id.txt_title_playing_song));
        assertEquals("0:01", text(screen, R.id.txtTotalTime));
        assertNotNull(((ImageView) screen.findViewById(R.id.nowPlayingBackground)).getDrawable());

        // Segment 4 cycles repeat: off to one here, then further down to all and back to off, each
        // time with a toast.
        ring(screen, 4, 0);
        assertEquals(1, PlaybackController.getRepeatMode());
        assertEquals("Repeat one", toast());
        click(screen, R.id.btnPlayPause);
        assertTrue(PlaybackController.isPlaying());
        // Next, then previous, moves the position from 0 to 1 and back, and the title follows.
        click(screen, R.id.btnPlayNextSong);
        assertEquals(1, PlaybackController.getQueuePosition());
        assertEquals("Blue Hour", text(screen, R.id.txt_title_playing_song));
        click(screen, R.id.btnPlayPreviousSong);
        assertEquals(0, PlaybackController.getQueuePosition());
        assertEquals("Ash Creek", text(screen, R.id.txt_title_playing_song));
        click(screen, R.id.btnPlayPause);
        assertFalse(PlaybackController.isPlaying());

        // 918 and 612 are three quarters and one half of the same length, about 1224 ms, so the
        // bar and the arc agree on the track's scale.
        seekTrack(screen, 0.75f);
        assertNear(918, PlaybackController.position());
        // the seek arc round the art: a touch at its bottom is the middle of the song
        SeekArc arc = (SeekArc) screen.findViewById(R.id.seekArc);
        // r is half the arc's smaller side less 4 dp, so the touch sits on the arc just inside its
        // edge, straight below the centre.
        float r = Math.min(arc.getWidth(), arc.getHeight()) / 2f - 4 * screen.getResources().getDisplayMetrics().density;
        finger(screen, arc, arc.getWidth() / 2f, arc.getHeight() / 2f + r, 0, 0, null);
        assertNear(612, PlaybackController.position());
        idle(150);
        // After 150 ms the song's bar shows the position the arc set, so the two controls stay in
        // step.
        assertEquals(PlaybackController.position(), ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtCurrentTime).getVisibility());

        // a swipe on the art back goes to the previous song (from the first, the last), on to the next
        ViewPager pager = (ViewPager) screen.findViewById(R.id.img_viewPager);
        // Starting at a quarter width and moving right by half the width shows the previous page.
        // From position 0 that wraps to the last of six songs, index 5.
        finger(screen, pager, pager.getWidth() / 4f, pager.getHeight() / 2f, pager.getWidth() / 2f, 0, null);
        idle(900);
        assertEquals(5, PlaybackController.getQueuePosition());
        assertEquals("Tide", text(screen, R.id.txt_title_playing_song));
        // The opposite swipe, leftward from three quarters, goes to the next song and wraps from 5
        // back to 0.
        finger(screen, pager, pager.getWidth() * 3 / 4f, pager.getHeight() / 2f, -pager.getWidth() / 2f, 0, null);
        idle(900);
        assertEquals(0, PlaybackController.getQueuePosition());
        assertEquals("Ash Creek", text(screen, R.id.txt_title_playing_song));

        // Segment 6 toggles shuffle, so two taps return it to 0. Two more taps on segment 4 then
        // take repeat from one through all to off.
        ring(screen, 6, 0);
        assertEquals(1, PlaybackController.getShuffleMode());
        assertEquals("Shuffle on", toast());
        ring(screen, 6, 0);
        assertEquals(0, PlaybackController.getShuffleMode());
        ring(screen, 4, 0);
        assertEquals("Repeat all", toast());
        ring(screen, 4, 0);
        assertEquals(0, PlaybackController.getRepeatMode());
        assertEquals("Repeat off", toast());

        // Segments 1, 0, 5 and 9 open a dialog, the equalizer, DataActivity and the tutorial. The
        // dialog is dismissed before the next touch.
        ring(screen, 1, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ring(screen, 0, 0);
        assertOpens(EqualizerActivity.class);
        ring(screen, 5, 0);
        assertOpens(DataActivity.class);
        ring(screen, 9, 0);
        assertOpens(TutorialActivity.class);
        // a sideways swipe on the ring: right to the library, left to the queue
        ring(screen, 0, 300);
        assertOpens(DataActivity.class);
        ring(screen, 0, -300);
        assertOpens(PlayingQueueActivity.class);
    }

    @Test
    public void nowPlayingVolumePanelMoreOptionsAndAds() throws Exception {
        Activity screen = nowPlaying();
        // no ad: the banner stays hidden
        assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());

        View panel = screen.findViewById(R.id.relativeLayout_volume_control);
        // Tapping the top area shows the volume panel. Touching its bar at the far end sets the
        // music stream to its maximum, and after ten seconds of idling the panel is hidden again.
        click(screen, R.id.linearTop);
        assertEquals(View.VISIBLE, panel.getVisibility());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        seekBar(screen, R.id.seek_bar_volume, 1f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        idle(10_000);
        assertEquals(View.GONE, panel.getVisibility());

        // Each item is picked through the popup. Add to playlist shows a titled dialog and share
        // wraps its intent in a chooser. Settings and about open their screens, and rating opens
        // the app's store page.
        menu(screen, R.id.btnMoreOption, R.id.option_add_to_playlist);
        assertEquals("Add to playlist", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        menu(screen, R.id.btnMoreOption, R.id.option_share_song);
        Intent share = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        menu(screen, R.id.btnMoreOption, R.id.option_setting);
        assertOpens(NewSettingActivity.class);
        menu(screen, R.id.btnMoreOption, R.id.option_about);
        assertOpens(AboutActivity.class);
        menu(screen, R.id.btnMoreOption, R.id.option_rate_app);
        assertEquals("market://details?id=com.galrinix.musicplayer", nextIntent().getDataString());
    }

    @Test
    public void nowPlayingPlaysAnAudioFileOpenedFromAnotherApp() throws Exception {
        // A file URI with an audio MIME type, as another app's view intent would carry. setClass
        // points it at the screen so the activity can be built from it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(music, "Tide.mp3")), "audio/mpeg")
                .setClass(app, NowPlayingActivity.class);
        Activity screen = Robolectric.buildActivity(NowPlayingActivity.class, view).setup().get();
        // 700 ms gives the screen time to load the URI and start playing before the queue and
        // history are read.
        idle(700);
        assertEquals(Arrays.asList("Tide"), queue());
        assertEquals("Tide", text(screen, R.id.txt_title_playing_song));
        // it played: it is the most recent in the history
        assertEquals("Tide", title(HistoryStore.getInstance(app).getRecentIds()[0]));

        // the usual form: the song's content URI in the device's media library
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.TITLE + "='Highway'", null, null)) {
            c.moveToFirst();
            view.setData(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
        }
        // A new screen built from the content-URI intent replaces the queue with Highway alone and
        // plays it.
        screen = Robolectric.buildActivity(NowPlayingActivity.class, view).setup().get();
        idle(700);
        assertEquals(Arrays.asList("Highway"), queue());
        assertTrue(PlaybackController.isPlaying());
    }

    /** The classical and square screens share their controls, speed dialog and song menu. */
    private void controlsSpeedAndMenu(Activity screen) throws Exception {
        // Both screens must open on the queue's start state: first song, nothing playing, no ad
        // shown.
        assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
        assertEquals(0, PlaybackController.getQueuePosition());
        assertEquals("Ash Creek", text(screen, R.id.txt_title_playing_song));
        assertEquals(PlaybackController.getArtistName(), text(screen, R.id.txt_artist_playing_song));
        assertEquals("0:01", text(screen, R.id.txtTotalTime));
        assertNotNull(((ImageView) screen.findViewById(R.id.nowPlayingBackground)).getDrawable());
        assertNotNull(((ImageView) screen.findViewById(R.id.image_rotation)).getDrawable());

        click(screen, R.id.btnRepeatSong);
        assertEquals(1, PlaybackController.getRepeatMode());
        assertEquals("Repeat one", toast());
        click(screen, R.id.btnPlayPause);
        assertTrue(PlaybackController.isPlaying());
        // Two nexts from 0 reach Gravel at 2, whose length reads 0:02. Previous goes to 1, and the
        // last next returns to Gravel before pausing.
        click(screen, R.id.btnPlayNextSong);
        click(screen, R.id.btnPlayNextSong);
        assertEquals("Gravel", PlaybackController.getTrackName());
        assertEquals("Gravel", text(screen, R.id.txt_title_playing_song));
        assertEquals("0:02", text(screen, R.id.txtTotalTime));
        click(screen, R.id.btnPlayPreviousSong);
        assertEquals(1, PlaybackController.getQueuePosition());
        assertEquals("Blue Hour", text(screen, R.id.txt_title_playing_song));
        click(screen, R.id.btnPlayNextSong);
        click(screen, R.id.btnPlayPause);
        assertFalse(PlaybackController.isPlaying());
        seekTrack(screen, 0.5f);
        // Half of Gravel's length: 1116 implies about 2232 ms, so the current time reads 0:01.
        assertNear(1116, PlaybackController.position());
        idle(150);
        assertEquals("0:01", text(screen, R.id.txtCurrentTime));

        // Shuffle goes on, then off. Repeat, left at one by the first tap above, goes to all and
        // then to off (0) after two more taps.
        click(screen, R.id.btnShuffle);
        assertEquals(1, PlaybackController.getShuffleMode());
        assertEquals("Shuffle on", toast());
        click(screen, R.id.btnShuffle);
        assertEquals("Shuffle off", toast());
        click(screen, R.id.btnRepeatSong);
        click(screen, R.id.btnRepeatSong);
        assertEquals(0, PlaybackController.getRepeatMode());

        TextView speed = (TextView) screen.findViewById(R.id.txtSpeed);
        // The label starts at 1.0. The dialog's 1.5 option saves 1.5 to preferences and updates
        // the label while the dialog is still open.
        assertEquals("1.0", speed.getText().toString());
        click(screen, R.id.txtSpeed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.speed15x).performClick();
        assertEquals(1.5f, AppPreferences.getInstance(app).getMusicSpeed(), 0f);
        assertEquals("1.5", speed.getText().toString());
        dialog.dismiss();

        click(screen, R.id.btnSleep);
        Dialog sleep = ShadowDialog.getLatestDialog();
        ((EditText) sleep.findViewById(R.id.editText_minute)).setText("1");
        Button start = (Button) sleep.findViewById(R.id.btnStart);
        start.performClick();
        assertFalse(sleep.isShowing());
        assertEquals("Stop", start.getText().toString());
        assertEquals(60_000, AppPreferences.getInstance(app).getAlarmSetting());
        start.performClick();
        assertEquals("Start", start.getText().toString());
        assertEquals(0, AppPreferences.getInstance(app).getAlarmSetting());

        // The song menu acts on the current song, Gravel. Edit info passes its path with editor
        // type 1 through the shared Player. The album and artist items store Stone Road and Ben
        // Crane there before opening their screens.
        menu(screen, R.id.btnMoreOption, R.id.option_update_info);
        assertOpens(EditInfo.class);
        assertEquals(1, Player.getInstance().tagEditorType);
        assertTrue(Player.getInstance().tagEditPaths.get(0).endsWith("Gravel.mp3"));
        menu(screen, R.id.btnMoreOption, R.id.popup_song_goto_album);
        assertOpens(AlbumDetailActivity.class);
        assertEquals("Stone Road", Player.getInstance().openedAlbumName);
        menu(screen, R.id.btnMoreOption, R.id.popup_song_goto_artist);
        assertOpens(ArtistDetailActivity.class);
        assertEquals("Ben Crane", Player.getInstance().openedArtistName);
        menu(screen, R.id.btnMoreOption, R.id.popup_song_ringtone);
        // with leave to change settings the song becomes the ringtone
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Delete only asks first, naming the song in the confirm dialog.
        menu(screen, R.id.btnMoreOption, R.id.option_delete_song);
        assertEquals("Delete Gravel ?", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void aSleepTimerRestoredAtTheStartRunsOutOnTheClassicalScreen() throws Exception {
        // set before the app was last closed, with five seconds left
        AppPreferences.getInstance(app).setAlarmSetting(60_000);
        AppPreferences.getInstance(app).setAlarmStartSetting(System.currentTimeMillis() - 55_000);
        Activity screen = fromLibrary(0);
        click(screen, R.id.btnSleep);
        Dialog sleep = ShadowDialog.getLatestDialog();
        Button start = (Button) sleep.findViewById(R.id.btnStart);
        assertEquals("Stop", start.getText().toString());
        // Up to 200 rounds of a 100 ms idle plus a 50 ms real sleep. The real sleep lets
        // wall-clock time pass, because the start stamp was taken from System.currentTimeMillis.
        for (int i = 0; i < 200 && !start.getText().toString().equals("Start"); i++) {
            idle(100);
            Thread.sleep(50);
        }
        assertEquals("Start", start.getText().toString());
        // run out, the timer is stopped: a new one starts at the first tap
        ((EditText) sleep.findViewById(R.id.editText_minute)).setText("1");
        start.performClick();
        assertEquals("Stop", start.getText().toString());
    }

    @Test
    public void classicalScreen() throws Exception {
        Activity screen = fromLibrary(0);
        // Style 0 from the library bar gives the classical screen.
        assertTrue(screen instanceof NowPlayingActivityClassicalStyle);
        controlsSpeedAndMenu(screen);
    }

    @Test
    public void squareImageScreen() throws Exception {
        Activity screen = fromLibrary(1);
        // Style 1 gives the square-image screen; the shared checks then run unchanged.
        assertTrue(screen instanceof NowPlayingSquareImageStyle);
        controlsSpeedAndMenu(screen);
    }

    @Test
    public void queueScreenListsJumpsMovesRemovesAndAddsAllToAPlaylist() throws Exception {
        // a playlist on the device, holding Tide
        ContentValues values = new ContentValues();
        // Creates the playlist row, then inserts Tide into its members URI at play order 0, so the
        // playlist already holds one song before the queue is added.
        values.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(
                app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values)));
        values = new ContentValues();
        Cursor tide = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "='Tide'", null, null);
        tide.moveToFirst();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, tide.getLong(0));
        tide.close();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
        app.getContentResolver().insert(members, values);

        // The queue button on the now-playing screen opens PlayingQueueActivity; 600 ms lets its
        // list load.
        nowPlaying().findViewById(R.id.btnGotoPlaylist).performClick();
        Activity queue = next().get();
        assertTrue(queue instanceof PlayingQueueActivity);
        assertEquals(View.GONE, queue.findViewById(R.id.adView).getVisibility());
        idle(600);
        RecyclerView list = (RecyclerView) queue.findViewById(R.id.playing_queue_recyclerview);
        assertEquals(Arrays.asList("Ash Creek", "Blue Hour", "Gravel", "Highway", "Sunrise", "Tide"), texts(list, R.id.mqueue_song_title));
        assertEquals(Arrays.asList("0:01", "0:01", "0:02", "0:03", "0:02", "0:01"), texts(list, R.id.txtDuration));

        // Tapping the third row jumps to Gravel, starts playback and shows that row's visualizer.
        list.getChildAt(2).performClick();
        idle(150);
        assertEquals("Gravel", PlaybackController.getTrackName());
        assertTrue(PlaybackController.isPlaying());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.mqueue_visualizer).getVisibility());

        // the first row's handle dragged below the second
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.reorder);
        // The drag starts at the handle's centre and moves down 4/3 of a row height, with the list
        // laid out between moves. That ends past the second row, so Ash Creek and Blue Hour swap
        // in both the controller and the list.
        finger(queue, handle, handle.getWidth() / 2f, first.getHeight() / 2f, 0, first.getHeight() * 4 / 3f, list);
        idle(1000);
        List<String> order = Arrays.asList("Blue Hour", "Ash Creek", "Gravel", "Highway", "Sunrise", "Tide");
        assertEquals(order, queue());
        assertEquals(order, texts(list, R.id.mqueue_song_title));

        // Highway swiped away
        View row = list.getChildAt(3);
        // Starting a third of the way across and moving 0.6 of the width to the right carries the
        // row most of the way off. Queue and list both lose it.
        finger(queue, row, row.getWidth() / 3f, row.getHeight() / 2f, row.getWidth() * 0.6f, 0, list);
        idle(1000);
        order = Arrays.asList("Blue Hour", "Ash Creek", "Gravel", "Sunrise", "Tide");
        assertEquals(order, queue());
        assertEquals(order, texts(list, R.id.mqueue_song_title));

        // After the swipe, the fifth row (index 4) is Tide. Its menu's remove item drops it,
        // leaving four songs.
        LibraryTabsTest.menu(queue, list.getChildAt(4).findViewById(R.id.end_layout), R.id.popup_song_remove);
        order = Arrays.asList("Blue Hour", "Ash Creek", "Gravel", "Sunrise");
        assertEquals(order, queue());
        assertEquals(order, texts(list, R.id.mqueue_song_title));

        // Add-all opens a playlist picker. The result shows its second row is the playlist made
        // above, and the queue's four songs follow Tide in play order.
        queue.findViewById(R.id.btnAddAllSongToPlaylist).performClick();
        settle();
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        items.getChildAt(1).performClick();
        settle();
        assertEquals(Arrays.asList("Tide", "Blue Hour", "Ash Creek", "Gravel", "Sunrise"), titles(app.getContentResolver().query(
                members, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)));
    }
}
