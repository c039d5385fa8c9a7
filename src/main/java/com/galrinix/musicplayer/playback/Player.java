/*
 * Keeps app-wide state in one shared instance whose public fields other classes read and write
 * directly, with no synchronization. The state covers what is opened, per-tab dirty flags, tab
 * positions, cover images, sleep timer values, a cached song list and interstitial ad state. The
 * class also finds songs by id in the cached list or the queue and sets a song as the default
 * ringtone. requestRingtone records the request, then either calls applyRingtone, which finds the
 * song in songs and passes it to setRingtone, or opens the system write-settings screen. initAds
 * must run before showAd.
 */
package com.galrinix.musicplayer.playback;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapters.Tab;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.loaders.PlaylistLoader;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.KeyCount;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.model.StringPair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Player {

    /**
     * Built when the class initializes, so getInstance never returns null and the state lasts as
     * long as the class stays loaded.
     */
    private static Player instance = new Player();

    public List<Tab> tabs;
    public PendingIntent notificationIntent;
    public long sleepTimerStartMs;
    public int viewMode;
    public int playlistType;
    public String openedFolderName;
    public boolean playPausePending;
    public String openedFolderPath;
    public long openedAlbumId;
    public String openedAlbumName;
    public String openedGenreName;
    public long openedGenreId;
    public String openedPlaylistName;
    public long openedPlaylistId;
    public long openedArtistId;
    public String openedArtistName;
    public String placeholderArt;
    public boolean placeholderLabels;
    public boolean pageSetByCode;
    public boolean selectionMode;
    public List<String> tagEditPaths;
    public int tagEditorType;
    public boolean writingTags;
    public boolean songsDirty;
    public boolean albumsDirty;
    public boolean artistsDirty;
    public boolean genresDirty;
    public boolean playlistsDirty;
    public boolean foldersDirty;
    /**
     * Starts true; SongListFragment clears it so that only its first load waits the longer delay.
     */
    public boolean firstRun;
    public int queueIndex;
    public ArrayList<StringPair> labels;

    public int songTab;
    public int albumTab;
    public int artistTab;
    public int genreTab;
    public int playlistTab;
    public int folderTab;
    public boolean skipQueueScroll;
    public String lastError;
    public boolean hasPermission;
    public boolean showingAd;
    /**
     * Package-private, unlike most fields; requestRingtone stores the last requested song id here
     * and its activity in pendingActivity.
     */
    long pendingId;
    public long artSongId;
    public long durationMs;
    Activity pendingActivity;
    public Drawable coverDrawable;
    public Bitmap coverBitmap;
    public Bitmap thumbnailBitmap;
    public int sleepTimerState;
    public long sleepTimerLengthMs;
    public int themeNumber;
    public ArrayList<KeyCount> keyCounts;
    /**
     * Cached library list: findSong fills it when it is empty, and applyRingtone searches only
     * this list.
     */
    public ArrayList<Song> songs;
    public boolean refreshPending;
    public boolean libraryChanged;
    public boolean showAlbumsTitle;
    public Bitmap defaultCover;
    public long currentSongId;

    private InterstitialAd interstitial;
    public boolean adLoaded;
    public int adsShown;
    public boolean adFailed;

    private Player() {
        viewMode = 0;
        playPausePending = false;
        placeholderArt = "drawable://" + R.drawable.default_bg1;
        placeholderLabels = false;
        pageSetByCode = false;
        selectionMode = false;
        tagEditPaths = new ArrayList<>();
        tagEditorType = 0;

        writingTags = false;
        songsDirty = false;
        albumsDirty = false;
        artistsDirty = false;
        genresDirty = false;
        playlistsDirty = false;
        foldersDirty = false;
        firstRun = true;
        queueIndex = 0;
        labels = new ArrayList<>();

        // The tab positions are not in declaration order: playlistTab is 3 and genreTab is 4.
        songTab = 0;
        albumTab = 1;
        artistTab = 2;
        genreTab = 4;
        playlistTab = 3;
        folderTab = 5;
        skipQueueScroll = false;
        lastError = "";
        hasPermission = false;
        showingAd = false;
        artSongId = 0;
        durationMs = 0;

        coverDrawable = null;
        coverBitmap = null;
        thumbnailBitmap = null;

        sleepTimerState = 0;
        sleepTimerLengthMs = 0;
        themeNumber = 0;
        keyCounts = new ArrayList<>();
        songs = new ArrayList<>();

        adLoaded = false;
        adsShown = 0;
        adFailed = false;
    }

    public static Player getInstance() {
        return instance;
    }

    /**
     * Sets all six per-tab dirty flags plus refreshPending and libraryChanged; nothing here sets
     * them back to false.
     */
    public void markAllDirty() {
        songsDirty = true;
        albumsDirty = true;
        artistsDirty = true;
        genresDirty = true;
        playlistsDirty = true;
        foldersDirty = true;
        refreshPending = true;
        libraryChanged = true;
    }

    /**
     * Scans every entry rather than stopping at the first match, so each KeyCount with an equal
     * key is incremented. A new entry with count 1 is added only when none matched, and on a match
     * the given name is ignored.
     */
    public void recordKey(String name, String key) {
        boolean exists = false;
        for (int i = 0; i < keyCounts.size(); i++) {
            if (keyCounts.get(i).getKey().equals(key)) {
                keyCounts.get(i).increment();
                exists = true;
            }
        }
        if (!exists) {
            keyCounts.add(new KeyCount(name, key));
        }
    }

    /**
     * Loads the queue through PlaylistLoader on every call instead of using the cached songs.
     * Returns the first song with the id, or null when there is none or the loader gave null.
     */
    public Song findSongInAlbum(Activity activity, long id) {
        ArrayList<Song> songs = PlaylistLoader.loadQueueSongs(activity);
        if (songs != null) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == id) {
                    return songs.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Reloads through MusicLoader only when the cache is null or empty, and stores the result in
     * songs. A miss in a non-empty cache returns null without reloading: with three cached songs
     * and an id not among them, the result is null.
     */
    public Song findSong(long id, Context context) {
        if (songs != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == id) {
                    return songs.get(i);
                }
            }
        }
        else {
            songs = MusicLoader.loadSongs(context);
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == id) {
                    return songs.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Deletes any MediaStore row with the same file path first, so the insert leaves one row for
     * the file. The new row is marked as ringtone only, and the inserted URI becomes the default
     * ringtone. Exceptions are printed and swallowed, so the caller gets no sign of failure.
     */
    @SuppressWarnings("deprecation")
    public static void setRingtone(Activity activity, Song song) {
        File file = new File(song.getFilePath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
        // File.length returns 0 for a file that does not exist.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
        values.put(MediaStore.Audio.Media.DURATION, song.getDuration() * 1000);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The table, internal or external audio, is chosen from the path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        try {
            activity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri newUri = activity.getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(
                    activity,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri);
        }
        catch (SecurityException s) {
            s.printStackTrace();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * When MusicUtils.isAtLeastM() is false, the request is stored and nothing else happens.
     * Otherwise, with the write-settings permission it applies at once. Without that permission,
     * it opens the system screen for this package and returns without setting anything.
     */
    public void requestRingtone(Activity activity, long id) {
        pendingId = id;
        pendingActivity = activity;

        if (MusicUtils.isAtLeastM()) {
            if (Settings.System.canWrite(activity)) {
                applyRingtone(activity, id);
            }
            else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks the whole cached list and keeps the last index whose id matches, so with duplicate ids
     * the later song wins; with no match or a null list, nothing is set.
     */
    public void applyRingtone(Activity activity, long id) {
        boolean found = false;
        int index = 0;

        if (songs != null) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == id) {
                    found = true;
                    index = i;
                }
            }
        }

        if (found) {
            setRingtone(activity, songs.get(index));
        }
    }

    // Sets up the interstitial ad and starts loading it
    public void initAds(final Context context, String unitId) {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(unitId);
        // The listener calls loadAd again from c and sets adFailed when a load fails; nothing here
        // clears adFailed.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void c() {
                loadAd(context);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adFailed = true;
            }
        });
        loadAd(context);
    }

    /**
     * False before initAds, since interstitial is still null.
     */
    public boolean isAdReady() {
        return interstitial != null && interstitial.a();
    }

    private void loadAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /**
     * initAds must run first, since interstitial is used without a null check here. adsShown grows
     * only when interstitial.a() is true.
     */
    public void showAd() {
        if (interstitial.a()) {
            adsShown++;
            interstitial.b();
        }
    }
}
