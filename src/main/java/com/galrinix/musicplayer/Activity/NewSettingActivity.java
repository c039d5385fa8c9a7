/*
 * Runs a settings screen whose spinners and seek bar write each choice into AppPreferences as soon
 * as it is picked, while the screen shows a blurred background image. onCreate records the style
 * and background in effect on entry, then setupViews wires each control and selects its stored
 * value. Background changes go through loadBackground or a decode task, and BlurBackgroundTask
 * then blurs the image on a worker thread and sets it on the scroll view on the main thread. On
 * leaving by the back button or the back key, the pending style and background are saved and
 * compared with the entry values. Any difference restarts the app from SplashActivity in a cleared
 * task; otherwise the activity simply finishes.
 */
package com.galrinix.musicplayer.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.CustomUI.SpinnerTrigger;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.tagging.UriPathResolver;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class NewSettingActivity extends BaseActivity {

    /**
     * Preferences helper fetched in onCreate; every listener reads and writes through it.
     */
    AppPreferences settings;

    /**
     * Positions 0 to 4 of this spinner map to backgroundChoice 1 to 5; onActivityResult and
     * BackgroundRestoreTask move it back after a cancelled or failed pick.
     */
    SpinnerTrigger backgroundSpinner;

    ScrollView contentScroll;

    /**
     * Shared by both decode tasks: written in doInBackground, then read and cleared in
     * onPostExecute.
     */
    Bitmap decodedBitmap;

    /**
     * Path of the custom image; it is set before a decode task starts, because the tasks read it
     * rather than their arguments.
     */
    String backgroundPath;

    /**
     * 1-based: 1 to 4 are bundled images and 5 is a custom gallery image, so it equals the
     * background spinner position plus one.
     */
    int backgroundChoice = 1;

    /**
     * Entry values, compared with the stored settings on leaving to decide whether the app must
     * restart.
     */
    int initialStyle;

    int initialBackground;

    /**
     * 1 is classical and 2 is modern, matching style spinner positions 0 and 1.
     */
    int styleChoice = 1;

    /**
     * Blur level in effect on entry, recorded in setupViews.
     */
    int initialBlurLevel;

    /**
     * Auto-playlist flag on entry; on leaving it counts only while the classical style is active.
     */
    boolean initialShowAutoPlaylist;

    /**
     * Set by a theme change or by opening the tab editor; it forces a restart on leaving.
     */
    boolean settingsChanged = false;

    Button editStartScreenButton;

    SeekBar blurSeekBar;

    LinearLayout classicalSettingsLayout;

    /**
     * True means the next report of spinner position 4 comes from code, so no picker opens. It
     * starts true so that selecting a stored custom background (5, position 4) at startup does not
     * launch the picker.
     */
    boolean pendingCustomPick = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_setting);

        settings = AppPreferences.getInstance(this);
        // Both choices are seeded from storage before setupViews, because the spinner listeners
        // compare against them to decide whether anything changed.
        initialStyle = settings.getNewStyleSetting();
        initialBackground = settings.getBackground();
        backgroundChoice = initialBackground;
        styleChoice = initialStyle;


        contentScroll = (ScrollView) findViewById(R.id.activity_new_setting);


        // A blurred drawable cached on the Player is reused; otherwise placeholderArt is loaded
        // and blurred.
        if (Player.getInstance().coverDrawable != null) {
            contentScroll.setBackground(Player.getInstance().coverDrawable);

        } else {
            loadBackground();

        }

        setupViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null && data.getData() != null) {

            // let's get the selected image

            Uri pickedUri = data.getData();

            String uriPath = null;

            // User had pick an image.
            if (!MusicUtils.isAtLeastKitKat()) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    uriPath = cursor.getString(columnIndex);
                    cursor.close();
                }
            } else {

                uriPath = UriPathResolver.getPath(this, pickedUri);

            }

            settings.setGalleryImage(uriPath);
            backgroundPath = uriPath;
            // The string argument is ignored; the task reads backgroundPath.
            new BackgroundRestoreTask().execute(new String[]{""});
            // Set to 5 right after the task starts; if decoding yields nothing, the task's
            // post-execute step resets it to initialBackground.
            backgroundChoice = 5;

        } else {

            // The picker was cancelled or returned no data. For choices 1 to 4 the spinner returns
            // from "custom" to the stored position; for example, choice 3 selects position 2. The
            // listener then finds the choice unchanged and does not reload.
            if (backgroundChoice == 5) {

                //Do nothing

            } else {


                backgroundSpinner.setSelection(backgroundChoice - 1);
            }


        }

    }

    /**
     * Builds every control. Each spinner gets its adapter and listener before setSelection, so the
     * stored value is reported back through the listener, which writes it to preferences again.
     * classicalSettingsLayout is looked up only after the style spinner is set up, which is why
     * that listener null-checks it.
     */
    private void setupViews() {

        MaterialIconView goBack = (MaterialIconView) findViewById(R.id.btnGoBack);
        // Same save-then-compare logic as onBackPressed, triggered by the on-screen back icon.
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saved first, so the comparison below reads the pending choices back from
                // preferences.
                AppPreferences.getInstance(NewSettingActivity.this).setBackground(backgroundChoice);
                AppPreferences.getInstance(NewSettingActivity.this).setNewStyleSetting(styleChoice);
                // Finishes plainly only when nothing changed: no theme change or tab edit, the
                // same blur level, a non-custom background (5 always restarts), and the same style
                // and background. A change to the auto-playlist flag counts only while style 1 is
                // active.
                if (!settingsChanged && initialBlurLevel ==
                        settings.getBlurLevel() && backgroundChoice != 5 && initialStyle == settings.getNewStyleSetting() && initialBackground == settings.getBackground() &&
                        (initialShowAutoPlaylist == settings.isShowAutoPlaylist() || settings.getNewStyleSetting() != 1)

                        ) {

                    finish();
                    overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                } else {


                    // The cached cover drawable is dropped before the restart.
                    appState.coverDrawable = null;

                    Intent intent = new Intent(NewSettingActivity.this, SplashActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the existing activities, so
                    // SplashActivity starts in a fresh task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();


                }

            }
        });

        // Recorded before the auto-playlist spinner's listener can write a new value.
        initialShowAutoPlaylist = settings.isShowAutoPlaylist();


        String[] styles = {getString(R.string.classical), getString(R.string.modern)};


        Spinner style_spinner = (Spinner) findViewById(R.id.spinnerStyle);
        ArrayAdapter<String> style_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, styles);
        style_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        style_spinner.setAdapter(style_adapter);

        style_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 selects style 1 and shows the classical-only options; position 1
                // selects style 2 and hides them.
                switch (position) {
                    case 0:
                        if (styleChoice != 1) {
                            styleChoice = 1;
                            if (classicalSettingsLayout != null) {
                                classicalSettingsLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case 1:
                        if (styleChoice != 2) {
                            styleChoice = 2;
                        }
                        if (classicalSettingsLayout != null) {
                            classicalSettingsLayout.setVisibility(View.GONE);
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });




        // Stored style 1 or 2 maps to position 0 or 1.
        style_spinner.setSelection(settings.getNewStyleSetting() - 1);

        // The position in this list is stored directly as the theme setting, so indexes run from 0
        // to 7.
        String[] theme = {"#Default", "#Yellow", "#Green", "#Blue", "#Cyan", "#Orange", "#Pink", "#Red"};

        Spinner theme_spinner = (Spinner) findViewById(R.id.spinnerAccentColor);
        ArrayAdapter<String> theme_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, theme);
        theme_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        theme_spinner.setAdapter(theme_adapter);

        theme_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // A theme other than the stored one marks the settings as changed, so leaving
                // restarts the app; the spinner's first report of the stored theme does not.
                // The selected view shown in the spinner is recolored with the new accent.
                if (position != AppPreferences.getInstance(NewSettingActivity.this).getThemeSetting())
                    settingsChanged = true;
                AppPreferences.getInstance(NewSettingActivity.this).setThemeSetting(position);
                if (parentView.getChildAt(0) != null) {
                    parentView.getChildAt(0).setBackgroundColor(MusicUtils.getAccentColor(NewSettingActivity.this));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        theme_spinner.setSelection(AppPreferences.getInstance(this).getThemeSetting());

        classicalSettingsLayout = (LinearLayout) findViewById(R.id.layoutSpClassicalSetting);

        editStartScreenButton = (Button) findViewById(R.id.btnEditStartScreen);

        editStartScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked changed before the tab editor opens, because those edits happen in
                // another activity that this screen cannot compare.
                settingsChanged = true;
                Intent intent = new Intent(NewSettingActivity.this, EditTabViewActivity.class);
                startActivity(intent);

            }
        });


        Spinner nowplaying_style_spinner = (Spinner) findViewById(R.id.spinnerNowPlayingStyle);
        String[] nowPlayingStyles = {getString(R.string.circle_image), getString(R.string.square_image)};

        ArrayAdapter<String> nowplaying_style_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, nowPlayingStyles);
        nowplaying_style_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        nowplaying_style_spinner.setAdapter(nowplaying_style_adapter);
        nowplaying_style_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 (circle) or 1 (square) is stored as is.
                settings.setClassicalNowPlayingStyle(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        nowplaying_style_spinner.setSelection(settings.getClassicalNowPlayingStyle());


        // Hides the classical-only options at startup when the modern style is active.
        if (styleChoice == 2) {
            classicalSettingsLayout.setVisibility(View.GONE);
        }

        // Position 0 is the app's own equalizer and position 1 the system one.
        String[] eqs = {"ET " + getString(R.string.equalizer), getString(R.string.System_Equalizer)};
        Spinner spinner = (Spinner) findViewById(R.id.spinnerEqualizer);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, eqs);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                switch (position) {
                    case 0:
                        settings.setSystemEqualizer(false);
                        break;
                    case 1:
                        settings.setSystemEqualizer(true);
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        spinner.setSelection(settings.isSystemEqualizer() ? 1 : 0);


        // Five entries: positions 0 to 3 are bundled backgrounds and position 4 is custom.
        String[] backgrounds = {"ET " + getString(R.string.background) + "1", "ET " + getString(R.string.background) + "2", "ET " + getString(R.string.background) + "3", "ET " + getString(R.string.background) + "4", getString(R.string.custom)};
        backgroundSpinner = (SpinnerTrigger) findViewById(R.id.spinnerBackground);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, backgrounds);
        backgroundSpinner.setAdapter(spinnerArrayAdapter);
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                switch (position) {
                    case 0:
                        if (backgroundChoice != 1) {
                            Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1;
                            loadBackground();
                        }
                        backgroundChoice = 1;
                        pendingCustomPick = false;
                        break;
                    case 1:
                        if (backgroundChoice != 2) {
                            Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1_squre;
                            loadBackground();
                        }
                        backgroundChoice = 2;
                        pendingCustomPick = false;
                        break;
                    case 2:
                        if (backgroundChoice != 3) {
                            Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2;
                            loadBackground();

                        }
                        backgroundChoice = 3;
                        pendingCustomPick = false;
                        break;
                    case 3:
                        if (backgroundChoice != 4) {
                            Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2_squre;
                            loadBackground();
                        }
                        backgroundChoice = 4;
                        pendingCustomPick = false;
                        break;
                    // backgroundChoice is not changed here; onActivityResult sets it to 5 only
                    // after an image comes back.
                    case 4:
                        // Open the picker only when the user chose "custom", not on a programmatic restore
                        if (!pendingCustomPick) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // Request code 1; the result arrives in onActivityResult.
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                        }
                        pendingCustomPick = false;
                }

            }


            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Stored background 1 to 5 maps to position 0 to 4.
        backgroundSpinner.setSelection(settings.getBackground() - 1);


        // Enable is position 0 and disable is position 1; this adapter is also reused by the
        // auto-playlist and album-cover spinners.
        String[] options = {getString(R.string.enable), getString(R.string.disable)};

        Spinner lockscreen_spinner = (Spinner) findViewById(R.id.spinnerScreenLock);

        ArrayAdapter<String> lockscreen_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                options);
        lockscreen_spinner.setAdapter(lockscreen_adapter);

        lockscreen_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                switch (position) {
                    case 0:
                        //Enable
                        settings.setAlbumScreenLock(true);
                        // Besides storing the flag, the lock-screen setting is pushed to
                        // PlaybackController at once.
                        PlaybackController.setLockScreenEnabled(true);

                        break;
                    case 1:
                        //Disable
                        settings.setAlbumScreenLock(false);
                        PlaybackController.setLockScreenEnabled(false);
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Enabled maps to position 0 and disabled to position 1.
        lockscreen_spinner.setSelection(settings.isAlbumScreenLock() ? 0 : 1);


        Spinner showautoplaylist_spinner = (Spinner) findViewById(R.id.spinnerShowAutoPlaylist);


        showautoplaylist_spinner.setAdapter(lockscreen_adapter);
        showautoplaylist_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        //Enable
                        settings.setShowAutoPlaylist(true);

                        break;
                    case 1:
                        //Disable
                        settings.setShowAutoPlaylist(false);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        showautoplaylist_spinner.setSelection(settings.isShowAutoPlaylist() ? 0 : 1);

        Spinner useAlbumCoverBg_spinner = (Spinner) findViewById(R.id.spinnerUseAlbumArt);


        useAlbumCoverBg_spinner.setAdapter(lockscreen_adapter);
        useAlbumCoverBg_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        //Enable
                        settings.setUseAlbumCoverBg(true);

                        break;
                    case 1:
                        //Disable
                        settings.setUseAlbumCoverBg(false);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        useAlbumCoverBg_spinner.setSelection(settings.isUseAlbumCoverBg() ? 0 : 1);

        initialBlurLevel = settings.getBlurLevel();

        blurSeekBar = (SeekBar) findViewById(R.id.seekbar_blurlevel);

        // Progress is the blur level minus 6, so level 10 shows as 4, and moving to 4 stores 10
        // again. setProgress runs before the listener is attached, so the entry level is not
        // written back.
        blurSeekBar.setProgress(initialBlurLevel - 6);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.setBlurLevel(progress + 6);

                // Every step re-blurs. A custom background is decoded again from the saved gallery
                // path, and an empty path falls back to the current placeholderArt.
                if (backgroundChoice != 5) {
                    loadBackground();
                } else {
                    if (!settings.getGalleryImage().equals("")) {
                        backgroundPath = settings.getGalleryImage();
                        new BlurSeekTask().execute(new String[]{""});

                    } else {
                        loadBackground();
                    }
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        Button remove_ad_btn = (Button) findViewById(R.id.btnRemoveAds);
        remove_ad_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page with flags that keep it out of history in its own task; if
                // no activity handles that intent, a plain view intent for the same address is
                // tried.
                Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps")));
                }
            }
        });


    }

    /**
     * Screen density passed to MediaUtils when custom images are decoded.
     */
    private float getDensity() {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

        return displaymetrics.density;
    }


    /**
     * Loads Player.placeholderArt. On success the bitmap is blurred for this screen and the
     * unblurred one is kept in Player.coverBitmap. Failures are ignored and the current background
     * stays.
     */
    private void loadBackground() {

        ImageLoader.getInstance().loadImage(Player.getInstance().placeholderArt, new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnFail(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {

                applyBlurredBackground(loadedImage);
                Player.getInstance().coverBitmap = loadedImage;

            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {

            }
        });
    }

    /**
     * The blurred result replaces the scroll view background on the main thread.
     */
    public void applyBlurredBackground(Bitmap bitmap) {
        new BlurBackgroundTask().execute(new Bitmap[]{bitmap});
    }


    @Override
    public void onBackPressed() {

        // Same save-then-compare logic as the back button; back navigation proceeds normally only
        // when nothing changed.
        AppPreferences.getInstance(this).setBackground(backgroundChoice);
        AppPreferences.getInstance(this).setNewStyleSetting(styleChoice);
        if (!settingsChanged && initialBlurLevel ==
                settings.getBlurLevel() && backgroundChoice != 5 && initialStyle == settings.getNewStyleSetting() && initialBackground == settings.getBackground() && (initialShowAutoPlaylist == settings.isShowAutoPlaylist() || settings.getNewStyleSetting() != 1)) {
            super.onBackPressed();

        } else {

            appState.coverDrawable = null;

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();


        }

    }

    /**
     * Raw AsyncTask: the Object[] casts hold because applyBlurredBackground passes a Bitmap[] with
     * one element and blurBitmap returns a Drawable.
     */
    private class BlurBackgroundTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return blurBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyBackground((Drawable) o);
        }


        protected Drawable blurBitmap(Bitmap... params) {


            Drawable drawable = null;

            try {

                // Any exception is printed and yields null, which applyBackground skips, so the
                // current background stays.
                drawable = ImageBlur.blurBitmap(params[0], NewSettingActivity.this, 6);

            } catch (Exception e) {
                e.printStackTrace();

            }
            return drawable;


        }

        protected void applyBackground(Drawable drawable) {

            if (drawable != null) {

                // Only the first blurred drawable is kept on the Player, for onCreate to reuse;
                // later ones change only this screen.
                if (Player.getInstance().coverDrawable == null) {
                    Player.getInstance().coverDrawable = drawable;
                }

                contentScroll.setBackground(drawable);


            }


        }
    }

    /**
     * Used by the blur seek bar for a custom background: it decodes backgroundPath scaled by
     * screen density, then blurs the result through applyBlurredBackground.
     */
    private class BlurSeekTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute is given a String[].
            return decodeBlurSource((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyDecodedBitmap((String) o);
        }

        protected String decodeBlurSource(String... url) {
            if (backgroundPath != null) {

                // The "Executed" result is ignored; success is signalled only by decodedBitmap
                // being non-null.
                decodedBitmap = MediaUtils.decodeScaledFile(backgroundPath, getDensity(), 300);

            }
            return "Executed";
        }

        protected void applyDecodedBitmap(String result) {
            if (decodedBitmap != null) {
                applyBlurredBackground(decodedBitmap);
                // Cleared after the bitmap is handed on, so the next task's success check starts
                // from null.
                decodedBitmap = null;
            }


        }
    }

    /**
     * Decodes a newly picked custom image like BlurSeekTask, but when nothing is decoded it
     * reverts to the entry background.
     */
    private class BackgroundRestoreTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeRestoreSource((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyRestoredBitmap((String) o);
        }

        protected String decodeRestoreSource(String... url) {
            if (backgroundPath != null) {

                decodedBitmap = MediaUtils.decodeScaledFile(backgroundPath, getDensity(), 300);

            }
            return "Executed";
        }

        protected void applyRestoredBitmap(String result) {
            if (decodedBitmap != null) {

                applyBlurredBackground(decodedBitmap);
                decodedBitmap = null;

            } else {

                // Decoding failed: fall back to the background that was active on entry
                backgroundChoice = initialBackground;

                // If the entry background was custom, the flag is raised so that moving the
                // spinner to position 4 is treated as a restore: the listener skips the picker and
                // clears the flag.
                if (initialBackground == 5) {
                    pendingCustomPick = true;
                }
                // Entry background 1 to 5 maps to position 0 to 4; because backgroundChoice
                // already matches, a position from 0 to 3 triggers no reload.
                backgroundSpinner.setSelection(initialBackground - 1);

            }


        }
    }

}
