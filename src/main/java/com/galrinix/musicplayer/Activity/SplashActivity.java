/*
 * Launch screen that resets per-launch flags, sets up ads and prepares the background image before
 * opening the main screen. Saved backgrounds 1 to 4 map to bundled drawables through the shared
 * placeholderArt path. Background 5 decodes a gallery file on an AsyncTask and falls back to
 * placeholderArt when nothing is decoded. A loaded image is stored raw in Player and blurred on a
 * second task that also caches the drawable. One second later that task opens MainActivity for
 * style 1 or NowPlayingActivity for any other style. If loading fails, the same delayed navigation
 * runs without a blur.
 */
package com.galrinix.musicplayer.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.playback.Player;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before navigating, used on both the success path and the failure path.
     */
    private final int splashDelayMs = 1000;

    String artworkPath;

    int backgroundChoice;

    Bitmap artwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Reset on every launch. The playPausePending flag is read and cleared in
        // BaseActivity.onServiceConnected.
        Player.getInstance().adsShown = 0;
        Player.getInstance().playPausePending = true;

        // Runs before any image work, so ads are set up even if loading the background fails.
        initAds();

        backgroundChoice = AppPreferences.getInstance(SplashActivity.this).getBackground();

        if (backgroundChoice == 1) {
            Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1;
        }

        if (backgroundChoice == 2) {
            Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1_squre;
        }

        if (backgroundChoice == 3) {
            Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2;
        }

        if (backgroundChoice == 4) {
            Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2_squre;
        }

        if (backgroundChoice == 5) {
            artworkPath = AppPreferences.getInstance(SplashActivity.this).getGalleryImage();
            new LoadArtworkTask().execute("");
        } else {
            loadSplashImage();
        }
    }

    /**
     * Joins language and country with an underscore, such as "en_US". A locale with no country
     * gives an empty country part, for example "en_".
     */
    private String getLocaleCode(){

        String countryCode = Locale.getDefault().getCountry();
        String langCode = Locale.getDefault().getLanguage();

        if (countryCode != null && langCode != null) {

            return langCode + "_" + countryCode;

        } else {
            return "en_uk";
        }

    }

    private void initAds(){

        getLocaleCode();

        // A launch count of 0 selects the first ad unit string; every later launch uses the
        // second.
        if(AppPreferences.getInstance(SplashActivity.this).getLaunchCount() == 0){
            Player.getInstance().initAds(SplashActivity.this, "ca-app-pub-0000000000000000/AAAAAAAAAA");
        } else {
            Player.getInstance().initAds(SplashActivity.this, "ca-app-pub-0000000000000000/BBBBBBBBBB");
        }

    }

    /**
     * The density is cut to a whole number before it is returned, so 2.625 becomes 2.0.
     */
    private float getDensity() {
        return (int) getResources().getDisplayMetrics().density;
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadArtworkTask extends AsyncTask<String, Integer, String> {

        /**
         * The string argument is ignored, and the returned text is constant. The work is the
         * decode of the gallery path, scaled with the density and 300. On M and later without
         * read-storage permission, artwork stays null, which triggers the fallback.
         */
        protected String doInBackground(String... p) {

            String results = "Executed";

            if (artworkPath != null) {
                if (MusicUtils.isAtLeastM()) {
                    if (PermissionHelper.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        artwork = MediaUtils.decodeScaledFile(artworkPath, getDensity(), 300);
                    } else {
                        artwork = null;
                    }
                } else {
                    artwork = MediaUtils.decodeScaledFile(artworkPath, getDensity(), 300);
                }
            }
            return results;
        }

        protected void onPostExecute(String result) {
            onArtworkLoaded(result);
        }

        /**
         * Runs on the main thread. A decoded image is blurred and cached as both cover and
         * thumbnail, and the field is cleared so it holds no bitmap afterwards. Null falls back to
         * the bundled placeholder.
         */
        protected void onArtworkLoaded(String result) {

            if (artwork != null) {
                blurBackground(artwork);
                Player.getInstance().coverBitmap = artwork;
                Player.getInstance().thumbnailBitmap = artwork;
                artwork = null;
            } else {
                loadSplashImage();
            }

        }
    }

    private void loadSplashImage() {
        final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnFail(R.drawable.gradientbg1).build();

        // On success, navigation waits for the blur task. On failure, nothing is blurred or cached
        // and the app moves on after the delay.
        ImageLoader.getInstance().loadImage(Player.getInstance().placeholderArt, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (AppPreferences.getInstance(SplashActivity.this).getNewStyleSetting() == 1) {
                            Intent i = new Intent(SplashActivity.this, MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        } else {
                            Intent i = new Intent(SplashActivity.this, NowPlayingActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        }
                    }

                }, splashDelayMs);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                blurBackground(loadedImage);
                Player.getInstance().coverBitmap = loadedImage;
                Player.getInstance().thumbnailBitmap = loadedImage;
            }
        });
    }

    public void blurBackground(Bitmap bitmap) {
        new BlurNavigateTask()
                .execute(bitmap);
    }

    @SuppressLint("StaticFieldLeak")
    private class BlurNavigateTask extends AsyncTask<Bitmap, Integer, Drawable> {

        /**
         * Radius 6 matches the blur used on the settings screen; an exception yields null.
         */
        protected Drawable doInBackground(Bitmap... bitmaps) {
            Drawable result = null;

            try {
                result = ImageBlur.blurBitmap(bitmaps[0], SplashActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(Drawable result) {
            applyBackground(result);
        }

        protected void applyBackground(Drawable drawable) {
            if (drawable != null) {

                // An empty cache is always filled. An existing drawable is replaced only for
                // gallery background 5, so a newly chosen gallery image is not hidden by an older
                // blur.
                if (Player.getInstance().coverDrawable == null) {
                    Player.getInstance().coverDrawable = drawable;
                } else if (AppPreferences.getInstance(SplashActivity.this).getBackground() == 5) {
                    Player.getInstance().coverDrawable = drawable;
                }

            }

            // Navigation is scheduled even when the blur produced null, so the splash screen never
            // waits on a failed blur.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Style 1 opens MainActivity; any other value opens NowPlayingActivity. Both
                    // clear the activities above the target and finish this screen.
                    if (AppPreferences.getInstance(SplashActivity.this).getNewStyleSetting() == 1) {
                        Intent i = new Intent(SplashActivity.this, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(SplashActivity.this, NowPlayingActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                }

            }, splashDelayMs);

        }
    }
}
