/*
 * Prints what each screen of the app shows on a simulated device, from the launcher start to the
 * screens that follow. Device.setUp places the audio files of the chosen folder on storage,
 * SplashActivity is built with a launcher intent, and each next screen is taken from Device.next
 * after enough idle time for its lists to load. show walks a screen's view tree: pager tabs print
 * their titles and page views, lists print their row count and visible rows, and text views print
 * their text.
 */
package com.galrinix.musicplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrinix.musicplayer.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start, as on a device: the audio files of a folder (-Dmusic=..., default the test music)
 * on its storage, then the launcher starts SplashActivity; every screen the program opens is
 * brought up and what it shows is printed. Run: mvn -B test -Dtest=StartExample -Dmusic=/path
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Kept in a static field because java.util.logging holds loggers weakly, and a collected
     * logger would lose the OFF level set on it.
     */
    private static final Logger tagReader = Logger.getLogger("org.jaudiotagger");

    private Application app;

    @Test
    public void start() throws Exception {
        tagReader.setLevel(Level.OFF);
        // The folder comes from the music system property and falls back to the test resources
        // folder.
        Device.setUp(Paths.get(System.getProperty("music", "src/test/resources/music")));
        app = RuntimeEnvironment.getApplication();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(screen);
        screen = Device.next().get();
        // the tabs load their lists one after another, within three seconds
        Device.idle(3000);
        Device.settle();
        show(screen);

        // a tap on the mini player, as a user would
        View bar = screen.findViewById(R.id.bottom_bar);
        // The mini player is tapped only if the screen has one.
        if (bar != null) {
            System.out.println("-- tap on the mini player");
            bar.performClick();
            show(Device.next().get());
        }
    }

    private static void show(Activity screen) {
        // The support action bar's title is preferred, and the window title is used when there is
        // no such bar.
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + title);
        show(screen.getWindow().getDecorView(), "  ");
    }

    private static void show(View view, String indent) {
        // An invisible or gone view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() instanceof FragmentPagerAdapter) {
            FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) view).getAdapter();
            for (int i = 0; i < pages.getCount(); i++) {
                System.out.println(indent + "[" + pages.getPageTitle(i) + "]");
                // Only pages whose fragment already has a view are walked; other pages show just
                // their title.
                if (pages.getItem(i).getView() != null)
                    show(pages.getItem(i).getView(), indent + "  ");
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            // The adapter's item count is compared with the rows laid out, and the label says when
            // only some rows are on screen.
            System.out.println(indent + count + " rows" + (count > list.getChildCount() ? ", on screen:" : ":"));
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                System.out.println(indent + "  " + String.join(" | ", texts));
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println(indent + text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static void texts(View view, List<String> texts) {
        // Collects non-empty texts depth first in child order, so a row prints its texts left to
        // right as laid out in the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
