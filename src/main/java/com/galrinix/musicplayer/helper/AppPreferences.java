/*
 * Typed getter and setter pairs over the app's default SharedPreferences, each tied to one fixed
 * key and returning a fixed default when that key was never written. getInstance caches one object
 * built from the application context, and every method goes through the static prefs field that
 * the constructor assigns. Writes use apply(), so the in-memory value changes at once and a
 * following getter sees it, while the disk write finishes in the background. Some keys are only
 * read here, such as the grid toggles, the artist and album song sort orders and the last-added
 * cutoff.
 */
package com.galrinix.musicplayer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

public final class AppPreferences {

    /**
     * Static, so all AppPreferences objects share one reference, and each constructor call
     * reassigns it for all of them, the cached instance included.
     */
    private static SharedPreferences prefs;

    /**
     * Set on the first getInstance call and returned unchanged after that.
     */
    private static AppPreferences instance;

    /**
     * Binds to the default preferences file of the given context; getInstance always passes the
     * application context.
     */
    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Using the application context means the cached instance holds no Activity after that
     * Activity is destroyed. Later calls return the first instance whatever context they pass.
     */
    public static final AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isSystemEqualizer() {
        return prefs.getBoolean("key_equalizer_system", false);
    }
    public void setSystemEqualizer(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_equalizer_system", value);
        editor.apply();
    }

    /**
     * Returns 123456 when nothing is stored; the int is passed back as stored, with no checking
     * here.
     */
    public int getTabOrder() {
        return prefs.getInt("key_index_tracktag", 123456);
    }
    public void setTabOrder(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_index_tracktag", value);
        editor.apply();
    }

    /**
     * 0 by default; MediaUtils.openNowPlaying opens the classical-style screen for 0 and the
     * square-image screen for any other value.
     */
    public int getClassicalNowPlayingStyle() {
        return prefs.getInt("key_classical_nowplaying_style", 0);
    }
    public void setClassicalNowPlayingStyle(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_classical_nowplaying_style", value);
        editor.apply();
    }
    public boolean isPlayingState() {
        return prefs.getBoolean("key_playing_state", false);
    }

    public void setPlayingState(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_playing_state", value);
        editor.apply();
    }

    /**
     * Only read in this class, so the value comes from whatever else writes "toggle_artist_grid"
     * to the same preferences, and is false until then.
     */
    public boolean isArtistGrid() {
        return prefs.getBoolean("toggle_artist_grid", false);
    }
    /**
     * Writes "key_pause", which no getter in this class reads.
     */
    public void setPause(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_pause", value);
        editor.apply();
    }
    /**
     * Read-only here like isArtistGrid, but its default is true.
     */
    public boolean isAlbumGrid() {
        return prefs.getBoolean("toggle_album_grid", true);
    }

    /**
     * Shared write path used only by the three sort-order setters; the other setters repeat the
     * same edit, put and apply steps inline.
     */
    private void putStringPref(final String key, final String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public final String getGalleryImage() {
        return prefs.getString("key_gallery_image", "");
    }
    /**
     * Under putString's rules a null value removes the key, so getGalleryImage then returns ""
     * again; the same holds for the title and artist strings.
     */
    public void setGalleryImage(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_gallery_image", value);
        editor.apply();
    }
    public final String getPlayingTitle() {
        return prefs.getString("key_playing_title", "");
    }
    public void setPlayingTitle(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_playing_title", value);
        editor.apply();
    }
    public final String getPlayingArtist() {
        return prefs.getString("key_playing_artist", "");
    }
    public void setPlayingArtist(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_playing_artist", value);
        editor.apply();
    }

    /**
     * Sort orders are kept as strings in the same form as the MediaStore DEFAULT_SORT_ORDER
     * constants used as defaults; the setters store the caller's string without checking it.
     */
    public final String getArtistSortOrder() {
        return prefs.getString("artist_sort_order", MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
    }
    public void setArtistSortOrder(String value) {
        putStringPref("artist_sort_order", value);
    }
    public final String getArtistSongSortOrder() {
        return prefs.getString("artist_song_sort_order", MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    public final String getAlbumSortOrder() {
        return prefs.getString("album_sort_order", MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
    }
    public void setAlbumSortOrder(String value) {
        putStringPref("album_sort_order", value);
    }

    /**
     * The default orders by track and then by title_key when tracks tie; unlike the other sort
     * orders it is not a MediaStore constant.
     */
    public final String getAlbumSongSortOrder() {
        return prefs.getString("album_song_sort_order", "track, title_key");
    }

    public final String getSongSortOrder() {
        return prefs.getString("song_sort_order", MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    public void setSongSortOrder(String value) {
        putStringPref("song_sort_order", value);
    }


    public boolean isXposedTrackSelector() {
        return prefs.getBoolean("toggle_xposed_trackselector", false);
    }

    public int getFolderSortOrder() {
        return prefs.getInt("folder_sort_order", 1);
    }

    public void setFolderSortOrder(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("folder_sort_order", value);
        editor.apply();
    }

    /**
     * MediaUtils.openNowPlaying treats 1, the default, as choosing between the two newer screens,
     * and any other value as NowPlayingActivity.
     */
    public int getNewStyleSetting() {
        return prefs.getInt("key_new_style_setting", 1);
    }
    public void setNewStyleSetting(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_new_style_setting", value);
        editor.apply();
    }

    public boolean isUseAlbumCoverBg() {
        return prefs.getBoolean("key_use_album_cover_bg", true);
    }
    public void setUseAlbumCoverBg(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_use_album_cover_bg", value);
        editor.apply();
    }
    public int getBackground() {
        return prefs.getInt("key_bg", 1);
    }
    public void setBackground(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_bg", value);
        editor.apply();
    }

    /**
     * Reading a key that was written with another type throws ClassCastException, as with every
     * typed getter here; 1f when unset.
     */
    public float getMusicSpeed() {
        return prefs.getFloat("key_speed_music", 1f);
    }
    public void setMusicSpeed(float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("key_speed_music", value);
        editor.apply();
    }
    public int getThemeSetting() {
        return prefs.getInt("key_theme_setting", 2);
    }
    public void setThemeSetting(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_theme_setting", value);
        editor.apply();
    }

    public boolean isShowAutoPlaylist() {
        return prefs.getBoolean("toggle_show_auto_playlist", false);
    }
    public void setShowAutoPlaylist(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("toggle_show_auto_playlist", value);
        editor.apply();
    }
    public boolean isAlbumScreenLock() {
        return prefs.getBoolean("key_album_screen_lock", false);
    }

    public void setAlbumScreenLock(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_album_screen_lock", value);
        editor.apply();
    }
    public boolean isForceNext() {
        return prefs.getBoolean("key_force_next", false);
    }

    public void setForceNext(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_force_next", value);
        editor.apply();
    }



    /**
     * Stored under "key_laugh_count" as the key stands; renaming the key would make existing
     * stored counts read as 0.
     */
    public int getLaunchCount() {
        return prefs.getInt("key_laugh_count", 0);
    }

    public void setLaunchCount(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_laugh_count", value);
        editor.apply();
    }

    public int getBlurLevel() {
        return prefs.getInt("key_blur_level", 11);
    }
    public void setBlurLevel(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_blur_level", value);
        editor.apply();
    }

    /**
     * "KEY_EQUALIZER" and "key_equalizer_system" are different keys, so isEqualizer and
     * isSystemEqualizer are independent flags.
     */
    public boolean isEqualizer() {
        return prefs.getBoolean("KEY_EQUALIZER", false);
    }

    public void setEqualizer(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_EQUALIZER", value);
        editor.apply();
    }

    /**
     * Both alarm values are longs defaulting to 0 and stored exactly as passed.
     */
    public long getAlarmSetting() {
        return prefs.getLong("key_alarm_setting", 0);
    }

    public void setAlarmSetting(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("key_alarm_setting", value);
        editor.apply();
    }

    public long getAlarmStartSetting() {
        return prefs.getLong("key_alarm_start_setting", 0);
    }
    public void setAlarmStartSetting(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("key_alarm_start_setting", value);
        editor.apply();
    }

    /**
     * -1 until setPlayingId is first called.
     */
    public long getPlayingId() {
        return prefs.getLong("key_playing_id", -1);
    }

    public void setPlayingId(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("key_playing_id", value);
        editor.apply();
    }
    /**
     * Read-only here, 0 when never written.
     */
    public long getLastAddedCutoff() {
        return prefs.getLong("last_added_cutoff", 0);
    }
}
