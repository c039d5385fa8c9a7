/*
 * Checks the settings screens by picking spinner items, checkboxes, popup items and drags as a
 * user would, then reading AppPreferences and following the restart chain. In these tests, leaving
 * after a change finishes settings and starts SplashActivity, which starts MainActivity or
 * NowPlayingActivity as the saved style picks. Leaving with no change starts nothing. waitFor,
 * choose, tapPopupItem and drag wrap the idling and event sequences these steps need. The spinner
 * property set in setUp is cleared in tearDown.
 */
package com.galrinix.musicplayer.Activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.playback.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static com.galrinix.musicplayer.Device.idle;
import static com.galrinix.musicplayer.Device.launch;
import static com.galrinix.musicplayer.Device.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        // a chosen item reaches the listener once, from the spinner's layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // Clearing the property keeps real spinner selection from carrying over to other tests run
        // in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 400 rounds of a 50 ms idle and a 5 ms real sleep. The final assert reports a
        // condition that never became true.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Activity openFromMenu(Activity screen, int item) throws Exception {
        shadowOf(screen).clickMenuItem(item);
        // next() gives the activity that the menu item started.
        return next().get();
    }

    private static void choose(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // The 50 ms idle lets the layout pass deliver the selection to the listener, as the
        // property set in setUp arranges.
        idle(50);
    }

    private void tapPopupItem(int id) {
        // Finds the ListView inside the newest popup window and clicks each entry whose menu id
        // matches. If none matches, nothing is clicked.
        ListView list = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, 0);
            }
        }
        idle(50);
    }

    /**
     * Depth-first search that returns the first ListView found, including the view itself, or null
     * if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static CharSequence[] tabTitles(Activity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewPager);
        CharSequence[] titles = new CharSequence[pager.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = pager.getAdapter().getPageTitle(i);
        }
        return titles;
    }

    private static int accent(Activity screen) {
        TypedValue value = new TypedValue();
        // Resolves colorAccent through the theme, so the check sees the color the restarted screen
        // uses.
        screen.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    /** A finger on the row's handle, moved down to another row and lifted. */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.dragLayout);
        // Coordinates are in the list's space: the handle's centre within its row, and the row's
        // vertical centre.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger stops a quarter row past the target row's centre. From 0 to 2 that is 2.25
        // row heights below the start.
        float end = y + (to - from + 0.25f) * row.getHeight();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves advance an eighth of a row with a 50 ms idle each, so 0 to 2 steps from 0 to 18
        // eighths, about 19 moves.
        for (float at = y; at <= end; at += row.getHeight() / 8f) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, at, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
        // Ten more idles let the drop finish before the caller reads the saved order.
        for (int i = 0; i < 10; i++) {
            idle(50);
        }
    }

    @Test
    public void eachSettingIsSavedAndTheRestartedScreensFollowIt() throws Exception {
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        Activity settings = openFromMenu(main, R.id.action_settings);
        // leaving with nothing changed only closes the screen
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        idle(50);
        assertNull(shadowOf(app).getNextStartedActivity());

        settings = openFromMenu(main, R.id.action_settings);
        // Spinner positions turn into saved values that the asserts below pin down. For example,
        // accent position 3 saves theme 3, and blur progress 2 reads back as level 8.
        choose(settings, R.id.spinnerAccentColor, 3);
        choose(settings, R.id.spinnerNowPlayingStyle, 1);
        choose(settings, R.id.spinnerShowAutoPlaylist, 0);
        choose(settings, R.id.spinnerEqualizer, 1);
        choose(settings, R.id.spinnerScreenLock, 0);
        choose(settings, R.id.spinnerUseAlbumArt, 0);
        ((SeekBar) settings.findViewById(R.id.seekbar_blurlevel)).setProgress(2);
        assertEquals(3, prefs.getThemeSetting());
        assertEquals(1, prefs.getClassicalNowPlayingStyle());
        assertTrue(prefs.isShowAutoPlaylist());
        assertTrue(prefs.isSystemEqualizer());
        assertTrue(prefs.isAlbumScreenLock());
        assertTrue(prefs.isUseAlbumCoverBg());
        assertEquals(8, prefs.getBlurLevel());

        // leaving restarts the app through the splash screen
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The restart runs through the splash screen to MainActivity, which now uses the third
        // dark accent and lists the Last added auto playlist first.
        assertTrue(next().get() instanceof SplashActivity);
        main = next().get();
        assertTrue(main instanceof MainActivity);
        assertEquals(ContextCompat.getColor(app, R.color.accent_dark_3), accent(main));
        final RecyclerView playlists = (RecyclerView) main.findViewById(R.id.fragment_mplaylist_recyclerview);
        // The playlist list may fill only after the screen is built, so the test waits for a first
        // row.
        waitFor(() -> playlists.getChildCount() > 0);
        TextView first = (TextView) playlists.getChildAt(0).findViewById(R.id.mplaylist_title);
        assertEquals(main.getString(R.string.playlist_last_added), first.getText().toString());
        // With now-playing style 1 saved, the bottom bar opens the square-image screen.
        main.findViewById(R.id.bottom_bar).performClick();
        assertTrue(next().get() instanceof NowPlayingSquareImageStyle);

        // the modern style starts on the radial now-playing screen
        settings = openFromMenu(main, R.id.action_settings);
        // Style position 1 saves new-style value 2, and the restart lands on NowPlayingActivity
        // instead of MainActivity.
        choose(settings, R.id.spinnerStyle, 1);
        settings.findViewById(R.id.btnGoBack).performClick();
        assertEquals(2, prefs.getNewStyleSetting());
        assertTrue(next().get() instanceof SplashActivity);
        assertTrue(next().get() instanceof NowPlayingActivity);
    }

    @Test
    public void galleryPickBecomesTheBackgroundAndACancelKeepsTheOldOne() throws Exception {
        // A 60 by 30 PNG in the app's external files folder, so its size can be checked later on
        // the loaded thumbnail.
        File picture = new File(app.getExternalFilesDir(null), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity settings = openFromMenu(launch(), R.id.action_settings);
        Spinner backgrounds = (Spinner) settings.findViewById(R.id.spinnerBackground);
        ShadowActivity shadow = shadowOf(settings);

        // Item 4 starts a chooser and no other activity. A cancelled pick returns the spinner to
        // item 0.
        choose(settings, R.id.spinnerBackground, 4);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle(50);
        assertEquals(0, backgrounds.getSelectedItemPosition());

        choose(settings, R.id.spinnerBackground, 4);
        picker = shadowOf(app).getNextStartedActivity();
        // An OK result carrying the file URI saves the picture's absolute path.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(50);
        assertEquals(picture.getAbsolutePath(), prefs.getGalleryImage());
        // "custom" chosen again where it stands opens the gallery once more
        choose(settings, R.id.spinnerBackground, 4);
        picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle(50);

        settings.findViewById(R.id.btnGoBack).performClick();
        // Leaving saves background 5 and restarts. MainActivity loads the picked file, so the
        // thumbnail keeps its 60 by 30 size.
        assertEquals(5, prefs.getBackground());
        assertTrue(next().get() instanceof SplashActivity);
        assertTrue(next().get() instanceof MainActivity);
        assertEquals(60, Player.getInstance().thumbnailBitmap.getWidth());
        assertEquals(30, Player.getInstance().thumbnailBitmap.getHeight());
    }

    @Test
    public void reorderedTabsAreTheStartScreensOrder() throws Exception {
        Activity settings = openFromMenu(launch(), R.id.action_settings);
        settings.findViewById(R.id.btnEditStartScreen).performClick();
        ActivityController<? extends Activity> editor = next();
        RecyclerView tabs = (RecyclerView) editor.get().findViewById(R.id.recyclerViewTabs);
        assertEquals(6, tabs.getChildCount());

        // Dragging row 0 two rows down, then leaving and destroying the editor, saves order
        // 231456. The restarted start screen's first three tabs are then albums, artists and
        // songs.
        drag(tabs, 0, 2);
        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        assertEquals(231456, prefs.getTabOrder());

        settings.onBackPressed();
        assertTrue(next().get() instanceof SplashActivity);
        Activity main = next().get();
        assertEquals(main.getString(R.string.albums), tabTitles(main)[0].toString());
        assertEquals(main.getString(R.string.artists), tabTitles(main)[1].toString());
        assertEquals(main.getString(R.string.songs), tabTitles(main)[2].toString());
    }

    @Test
    public void editorOpenedBeforeTheStartScreenEverRanListsTheSavedOrder() throws Exception {
        // a user who chose the modern style and this tab order on an earlier run
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("key_new_style_setting", 2).putInt("key_index_tracktag", 321456).commit();
        // With new style 2 the launch opens NowPlayingActivity, so settings are reached through
        // its more-options popup before MainActivity has ever run.
        Activity nowPlaying = launch();
        assertTrue(nowPlaying instanceof NowPlayingActivity);
        nowPlaying.findViewById(R.id.btnMoreOption).performClick();
        idle(50);
        tapPopupItem(R.id.option_setting);
        Activity settings = next().get();
        settings.findViewById(R.id.btnEditStartScreen).performClick();
        ActivityController<? extends Activity> editor = next();
        RecyclerView tabs = (RecyclerView) editor.get().findViewById(R.id.recyclerViewTabs);
        // The editor reads the saved 321456 and shows artists first. Leaving without a drag keeps
        // that value.
        assertEquals(6, tabs.getChildCount());
        TextView first = (TextView) tabs.getChildAt(0).findViewById(R.id.txtTabName);
        assertEquals(settings.getString(R.string.artists), first.getText().toString());

        editor.get().onBackPressed();
        editor.pause().stop().destroy();
        assertEquals(321456, prefs.getTabOrder());
    }

    @Test
    public void olderSettingsScreenSavesItsChecksAndChoices() throws Exception {
        // declared only: something opens it by its explicit intent
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Going back with nothing changed finishes the screen and starts nothing.
        setting.findViewById(R.id.btnGoBack).performClick();
        assertTrue(setting.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((CheckBox) setting.findViewById(R.id.checkbox_allow_show_playlist)).performClick();
        ((CheckBox) setting.findViewById(R.id.checkbox_allow_setlockscreen)).performClick();
        ((CheckBox) setting.findViewById(R.id.checkbox_allow_systeam_equalizer)).performClick();
        assertTrue(prefs.isShowAutoPlaylist());
        assertTrue(prefs.isAlbumScreenLock());
        assertTrue(prefs.isSystemEqualizer());

        // The modern and third-theme choices show their own check marks and hide the others.
        // Leaving saves style 2 and background 3, then restarts into NowPlayingActivity.
        setting.findViewById(R.id.txtmodern).performClick();
        setting.findViewById(R.id.txttheme3).performClick();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.choosemorden).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.chooseClassical).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.txtcheck3).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.txtcheck1).getVisibility());

        setting.onBackPressed();
        assertEquals(2, prefs.getNewStyleSetting());
        assertEquals(3, prefs.getBackground());
        assertTrue(next().get() instanceof SplashActivity);
        assertTrue(next().get() instanceof NowPlayingActivity);
    }

    @Test
    public void aboutOpensAndGoesBack() throws Exception {
        Activity main = launch();
        Activity about = openFromMenu(main, R.id.action_about);
        assertTrue(about instanceof AboutActivity);
        // The go-back button finishes only the about screen; the main screen stays open.
        about.findViewById(R.id.btnGoBack).performClick();
        assertTrue(about.isFinishing());
        assertFalse(main.isFinishing());
    }
}
