/*
 * Serves as the base screen for the player: it applies the saved theme, binds to the playback
 * service and passes playback broadcasts on to registered listeners. onCreate picks a style before
 * calling super.onCreate, binds with this activity as the ServiceConnection, and registers a
 * receiver for five actions. When the service connects and no track is current, the queue is
 * filled with every song id from the loader and then paused. The receiver holds the activity
 * weakly and turns metachanged and refresh into listener calls. It then calls the onPlaybackEvent
 * hook for every action it receives. onDestroy unbinds, unregisters and clears the listeners.
 */
package com.galrinix.musicplayer.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.PlaybackService;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.listeners.PlaybackListener;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.playback.Player;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Shared player state; this class writes themeNumber, and subclasses read and reset fields
     * such as coverDrawable.
     */
    Player appState = Player.getInstance();

    long[] queueIds;

    /**
     * Notified in list order by notifyMetaChanged and notifyRefresh; entries that are null are
     * skipped.
     */
    private final ArrayList<PlaybackListener> listeners;

    private PlaybackReceiver receiver;
    private PlaybackController.ServiceBinding serviceBinding;
    final Handler handler = new Handler();

    protected BaseActivity() {
        listeners = new ArrayList<PlaybackListener>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate so the chosen style is in place before any
        // view is inflated. Values 0 to 7 map to DarkTheme0 to DarkTheme7, so a setting of 3 gives
        // DarkTheme3. Any other value leaves the theme unchanged.
        int themeSetting = AppPreferences.getInstance(BaseActivity.this).getThemeSetting();

        if (themeSetting == 0) {
            setTheme(R.style.DarkTheme0);
        }

        if (themeSetting == 1) {
            setTheme(R.style.DarkTheme1);
        }

        if (themeSetting == 2) {
            setTheme(R.style.DarkTheme2);
        }

        if (themeSetting == 3) {
            setTheme(R.style.DarkTheme3);
        }

        if (themeSetting == 4) {
            setTheme(R.style.DarkTheme4);
        }

        if (themeSetting == 5) {
            setTheme(R.style.DarkTheme5);
        }

        if (themeSetting == 6) {
            setTheme(R.style.DarkTheme6);
        }

        if (themeSetting == 7) {
            setTheme(R.style.DarkTheme7);
        }
        super.onCreate(savedInstanceState);
        appState.themeNumber = themeSetting;
        // The callbacks arrive in this activity's onServiceConnected and onServiceDisconnected.
        // The returned binding is kept so onDestroy can unbind exactly this connection.
        serviceBinding = PlaybackController.bindToService(this, this);
        getResources().getDisplayMetrics();
        // Created and registered here, once per screen, and unregistered in onDestroy.
        receiver = new PlaybackReceiver(this);

        // playlistchanged and trackerror match no branch in the receiver, so they only trigger
        // onPlaybackEvent.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.galrinix.musicplayer.playstatechanged");
        filter.addAction("com.galrinix.musicplayer.metachanged");
        filter.addAction("com.galrinix.musicplayer.refresh");
        filter.addAction("com.galrinix.musicplayer.playlistchanged");
        filter.addAction("com.galrinix.musicplayer.trackerror");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Stored in a static field so the static PlaybackController calls below can reach the
        // service.
        PlaybackController.service = PlaybackService.Stub.asInterface(service);

        // On Android M and later, nothing is queued until read-storage permission is granted.
        // Before M, that permission is granted at install time, so the else branch queues without
        // checking.
        if (MusicUtils.isAtLeastM()) {
            if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                long[] ids = getSongIds();
                // A current audio id of -1 means nothing is loaded. The whole library is queued,
                // and pause follows at once so the app opens with a queue but silent.
                if (PlaybackController.getCurrentAudioId() == -1 && ids != null) {
                    // queue not set, set to all songs
                    PlaybackController.playAll(this, ids, 0, -1, MusicUtils.MediaType.NA, false);
                    PlaybackController.pause();
                }

                if (Build.VERSION.SDK_INT >= 26) {
                    // On API 26 and later, for launches after the first, one play-then-pause runs.
                    // Clearing playPausePending limits it to once per splash launch.
                    if (AppPreferences.getInstance(BaseActivity.this).getLaunchCount() > 0 && PlaybackController.isPlaying() == false
                            && PlaybackController.getCurrentAudioId() != -1 && ids != null && Player.getInstance().playPausePending) {
                        PlaybackController.playOrPause();
                        PlaybackController.pause();
                        Player.getInstance().playPausePending = false;
                    }
                }
            }
        } else {
            long[] ids = getSongIds();
            if (PlaybackController.getCurrentAudioId() == -1 && ids != null) {
                // queue not set, set to all songs
                PlaybackController.playAll(this, ids, 0, -1, MusicUtils.MediaType.NA, false);
                PlaybackController.pause();
            }

        }
    }

    /**
     * Loads every song in the loader's order and copies out the ids; a list of 3 songs gives an
     * array of 3 ids. Both a null list and an empty list return null, so callers only need to test
     * for null.
     */
    public long[] getSongIds() {
        ArrayList<Song> list = MusicLoader.loadSongs(this);
        if (list == null) {
            return null;
        }

        if (list.size() == 0) {
            return null;
        }

        long[] ret = new long[list.size()];

        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i).getId();
        }

        return ret;
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Clearing the static reference makes later PlaybackController calls see no service
        // instead of a dead binder.
        PlaybackController.service = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling the binding after unbinding keeps a second onDestroy pass from unbinding twice.
        if (serviceBinding != null) {
            PlaybackController.unbindFromService(serviceBinding);
            serviceBinding = null;
        }
        // unregisterReceiver throws if the receiver was never registered. That is ignored here.
        try {
            unregisterReceiver(receiver);
        } catch (final Throwable e) {
            //ignore
        }
        // Dropping listeners means no callbacks reach objects that belong to the destroyed screen.
        listeners.clear();
    }

    public void notifyMetaChanged() {
        for (final PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onMetaChanged();
            }
        }
    }

    public void notifyRefresh() {
        for (final PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Up navigation and back both finish with the same slide-down transition.
        overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
    }

    /**
     * Hook called after every broadcast the receiver handles; the base version does nothing.
     */
    protected void onPlaybackEvent() {
    }

    /**
     * Static, with only a weak reference, so a pending broadcast does not keep a destroyed
     * activity in memory. If the activity has been collected, the broadcast is dropped.
     */
    private static final class PlaybackReceiver extends BroadcastReceiver {
        private final WeakReference<BaseActivity> activity;

        public PlaybackReceiver(final BaseActivity baseActivity) {
            super();
            activity = new WeakReference<BaseActivity>(baseActivity);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final BaseActivity baseActivity = activity.get();
            if (baseActivity != null) {
                if (action.equals("com.galrinix.musicplayer.metachanged")) {
                    baseActivity.notifyMetaChanged();
                } else if (action.equals("com.galrinix.musicplayer.playstatechanged")) {
                    // play state changes need no listener call
                } else if (action.equals("com.galrinix.musicplayer.refresh")) {
                    baseActivity.notifyRefresh();
                }

                baseActivity.onPlaybackEvent();
            }

        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onSelectionChanged() {

    }

}
