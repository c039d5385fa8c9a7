/*
 * Exercises PlaybackController against Robolectric's simulated MediaPlayer, using the songs
 * MusicLoader finds on the storage that Device.setUp prepares. Each test starts a queue with
 * playAll, then drives next, previous, repeat, shuffle, queue edits, the sleep timer or file
 * opening, and checks the controller's state together with the shadow of the media player it
 * created. The ids array mirrors the songs list index by index, so song i in a test is
 * songs.get(i) and ids[i]. Some tests use indexes up to 5, so at least six songs must load.
 */
package com.galrinix.musicplayer;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MusicUtils.MediaType;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.store.HistoryStore;
import com.galrinix.musicplayer.store.PlayCountStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static com.galrinix.musicplayer.Device.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private List<Song> songs;
    private long[] ids;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // The listener keeps the shadow of the most recently created MediaPlayer, so player
        // follows whichever instance the playback code made last. It is registered before
        // Device.setUp so players created during setup are caught as well.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = shadow;
            }
        });
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        Device.bindPlayback();
        songs = MusicLoader.loadSongs(app);
        ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getId();
        }
    }

    /**
     * Checks the controller's view and the media player's view together: playing, the right song
     * id, the file of that song set as data source and the player in its started state.
     */
    private void assertPlaying(int song) {
        assertTrue(PlaybackController.isPlaying());
        assertEquals(ids[song], PlaybackController.getCurrentAudioId());
        assertEquals(DataSource.toDataSource(songs.get(song).getFilePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /**
     * Copies the first n ids as a queue; n cannot exceed the number of loaded songs.
     */
    private long[] first(int n) {
        long[] some = new long[n];
        System.arraycopy(ids, 0, some, 0, n);
        return some;
    }

    @Test
    public void tappedRowPlaysAndControlsMoveThroughTheQueue() {
        // Queue of songs 0..2 started at position 1, so song 1 plays first.
        PlaybackController.playAll(app, first(3), 1, -1, MediaType.NA, false);
        assertPlaying(1);
        assertEquals(songs.get(1).getTitle(), PlaybackController.getTrackName());
        assertEquals(songs.get(1).getArtist(), PlaybackController.getArtistName());
        assertEquals(songs.get(1).getAlbumId(), PlaybackController.getCurrentAlbumId());

        PlaybackController.next();
        assertPlaying(2);
        PlaybackController.next();
        // After the last song, next wraps to the first: 1 to 2, then 2 to 0.
        assertPlaying(0);
        PlaybackController.previous(app, true);
        assertPlaying(2);

        PlaybackController.playOrPause();
        assertFalse(PlaybackController.isPlaying());
        // While paused, seek moves to 700 ms, and a short idle gives the player time to report it.
        PlaybackController.seek(700);
        idle(10);
        assertEquals(700, PlaybackController.position());
        // The controller's duration is in milliseconds and the song's stored duration in whole
        // seconds, so one is divided by 1000 before they are compared.
        assertEquals(songs.get(2).getDuration(), PlaybackController.duration() / 1000);
        PlaybackController.playOrPause();
        assertPlaying(2);

        List<String> actions = new ArrayList<>();
        // Collects every broadcast sent so far, so the checks cover the start, the track changes
        // and the pause.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        assertTrue(actions.contains("com.galrinix.musicplayer.metachanged"));
        assertTrue(actions.contains("com.galrinix.musicplayer.playstatechanged"));
        assertTrue(actions.contains("com.galrinix.musicplayer.playlistchanged"));
    }

    @Test
    public void completionFollowsRepeatMode() {
        PlaybackController.playAll(app, first(2), 0, -1, MediaType.NA, false);
        assertEquals(0, PlaybackController.getRepeatMode());
        // Waiting one song's length plus 50 ms lets song 0 complete, and playback moves on to song
        // 1.
        idle(PlaybackController.duration() + 50);
        assertPlaying(1);
        // repeat off: the queue ends
        idle(PlaybackController.duration());
        assertFalse(PlaybackController.isPlaying());
        assertEquals(ids[1], PlaybackController.getCurrentAudioId());

        PlaybackController.cycleRepeat();
        // Mode 1 starts song 1 again when it completes.
        assertEquals(1, PlaybackController.getRepeatMode());
        PlaybackController.play();
        idle(PlaybackController.duration() + 50);
        assertPlaying(1);

        PlaybackController.cycleRepeat();
        assertEquals(2, PlaybackController.getRepeatMode());
        idle(PlaybackController.duration());
        // Mode 2 goes on from the last song of the queue to the first.
        assertPlaying(0);

        PlaybackController.cycleRepeat();
        // A third cycle returns to 0, so there are three modes.
        assertEquals(0, PlaybackController.getRepeatMode());
    }

    @Test
    public void shuffleGoesToAnotherSongOfTheQueue() {
        PlaybackController.playAll(app, first(4), 0, -1, MediaType.NA, false);
        PlaybackController.shuffle();
        assertEquals(1, PlaybackController.getShuffleMode());
        long last = PlaybackController.getCurrentAudioId();
        // Twelve steps give shuffle many chances to repeat a song; each step must change the song.
        // The queue position still indexes ids, so shuffling picks positions without reordering
        // the queue.
        for (int i = 0; i < 12; i++) {
            PlaybackController.next();
            long now = PlaybackController.getCurrentAudioId();
            assertNotEquals(last, now);
            assertEquals(now, ids[PlaybackController.getQueuePosition()]);
            last = now;
        }
        PlaybackController.cycleShuffle();
        assertEquals(0, PlaybackController.getShuffleMode());
    }

    @Test
    public void queueEditsKeepTheCurrentSong() {
        PlaybackController.playAll(app, first(3), 0, -1, MediaType.NA, false);
        // playNext inserts right after the current song and addToQueue appends, which gives 0, 3,
        // 1, 2, 4.
        PlaybackController.playNext(app, new long[]{ids[3]}, -1, MediaType.NA);
        PlaybackController.addToQueue(app, new long[]{ids[4]}, -1, MediaType.NA);
        assertArrayEquals(new long[]{ids[0], ids[3], ids[1], ids[2], ids[4]}, PlaybackController.getQueueTrackIds());

        // Moving the last item to the front shifts the playing song 0 from position 0 to 1 without
        // interrupting it.
        PlaybackController.moveQueueItem(4, 0);
        assertEquals(1, PlaybackController.getQueuePosition());
        assertPlaying(0);

        // the current song goes: the one after it plays
        PlaybackController.playNext(app, new long[]{ids[2]}, -1, MediaType.NA);
        // The queue is 4, 0, 2, 3, 1, 2 before this call; removeTrack returns how many entries it
        // removed, and removing the playing song starts the next one, song 2.
        assertEquals(1, PlaybackController.removeTrack(ids[0]));
        assertPlaying(2);
        // Both copies of song 2 are removed, including the playing one, so song 3, which followed
        // it, plays.
        assertEquals(2, PlaybackController.removeTrack(ids[2]));
        assertArrayEquals(new long[]{ids[4], ids[3], ids[1]}, PlaybackController.getQueueTrackIds());
        assertPlaying(3);

        PlaybackController.setQueuePosition(0);
        assertPlaying(4);

        PlaybackController.clearQueue();
        assertEquals(0, PlaybackController.getQueueTrackIds().length);
        assertEquals(-1, PlaybackController.getCurrentAudioId());
        assertFalse(PlaybackController.isPlaying());
    }

    @Test
    public void sleepTimerPausesAtTheEnd() {
        AppPreferences prefs = AppPreferences.getInstance(app);
        Player state = Player.getInstance();
        PlaybackController.playAll(app, first(3), 0, -1, MediaType.NA, false);
        // Two cycles set repeat mode 2, so playback keeps going across song ends and only the
        // timer stops it.
        PlaybackController.cycleRepeat();
        PlaybackController.cycleRepeat();

        PlaybackController.setSleepTimer(60000);
        PlaybackController.cancelSleepTimer();
        // Cancelling clears the stored alarm setting.
        assertEquals(0, prefs.getAlarmSetting());

        long start = System.currentTimeMillis();
        // the dialog marks the timer running
        state.sleepTimerState = 1;
        PlaybackController.setSleepTimer(8000);
        // The recorded start equals the time read just before the call, so the test relies on the
        // clock not moving in between.
        assertEquals(start, state.sleepTimerStartMs);
        assertEquals(8000, prefs.getAlarmSetting());
        assertEquals(start, prefs.getAlarmStartSetting());

        // At 7900 ms playback is still running, and at 8000 ms it pauses; the state and both
        // stored settings go back to 0.
        idle(7900);
        assertTrue(PlaybackController.isPlaying());
        idle(100);
        assertFalse(PlaybackController.isPlaying());
        assertEquals(0, state.sleepTimerState);
        assertEquals(0, prefs.getAlarmSetting());
        assertEquals(0, prefs.getAlarmStartSetting());
    }

    @Test
    public void openedFilePlays() {
        PlaybackController.playAll(app, first(3), 0, -1, MediaType.NA, false);
        PlaybackController.stop();
        // After a stop, opening a single file replaces the queue with just that song.
        PlaybackController.openFile(songs.get(4).getFilePath());
        PlaybackController.playOrPause();
        assertPlaying(4);
        assertArrayEquals(new long[]{ids[4]}, PlaybackController.getQueueTrackIds());
    }

    @Test
    public void playsGoToHistoryAndCountsButAPausedQueueDoesNot() {
        PlaybackController.playAll(app, first(3), 0, -1, MediaType.NA, false);
        idle(10);
        PlaybackController.next();
        idle(10);
        // Recent ids are newest first, so song 1, played after song 0, comes first.
        long[] recent = HistoryStore.getInstance(app).getRecentIds();
        assertEquals(ids[1], recent[0]);
        assertEquals(ids[0], recent[1]);
        List<Long> top = new ArrayList<>();
        for (long id : PlayCountStore.getInstance(app).getTopIds()) {
            top.add(id);
        }
        assertTrue(top.contains(ids[0]) && top.contains(ids[1]));

        // what a screen does when it opens with nothing loaded
        PlaybackController.playAll(app, new long[]{ids[5]}, 0, -1, MediaType.NA, false);
        PlaybackController.pause();
        idle(10);
        // A queue paused right after playAll adds nothing to the history, which still starts with
        // song 1.
        assertEquals(ids[1], HistoryStore.getInstance(app).getRecentIds()[0]);
    }
}
