package com.galrinix.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import com.galrinix.musicplayer.Activity.SplashActivity;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.search.SearchQueryStore;
import com.galrinix.musicplayer.store.HistoryStore;
import com.galrinix.musicplayer.store.PlayCountStore;

import device.media.MediaProviderStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a test, no more: the music on its storage with the media provider over
 * it, storage permissions granted as a user would, MediaPlayer knowing each file's length,
 * bindService answering with the playback service's binder as Android would, time passing, and
 * the screens the program starts brought up as Android would.
 */
public final class Device {

    /** The screen in front: it pauses and stops when the program brings up another. */
    private static ActivityController<? extends Activity> shown;

    private Device() {
    }

    /**
     * Puts the test music (src/test/resources/music) on the device's storage and returns its folder.
     */
    public static File setUp() throws Exception {
        return setUp(Paths.get("src/test/resources/music"));
    }

    /**
     * The same with the audio files of another folder (as the start example takes them).
     */
    public static File setUp(Path from) throws Exception {
        // a new process: the program's shared state and preferences start afresh
        Constructor<Player> player = Player.class.getDeclaredConstructor();
        player.setAccessible(true);
        fresh(Player.class, player.newInstance());
        for (Class<?> singleton : new Class<?>[]{AppPreferences.class, HistoryStore.class, PlayCountStore.class, SearchQueryStore.class})
            fresh(singleton, null);
        shown = null;
        Application app = RuntimeEnvironment.getApplication();
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                File to = new File(music, from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    to.mkdirs();
                } else {
                    Files.copy(path, to.toPath());
                    double seconds;
                    try {
                        seconds = AudioFileIO.read(to).getAudioHeader().getPreciseTrackLength();
                    } catch (CannotReadException e) {
                        continue; // not audio (a cover picture...): the media provider skips it too
                    }
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(to.getAbsolutePath()),
                            new ShadowMediaPlayer.MediaInfo((int) Math.round(seconds * 1000), 0));
                }
            }
        }
        MediaProviderStandIn.musicFolder = music;
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");

        ShadowApplication device = shadowOf(app);
        device.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, MusicService.class);
        device.setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.buildService(MusicService.class, intent).create().get().onBind(intent));
        // as on a device, unbinding does not report a disconnect
        device.setUnbindServiceCallsOnServiceDisconnected(false);
        // a new process: no screen has bound the service yet
        PlaybackController.service = null;
        return music;
    }

    private static void fresh(Class<?> singleton, Object instance) throws Exception {
        Field field = singleton.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, instance);
    }

    /**
     * For tests that start no screen: binds PlaybackController the way BaseActivity does.
     */
    public static void bindPlayback() {
        PlaybackController.bindToService(RuntimeEnvironment.getApplication(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                PlaybackController.service = PlaybackService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                PlaybackController.service = null;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main thread run 600 ms, each step after the background tasks (AsyncTask) are done. */
    public static void settle() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 20; i++) {
            idle(30);
            Thread.sleep(5);
            for (int wait = 0; wait < 400 && tasks.getActiveCount() + tasks.getQueue().size() > 0; wait++)
                Thread.sleep(5);
        }
    }

    /** The text with this id in each row the list shows, top to bottom. */
    public static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /** The intent of the next screen (or other app) the program starts. */
    public static Intent nextIntent() throws Exception {
        for (int i = 0; i < 400; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null)
                return intent;
            idle(50);
            Thread.sleep(5);
        }
        fail("no screen started");
        return null;
    }

    /** The screen the program starts next, brought up as Android would (the one in front stops). */
    public static ActivityController<? extends Activity> next() throws Exception {
        Intent intent = nextIntent();
        // a screen the test already destroyed is gone
        ActivityController<? extends Activity> below = shown != null && !shown.get().isDestroyed() ? shown : null;
        if (below != null)
            below.pause();
        shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        if (below != null)
            below.stop();
        settle();
        return shown;
    }

    /** The launcher starts SplashActivity: the screen it leads to. */
    public static Activity launch() throws Exception {
        shown = Robolectric.buildActivity(SplashActivity.class).setup();
        return next().get();
    }
}
