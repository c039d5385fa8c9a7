/*
 * Settings screen where three checkboxes write their preferences the moment they are toggled. The
 * style choice (1 or 2) and background choice (1 to 4) are held in fields and saved only on
 * leaving. Leaving by the back icon or back key compares the saved values with those captured at
 * open. On any change it clears the shared cover drawable and restarts from SplashActivity in a
 * fresh task; otherwise it just finishes. Picking a different background sets the shared
 * placeholderArt path, loads that image and blurs it on an AsyncTask. The result becomes the
 * scroll view's background.
 */
package com.galrinix.musicplayer.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.playback.Player;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class SettingActivity extends BaseActivity {
    AppPreferences prefs;

    MaterialIconView backButton;

    CheckBox showPlaylistCheck;
    CheckBox lockScreenCheck;
    CheckBox equalizerCheck;

    ScrollView settingScroll;

    /**
     * Both start at 1 but are overwritten from preferences at the end of setupThemeViews, then
     * updated by the option clicks.
     */
    int selectedBackground = 1;
    int selectedStyle = 1;

    /**
     * Snapshot taken when the screen opens and compared on exit to decide whether a restart is
     * needed.
     */
    int initialStyle;
    int initialBackground;
    boolean initialShowPlaylist;

    TextView classicalChoice;
    TextView modernChoice;

    TextView theme1Text;
    TextView theme2Text;
    TextView theme3Text;
    TextView theme4Text;

    TextView check1Text;
    TextView check2Text;
    TextView check3Text;
    TextView check4Text;

    TextView classicalLabel;
    TextView modernLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        prefs = AppPreferences.getInstance(SettingActivity.this);

        // Captured before setupControls attaches any listener, so these are the values as they
        // were on entry.
        initialStyle = prefs.getNewStyleSetting();
        initialBackground = prefs.getBackground();

        setupControls();
    }

    private void setupControls() {

        backButton = (MaterialIconView) findViewById(R.id.btnGoBack);

        // Same save-and-compare logic as onBackPressed, but the no-change path finishes with the
        // slide-down transition directly.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save style and background values
                AppPreferences.getInstance(SettingActivity.this).setBackground(selectedBackground);
                AppPreferences.getInstance(SettingActivity.this).setNewStyleSetting(selectedStyle);

                // only restart app if values could have changed
                if (initialStyle != prefs.getNewStyleSetting() || initialBackground != prefs.getBackground()
                        || (!(initialShowPlaylist == prefs.isShowAutoPlaylist()) && prefs.getNewStyleSetting() == 1)) {
                    // clear the appstate ref to drawable so that a new one can be created
                    appState.coverDrawable = null;
                    final Intent intent = new Intent(SettingActivity.this, SplashActivity.class);
                    // CLEAR_TASK with NEW_TASK removes every existing activity, so the whole stack
                    // is rebuilt from the splash screen with the new settings.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                }
            }
        });

        // Read before the checkbox listener exists, so later toggles, which save right away, do
        // not change this baseline.
        initialShowPlaylist = prefs.isShowAutoPlaylist();
        showPlaylistCheck = (CheckBox) findViewById(R.id.checkbox_allow_show_playlist);
        showPlaylistCheck.setChecked(prefs.isShowAutoPlaylist());
        showPlaylistCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setShowAutoPlaylist(isChecked);
            }
        });

        lockScreenCheck = (CheckBox) findViewById(R.id.checkbox_allow_setlockscreen);
        lockScreenCheck.setChecked(prefs.isAlbumScreenLock());
        lockScreenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setAlbumScreenLock(isChecked);
                // Also passes the new state to the running playback controller, not just to
                // preferences.
                PlaybackController.setLockScreenEnabled(isChecked);
            }
        });

        equalizerCheck = (CheckBox) findViewById(R.id.checkbox_allow_systeam_equalizer);
        equalizerCheck.setChecked(prefs.isSystemEqualizer());
        equalizerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setSystemEqualizer(isChecked);
                // Enabling the system equalizer switches off the in-app equalizer preference;
                // unchecking leaves that preference as it is.
                if (isChecked) {
                    prefs.setEqualizer(false);
                }
            }
        });

        settingScroll = (ScrollView) findViewById(R.id.activity_setting);
        // Reuses the blurred drawable cached by SplashActivity when there is one; otherwise one is
        // built from the current placeholderArt.
        if (Player.getInstance().coverDrawable != null) {
            settingScroll.setBackground(Player.getInstance().coverDrawable);
        } else {
            loadBackground();
        }

        setupThemeViews();
    }

    private void setupThemeViews() {

        classicalChoice = (TextView) findViewById(R.id.chooseClassical);
        modernChoice = (TextView) findViewById(R.id.choosemorden);

        classicalLabel = (TextView) findViewById(R.id.txtclassical);

        classicalLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips redrawing when the style already selected is tapped again.
                if (selectedStyle != 1) {
                    selectedStyle = 1;
                    showStyle(selectedStyle);
                }
            }
        });

        modernLabel = (TextView) findViewById(R.id.txtmodern);

        modernLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedStyle != 2) {
                    selectedStyle = 2;
                    showStyle(selectedStyle);
                }
            }
        });

        check1Text = (TextView) findViewById(R.id.txtcheck1);
        check2Text = (TextView) findViewById(R.id.txtcheck2);
        check3Text = (TextView) findViewById(R.id.txtcheck3);
        check4Text = (TextView) findViewById(R.id.txtcheck4);

        theme1Text = (TextView) findViewById(R.id.txttheme1);
        // Labels read as the background string followed by the option number, such as "Background
        // 1".
        theme1Text.setText(getString(R.string.background) + " " + String.valueOf(1));

        theme1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The preview is only reloaded when the selection actually changes. placeholderArt
                // is shared state, so it now points at this option's bundled drawable.
                if (selectedBackground != 1) {
                    Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1;
                    loadBackground();
                }

                selectedBackground = 1;
                showBackground(selectedBackground);

            }
        });

        theme2Text = (TextView) findViewById(R.id.txttheme2);
        theme2Text.setText(getString(R.string.background) + " " + String.valueOf(2));
        theme2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedBackground != 2) {
                    // Option 2 uses the same drawable that SplashActivity maps to background 2.
                    Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1_squre;
                    loadBackground();
                }

                selectedBackground = 2;
                showBackground(selectedBackground);

            }
        });

        theme3Text = (TextView) findViewById(R.id.txttheme3);
        theme3Text.setText(getString(R.string.background) + " " + String.valueOf(3));
        theme3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedBackground != 3) {
                    // Option 3 uses the same drawable that SplashActivity maps to background 3.
                    Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2;
                    loadBackground();
                }

                selectedBackground = 3;
                showBackground(selectedBackground);

            }
        });

        theme4Text = (TextView) findViewById(R.id.txttheme4);
        theme4Text.setText(getString(R.string.background) + " " + String.valueOf(4));
        theme4Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedBackground != 4) {
                    // Option 4 uses the same drawable that SplashActivity maps to background 4.
                    Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2_squre;
                    loadBackground();
                }

                selectedBackground = 4;
                showBackground(selectedBackground);

            }
        });

        // Runs after all listeners are attached and replaces the default 1s with the saved values,
        // then shows the matching markers.
        selectedStyle = AppPreferences.getInstance(SettingActivity.this).getNewStyleSetting();
        selectedBackground = AppPreferences.getInstance(SettingActivity.this).getBackground();
        showBackground(selectedBackground);
        showStyle(selectedStyle);

    }

    /**
     * Shows the marker for the chosen style; a value other than 1 or 2 leaves both markers as they
     * were.
     */
    private void showStyle(int style) {

        switch (style) {
            case 1:
                classicalChoice.setVisibility(View.VISIBLE);
                modernChoice.setVisibility(View.GONE);
                break;
            case 2:
                classicalChoice.setVisibility(View.GONE);
                modernChoice.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Makes exactly one of the four markers visible. Any other value, such as 5, matches no case
     * and leaves them unchanged.
     */
    private void showBackground(int background) {

        switch (background) {

            case 1:
                check1Text.setVisibility(View.VISIBLE);
                check2Text.setVisibility(View.GONE);
                check3Text.setVisibility(View.GONE);
                check4Text.setVisibility(View.GONE);
                break;
            case 2:
                check1Text.setVisibility(View.GONE);
                check2Text.setVisibility(View.VISIBLE);
                check3Text.setVisibility(View.GONE);
                check4Text.setVisibility(View.GONE);
                break;
            case 3:
                check1Text.setVisibility(View.GONE);
                check2Text.setVisibility(View.GONE);
                check3Text.setVisibility(View.VISIBLE);
                check4Text.setVisibility(View.GONE);
                break;
            case 4:
                check1Text.setVisibility(View.GONE);
                check2Text.setVisibility(View.GONE);
                check3Text.setVisibility(View.GONE);
                check4Text.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadBackground() {
        // The loaded bitmap is cached in memory. The failure callback below is empty, so on
        // failure the current background stays.
        final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnFail(R.drawable.gradientbg1).build();

        ImageLoader.getInstance().loadImage(Player.getInstance().placeholderArt, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                applyBlurredBackground(loadedImage);
                // Keeps the unblurred bitmap in shared state alongside the blurred drawable.
                Player.getInstance().coverBitmap = loadedImage;
            }
        });
    }

    public void applyBlurredBackground(Bitmap bitmap) {
        new BlurBackgroundTask()
                .execute(bitmap);
    }

    /**
     * Blurs with radius 6 off the main thread. An exception is printed and yields null, which
     * applyBackground ignores.
     */
    private class BlurBackgroundTask extends AsyncTask<Bitmap, Integer, Drawable> {

        protected Drawable doInBackground(Bitmap... p) {
            Drawable result = null;

            try {
                result = ImageBlur.blurBitmap(p[0], SettingActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(Drawable result) {
            applyBackground(result);
        }

        protected void applyBackground(Drawable bitmap) {
            if (bitmap != null) {

                // The shared drawable is only filled when empty, so a preview after the first
                // updates this screen alone. The exit path clears it before any restart.
                if (Player.getInstance().coverDrawable == null) {
                    Player.getInstance().coverDrawable = bitmap;
                }

                settingScroll.setBackground(bitmap);
            }
        }
    }

    /**
     * Saves and compares exactly like the back icon. With no change, it falls through to
     * BaseActivity.onBackPressed, which adds the slide-down transition.
     */
    @Override
    public void onBackPressed() {
        // save style and background values
        AppPreferences.getInstance(SettingActivity.this).setBackground(selectedBackground);
        AppPreferences.getInstance(SettingActivity.this).setNewStyleSetting(selectedStyle);

        // only restart app if values could have changed
        if (initialStyle != prefs.getNewStyleSetting() || initialBackground != prefs.getBackground()
                || (!(initialShowPlaylist == prefs.isShowAutoPlaylist()) && prefs.getNewStyleSetting() == 1)) {
            // clear the appstate ref to drawable so that a new one can be created
            appState.coverDrawable = null;
            final Intent intent = new Intent(SettingActivity.this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
