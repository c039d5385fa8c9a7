/*
 * Routes playback, queue, repeat, shuffle and timer requests through the static service reference.
 * Each service-backed method checks the reference for null first and swallows RemoteException, so
 * a failed remote call falls back to the same neutral value as having no service. bindToService
 * starts the service and binds the caller, and hands back a ServiceBinding that unbindFromService
 * needs later. getPlaybackState and isRepeatEnabled are built from the other getters, not from the
 * service directly. The two playlist methods at the end go straight to MediaStore through a
 * ContentResolver and work whether or not the service is bound.
 */
package com.galrinix.musicplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.galrinix.musicplayer.helper.MusicUtils;

/**
 * Static facade over the playing service. BaseActivity sets service when the binding connects;
 * until then every call does nothing and the getters return -1 ids, an empty queue, 0 or false.
 */
public class PlaybackController {

    /**
     * Each method reads this field afresh and checks it for null before calling through it, so
     * nothing here keeps its own copy of the service.
     */
    public static PlaybackService service;

    /**
     * It has zero length, so this one instance can be returned to every caller of getQueueTrackIds
     * without any caller seeing another's changes.
     */
    private static final long[] emptyQueue = new long[0];

    /**
     * One activity's binding, handed back to unbindFromService.
     */
    public static final class ServiceBinding {
        /**
         * Kept so the unbind goes through the same Context and the same ServiceConnection object
         * that bindService received.
         */
        final Context context;
        final ServiceConnection connection;

        /**
         * Only code in this package can construct it; here bindToService does.
         */
        ServiceBinding(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /**
     * Starts the service, so playback outlives the screens, and binds the caller to it. Returns
     * null when the bind fails.
     */
    public static ServiceBinding bindToService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, MusicService.class);
        // Started before binding so the service stays running after every bound screen unbinds; if
        // the bind below fails, this start is not undone.
        context.startService(intent);
        // BIND_AUTO_CREATE creates the service if it is not yet running; a false return yields
        // null instead of a ServiceBinding.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceBinding(context, connection);
        }
        return null;
    }

    public static void unbindFromService(ServiceBinding binding) {
        // binding must not be null: the null returned by a failed bindToService would throw here.
        binding.context.unbindService(binding.connection);
    }

    /**
     * Replaces the queue with list and plays it from position.
     */
    public static void playAll(Context context, long[] list, int position, long sourceId, MusicUtils.MediaType sourceType, boolean forceShuffle) {
        // A null or empty list returns before anything changes, so the current queue and shuffle
        // mode stay as they were.
        if (service == null || list == null || list.length == 0) {
            return;
        }
        try {
            // Shuffle is switched on before open; a false forceShuffle does not turn it off but
            // leaves the current mode.
            if (forceShuffle) {
                service.setShuffleMode(1);
            }
            // open replaces the queue and picks position, then play starts it; if open throws,
            // play is not reached.
            service.open(list, position);
            service.play();
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Inserts list right after the current track.
     */
    public static void playNext(Context context, long[] list, long sourceId, MusicUtils.MediaType sourceType) {
        if (service == null) {
            return;
        }
        try {
            // true inserts after the current track; addToQueue passes false to append instead.
            service.enqueue(list, true);
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Appends list to the end of the queue.
     */
    public static void addToQueue(Context context, long[] list, long sourceId, MusicUtils.MediaType sourceType) {
        if (service == null) {
            return;
        }
        try {
            service.enqueue(list, false);
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Drops every queue entry of this id and returns how many went.
     */
    public static int removeTrack(long id) {
        if (service != null) {
            try {
                // 0 comes back both when no entry matched and when there is no service or the call
                // failed, so callers cannot tell these apart.
                return service.removeTrack(id);
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static void playOrPause() {
        if (service != null) {
            try {
                // Two remote calls: the state is read first, then the opposite action is sent; if
                // isPlaying throws, neither pause nor play runs.
                if (service.isPlaying()) {
                    service.pause();
                } else {
                    service.play();
                }
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void play() {
        if (service != null) {
            try {
                service.play();
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void pause() {
        if (service != null) {
            try {
                service.pause();
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void stop() {
        if (service != null) {
            try {
                service.stop();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Loads a file by path (a file opened from another app); playOrPause starts it.
     */
    public static void openFile(String path) {
        if (service != null) {
            try {
                service.openFile(path);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void next() {
        if (service != null) {
            try {
                service.next();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Without force, a track more than 3 s in restarts instead of going back.
     */
    public static void previous(Context context, boolean force) {
        if (service != null) {
            try {
                service.prev(force);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void seek(long ms) {
        if (service != null) {
            try {
                service.seek(ms);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static long position() {
        if (service != null) {
            try {
                return service.position();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static long duration() {
        if (service != null) {
            try {
                return service.duration();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static String getTrackName() {
        if (service != null) {
            try {
                return service.getTrackName();
            } catch (RemoteException ignored) {
            }
        }
        // Null here, not a numeric default, so callers must check before using the name.
        return null;
    }

    public static String getArtistName() {
        if (service != null) {
            try {
                return service.getArtistName();
            } catch (RemoteException ignored) {
            }
        }
        // Null without a service, as with getTrackName.
        return null;
    }

    public static long getCurrentAudioId() {
        if (service != null) {
            try {
                return service.getAudioId();
            } catch (RemoteException ignored) {
            }
        }
        // -1 marks no track; getPlaybackState compares against it.
        return -1;
    }

    public static long getCurrentAlbumId() {
        if (service != null) {
            try {
                return service.getAlbumId();
            } catch (RemoteException ignored) {
            }
        }
        return -1;
    }

    public static boolean isPlaying() {
        if (service != null) {
            try {
                return service.isPlaying();
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    /**
     * 1 playing, 2 paused on a track, 0 nothing loaded.
     */
    public static int getPlaybackState() {
        if (isPlaying()) {
            return 1;
        }
        // Example: paused on audio id 42 gives isPlaying false and an id other than -1, so 2; with
        // no service both calls fall back and the result is 0.
        return getCurrentAudioId() != -1 ? 2 : 0;
    }

    /**
     * Repeat 0 off, 1 one, 2 all.
     */
    public static int getRepeatMode() {
        if (service != null) {
            try {
                return service.getRepeatMode();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static boolean isRepeatEnabled() {
        // True for both repeat one (1) and repeat all (2).
        return getRepeatMode() != 0;
    }

    /**
     * Off, one, all, then off again.
     */
    public static void cycleRepeat() {
        if (service != null) {
            try {
                // Reads the current mode and writes the next: 0 to 1, 1 to 2, and 2 wraps to 0
                // through % 3.
                service.setRepeatMode((service.getRepeatMode() + 1) % 3);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Shuffle 0 off, 1 on.
     */
    public static int getShuffleMode() {
        if (service != null) {
            try {
                return service.getShuffleMode();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static void cycleShuffle() {
        if (service != null) {
            try {
                // Any non-zero mode goes back to 0, and 0 goes to 1.
                service.setShuffleMode(service.getShuffleMode() == 0 ? 1 : 0);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Turns shuffle on, e.g. after the whole library was queued.
     */
    public static void shuffle() {
        if (service != null) {
            try {
                service.setShuffleMode(1);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static long[] getQueueTrackIds() {
        if (service != null) {
            try {
                // The service's array is returned as given, with no copy made here.
                return service.getQueue();
            } catch (RemoteException ignored) {
            }
        }
        return emptyQueue;
    }

    public static int getQueuePosition() {
        if (service != null) {
            try {
                return service.getQueuePosition();
            } catch (RemoteException ignored) {
            }
        }
        // -1 without a service, the same sentinel as the audio and album ids.
        return -1;
    }

    /**
     * Jumps to this queue index and plays it.
     */
    public static void setQueuePosition(int index) {
        if (service != null) {
            try {
                service.setQueuePosition(index);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void moveQueueItem(int from, int to) {
        if (service != null) {
            try {
                service.moveQueueItem(from, to);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void clearQueue() {
        if (service != null) {
            try {
                service.clearQueue();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Tells the screens to reload (after the library changed).
     */
    public static void refresh() {
        if (service != null) {
            try {
                service.refresh();
            } catch (RemoteException ignored) {
            }
        }
    }

    public static int getAudioSessionId() {
        if (service != null) {
            try {
                return service.getAudioSessionId();
            } catch (RemoteException ignored) {
            }
        }
        return 0;
    }

    public static void setSpeed(float speed) {
        if (service != null) {
            try {
                service.setSpeed(speed);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Pauses playback after ms.
     */
    public static void setSleepTimer(long ms) {
        if (service != null) {
            try {
                service.setSleepTimer(ms);
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void cancelSleepTimer() {
        if (service != null) {
            try {
                service.cancelSleepTimer();
            } catch (RemoteException ignored) {
            }
        }
    }

    public static void setLockScreenEnabled(boolean enabled) {
        if (service != null) {
            try {
                service.setLockScreenEnabled(enabled);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Adds a MediaStore playlist. Returns its id, or -1 when the name is taken or the insert
     * fails.
     */
    public static long createPlaylist(Context context, String name) {
        ContentResolver resolver = context.getContentResolver();
        // Only _ID is fetched because only the row count matters; the name goes in as a ? argument
        // and is matched exactly.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + " = ?", new String[]{name}, null);
        // A null cursor skips the duplicate check, and the insert is still tried.
        if (cursor != null) {
            boolean taken = cursor.getCount() > 0;
            cursor.close();
            if (taken) {
                return -1;
            }
        }
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // parseId reads the id from the last path segment of the new row's uri, so a uri ending in
        // /17 gives 17; a null uri from a failed insert gives -1.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Appends the songs to the playlist's members after the ones it has.
     */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        // The members uri of this playlist on the external volume; both the count query and the
        // insert use it.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Stays 0 when the query gives no cursor, so the new rows are then numbered from 0.
        int base = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        if (cursor != null) {
            // The current member count becomes the first PLAY_ORDER of the new rows.
            base = cursor.getCount();
            cursor.close();
        }
        ContentValues[] rows = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = new ContentValues(2);
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            // Example: a playlist with 3 members and ids of length 2 gives orders 3 and 4, so the
            // new songs follow the old ones in the given order.
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // All rows go in with one bulkInsert call; an empty ids array inserts nothing.
        resolver.bulkInsert(uri, rows);
    }
}
