/*
 * Drives the equalizer screen under Robolectric against a simulated device whose equalizer, bass
 * boost and virtualizer are replaced by the nested shadows. Each shadow constructor records the
 * effect and its audio session in OPENED before running the real constructor, so tests can find
 * the exact instances the screen created. DeviceEqualizer answers the effect's parameter queries
 * with five bands, a level range and two presets from PRESETS. setUp registers the three effect
 * types and a spinner mode; each test then opens the screen through openEqualizer, clicks or
 * touches its views and reads the effects back.
 */
package com.galrinix.musicplayer.EqualizerPro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.galrinix.musicplayer.Activity.MainActivity;
import com.galrinix.musicplayer.Activity.NewSettingActivity;
import com.galrinix.musicplayer.Device;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static com.galrinix.musicplayer.Device.idle;
import static com.galrinix.musicplayer.Device.launch;
import static com.galrinix.musicplayer.Device.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerTest.DeviceEqualizer.class, EqualizerTest.DeviceBassBoost.class,
        EqualizerTest.DeviceVirtualizer.class})
public class EqualizerTest {

    // View ids of the five band seek bars, indexed by band number, so BANDS[b] is the bar for band
    // b.
    static final int[] BANDS = {R.id.EqBand0SeekBar, R.id.EqBand1SeekBar, R.id.EqBand2SeekBar,
            R.id.EqBand3SeekBar, R.id.EqBand4SeekBar};
    // Band levels in millibels for preset 0 (Normal) and preset 1 (Rock), one column per band;
    // DeviceEqualizer serves these rows as the device's band levels.
    static final short[][] PRESETS = {{300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}};

    /** The effects the device opened and their sessions (Robolectric's shadow records none on SDK 35). */
    static final Map<AudioEffect, Integer> OPENED = new LinkedHashMap<>();

    // Every shadow constructor funnels through here, so the map is filled in the order the screen
    // creates effects. The LinkedHashMap keeps that order, which makes effect() return the first
    // instance of a type.
    static void open(Class<? extends AudioEffect> type, AudioEffect effect, int priority, int session) {
        OPENED.put(effect, session);
        // Runs the real AudioEffect constructor with the same priority and session, so the effect
        // behaves as usual once it has been recorded.
        Shadow.invokeConstructor(type, effect, ClassParameter.from(int.class, priority),
                ClassParameter.from(int.class, session));
    }

    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        @RealObject
        BassBoost effect;

        @Implementation
        protected void __constructor__(int priority, int session) {
            open(BassBoost.class, effect, priority, session);
        }
    }

    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends ShadowAudioEffect {
        @RealObject
        Virtualizer effect;

        @Implementation
        protected void __constructor__(int priority, int session) {
            open(Virtualizer.class, effect, priority, session);
        }
    }

    /** The device's equalizer: five bands of -15..+15 dB and two presets, Normal and Rock. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @RealObject
        Equalizer equalizer;

        @Implementation
        protected void __constructor__(int priority, int session) {
            open(Equalizer.class, equalizer, priority, session);
        }

        /**
         * Decodes a parameter key as the effect code in its first int and, when the key is at
         * least eight bytes long, a band or preset index in its second int. Codes it doesn't know
         * go to ShadowEqualizer's defaults.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // The key is duplicated so that reading it leaves the caller's buffer position
            // untouched, and it is read in native order because that is how AudioEffect packs
            // keys.
            ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
            int arg = k.limit() >= 8 ? k.getInt(4) : 0;
            byte[] value;
            switch (k.getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    // Minimum then maximum level, each as a short in millibels: -1500 and +1500,
                    // the -15..+15 dB range of the Javadoc.
                    value = AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500),
                            AudioEffect.shortToByteArray((short) 1500));
                    break;
                case Equalizer.PARAM_CENTER_FREQ:
                    // Center frequencies indexed by band in milliHertz, the unit Equalizer uses,
                    // so band 0 is 60 Hz; a band index above 4 would throw.
                    value = AudioEffect.intToByteArray(new int[]{60000, 230000, 910000, 3600000, 14000000}[arg]);
                    break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    value = AudioEffect.shortToByteArray((short) 2);
                    break;
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // The trailing zero byte ends the name, as Equalizer reads a preset name up to
                    // its first zero byte.
                    value = (arg == 0 ? "Normal\0" : "Rock\0").getBytes();
                    break;
                case Equalizer.PARAM_CURRENT_PRESET:
                    value = AudioEffect.shortToByteArray((short) 0);
                    break;
                case Equalizer.PARAM_BAND_LEVEL:
                    // Band level b is taken from the PRESETS row chosen by the equalizer's current
                    // preset, so with preset 1 band 2 reports -100.
                    value = AudioEffect.shortToByteArray(PRESETS[equalizer.getCurrentPreset()][arg]);
                    break;
                default:
                    return super.getDefaultParameter(key);
            }
            return Optional.of(ByteBuffer.wrap(value));
        }
    }

    private Application app;
    private EqualizerActivity screen;
    private Equalizer equalizer;

    @Before
    public void setUp() throws Exception {
        // OPENED is static and outlives a test, so it is emptied before the screen opens its
        // effects again.
        OPENED.clear();
        // a spinner reports a new selection after layout, as on a device, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_EQUALIZER,
                AudioEffect.EFFECT_TYPE_BASS_BOOST, AudioEffect.EFFECT_TYPE_VIRTUALIZER}) {
            // Declares each effect type as present on the device, so the app's queries for
            // available effects find all three; the UUID strings are generated each time and carry
            // no meaning.
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(),
                    UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "effect", "device"));
        }
    }

    @After
    public void tearDown() {
        // Clears the spinner setting so that tests running later in the same JVM get the default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** From the start screen's menu; Android creates the equalizer service when the screen binds it. */
    private void openEqualizer() throws Exception {
        // The binding must be registered before the menu click, because the equalizer screen binds
        // the service as it opens and receives the binder of the service created here.
        MainActivity main = (MainActivity) launch();
        Intent intent = new Intent(app, EqualizerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EqualizerService.class),
                Robolectric.buildService(EqualizerService.class, intent).create().get().onBind(intent));
        shadowOf(main).clickMenuItem(R.id.action_equalizer);
        screen = (EqualizerActivity) next().get();
        // Only valid after the screen has opened: the effect lookup throws if no equalizer has
        // been recorded yet.
        equalizer = effect(Equalizer.class);
    }

    private static <T extends AudioEffect> T effect(Class<T> type) {
        for (AudioEffect effect : OPENED.keySet()) {
            if (type.isInstance(effect)) {
                return type.cast(effect);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void switchOn(boolean on) {
        // The switch toggles on each click, so callers pass the state they expect after this
        // click, beginning with true from the off state.
        View onOff = screen.findViewById(R.id.mySwitch);
        onOff.performClick();
        idle(200);
        assertEquals(on, equalizer.getEnabled());
    }

    /** A finger put down on the bar at its far end and lifted. */
    private void touch(int id, boolean end) {
        View bar = screen.findViewById(id);
        // x is the bar's width when end is true and 0 otherwise, so false puts the finger at the
        // bar's near end. The same point is used for down and up, which makes the bar jump to its
        // maximum or minimum.
        float x = end ? bar.getWidth() : 0;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle(200);
    }

    private List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Drains Robolectric's queue of started or stopped service intents, so a second call
        // returns only the intents sent after the first call.
        while ((intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void switchTurnsTheEffectsOnForThePlaybackSessionAndOff() throws Exception {
        openEqualizer();
        int session = PlaybackController.getAudioSessionId();
        // The screen opens exactly three effects (equalizer, bass boost, virtualizer), all on the
        // session the playback controller reports.
        assertEquals(3, OPENED.size());
        for (int opened : OPENED.values()) {
            assertEquals(session, opened);
        }
        assertFalse(equalizer.getEnabled());
        switchOn(true);
        // started, so the effects stay when the screen goes
        assertTrue(services(true).contains(EqualizerService.class.getName()));
        switchOn(false);
        // Switching off stops the service again.
        assertTrue(services(false).contains(EqualizerService.class.getName()));
    }

    @Test
    public void choosingAPresetSetsTheBandLevels() throws Exception {
        openEqualizer();
        Spinner presets = (Spinner) screen.findViewById(R.id.eqSpinner);
        // Three entries: the two device presets and one more, which is selected when a band is
        // moved by hand.
        assertEquals(3, presets.getCount());
        assertEquals("Rock", presets.getItemAtPosition(1));
        // The equalizer is switched on before a preset is chosen.
        switchOn(true);
        presets.setSelection(1);
        idle(200);
        for (short band = 0; band < 5; band++) {
            assertEquals(PRESETS[1][band], equalizer.getBandLevel(band));
            SeekBar bar = (SeekBar) screen.findViewById(BANDS[band]);
            // A bar runs 0..30 in whole dB with 15 at 0 dB, so the level divided by 100 is added
            // to 15; Rock's band 2 is -100 and gives 15 - 1 = 14, and band 0 is 500 and gives 20.
            assertEquals(15 + PRESETS[1][band] / 100, bar.getProgress());
        }
        presets.setSelection(0);
        idle(200);
        // Choosing Normal again brings band 0 back to 300.
        assertEquals(PRESETS[0][0], equalizer.getBandLevel((short) 0));
    }

    @Test
    public void bandBassBoostAndVirtualizerReachTheEffects() throws Exception {
        openEqualizer();
        switchOn(true);
        touch(R.id.EqBand2SeekBar, true);
        // The far end of a band bar gives the top of the range, 1500, and the other bands keep
        // Normal's levels.
        assertEquals(1500, equalizer.getBandLevel((short) 2));
        assertEquals(PRESETS[0][0], equalizer.getBandLevel((short) 0));
        // A hand-set band moves the spinner to its third entry, index 2.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.eqSpinner)).getSelectedItemPosition());

        BassBoost bass = effect(BassBoost.class);
        Virtualizer virtualizer = effect(Virtualizer.class);
        assertFalse(bass.getEnabled());
        touch(R.id.bb_strength, true);
        assertTrue(bass.getEnabled());
        // The far end gives 1000, the top of the 0..1000 strength scale, and moving the bar is
        // what turns bass boost on.
        assertEquals(1000, bass.getRoundedStrength());
        touch(R.id.virtualizer_strength, true);
        assertTrue(virtualizer.getEnabled());
        assertEquals(1000, virtualizer.getRoundedStrength());
        // Moving the bar back to 0 turns bass boost off again.
        touch(R.id.bb_strength, false);
        assertFalse(bass.getEnabled());
    }

    @Test
    public void volumeBarMovesTheMusicStream() throws Exception {
        openEqualizer();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        touch(R.id.seek_bar_volume, true);
        // The bar's two ends map to volume 0 and to the music stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(R.id.seek_bar_volume, false);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void systemChoiceSendsTheSessionToTheSystemPanel() throws Exception {
        MainActivity main = (MainActivity) launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        NewSettingActivity settings = (NewSettingActivity) next().get();
        ((Spinner) settings.findViewById(R.id.spinnerEqualizer)).setSelection(1);
        idle(200);
        settings.onBackPressed();
        shadowOf(main).clickMenuItem(R.id.action_equalizer);
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals(PlaybackController.getAudioSessionId(), panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        // A session of 0 would be valid as an extra, so this check makes sure a real playback
        // session was sent.
        assertTrue(PlaybackController.getAudioSessionId() != 0);
    }
}
