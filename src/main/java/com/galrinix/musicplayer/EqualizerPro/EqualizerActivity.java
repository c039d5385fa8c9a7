/*
 * Runs the equalizer screen: it checks which audio effects the device reports, shows up to six
 * band sliders plus bass-boost, virtualizer and volume sliders, and writes each change to the
 * default SharedPreferences under audiofx.* keys. Changes take effect by posting message 1 to
 * EqualizerHandler, either at once or through scheduleUpdate's 100 ms debounce; the handler then
 * calls applySettings() on the bound EqualizerService. refreshState copies the stored values back
 * into the widgets when the service connects and on each resume. Preset tracking relies on
 * selectedPreset and customPresetIndex, and loadPresetList always puts the custom entry in the
 * last spinner slot.
 */
package com.galrinix.musicplayer.EqualizerPro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.playback.Player;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;
import java.util.UUID;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class EqualizerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, ListenerManager.Listener {

    /**
     * Spinner position of the active preset; compared with customPresetIndex to decide whether
     * slider moves edit the custom levels or first fork the current preset into custom.
     */
    int selectedPreset;
    FontArrayAdapter presetAdapter;

    SharedPreferences preferences;
    public EqualizerService service;
    /**
     * Set in onCreate from AudioEffect.queryEffects(); when false the band sliders are never
     * refreshed from preferences.
     */
    private boolean hasEqualizer;

    // audio effects
    private boolean hasBassBoost;
    private boolean hasVirtualizer;
    // root layout, also holds the blurred background
    ScrollView rootLayout;

    @BindView(R.id.eqSpinner)
    Spinner spinner;

    @BindView(R.id.eqContainer)
    View eqContainer;

    @BindView(R.id.bb_strength)
    SizableSeekBar baseBoostSeekbar;
    @BindView(R.id.virtualizer_strength)
    SizableSeekBar virtualizerSeekbar;

    Unbinder unbinder;

    // go-back button
    MaterialIconView backButton;

    /**
     * Once bound, the service is stored and the widgets are resynced, because the handler skips
     * applySettings() while service is null.
     */
    private ServiceConnection serviceConnection=new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder){
            service=((EqualizerService.LocalBinder)binder).getService();
            refreshState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
            service=null;
        }
    };

    // number of bands shown
    private int bandCount;
    // ids of each band's top label and seekbar
    static final int[][] bandTopIds={
        {R.id.EqBand0TopTextView,R.id.EqBand0SeekBar},
        {R.id.EqBand1TopTextView,R.id.EqBand1SeekBar},
        {R.id.EqBand2TopTextView,R.id.EqBand2SeekBar},
        {R.id.EqBand3TopTextView,R.id.EqBand3SeekBar},
        {R.id.EqBand4TopTextView,R.id.EqBand4SeekBar},
        {R.id.EqBand5TopTextView,R.id.EqBand5SeekBar}
    };

    /**
     * Left and right label ids for each band, made visible together with the band's slider.
     */
    private static final int[][] bandLabelIds={
        {R.id.EqBand0LeftTextView,R.id.EqBand0RightTextView},
        {R.id.EqBand1LeftTextView,R.id.EqBand1RightTextView},
        {R.id.EqBand2LeftTextView,R.id.EqBand2RightTextView},
        {R.id.EqBand3LeftTextView,R.id.EqBand3RightTextView},
        {R.id.EqBand4LeftTextView,R.id.EqBand4RightTextView},
        {R.id.EqBand5LeftTextView,R.id.EqBand5RightTextView}
    };

    // index of the custom preset in the spinner
    int customPresetIndex=1;
    /**
     * Six slots, one per row of bandTopIds; only the first bandCount are filled in onCreate.
     */
    private final SizableSeekBar[] bandSeekbars=new SizableSeekBar[6];
    private String[] presetNames; // preset list
    private StringBuilder formatBuilder=new StringBuilder();
    /**
     * Shares formatBuilder so formatText can reset and reuse one buffer for every label.
     */
    private Formatter formatter=new Formatter(formatBuilder,Locale.getDefault());
    // equalizer handler
    EqualizerHandler handler=new EqualizerHandler(this);
    /**
     * Holds the activity weakly, so a queued or delayed message does not keep a finished activity
     * reachable; a message that arrives after collection is logged and dropped.
     */
    private static class EqualizerHandler extends Handler{

        // reference to the activity
            private final WeakReference<EqualizerActivity> activityRef;

            public EqualizerHandler(EqualizerActivity activity){
                this.activityRef=new WeakReference<EqualizerActivity>(activity);
            }

            @Override
            public void handleMessage(Message msg){
                EqualizerActivity activity=activityRef.get();
                if(activity==null){
                    Log.w("EqualizerFragment","Active null");
                    return;
                }
                super.handleMessage(msg);
                // Message 1 is the only action: it applies the current settings through the
                // service.
                switch (msg.what){
                    case 1:
                        // apply current settings
                        if(activity.service!=null){
                            activity.service.applySettings();
                        }else{
                            Log.w("EqualizerFragment","Service null");
                        }
                        break;
                    default:
                        break;
                }
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        // volume seekbar
        volumeSeekbar = (SizableSeekBar) findViewById(R.id.seek_bar_volume);
        if(volumeSeekbar!=null) {
            // getMaxVolume returns -1 when the AudioManager query throws; the slider then keeps
            // its layout defaults.
            if(this.getMaxVolume()!=-1){
                volumeSeekbar.setMax(this.getMaxVolume());
                volumeSeekbar.setProgress(this.getCurrentVolume());
            }
        }
        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change sets the music stream volume, including changes made in
                // code, because fromUser is not checked here.
                EqualizerActivity.this.setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // NoClassDefFoundError is caught so that a platform without the audiofx classes leaves all
        // three has* flags false and the matching controls unconfigured.
        try{
            AudioEffect.Descriptor[] effects=AudioEffect.queryEffects();
            if(effects!=null&&effects.length!=0){
                for(AudioEffect.Descriptor effect:effects){
                    // Each descriptor is compared against three fixed effect type UUIDs, and each
                    // match sets one has* flag; descriptors of other types are ignored.
                    if(effect.type.equals(UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b"))){
                        hasEqualizer=true;
                   
                    }else if(effect.type.equals(UUID.fromString("0634f220-ddd4-11db-a0fc-0002a5d5c51b"))){
                        hasBassBoost=true;
                 
                    }else if(effect.type.equals(UUID.fromString("37cc2c00-dddd-11db-8577-0002a5d5c51b"))){
                        hasVirtualizer=true;
                   
                }
            }
          }
        }catch (NoClassDefFoundError e){
        }

        //Background Blurring Image
        rootLayout = (ScrollView)findViewById(R.id.root_layout);
        // A cover drawable already held by Player is used as is; otherwise the placeholder art is
        // loaded and blurred asynchronously.
        if(Player.getInstance().coverDrawable != null){
            rootLayout.setBackground(Player.getInstance().coverDrawable);
        }else{
            loadBackground(Player.getInstance().placeholderArt);
        }

        //Handle backbutton
        backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run after setContentView and before the spinner, eqContainer or effect seekbars are
        // used below, since ButterKnife fills those fields here.
        unbinder = ButterKnife.bind(this,findViewById(android.R.id.content).getRootView());
        //Add listener in switch button (enable/disable equalizer)
        Switch switchButton = (Switch)findViewById(R.id.mySwitch);
        switchButton.setChecked(AppPreferences.getInstance(this).isEqualizer());
        switchButton.setOnCheckedChangeListener(this);

        new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        // select preset spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                // Selecting an entry stores it, copies that preset's levels into the active levels
                // key, refreshes the widgets and schedules an apply.
                selectedPreset=position;selectPreset(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });
        loadPresetList();
        // selectedPreset is still 0 here, so this selects the first entry whenever the list is not
        // empty.
        if(presetAdapter!=null&&presetAdapter.getCount()>selectedPreset){
            spinner.setSelection(selectedPreset);
        }
        // Band count comes from preferences as a string, defaulting to "5"; it also sizes the
        // default band strings used further down.
        bandCount=Integer.parseInt(preferences.getString("equalizer.number_of_bands","5"));

        // seekbar
        int[] freqBands=getCenterFrequencies();
        int[] limits=getBandLevelRange();
        for(int band=0;band<bandCount;band++){
            // Integer division happens before the float conversion, so 910000 becomes 910 and the
            // label reads "910 Hz"; 14000000 gives 14000, which is then divided again to show "14
            // kHz".
            float freqHertz=freqBands[band]/1000;
            String unitPrefix="";
            if(freqHertz>=1000){
                freqHertz/=1000;
                unitPrefix="k";
            }
            eqContainer.findViewById(bandTopIds[band][0]).setVisibility(View.VISIBLE);
            eqContainer.findViewById(bandLabelIds[band][0]).setVisibility(View.VISIBLE);
            eqContainer.findViewById(bandTopIds[band][1]).setVisibility(View.VISIBLE);
            eqContainer.findViewById(bandLabelIds[band][1]).setVisibility(View.VISIBLE);
            ((TextView)eqContainer.findViewById(bandTopIds[band][0])).
                    setText(formatText("%.0f ",freqHertz)+unitPrefix+"Hz");
            bandSeekbars[band]=(SizableSeekBar)eqContainer.findViewById(bandTopIds[band][1]);
            // The slider counts in steps of 100 level units: with the default range -1500..1500
            // the max is 15 - (-15) = 30, and progress 15 is the flat middle.
            bandSeekbars[band].setMax(limits[1]/100-limits[0]/100);
            bandSeekbars[band].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
                    // Only user drags are handled, so setProgress calls from applySavedBandLevels
                    // do not write back into preferences.
                    if(fromUser){
                        int bandId=seekBar.getId();
                        int band=0;
                        for(int i=0;i<bandTopIds.length;i++){
                            if(bandTopIds[i][1]==bandId){band=i;}
                        }
                        // Moving a slider while a built-in preset is active first copies all
                        // slider positions (including the new one) into the custom levels, then
                        // switches the spinner to custom, which runs selectPreset and loads those
                        // copied levels.
                        if(selectedPreset!=customPresetIndex){
                            copyPresetToCustom();
                            if(presetAdapter!=null&&presetAdapter.getCount()>customPresetIndex){
                                spinner.setSelection(customPresetIndex);
                            }
                        }else{
                            // Converts slider steps back to level units: progress 18 with min
                            // -1500 gives 18*100 - 1500 = 300.
                            int value=progress*100+getBandLevelRange()[0];
                            saveBandLevel(band,value);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar sb){
                }

                public void onStopTrackingTouch(SeekBar sb){
                    // Releasing a band slider applies at once, without the 100 ms delay.
                    handler.sendEmptyMessage(1);
                }
            });
        }

        // bb and virtualizer
        if(hasBassBoost){
            // Strength is stored as a string from 0 to 1000 under audiofx.bass.strength, and each
            // drag also marks the effect enabled.
            baseBoostSeekbar.setMax(1000);
            baseBoostSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
                    if(fromUser){
                        preferences.edit().putBoolean("audiofx.bass.enable",true).apply();
                        preferences.edit().putString("audiofx.bass.strength",String.valueOf(progress)).apply();
                        handler.sendEmptyMessage(1);
                    }
                }

                public void onStartTrackingTouch(SeekBar sb){
                    // Touching the slider at zero enables the effect; releasing it at zero
                    // disables it again, so a tap that leaves it at 0 ends with the effect off.
                    if(sb.getProgress()==0){
                        preferences.edit().putBoolean("audiofx.bass.enable",true).apply();
                        handler.sendEmptyMessage(1);
                    }
                }

                public void onStopTrackingTouch(SeekBar sb){
                    if(sb.getProgress()==0){
                        preferences.edit().putBoolean("audiofx.bass.enable",false).apply();
                        handler.sendEmptyMessage(1);
                    }
                }
            });
        }
        if(hasVirtualizer){
            // Same scheme as bass boost, using the audiofx.virtualizer.* keys.
            virtualizerSeekbar.setMax(1000);
            virtualizerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
                    if(fromUser){
                        preferences.edit().putBoolean("audiofx.virtualizer.enable",true).apply();
                        preferences.edit().putString("audiofx.virtualizer.strength",String.valueOf(progress)).apply();
                        handler.sendEmptyMessage(1);
                    }
                }
                public void onStartTrackingTouch(SeekBar sb){
                    if(sb.getProgress()==0){
                        preferences.edit().putBoolean("audiofx.virtualizer.enable",true).apply();
                        handler.sendEmptyMessage(1);
                    }
                }
                public void onStopTrackingTouch(SeekBar sb){
                    if(sb.getProgress()==0){
                        preferences.edit().putBoolean("audiofx.virtualizer.enable",false).apply();
                        handler.sendEmptyMessage(1);
                    }
                }
            });
        }
        // bind to the service
        bindService(new Intent(this,EqualizerService.class),serviceConnection,BIND_AUTO_CREATE);
    }

    @Override
    public void onCheckedChanged(CompoundButton switchButton, boolean checked) {
        // Both calls receive the current playback session id; the new switch state is also saved
        // in AppPreferences, and an apply is scheduled.
        EqualizerService.setDisabled(this,!checked, PlaybackController.getAudioSessionId());
        EqualizerService.setEnabled(this,checked,PlaybackController.getAudioSessionId());
        AppPreferences.getInstance(this).setEqualizer(checked);
        scheduleUpdate();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered only while visible; onPause removes it.
        ListenerManager.getInstance().addListener(this);
        // Resync on resume so values changed while paused are shown.
        refreshState();
    }

    @Override
    public void onPause(){
        ListenerManager.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(serviceConnection!=null){unbindService(serviceConnection);}
        // Clears the ButterKnife fields; the binding throws if unbind runs twice.
        unbinder.unbind();
    }

    void selectPreset(int position){
        selectedPreset=position;
        preferences.edit().putString("audiofx.eq.preset",String.valueOf(position)).apply();
        // The custom preset reads its own key; other presets read equalizer.preset.<position>;
        // both fall back to EqualizerService's default band string.
        String savedLevels=(position==customPresetIndex)?
            preferences.getString("audiofx.eq.bandlevels.custom",EqualizerService.getDefaultBandValues(bandCount)):
            preferences.getString("equalizer.preset."+position,EqualizerService.getDefaultBandValues(bandCount));
        preferences.edit().putString("audiofx.eq.bandlevels",savedLevels).apply();
        refreshState();
        scheduleUpdate();
    }

    /**
     * Rebuilds the preset list first so customPresetIndex is current before band levels are chosen
     * by selectedPreset; bass and virtualizer strengths default to 0.
     */
    void refreshState(){
        loadPresetList();
        if(hasEqualizer){applySavedBandLevels();}
        if(hasBassBoost){
            baseBoostSeekbar.setProgress(Integer.valueOf(preferences.
                    getString("audiofx.bass.strength","0")));
        }
        if(hasVirtualizer){
            virtualizerSeekbar.setProgress(Integer.valueOf(preferences.
                    getString("audiofx.virtualizer.strength","0")));
        }
        if(hasEqualizer){
            String defValue=String.valueOf(bandCount);
            // The stored preset index replaces selectedPreset; setSelection fires onItemSelected
            // only when the position actually changes.
            selectedPreset=Integer.valueOf(preferences.getString("audiofx.eq.preset",defValue));
            if(presetAdapter!=null&&presetAdapter.getCount()>selectedPreset){
                spinner.setSelection(selectedPreset);
            }
        }
    }

    /**
     * Stored levels are level units; dividing by 100 and adding -min/100 gives slider steps, for
     * example "300" with min -1500: 3 + 15 = 18.
     */
    private void applySavedBandLevels(){
        if(selectedPreset==customPresetIndex){
            String savedLevels=preferences.getString("audiofx.eq.bandlevels.custom",
                    EqualizerService.getDefaultBandValues(bandCount));
            String[] levelStringList=savedLevels.split(";");
            // The custom branch loops over bandCount entries, the preset branch over however many
            // entries the stored string has.
            float[] levels=new float[bandCount];
            for(int i=0;i<levels.length;i++){
                levels[i]=Float.parseFloat(levelStringList[i])/100;
                bandSeekbars[i].setProgress((int)(-getBandLevelRange()[0]/100.0F+levels[i]));
            }
        }else{
            String savedLevels=preferences.getString("equalizer.preset."+selectedPreset,
                    EqualizerService.getDefaultBandValues(bandCount));
            String[] levelStringList=savedLevels.split(";");
            float[] levels=new float[levelStringList.length];
            for(int i=0;i<levelStringList.length;i++){
                levels[i]=Float.parseFloat(levelStringList[i])/100;
                bandSeekbars[i].setProgress((int)(-getBandLevelRange()[0]/100.0F+levels[i]));
            }
        }
    }

    /**
     * Replaces one entry of the custom level string and stores the result as both the active and
     * the custom levels; for example "0;300;0;0;0" with band 2 and level 600 becomes
     * "0;300;600;0;0".
     */
    void saveBandLevel(int band,int level){
        String savedLevels=preferences.getString("audiofx.eq.bandlevels.custom",
                EqualizerService.getDefaultBandValues(bandCount));
        String[] levelStringList=savedLevels.split(";");
        levelStringList[band]=String.valueOf(level);
        StringBuilder builder=new StringBuilder();
        for(int i=0;i<bandCount;i++){
            builder.append(levelStringList[i]).append(";");
        }
        // Drops the trailing separator left by the loop.
        builder.deleteCharAt(builder.length()-1);
        preferences.edit().putString("audiofx.eq.bandlevels",builder.toString()).apply();
        preferences.edit().putString("audiofx.eq.bandlevels.custom",builder.toString()).apply();
        scheduleUpdate();
    }

    /**
     * Converts each slider back to level units and saves them as the custom levels; progress 18
     * with min -1500 gives (-15 + 18) * 100 = 300.0, written in float form.
     */
    void copyPresetToCustom(){
        Log.d("EqualizerFragment","equalizerCopyToCustom()");
        StringBuilder builder=new StringBuilder();
        for(int i=0;i<bandCount;i++){
            builder.append((float)(getBandLevelRange()[0]/100+bandSeekbars[i].getProgress())*100).append(";");
        }
        builder.deleteCharAt(builder.length()-1);
        preferences.edit().putString("audiofx.eq.bandlevels.custom",builder.toString()).apply();
        // Marks custom as the stored preset, so a later refreshState keeps custom selected.
        preferences.edit().putString("audiofx.eq.preset",String.valueOf(customPresetIndex)).apply();
    }

    private String formatText(String format,Object...args){
        formatBuilder.setLength(0);formatter.format(format,args);return formatBuilder.toString();
    }

    /**
     * Debounces applies: any pending message 1 is removed before a new one is posted 100 ms later,
     * so rapid changes result in a single applySettings() call.
     */
    void scheduleUpdate(){
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1,100);
    }

    /**
     * Reads "min;max" in level units from preferences on each call; when the key is missing or
     * empty it falls back to {-1500, 1500}.
     */
    int[] getBandLevelRange(){
        String savedLevels=preferences.getString("equalizer.band_level_range",null);
        if(savedLevels==null||savedLevels.isEmpty()){
            return new int[]{-1500,1500};
        }else{
            String[] levelStringList=savedLevels.split(";");
            int[] levels=new int[levelStringList.length];
            for(int i=0;i<levelStringList.length;i++){
                levels[i]=Integer.valueOf(levelStringList[i]);
            }
            return levels;
        }
    }

    /**
     * Parses the semicolon-separated center frequency list; the value is divided by 1000 in
     * onCreate before it is shown.
     */
    private int[] getCenterFrequencies(){
        String savedFreq=preferences.getString("equalizer.center_freqs",
                EqualizerService.getDefaultBandValues(bandCount));
        String[] freqStringList=savedFreq.split(";");
        int[] frequencies=new int[freqStringList.length];
        for(int i=0;i<freqStringList.length;i++){
            frequencies[i]=Integer.valueOf(freqStringList[i]);
        }
        return frequencies;
    }

    private void loadPresetList(){
        // Names come from one '|'-separated string; custom is appended after them, so with three
        // presets custom is at index 3, and with none the list holds only custom at index 0.
        int presetCount=Integer.parseInt(preferences.getString(
                "equalizer.number_of_presets","0"));
        presetNames=new String[presetCount+1];
        String savedNames=preferences.getString("equalizer.preset_names","");
        String presets[] = savedNames.split("\\|");
        for(short i=0;i<presetCount;i++){
            presetNames[i]=presets[i];
        }
        //Custom Equalizer
        presetNames[presetCount]=getString(R.string.custom);
        customPresetIndex=presetCount;
        // The adapter is replaced only when the entry count changes, which avoids resetting the
        // spinner on every refresh.
        if(presetAdapter==null||presetAdapter.getCount()!=(presetNames.length)){
            presetAdapter=new FontArrayAdapter<String>(this,
                    R.layout.spinner_item,presetNames);
            presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(presetAdapter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);

    }

    private void loadBackground(String url){
        ImageLoader bgImageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.gradient_mainbackground)
                .build();

        // Only the success path blurs; the failure path falls back to the placeholder art once.
        bgImageLoader.loadImage(url, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // the default background is tried once; when it fails too, the layout's stays
                if (!url.equals(Player.getInstance().placeholderArt))
                    loadBackground(Player.getInstance().placeholderArt);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                applyBlurredBackground(bitmap);
            }
        });
    }

    /**
     * Blurs on a worker thread and sets the background on the UI thread once the blur finishes.
     */
    private class BlurBackgroundTask extends AsyncTask {

        protected Drawable blurBitmap(Bitmap... params) {
            Drawable drawable = null;
            try {
                // Passes the activity as context and 6 as the blur parameter; any exception is
                // printed and yields null.
                drawable = ImageBlur.blurBitmap(params[0], EqualizerActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        protected void applyBackground(Drawable drawable) {
            // A null result, meaning the blur failed, leaves the current background in place.
            if (drawable != null)
                rootLayout.setBackground(drawable);
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return blurBitmap((Bitmap[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyBackground((Drawable)o);
        }
    }

    public void applyBlurredBackground(Bitmap bitmap) {
        new BlurBackgroundTask().execute(new Bitmap[]{bitmap});
    }

    private SizableSeekBar volumeSeekbar;

    /**
     * Returns -1 if the query throws; otherwise the result is clamped to at least 1, so a missing
     * AudioManager also yields 1.
     */
    private int getMaxVolume(){
        int returnedVolume=0;
        AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        try{
            if(audioManager!=null){
                returnedVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
        }catch (Throwable e){
            e.printStackTrace();
            return -1;
        }
        if(returnedVolume<1){returnedVolume=1;}
        return returnedVolume;
    }
    public void setVolume(int volume){
        AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int previousVolume=getCurrentVolume();
        if(audioManager != null){
            // First nudges the music stream one step toward the target, then sets the exact value;
            // both calls pass no flags and swallow any Throwable.
            int flag = ((volume >= previousVolume) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER);
            try{
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, flag, 0);
            }catch (Throwable e){}
        }
        if(audioManager!=null){
            try{
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
            }catch (Throwable e){}
        }
    }
    /**
     * Returns 0 when no AudioManager is available.
     */
    private int getCurrentVolume(){
        int returnedVolume=0;
        AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if(audioManager!=null){
            returnedVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return returnedVolume;
    }

}
