/*
 * Creates the three audio effects on one audio session and keeps them in step with the shared
 * preferences. A component can start it with the session id as an intent extra, which reopens the
 * effects on a new session and reapplies the settings. It can also bind through LocalBinder and
 * call applySettings() after changing a value. The device description is written each time the
 * equalizer is created, before the first applySettings(), so the preset and band keys match the
 * current device.
 */
package com.galrinix.musicplayer.EqualizerPro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.helper.AppPreferences;

/**
 * Holds the equalizer, bass boost and virtualizer on the playback session. On creation it
 * describes the device's equalizer in the "equalizer.*" keys EqualizerActivity reads; applySettings()
 * puts the "audiofx.*" keys the screen writes on the effects while AppPreferences.isEqualizer() is on.
 * Enabling starts it, so the effects outlive the screen; disabling stops it.
 */
public class EqualizerService extends Service {

    /**
     * Returned from onBind so that a component in the same process can reach this instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    private SharedPreferences preferences;
    /**
     * The session the effects are attached to; onStartCommand compares against it to decide
     * whether to rebuild them.
     */
    private int sessionId;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;

    public class LocalBinder extends Binder {
        public EqualizerService getService() {
            return EqualizerService.this;
        }
    }

    /**
     * Passing false does nothing, because stopping is left to setDisabled. Starting a service that
     * is already running only delivers another onStartCommand.
     */
    public static void setEnabled(Context context, boolean enabled, int sessionId) {
        if (enabled) {
            Intent intent = new Intent(context, EqualizerService.class);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
            context.startService(intent);
        }
    }

    /**
     * Passing true stops the service, and its onDestroy releases the effects.
     */
    public static void setDisabled(Context context, boolean disabled, int sessionId) {
        if (disabled) {
            context.stopService(new Intent(context, EqualizerService.class));
        }
    }

    /**
     * For 5 bands this gives "0;0;0;0;0", a flat curve.
     */
    public static String getDefaultBandValues(int bands) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bands; i++) {
            builder.append(i == 0 ? "0" : ";0");
        }
        return builder.toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the playback session as read through PlaybackController at creation; a later start
        // with another session replaces the effects.
        openEffects(PlaybackController.getAudioSessionId());
        // switched on in an earlier run: keep the effects when the screen unbinds
        if (AppPreferences.getInstance(this).isEqualizer()) {
            // This sends an intent to itself, so onStartCommand runs with the same session and
            // only reapplies the settings.
            setEnabled(this, true, sessionId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the extra keeps the current session.
        int session = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
        if (session != sessionId) {
            releaseEffects();
            openEffects(session);
        }
        applySettings();
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releaseEffects();
        super.onDestroy();
    }

    /**
     * An effect the device does not offer stays null; the screen hides its controls.
     */
    private void openEffects(int session) {
        // Recorded first, so the id is kept even when every effect below fails to open.
        sessionId = session;
        try {
            equalizer = new Equalizer(0, session);
            // Runs only when the equalizer was created, so on a device where creation fails the
            // equalizer.* keys keep whatever was stored before.
            saveEqualizerInfo();
        } catch (RuntimeException e) {
            Log.w("EqualizerService", "no equalizer", e);
        }
        try {
            bassBoost = new BassBoost(0, session);
        } catch (RuntimeException e) {
            Log.w("EqualizerService", "no bass boost", e);
        }
        try {
            virtualizer = new Virtualizer(0, session);
        } catch (RuntimeException e) {
            Log.w("EqualizerService", "no virtualizer", e);
        }
        applySettings();
    }

    private void releaseEffects() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
    }

    /**
     * Bands, centre frequencies (mHz) and each preset's levels (mB) are ';'-separated, preset
     * names '|'-separated. Reading a preset's levels selects it; applySettings() sets them back.
     */
    private void saveEqualizerInfo() {
        short bands = equalizer.getNumberOfBands();
        short[] range = equalizer.getBandLevelRange();
        short presets = equalizer.getNumberOfPresets();
        StringBuilder freqs = new StringBuilder();
        for (short band = 0; band < bands; band++) {
            freqs.append(band == 0 ? "" : ";").append(equalizer.getCenterFreq(band));
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("equalizer.number_of_bands", String.valueOf(bands));
        editor.putString("equalizer.center_freqs", freqs.toString());
        // Two numbers, the minimum and then the maximum, for example "-1500;1500".
        editor.putString("equalizer.band_level_range", range[0] + ";" + range[1]);
        editor.putString("equalizer.number_of_presets", String.valueOf(presets));
        StringBuilder names = new StringBuilder();
        for (short preset = 0; preset < presets; preset++) {
            names.append(preset == 0 ? "" : "|").append(equalizer.getPresetName(preset));
            equalizer.usePreset(preset);
            StringBuilder levels = new StringBuilder();
            for (short band = 0; band < bands; band++) {
                levels.append(band == 0 ? "" : ";").append(equalizer.getBandLevel(band));
            }
            editor.putString("equalizer.preset." + preset, levels.toString());
        }
        editor.putString("equalizer.preset_names", names.toString());
        // apply() writes in the background: the values are visible to this process at once but
        // reach disk later.
        editor.apply();
    }

    /**
     * Levels may be stored as floats ("500.0") by the screen's copy to the custom preset.
     */
    public void applySettings() {
        boolean on = AppPreferences.getInstance(this).isEqualizer();
        if (equalizer != null) {
            if (on) {
                short bands = equalizer.getNumberOfBands();
                // Without a stored curve, every band is set to 0.
                String[] levels = preferences.getString("audiofx.eq.bandlevels",
                        getDefaultBandValues(bands)).split(";");
                // Stops at the shorter of the two lists, so 3 stored levels on a 5-band equalizer
                // set only the first 3 bands.
                for (short band = 0; band < bands && band < levels.length; band++) {
                    // Parsing as a float and then casting truncates toward zero: "500.0" sets 500
                    // and "-120.7" sets -120.
                    equalizer.setBandLevel(band, (short) Float.parseFloat(levels[band]));
                }
            }
            // Called in both states, so turning the master switch off disables the equalizer and
            // leaves its band levels as they were.
            equalizer.setEnabled(on);
        }
        if (bassBoost != null) {
            if (on) {
                bassBoost.setStrength(Short.parseShort(preferences.getString("audiofx.bass.strength", "0")));
            }
            // The effect needs both the master switch and its own switch; the strength above is
            // written only while the master switch is on.
            bassBoost.setEnabled(on && preferences.getBoolean("audiofx.bass.enable", false));
        }
        if (virtualizer != null) {
            if (on) {
                virtualizer.setStrength(Short.parseShort(preferences.getString("audiofx.virtualizer.strength", "0")));
            }
            virtualizer.setEnabled(on && preferences.getBoolean("audiofx.virtualizer.enable", false));
        }
    }
}
