/*
 * Runs playback as a service. Engine, returned from onBind, keeps the queue of ids, the index into
 * it and the shuffle and repeat modes, and drives the MediaPlayer through reset, setDataSource,
 * prepare and start. Each state change is reported to the media session and sent as a broadcast. A
 * main-looper Handler carries two jobs: recording a play once the current call has returned, and
 * pausing when a sleep timer runs out. onDestroy drops both before releasing the player.
 */
package com.galrinix.musicplayer;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.galrinix.musicplayer.EqualizerPro.EqualizerService;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.store.HistoryStore;
import com.galrinix.musicplayer.store.PlayCountStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays the queue of song ids with one MediaPlayer (one audio session, for the equalizer) and
 * tells the screens through the com.galrinix.musicplayer.* broadcasts. PlaybackController reaches
 * it through the binder.
 */
public class MusicService extends Service {

    /**
     * Each track change resets this player instead of replacing it.
     */
    private MediaPlayer player;
    private MediaSessionCompat session;
    private final Engine engine = new Engine();
    /**
     * Bound to the main thread, so sleepTask and countPlay run there whichever thread posted them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fires at the end of a sleep timer: playback pauses and the timer state is cleared.
     */
    private final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            // Goes through the Engine, so the pause takes the same lock as the binder calls.
            engine.pause();
            Player.getInstance().sleepTimerState = 0;
            // Clearing the saved length and start keeps MainActivity from restoring a timer that
            // has already fired.
            clearAlarm();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        // Holds a partial wake lock while the player plays, so the CPU keeps decoding with the
        // screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                engine.onCompletion();
            }
        });
        // an unhandled error ends the track, so the queue goes on with the next one
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                send("trackerror");
                // Returning false makes MediaPlayer call the completion listener next, after
                // trackerror has gone out.
                return false;
            }
        });
        session = new MediaSessionCompat(this, "MusicService");
        session.setActive(true);
        engine.lockScreen = AppPreferences.getInstance(this).isAlbumScreenLock();
        // an equalizer left on in an earlier run applies to this session from the start
        EqualizerService.setEnabled(this, AppPreferences.getInstance(this).isEqualizer(), player.getAudioSessionId());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return engine;
    }

    @Override
    public void onDestroy() {
        // Drops a pending sleep timer and play count, so neither runs after the player and session
        // are released.
        handler.removeCallbacksAndMessages(null);
        player.release();
        session.release();
        super.onDestroy();
    }

    private void clearAlarm() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        prefs.setAlarmSetting(0);
        prefs.setAlarmStartSetting(0);
    }

    private void send(String what) {
        sendBroadcast(new Intent("com.galrinix.musicplayer." + what));
    }

    /**
     * The public methods that touch the queue or the player are synchronized on the Engine. Binder
     * calls can arrive on several threads, while the completion listener and the handler jobs run
     * on the main thread.
     */
    private final class Engine extends PlaybackService.Stub {
        private final ArrayList<Long> queue = new ArrayList<>();
        private final Random random = new Random();
        /**
         * -1 means no entry, as after clearQueue or for a file outside the library; otherwise it
         * is an index into queue.
         */
        private int position = -1;
        // null when nothing is loaded or the file is not in the library
        private Song current;
        /**
         * True only after prepare() succeeded; without it, position and duration report 0 and seek
         * does nothing.
         */
        private boolean prepared;
        private boolean playing;
        // the current track's play is already in the history and counts
        private boolean counted;
        /**
         * Only shuffleMode 1, and repeatMode 1 (one track) or 2 (whole queue), change behaviour;
         * other values act as off.
         */
        private int shuffleMode;
        private int repeatMode;
        private boolean lockScreen;

        /**
         * Records the play once the caller is done: a start that is paused at once (the queue
         * set up paused when a screen opens) is no play.
         */
        private final Runnable countPlay = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, so it takes the Engine lock to read flags that binder
                // calls may be changing.
                synchronized (Engine.this) {
                    // A pause before this runs leaves playing false and counted false, so the next
                    // start posts the check again.
                    if (playing && !counted && current != null) {
                        HistoryStore.getInstance(MusicService.this).addSongId(current.getId());
                        PlayCountStore.getInstance(MusicService.this).bumpSongCount(current.getId());
                        counted = true;
                    }
                }
            }
        };

        private Song load(String selection, String arg) {
            // The selection has one placeholder, filled by arg. Of several matches only the first
            // is used, and no match gives null.
            List<Song> songs = MusicLoader.readSongs(MusicLoader.querySongs(MusicService.this, selection, new String[]{arg}));
            return songs.isEmpty() ? null : songs.get(0);
        }

        /**
         * Loads the file into the player, stopped. A file that cannot be opened sends trackerror.
         */
        private void openPath(String path) {
            // The player is reset first because setDataSource needs an idle player. Clearing the
            // flags makes the new track count as not yet played.
            player.reset();
            prepared = false;
            playing = false;
            counted = false;
            if (path == null) {
                send("trackerror");
            } else {
                try {
                    player.setDataSource(path);
                    // Synchronous: the calling thread waits until the file is ready.
                    player.prepare();
                    prepared = true;
                } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                    send("trackerror");
                }
            }
            updateMetadata();
            send("metachanged");
        }

        private void openCurrent() {
            // Callers set position to a valid index first; the id is looked up in the library
            // again each time.
            current = load(MediaStore.Audio.Media._ID + "=?", String.valueOf(queue.get(position)));
            openPath(current != null ? current.getFilePath() : null);
        }

        /**
         * Always asks for playback; play() tries to open the track once more if preparing failed.
         */
        private void goTo(int pos) {
            position = pos;
            openCurrent();
            play();
        }

        /**
         * Picks a random index other than position when it can. With 5 entries at position 2,
         * nextInt(4) gives 0 to 3, and 2 and 3 shift to 3 and 4, so 2 never comes out. With one
         * entry, or no position, any index can come out, the current one included. Callers use it
         * only on a non-empty queue.
         */
        private int randomOther() {
            if (queue.size() < 2 || position < 0) {
                return random.nextInt(queue.size());
            }
            int pos = random.nextInt(queue.size() - 1);
            return pos >= position ? pos + 1 : pos;
        }

        synchronized void onCompletion() {
            int pos;
            if (repeatMode == 1) {
                pos = position;
            } else if (shuffleMode == 1 && !queue.isEmpty()) {
                pos = randomOther();
            } else {
                pos = position + 1;
            }
            // Example with 3 entries at position 2 and no shuffle: pos 3 is past the end, so
            // repeat mode 2 restarts at 0 and any other mode stops playback. A file played outside
            // the library has position -1 and an empty queue, so it stops even on repeat one.
            if (pos < 0 || pos >= queue.size()) {
                if (repeatMode == 2 && !queue.isEmpty()) {
                    pos = 0;
                } else {
                    playing = false;
                    send("playstatechanged");
                    return;
                }
            }
            goTo(pos);
        }

        private void updateMetadata() {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            if (current != null) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, current.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, current.getArtist())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, current.getAlbum())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration());
                // the lock screen shows the album art only with the setting on
                if (lockScreen) {
                    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, loadArt(current.getAlbumId()));
                }
            }
            session.setMetadata(builder.build());
        }

        private Bitmap loadArt(long albumId) {
            try {
                // A missing art file throws FileNotFoundException, an IOException, so the result
                // is null.
                InputStream in = getContentResolver().openInputStream(MusicUtils.getAlbumArtUri(albumId));
                Bitmap art = BitmapFactory.decodeStream(in);
                in.close();
                return art;
            } catch (IOException e) {
                return null;
            }
        }

        private void stateChanged() {
            session.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, position(), 1f)
                    .build());
            send("playstatechanged");
        }

        private void applySpeed(float speed) {
            // PlaybackParams exists from API 23 on, so earlier devices always play at normal
            // speed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                } catch (IllegalArgumentException e) {
                    // the decoder cannot change speed: play at normal speed
                }
            }
        }

        /**
         * Replaces the queue and loads the track at position (0 when out of range), stopped.
         */
        @Override
        public synchronized void open(long[] list, int pos) {
            // A null or empty list is ignored and the old queue stays.
            if (list == null || list.length == 0) {
                return;
            }
            queue.clear();
            for (long id : list) {
                queue.add(id);
            }
            // A start index out of range falls back to the first entry: pos 7 with 5 ids starts at
            // 0.
            position = pos >= 0 && pos < list.length ? pos : 0;
            // Loads the track without starting it; the caller calls play() when wanted.
            openCurrent();
            send("playlistchanged");
        }

        /**
         * Inserts after the current track (next) or appends. Into an empty queue the first one is
         * loaded.
         */
        @Override
        public synchronized void enqueue(long[] list, boolean next) {
            // With [a, b, c] at position 1, adding x and y as next gives [a, b, x, y, c] and
            // leaves position at 1. With no current track, they are appended.
            int at = next && position >= 0 ? position + 1 : queue.size();
            for (int i = 0; i < list.length; i++) {
                queue.add(at + i, list[i]);
            }
            if (position < 0 && !queue.isEmpty()) {
                position = 0;
                openCurrent();
            }
            send("playlistchanged");
        }

        /**
         * A file in the library becomes a queue of one; any other file plays without an id.
         */
        @Override
        public synchronized void openFile(String path) {
            queue.clear();
            current = load(MediaStore.Audio.Media.DATA + "=?", path);
            if (current != null) {
                queue.add(current.getId());
                position = 0;
            } else {
                // -1 marks that there is no queue entry, so getAudioId reports -1 while the file
                // plays.
                position = -1;
            }
            openPath(path);
            send("playlistchanged");
        }

        @Override
        public synchronized void play() {
            // Reloads the track when the player was reset, as after stop(), so play starts the
            // current entry from the beginning.
            if (!prepared && position >= 0 && position < queue.size()) {
                openCurrent();
            }
            if (!prepared) {
                return;
            }
            player.start();
            // Speed is applied after each start(), from the saved preference.
            applySpeed(AppPreferences.getInstance(MusicService.this).getMusicSpeed());
            playing = true;
            if (!counted) {
                // Posted rather than run now, so a pause that follows within the same main-thread
                // message is seen first and no play is recorded.
                handler.post(countPlay);
            }
            stateChanged();
        }

        @Override
        public synchronized void pause() {
            if (playing) {
                player.pause();
                playing = false;
                stateChanged();
            }
        }

        @Override
        public synchronized void stop() {
            // counted is not cleared here, but the reopen in play() clears it through openPath, so
            // playing again after stop counts as a new play.
            player.reset();
            prepared = false;
            playing = false;
            stateChanged();
        }

        @Override
        public synchronized void next() {
            if (queue.isEmpty()) {
                return;
            }
            // Without shuffle the end of the queue wraps to 0 whatever the repeat mode: with 4
            // entries at position 3, next goes to 0.
            int pos = shuffleMode == 1 ? randomOther() : position + 1;
            goTo(pos < queue.size() ? pos : 0);
        }

        @Override
        public synchronized void prev(boolean force) {
            // More than 3 seconds into the track, a prev that is not forced restarts the track
            // instead of moving back.
            if (!force && prepared && player.getCurrentPosition() > 3000) {
                player.seekTo(0);
                return;
            }
            if (queue.isEmpty()) {
                return;
            }
            // From the first entry, or with no position, it wraps to the last.
            goTo(position > 0 ? position - 1 : queue.size() - 1);
        }

        @Override
        public synchronized boolean isPlaying() {
            return playing;
        }

        @Override
        public synchronized long position() {
            return prepared ? player.getCurrentPosition() : 0;
        }

        @Override
        public synchronized long duration() {
            return prepared ? player.getDuration() : 0;
        }

        @Override
        public synchronized void seek(long pos) {
            if (prepared) {
                player.seekTo((int) pos);
            }
        }

        @Override
        public synchronized long getAudioId() {
            return position >= 0 && position < queue.size() ? queue.get(position) : -1;
        }

        @Override
        public synchronized long getAlbumId() {
            return current != null ? current.getAlbumId() : -1;
        }

        @Override
        public synchronized String getTrackName() {
            return current != null ? current.getTitle() : null;
        }

        @Override
        public synchronized String getArtistName() {
            return current != null ? current.getArtist() : null;
        }

        @Override
        public synchronized long[] getQueue() {
            // Copies the ids into a new array, so callers cannot change the queue through it.
            long[] ids = new long[queue.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = queue.get(i);
            }
            return ids;
        }

        @Override
        public synchronized int getQueuePosition() {
            return position;
        }

        @Override
        public synchronized void setQueuePosition(int index) {
            if (index >= 0 && index < queue.size()) {
                goTo(index);
            }
        }

        /**
         * Moves one entry; the current track keeps playing wherever it ends up.
         */
        @Override
        public synchronized void moveQueueItem(int from, int to) {
            if (from < 0 || from >= queue.size() || to < 0 || to >= queue.size()) {
                return;
            }
            // remove shifts the later entries down before the add, so to is an index into the
            // shortened list.
            queue.add(to, queue.remove(from));
            // Keeps position on the same track. With [a, b, c, d] at position 2 (c), moving 0 to 3
            // gives [b, c, d, a] and position 1; moving 3 to 1 gives [a, d, b, c] and position 3.
            if (position == from) {
                position = to;
            } else if (from < position && to >= position) {
                position--;
            } else if (from > position && to <= position) {
                position++;
            }
            send("playlistchanged");
        }

        /**
         * Removes every entry of this id. When the current track goes, the one after it is loaded
         * (and plays if playback was on).
         */
        @Override
        public synchronized int removeTrack(long id) {
            int removed = 0;
            boolean currentGone = false;
            // Walks backwards so that a removal never shifts an entry not yet visited. Each
            // removal before the current entry moves position down by one: [x, a, x, b] at
            // position 3, removing x, ends at position 1 on b.
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (queue.get(i) == id) {
                    queue.remove(i);
                    removed++;
                    if (i < position) {
                        position--;
                    } else if (i == position) {
                        currentGone = true;
                    }
                }
            }
            if (currentGone) {
                // Saved first because openCurrent() clears playing.
                boolean wasPlaying = playing;
                if (queue.isEmpty()) {
                    clearQueue();
                } else {
                    // position now points at whatever sits in that slot after the removals, or
                    // wraps to 0 if the removed entry was last.
                    if (position >= queue.size()) {
                        position = 0;
                    }
                    openCurrent();
                    if (wasPlaying) {
                        play();
                    }
                }
            }
            if (removed > 0) {
                send("playlistchanged");
            }
            return removed;
        }

        @Override
        public synchronized void clearQueue() {
            // Leaves the player reset and the session metadata empty, so screens show nothing
            // playing.
            queue.clear();
            position = -1;
            current = null;
            player.reset();
            prepared = false;
            playing = false;
            updateMetadata();
            stateChanged();
            send("metachanged");
            send("playlistchanged");
        }

        @Override
        public synchronized int getShuffleMode() {
            return shuffleMode;
        }

        @Override
        public synchronized void setShuffleMode(int mode) {
            shuffleMode = mode;
        }

        @Override
        public synchronized int getRepeatMode() {
            return repeatMode;
        }

        @Override
        public synchronized void setRepeatMode(int mode) {
            repeatMode = mode;
        }

        @Override
        public int getAudioSessionId() {
            // Not synchronized: the player field does not change after onCreate, and its session
            // id stays with it.
            return player.getAudioSessionId();
        }

        /**
         * The speed is saved by the caller and applied again at every start; a paused player is
         * left alone, since new params would start it.
         */
        @Override
        public synchronized void setSpeed(float speed) {
            if (playing) {
                applySpeed(speed);
            }
        }

        @Override
        public synchronized void setLockScreenEnabled(boolean enabled) {
            lockScreen = enabled;
            // Rebuilt at once, so the lock screen art appears or disappears without waiting for
            // the next track.
            updateMetadata();
        }

        /**
         * The start time goes to Player.sleepTimerStartMs and, with the length, to the
         * preferences, from which MainActivity restores a running timer.
         */
        @Override
        public void setSleepTimer(long ms) {
            long start = System.currentTimeMillis();
            Player.getInstance().sleepTimerStartMs = start;
            AppPreferences prefs = AppPreferences.getInstance(MusicService.this);
            prefs.setAlarmSetting(ms);
            prefs.setAlarmStartSetting(start);
            // Only one timer is pending: a new call replaces the old one, so 30 minutes is posted
            // as 1800000 ms from now.
            handler.removeCallbacks(sleepTask);
            handler.postDelayed(sleepTask, ms);
        }

        @Override
        public void cancelSleepTimer() {
            handler.removeCallbacks(sleepTask);
            // Clears the saved length and start so no timer is restored.
            clearAlarm();
        }

        @Override
        public void refresh() {
            send("refresh");
        }
    }
}
