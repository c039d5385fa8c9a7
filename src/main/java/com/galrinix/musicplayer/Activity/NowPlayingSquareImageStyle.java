/*
 * Runs the now-playing screen: it shows the current track's title, artist, times and seek position
 * over a blurred background with square artwork, and offers play, pause, skip, shuffle, repeat,
 * seek, speed, sleep timer and an overflow menu. On a fresh start, onCreate resets
 * appState.artSongId and then calls loadContent, after the storage permission on M and later.
 * loadContent binds the controls, builds the sleep and speed dialogs and loads the ad. From then
 * on progressUpdater polls PlaybackController every 100 ms and calls refreshPlayerState and
 * refreshArtwork when the current audio id differs from appState.artSongId. Artwork flows from
 * refreshArtwork through AlbumArtTask, showCachedArtwork, FileArtTask or loadDefaultArtwork into
 * crossfadeBitmap and BlurArtTask. Sleep timer state is kept in appState so that it outlives this
 * activity.
 */
package com.galrinix.musicplayer.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.permission.PermissionCallback;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.widgets.PlayPauseDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * View fields stay null until loadContent runs, which may wait for the permission result, so the
 * lifecycle methods and the runnables check them before use.
 */
public class NowPlayingSquareImageStyle extends BaseActivity {

    MaterialIconView moreOptionButton;

    ImageView playlistButton, equalizerButton, rateButton;
    ImageView backgroundImage, rotatingImage;
    MaterialIconView backButton, searchButton, shareButton, addToPlaylistButton, sleepButton;
    MaterialIconView shuffleButton, previousButton, nextButton, repeatButton;
    TextView titleText, artistText, currentTimeText, totalTimeText, speedText;
    SeekBar seekBar;
    FloatingActionButton playPauseButton;
    /**
     * One drawable is made per activity and set on the play/pause button in bindControls;
     * syncPlayPauseIcon and the click handler then change its state.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    /**
     * Both dialogs are created once in loadContent and only shown by their buttons, so the click
     * handlers check for null in case they are not built yet.
     */
    AlertDialog sleepTimerDialog;
    AlertDialog speedDialog;
    LinearLayout alarmContentLayout;
    EditText minuteInput;
    Button closeButton, startButton;
    TextView sleepHintTop, sleepHintBottom;
    /**
     * Seconds left on the sleep timer, recomputed by sleepCountdown on each tick and written into
     * minuteInput.
     */
    long sleepSecondsLeft = 0;
    /**
     * Set by loadArtwork just before FileArtTask starts; the task reads this field on its worker
     * thread instead of its execute argument.
     */
    String artFilePath;
    /**
     * Passes the decoded bitmap from FileArtTask's worker step to its onPostExecute, and is
     * cleared after use.
     */
    Bitmap pendingBitmap;

    /**
     * The reference is copied once when the instance is built, so later changes to
     * appState.placeholderArt don't reach it; loadDefaultArtwork reads appState.placeholderArt
     * directly.
     */
    final String defaultArtUrl = appState.placeholderArt;
    String currentArtUrl = defaultArtUrl;
    /**
     * The playing state the icon last showed; syncPlayPauseIcon compares against it so the
     * drawable changes only when playback actually flips.
     */
    boolean lastPlayingState = false;

    // Result of the storage permission request
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            // With no current audio id (-1), it calls playOrPause and then pause at once, leaving
            // the controller paused before the views are bound and read its state.
            if (PlaybackController.getCurrentAudioId() == -1) {
                PlaybackController.playOrPause();
                PlaybackController.pause();
            }
            loadContent();
        }

        @Override
        public void onPermissionDenied() {
            // Without storage access nothing can be shown, so a denial closes the screen.
            NowPlayingSquareImageStyle.this.finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // restored from a saved state: restart from the splash screen
            Intent i = new Intent(this, SplashActivity.class);
            // CLEAR_TOP with NEW_TASK starts the splash screen at the top of a task, and finish()
            // below stops this instance from going on with a layout that was never set.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_now_playing_square_image_style);
            appState.artSongId = 0;

            backgroundImage = (ImageView) findViewById(R.id.nowPlayingBackground);
            rotatingImage = (ImageView) findViewById(R.id.image_rotation);

            // The playlist entries are loaded into appState before the permission check, so they
            // are fetched even if the permission is later denied.
            appState.labels = MediaUtils.getPlaylistEntries(this);

            // Only M and later need a runtime grant; on older releases the permission comes with
            // install, so content loads at once.
            if (MusicUtils.isAtLeastM()) {
                checkStoragePermission();
            } else {
                loadContent();
            }
        }
    }

    // check storage permission
    private void checkStoragePermission() {
        // If the permission is already held, content loads now; otherwise the result comes back
        // through onRequestPermissionsResult, then PermissionHelper, then permissionCallback.
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loadContent();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
        }
    }

    // Receive permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to PermissionHelper, which invokes the permissionCallback given to
        // requestPermission.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Order matters: bindControls assigns the views and starts progressUpdater through
     * refreshPlayerState, and only after that are the dialogs built and the ad requested.
     */
    private void loadContent() {
        bindControls();
        buildSleepDialog();
        buildSpeedDialog();
        loadAd();
    }

    /**
     * The ad view is made visible from the listener's a() override and set to GONE on
     * onAdFailedToLoad, so a failed load takes no space in the layout.
     */
    public void loadAd() {
        final AdView adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {

            @Override
            public void a() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pause flag is written on every destroy, including the restored-state path that
        // finishes straight away.
        AppPreferences.getInstance(this).setPause(true);
    }

    @Override
    protected void onPlaybackEvent() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are bound only in loadContent, which may still be waiting on the permission
        // result. Null here means there is nothing to update yet. A run already posted by
        // updateSongInfo is removed first.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
            seekBar.postDelayed(progressUpdater, 100);
        }

        // resume sleep timer counting right where it left off
        if (startButton != null && appState != null) {
            // An appState.sleepTimerState of 1 means running, 0 means stopped.
            if (appState.sleepTimerState == 1) {
                // No elapsed time is kept here: sleepCountdown recomputes from
                // appState.sleepTimerStartMs, so time spent while this screen was stopped is
                // counted.
                startButton.postDelayed(sleepCountdown, 100);
            }
            if (appState.sleepTimerState == 0) {
                // Resets the dialog to its idle look, for example after the timer ran out while
                // this screen was in the background.
                showSleepTimerStopped();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stop background activities
        if (progressUpdater != null && seekBar != null) {
            // Both polling chains stop while the screen is hidden; onResume posts them again.
            seekBar.removeCallbacks(progressUpdater);
        }
        if (sleepCountdown != null && startButton != null) {
            startButton.removeCallbacks(sleepCountdown);
        }
    }

    /**
     * Looks up each control and attaches its listener, then calls setupSeekBar and
     * refreshPlayerState, which need titleText, seekBar and the other fields assigned above.
     */
    private void bindControls() {
        backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // The slide_down exit animation is applied after finish() so the screen slides
                // away downward.
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });

        searchButton = (MaterialIconView) findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NowPlayingSquareImageStyle.this, SearchLibraryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        playlistButton = (ImageView) findViewById(R.id.btnGotoPlaylist);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NowPlayingSquareImageStyle.this, PlayingQueueActivity.class);
                startActivity(intent);
            }
        });

        moreOptionButton = (MaterialIconView) findViewById(R.id.btnMoreOption);
        moreOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the more-options button and aligned to its end edge.
                PopupMenu popup = new PopupMenu(NowPlayingSquareImageStyle.this, moreOptionButton, Gravity.END);
                popup.inflate(R.menu.more_option_classical);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each song case looks up the current track through appState.findSong and
                        // does nothing when it returns null.
                        switch (item.getItemId()) {
                            case R.id.option_delete_song:
                                Song deleteSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (deleteSong != null) {
                                    try {
                                        // showDeleteSongDialog takes an array of ids, so the
                                        // single song goes into a one-element array.
                                        long[] toBeDeleted = new long[1];
                                        toBeDeleted[0] = deleteSong.getId();
                                        MusicUtils.showDeleteSongDialog(NowPlayingSquareImageStyle.this, deleteSong.getTitle(), toBeDeleted);
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case R.id.option_follow_us:
                                Intent openFollowUsLink = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                                // An ActivityNotFoundException is caught when no app can open the
                                // page, so the tap has no effect instead of crashing.
                                try {
                                    startActivity(openFollowUsLink);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case R.id.option_update_info:
                                Song updateSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (updateSong != null) {
                                    // These appState fields are set before EditInfo starts.
                                    appState.tagEditorType = 1;
                                    appState.tagEditPaths = new ArrayList<>();
                                    appState.tagEditPaths.add(updateSong.getFilePath());
                                    appState.openedAlbumId = updateSong.getAlbumId();
                                    Intent i = new Intent(NowPlayingSquareImageStyle.this, EditInfo.class);
                                    startActivity(i);
                                }
                                break;

                            case R.id.popup_song_goto_album:
                                Song albumSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (albumSong != null) {
                                    // openAlbumDetails gets only the activity, so the album to
                                    // open is passed through these two appState fields, set first.
                                    appState.openedAlbumId = albumSong.getAlbumId();
                                    appState.openedAlbumName = albumSong.getAlbum();
                                    MediaUtils.openAlbumDetails(NowPlayingSquareImageStyle.this);
                                }
                                break;

                            case R.id.popup_song_goto_artist:
                                Song artistSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (artistSong != null) {
                                    // Both are set before openArtistDetails, which receives only
                                    // this activity.
                                    appState.openedArtistId = artistSong.getArtistId();
                                    appState.openedArtistName = artistSong.getArtist();
                                    MediaUtils.openArtistDetails(NowPlayingSquareImageStyle.this);
                                }
                                break;

                            case R.id.popup_song_ringtone:
                                Song ringtoneSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (ringtoneSong != null) {
                                    // On M and later the ringtone goes through requestRingtone;
                                    // older releases call applyRingtone directly.
                                    if (MusicUtils.isAtLeastM()) {
                                        appState.requestRingtone(NowPlayingSquareImageStyle.this, ringtoneSong.getId());
                                    } else {
                                        appState.applyRingtone(NowPlayingSquareImageStyle.this, ringtoneSong.getId());
                                    }
                                }
                                break;
                        }
                        // Returns false for every item, including the ones handled above.
                        return false;
                    }
                });
                popup.show();
            }
        });

        rateButton = (ImageView) findViewById(R.id.btnRate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market: scheme is tried first; if nothing handles it, the catch opens the
                // store page over http instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY, MULTIPLE_TASK and NEW_DOCUMENT open the store in its own document
                // task and keep it out of this app's back history.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        // Hides the rate button and shows the speed button
        if (MusicUtils.isAtLeastM()) {
            rateButton.setVisibility(View.GONE);
            speedText = (TextView) findViewById(R.id.txtSpeed);
            speedText.setVisibility(View.VISIBLE);
            // The stored speed is shown as a float string, so 1.5f reads "1.5"; setPlaybackSpeed
            // keeps it in step later.
            speedText.setText(String.valueOf(AppPreferences.getInstance(this).getMusicSpeed()));
            speedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // speedDialog is built in loadContent only after bindControls returns, so it
                    // is checked for null here.
                    if (speedDialog != null) {
                        speedDialog.show();
                    }
                }
            });
        }

        shareButton = (MaterialIconView) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicUtils.shareTrack(NowPlayingSquareImageStyle.this, PlaybackController.getCurrentAudioId());
            }
        });

        addToPlaylistButton = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Song song = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                if (song != null) {
                    AddToPlaylistDialog.newInstance(song).show(getSupportFragmentManager(),
                            getString(R.string.add_to_playlist));
                }
            }
        });

        equalizerButton = (ImageView) findViewById(R.id.btnEqualizer);
        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicUtils.openEqualizer(NowPlayingSquareImageStyle.this);
            }
        });


        sleepButton = (MaterialIconView) findViewById(R.id.btnSleep);
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sleepTimerDialog != null) {
                    sleepTimerDialog.show();
                }
            }
        });

        // Playback buttons
        shuffleButton = (MaterialIconView) findViewById(R.id.btnShuffle);
        // After the cycle, both the shuffle color and the repeat icon are redrawn from the
        // controller, not just the shuffle one.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackController.cycleShuffle();
                showShuffleToast();
                updateShuffleColor();
                updateRepeatIcon();
            }
        });

        previousButton = (MaterialIconView) findViewById(R.id.btnPlayPreviousSong);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new Handler on the main thread delays the skip by 200 ms; next and play/pause
                // use the same delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.previous(NowPlayingSquareImageStyle.this, true);
                    }
                }, 200);
            }
        });

        playPauseButton = (FloatingActionButton) findViewById(R.id.btnPlayPause);
        playPauseButton.setImageDrawable(playPauseDrawable);
        // The initial icon follows the controller. lastPlayingState still starts false, so a
        // playing track gets showPause again on the first tick.
        if (PlaybackController.isPlaying()) {
            playPauseDrawable.showPause(false);
        } else {
            playPauseDrawable.showPlay(false);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only animates the drawable; the icon that stays is set by
                // syncPlayPauseIcon on a later tick, once isPlaying reports the change.
                playPauseDrawable.showPlay(true);
                playPauseDrawable.showPause(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playOrPause();
                    }
                }, 200);
            }
        });

        nextButton = (MaterialIconView) findViewById(R.id.btnPlayNextSong);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.next();
                    }
                }, 200);
            }
        });

        repeatButton = (MaterialIconView) findViewById(R.id.btnRepeatSong);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the cycle, both indicators are redrawn, the same as the shuffle button
                // does.
                PlaybackController.cycleRepeat();
                showRepeatToast();
                updateRepeatIcon();
                updateShuffleColor();
            }
        });

        titleText = (TextView) findViewById(R.id.txt_title_playing_song);
        artistText = (TextView) findViewById(R.id.txt_artist_playing_song);
        currentTimeText = (TextView) findViewById(R.id.txtCurrentTime);
        totalTimeText = (TextView) findViewById(R.id.txtTotalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);

        // Must run after seekBar is assigned; setupSeekBar returns without a listener if the view
        // was not found.
        setupSeekBar();

        // update UI to current playing state, when activity starts up
        refreshPlayerState();
    }

    // fills in song info, shuffle and repeat state
    private void refreshPlayerState() {
        // Called at startup and on each detected track change; updateSongInfo in turn restarts
        // progressUpdater, so the seek bar range matches the new track.
        updateSongInfo();
        updateShuffleColor();
        updateRepeatIcon();
    }

    /**
     * Sets the labels and total time, then sets the seek bar range to the duration in milliseconds
     * so that progress and seek use the same unit.
     */
    public void updateSongInfo() {
        // When placeholderLabels is set, generic labels replace the track title and artist.
        if (!appState.placeholderLabels) {
            // Update track, artist
            if (titleText != null) {
                titleText.setText(PlaybackController.getTrackName());
            }
            if (artistText != null) {
                artistText.setText(PlaybackController.getArtistName());
            }
        } else {
            titleText.setText(getString(R.string.songs));
            artistText.setText(getString(R.string.artists));
        }

        // Update Total time
        if (totalTimeText != null) {
            // The duration is in milliseconds and formatDuration takes seconds, hence the division
            // by 1000.
            totalTimeText.setText(MusicUtils.formatDuration(this, PlaybackController.duration() / 1000));
        }

        if (seekBar != null) {
            // The maximum is the duration in milliseconds cast to int, matching the millisecond
            // position given to setProgress.
            seekBar.setMax((int) PlaybackController.duration());
            if (progressUpdater != null) {
                // Any pending tick is removed before the new post, so only one progressUpdater
                // chain runs.
                seekBar.removeCallbacks(progressUpdater);
            }
            seekBar.postDelayed(progressUpdater, 100);
        }
    }

    // updates position and time every 100 ms and reacts to song changes
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                // Position is in milliseconds; integer division below turns 65432 ms into 65
                // seconds for the label.
                long pos = PlaybackController.position();
                seekBar.setProgress((int) pos);
                if (currentTimeText != null) {
                    currentTimeText.setText(MusicUtils.formatDuration(NowPlayingSquareImageStyle.this, pos / 1000));
                    // The icon check sits inside the currentTimeText check, so it runs only once
                    // the time label is bound.
                    syncPlayPauseIcon();
                }
            }
            // An id that differs from appState.artSongId, other than -1 for no current song,
            // means the track changed, so labels and artwork are refreshed. onCreate resets it to
            // 0 so that the first tick after start also refreshes.
            if (appState.artSongId != PlaybackController.getCurrentAudioId() &&
                    PlaybackController.getCurrentAudioId() != -1) {
                refreshPlayerState();
                refreshArtwork();
            }

            // When appState.adLoaded is set, it is cleared and forces one full refresh of labels
            // and artwork.
            if (appState.adLoaded) {
                appState.adLoaded = false;
                refreshPlayerState();
                refreshArtwork();
            }
            // The runnable reposts itself. This chain runs until onStop removes it or
            // updateSongInfo replaces it; a run that refreshPlayerState posted above is removed
            // first.
            seekBar.removeCallbacks(progressUpdater);
            seekBar.postDelayed(progressUpdater, 100);
        }
    };

    // checks for and sets play/pause button, when state changes
    public void syncPlayPauseIcon() {
        // isPlaying is compared with the last applied state, so the drawable is changed only on a
        // real transition rather than every 100 ms.
        if (lastPlayingState != PlaybackController.isPlaying()) {
            lastPlayingState = PlaybackController.isPlaying();
            if (lastPlayingState) {
                playPauseDrawable.showPause(false);
            } else {
                playPauseDrawable.showPlay(false);
            }
        }
    }

    /**
     * Mode 0 shows the off message and mode 1 the on message; any other value shows no toast.
     */
    public void showShuffleToast() {
        if (PlaybackController.getShuffleMode() == 0) {
            Toast.makeText(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();
        }
        if (PlaybackController.getShuffleMode() == 1) {
            Toast.makeText(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Repeat modes 0, 1 and 2 map to off, one and all; any other value shows nothing.
     */
    public void showRepeatToast() {
        if (PlaybackController.getRepeatMode() == 0) {
            Toast.makeText(this, getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
        }
        if (PlaybackController.getRepeatMode() == 1) {
            Toast.makeText(this, getString(R.string.repeat_one), Toast.LENGTH_SHORT).show();
        }
        if (PlaybackController.getRepeatMode() == 2) {
            Toast.makeText(this, getString(R.string.repeat_all), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mode 0 is white and mode 1 uses the accent color; any other value leaves the color as it is.
     */
    public void updateShuffleColor() {
        if (PlaybackController.getShuffleMode() == 0) {
            shuffleButton.setColor(Color.WHITE);
        }
        if (PlaybackController.getShuffleMode() == 1) {
            shuffleButton.setColor(MusicUtils.getAccentColor(NowPlayingSquareImageStyle.this));
        }

    }

    /**
     * The same 0, 1, 2 mapping as showRepeatToast picks the off, once or repeat icon; other values
     * keep the current icon.
     */
    public void updateRepeatIcon() {
        if (PlaybackController.getRepeatMode() == 0) {
            repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_OFF);
        }
        if (PlaybackController.getRepeatMode() == 1) {
            repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_ONCE);
        }
        if (PlaybackController.getRepeatMode() == 2) {
            repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT);
        }
    }

    private void setupSeekBar() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. setProgress from progressUpdater reports
                    // fromUser as false, so the 100 ms updates never feed back into seek.
                    // Progress is in milliseconds, matching the max set from duration().
                    if (fromUser) {
                        PlaybackController.seek(progress);
                    }
                }
                // Both touch callbacks are empty: seeking happens in onProgressChanged, so a drag
                // issues a seek for each progress change along the way.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    private void loadArtwork() {
        // Only a background setting equal to 5 uses the saved gallery image; every other setting
        // goes to the default artwork.
        if (AppPreferences.getInstance(this).getBackground() != 5) {
            loadDefaultArtwork();
        } else {
            String filePath = AppPreferences.getInstance(this).getGalleryImage();
            // A blank saved path falls back to loadDefaultArtwork as well.
            if (!filePath.equals("")) {
                artFilePath = filePath;
                // artFilePath must be set before execute, because the task reads the field and
                // ignores the string it is given.
                new FileArtTask().execute("");
            } else {
                loadDefaultArtwork();
            }
        }
    }

    /**
     * This loads appState.placeholderArt and keeps the bitmap in appState.coverBitmap. A failed
     * load leaves the current images as they are.
     */
    private void loadDefaultArtwork() {
        // The image is cached in memory, and a failure shows gradientbg1 through the options; the
        // empty onLoadingFailed below leaves the views as they are.
        ImageLoader.getInstance()
                .loadImage(appState.placeholderArt, new DisplayImageOptions.Builder().cacheInMemory(true).
                        showImageOnFail(R.drawable.gradientbg1).build(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap coverBitmap) {
                                // Kept in appState.coverBitmap, which showCachedArtwork also
                                // needs, together with appState.coverDrawable, before it can skip
                                // loading.
                                appState.coverBitmap = coverBitmap;

                                // Player's thumbnailBitmap takes precedence for the rotating image,
                                // but the background is always blurred from the loaded cover.
                                if (Player.getInstance().thumbnailBitmap == null) {
                                    crossfadeBitmap(NowPlayingSquareImageStyle.this, rotatingImage, coverBitmap);
                                } else {
                                    crossfadeBitmap(NowPlayingSquareImageStyle.this, rotatingImage,
                                            Player.getInstance().thumbnailBitmap);
                                }
                                blurBackground(coverBitmap);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                            }
                        });
    }

    /**
     * Uses the cached drawable and bitmap only when both are present; otherwise it falls through
     * to loadArtwork, which picks the gallery file or the default image.
     */
    private void showCachedArtwork() {
        // ready to show cache art
        if (appState.coverDrawable != null && appState.coverBitmap != null) {
            if (backgroundImage.getDrawable() != null) {
                // A two-layer TransitionDrawable fades from the current background to the cached
                // one over 200 ms; with no current drawable the new one is set directly.
                TransitionDrawable crossfader =
                        new TransitionDrawable(new Drawable[]{
                                backgroundImage.getDrawable(), appState.coverDrawable});
                backgroundImage.setImageDrawable(crossfader);
                crossfader.startTransition(200);
            } else {
                backgroundImage.setImageDrawable(appState.coverDrawable);
            }
            if (Player.getInstance().thumbnailBitmap == null) {
                crossfadeBitmap(NowPlayingSquareImageStyle.this, rotatingImage, appState.coverBitmap);
            } else {
                crossfadeBitmap(NowPlayingSquareImageStyle.this, rotatingImage, Player.getInstance().thumbnailBitmap);
            }
        } else {
            // nothing cached, load the artwork
            loadArtwork();
        }
    }

    /**
     * Blurring runs in an AsyncTask, so a large bitmap doesn't block the UI thread.
     */
    public void blurBackground(Bitmap bitmap) {
        new BlurArtTask().execute(bitmap);
    }

    private void refreshArtwork() {
        // artSongId is recorded before any loading starts, so progressUpdater's change test stops
        // firing for this track while the artwork is still loading.
        appState.artSongId = PlaybackController.getCurrentAudioId();

        // With the album-cover background preference on, the track's own album art is tried first;
        // otherwise cached or configured artwork is used.
        if (AppPreferences.getInstance(this).isUseAlbumCoverBg()) {
            new AlbumArtTask().execute("");
        } else {
            showCachedArtwork();
        }
    }

    // blurs the artwork and shows it as background
    private class BlurArtTask extends AsyncTask<Bitmap, Integer, Drawable> {
        /**
         * Blurring runs on the worker thread; any exception is logged and null is returned, and
         * showBlurredBackground then leaves the old background in place.
         */
        protected Drawable doInBackground(Bitmap... bitmap) {
            Drawable result = null;
            try {
                result = ImageBlur.blurBitmap(bitmap[0], NowPlayingSquareImageStyle.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(Drawable result) {
            // Runs on the UI thread, where the ImageView may be changed.
            showBlurredBackground(result);
        }

        protected void showBlurredBackground(Drawable result) {
            if (result != null) {
                // Crossfades from the current background over 200 ms, as showCachedArtwork does,
                // or sets the drawable directly on first use.
                if (backgroundImage.getDrawable() != null) {
                    TransitionDrawable crossfader =
                            new TransitionDrawable(new Drawable[]{
                                    backgroundImage.getDrawable(), result});
                    backgroundImage.setImageDrawable(crossfader);
                    crossfader.startTransition(200);
                } else {
                    backgroundImage.setImageDrawable(result);
                }
            }
        }
    }

    private int getDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The cast drops the fraction, so a density of 2.75 gives 2 and 0.75 gives 0.
        return (int) metrics.density;
    }

    // Load album art from local device
    private class AlbumArtTask extends AsyncTask<String, Integer, Bitmap> {
        /**
         * Appends the current album id to the album-art content URI, so album 42 gives
         * .../albumart/42, then resolves that to a file path and decodes a scaled bitmap on the
         * worker thread.
         */
        protected Bitmap doInBackground(String... params) {
            final Uri localCoverArtUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), PlaybackController.getCurrentAlbumId());
            String filePath = getPathFromUri(localCoverArtUri);
            if (filePath != null) {
                return (MediaUtils.decodeScaledFile(filePath, getDensity(), 270));
            }
            // No path means no album art, and applyAlbumArt then falls back to showCachedArtwork.
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            applyAlbumArt(result);
        }

        /**
         * A decoded cover goes to both the rotating image and the blurred background; null goes to
         * showCachedArtwork, which may load the gallery or default image in turn.
         */
        protected void applyAlbumArt(Bitmap result) {
            if (result != null) {
                crossfadeBitmap(NowPlayingSquareImageStyle.this, rotatingImage, result);
                blurBackground(result);
            } else {
                showCachedArtwork();
            }
        }
    }

    /**
     * Queries only the DATA column and returns the first row's value, or null when the cursor is
     * null, has no rows, or the query throws IllegalStateException.
     */
    public String getPathFromUri(Uri contentUri) {
        String filePath = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        try {
            Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // moveToFirst returns false on an empty cursor, so filePath stays null.
            if (cursor.moveToFirst() && cursor.getCount() >= 1) {
                filePath = cursor.getString(columnIndex);
            }
            // The cursor is closed on the normal path before the path is returned.
            cursor.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        return filePath;
    }

    /**
     * Decodes the gallery image named by artFilePath on a worker thread and shows it, falling back
     * to the default artwork when nothing was decoded.
     */
    private class FileArtTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... params) {
            if (artFilePath != null) {
                pendingBitmap = MediaUtils.decodeScaledFile(artFilePath, getDensity(), 300);
            }
            return "Executed";
        }

        protected void onPostExecute(String result) {
            applyLoadedArt(result);
        }

        protected void applyLoadedArt(String result) {
            // A null bitmap, from no path or a failed decode, falls back to loadDefaultArtwork.
            if (pendingBitmap != null) {
                // Stored as the cover bitmap, while Player's thumbnailBitmap still takes
                // precedence for the rotating image below.
                appState.coverBitmap = pendingBitmap;
                if (Player.getInstance().thumbnailBitmap == null) {
                    crossfadeBitmap(NowPlayingSquareImageStyle.this, rotatingImage, pendingBitmap);
                } else {
                    crossfadeBitmap(NowPlayingSquareImageStyle.this, rotatingImage, Player.getInstance().thumbnailBitmap);
                }
                blurBackground(pendingBitmap);
                // Cleared so that a later run cannot show this bitmap again by mistake.
                pendingBitmap = null;
            } else {
                loadDefaultArtwork();
            }
        }
    }

    /**
     * Fades the view out, swaps in the bitmap when the fade-out ends, then fades it back in;
     * context is used only to load the two platform animations.
     */
    public void crossfadeBitmap(Context context, final ImageView imageView, final Bitmap bitmap) {
        final Animation fadeOut = AnimationUtils.loadAnimation(context,android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context,android.R.anim.fade_in);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The bitmap is swapped only after fade-out ends, so the old image never changes
                // partway through the fade.
                imageView.setImageBitmap(bitmap);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imageView.startAnimation(fadeIn);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView.startAnimation(fadeOut);
    }

    /**
     * If a timer is already running (sleepTimerState 1), the dialog opens in its running state and
     * the countdown starts.
     */
    private void buildSleepDialog() {
        // The dialog layout is inflated once and its views are kept in fields, so onResume and
        // sleepCountdown can update them while the dialog is hidden.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialoglayout = getLayoutInflater().inflate(R.layout.content_alarm, null);

        alarmContentLayout = (LinearLayout) dialoglayout.findViewById(R.id.content_alarm);
        minuteInput = (EditText) dialoglayout.findViewById(R.id.editText_minute);
        closeButton = (Button) dialoglayout.findViewById(R.id.btnClose);
        startButton = (Button) dialoglayout.findViewById(R.id.btnStart);
        sleepHintTop = (TextView) dialoglayout.findViewById(R.id.textView1);
        sleepHintBottom = (TextView) dialoglayout.findViewById(R.id.textView2);

        // reflect a sleep timer that is already running
        if (appState.sleepTimerState == 0) {
            startButton.setText(getString(R.string.start));
        }
        if (appState.sleepTimerState == 1) {
            showSleepTimerRunning();

            if (sleepCountdown != null) {
                // Any pending countdown is removed before posting, so only one chain runs.
                startButton.removeCallbacks(sleepCountdown);
            }
            startButton.postDelayed(sleepCountdown, 100);
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In state 0 a tap starts a timer: "15" becomes 15 * 1000 * 60 = 900000 ms, while
                // "00", blank or non-numeric input leaves minutes at 0 and starts nothing.
                if (appState.sleepTimerState == 0) {
                    if (!minuteInput.getText().toString().equals("")) {
                        long minutes = 0;
                        try {
                            minutes = Long.parseLong(minuteInput.getText().toString());
                        } catch (NumberFormatException ignored) {
                        }
                        if (minutes > 0) {
                            // minutes is a long, so the product is computed in long arithmetic.
                            appState.sleepTimerLengthMs = (minutes * 1000 * 60);
                            appState.sleepTimerState = 1;
                            setSleepTimer(appState.sleepTimerLengthMs);

                            if (sleepCountdown != null) {
                                startButton.removeCallbacks(sleepCountdown);
                            }
                            startButton.postDelayed(sleepCountdown, 100);

                            // The dialog closes at once, and its running look is set so that it
                            // shows Stop when opened again.
                            sleepTimerDialog.cancel();
                            showSleepTimerRunning();
                        }
                    }
                } else {
                    // Any other state means a timer is running, so the tap stops it: the state is
                    // cleared, the controller cancels, the dialog is reset and the countdown is
                    // removed.
                    appState.sleepTimerState = 0;
                    cancelSleepTimer(getApplicationContext());
                    showSleepTimerStopped();
                    if (sleepCountdown != null) {
                        startButton.removeCallbacks(sleepCountdown);
                    }
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing only hides the dialog; a running timer and its countdown go on.
                sleepTimerDialog.cancel();
            }
        });

        builder.setView(dialoglayout);
        // Created but not shown; sleepButton shows it on demand.
        sleepTimerDialog = builder.create();
    }

    /**
     * Builds the speed chooser, where five radio buttons map to 1.0, 1.2, 1.5, 1.8 and 2.0, and
     * any change is saved and applied through setPlaybackSpeed.
     */
    private void buildSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialoglayout = getLayoutInflater().inflate(R.layout.content_speed_option, null);

        final RadioButton speed10x, speed12x, speed15x, speed18x, speed20x;
        speed10x = (RadioButton) dialoglayout.findViewById(R.id.speed10x);
        speed12x = (RadioButton) dialoglayout.findViewById(R.id.speed12x);
        speed15x = (RadioButton) dialoglayout.findViewById(R.id.speed15x);
        speed18x = (RadioButton) dialoglayout.findViewById(R.id.speed18x);
        speed20x = (RadioButton) dialoglayout.findViewById(R.id.speed20x);

        RadioGroup radioGroup = (RadioGroup) dialoglayout.findViewById(R.id.radioGroupSpeedOption);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioId = group.getCheckedRadioButtonId();
                // Stays at 1.0 if the checked id matches none of the five buttons.
                float speed = 1.0f;
                if (radioId == speed10x.getId()) speed = 1.0f;
                if (radioId == speed12x.getId()) speed = 1.2f;
                if (radioId == speed15x.getId()) speed = 1.5f;
                if (radioId == speed18x.getId()) speed = 1.8f;
                if (radioId == speed20x.getId()) speed = 2.0f;
                setPlaybackSpeed(speed);
            }
        });

        // The listener is attached before these setChecked calls, so preselecting the stored speed
        // also calls setPlaybackSpeed and reapplies it to the controller each time the dialog is
        // built.
        float appPrefSpeed = AppPreferences.getInstance(this).getMusicSpeed();
        // Exact float comparison: a stored value other than the five, such as 1.3, checks no
        // button and triggers no listener call.
        if (appPrefSpeed == 1.0f) speed10x.setChecked(true);
        if (appPrefSpeed == 1.2f) speed12x.setChecked(true);
        if (appPrefSpeed == 1.5f) speed15x.setChecked(true);
        if (appPrefSpeed == 1.8f) speed18x.setChecked(true);
        if (appPrefSpeed == 2.0f) speed20x.setChecked(true);

        builder.setView(dialoglayout);
        speedDialog = builder.create();
    }

    /**
     * Saves the speed, applies it to playback and updates the label; speedText is assigned only on
     * M and later, so it may be null.
     */
    private void setPlaybackSpeed(float speed) {
        AppPreferences.getInstance(this).setMusicSpeed(speed);
        PlaybackController.setSpeed(speed);
        if (speedText != null) {
            speedText.setText(String.valueOf(speed));
        }
    }

    /**
     * While running, the input field shows the countdown, so it is disabled and the hints are
     * hidden.
     */
    private void showSleepTimerRunning() {
        startButton.setText(getString(R.string.stop));
        sleepHintTop.setVisibility(View.GONE);
        sleepHintBottom.setVisibility(View.GONE);
        minuteInput.setEnabled(false);
    }

    /**
     * Resets the input to "00" and enables it again; starting from "00" parses to 0 and does
     * nothing until a number is typed.
     */
    private void showSleepTimerStopped() {
        startButton.setText(getString(R.string.start));
        minuteInput.setText("00");
        sleepHintTop.setVisibility(View.VISIBLE);
        sleepHintBottom.setVisibility(View.VISIBLE);
        minuteInput.setEnabled(true);
    }

    // shows the remaining sleep time, or resets the dialog once the timer is over
    public Runnable sleepCountdown = new Runnable() {
        @Override
        public void run() {
            // The countdown reposts itself every 100 ms while appState.sleepTimerState is 1. Once
            // the remaining time goes negative, or sleepTimerState is 0, the dialog is reset and
            // the loop is not reposted. With no dialog built it does nothing and stops.
            if (sleepTimerDialog != null) {
                if (appState.sleepTimerState == 1) {
                    // Example: 900000 ms with 300000 ms elapsed gives (900000 - 300000) / 1000
                    // = 600 seconds left.
                    sleepSecondsLeft = (appState.sleepTimerLengthMs - (System.currentTimeMillis() - appState.sleepTimerStartMs)) / 1000;
                    if (sleepSecondsLeft >= 0) {
                        // The seconds are formatted for display, so 600 seconds left is shown
                        // through formatDuration as ten minutes.
                        minuteInput.setText(MusicUtils.formatDuration(NowPlayingSquareImageStyle.this, sleepSecondsLeft));
                        startButton.postDelayed(sleepCountdown, 100);
                    } else {
                        // run out: the timer counts as stopped
                        appState.sleepTimerState = 0;
                        showSleepTimerStopped();
                        if (sleepCountdown != null) {
                            startButton.removeCallbacks(sleepCountdown);
                        }
                    }
                } else {
                    showSleepTimerStopped();
                    if (sleepCountdown != null) {
                        startButton.removeCallbacks(sleepCountdown);
                    }
                }
            }
        }
    };

    /**
     * Hands cancellation to PlaybackController; the appState state and the dialog are reset by the
     * caller.
     */
    public void cancelSleepTimer(Context context) {
        PlaybackController.cancelSleepTimer();
    }

    /**
     * The limit is in milliseconds, as computed by the start button handler.
     */
    public void setSleepTimer(long timeLimit) {
        PlaybackController.setSleepTimer(timeLimit);
    }
}
