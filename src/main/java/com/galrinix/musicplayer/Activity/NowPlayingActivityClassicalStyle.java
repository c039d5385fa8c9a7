/*
 * Runs the now-playing screen. It shows the current track's title, artist, times, seek bar,
 * rotating album art and a blurred background, and it forwards button presses to the static
 * PlaybackController. Startup may pass through a storage permission check before initUi binds the
 * controls, builds the sleep-timer and speed dialogs and loads an ad. The screen polls rather than
 * reacting to events: progressUpdater reposts itself every 100 ms to move the seek bar, sync the
 * play/pause icon and spot a track change, and a change triggers a text refresh and an
 * asynchronous art and background load. State shared with other screens, such as the sleep timer,
 * cover bitmaps and the ids handed to detail screens, lives in appState.
 */
package com.galrinix.musicplayer.Activity;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.permission.PermissionCallback;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.widgets.PlayPauseDrawable;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

public class NowPlayingActivityClassicalStyle extends BaseActivity {

    ImageView backgroundImage;
    ImageView rotatingAlbumArt;
    ImageView equalizerButton;
    ImageView playlistButton;
    ImageView rateButton;

    //Labels
    TextView titleText, artistText;
    TextView currentTimeText, totalTimeText, speedText;

    //Icon
    MaterialIconView
            goBackIcon,
            searchIcon,
            shareIcon,
            addToPlaylistIcon,
            sleepIcon,
            shuffleIcon,
            previousSongIcon,
            nextSongIcon,
            repeatIcon,
            moreOptionIcon;

    //SeekBar
    SeekBar seekBar;

    FloatingActionButton playPauseButton;

    //Play/Pause drawable
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();

    final String defaultImageUri = appState.placeholderArt;
    String currentImageUri = defaultImageUri;
    /**
     * The last play state applied to playPauseDrawable by updatePlayState. Because it starts at
     * false, a track that is already playing flips the icon on the first tick, and after that the
     * icon only changes when the controller's state differs from this value.
     */
    boolean lastPlayingState = false;

    /**
     * Hands the bitmap from ImagePathLoadTask's background decode to its UI-thread step, which
     * reads it and then sets it back to null.
     */
    Bitmap scaledAlbumArt;
    /**
     * The gallery image path that ImagePathLoadTask decodes. loadBackgroundImage sets it just
     * before starting the task.
     */
    String imagePath;

    // Sleep dialog
    EditText sleepMinutesInput;
    /**
     * Views inside the sleep dialog, bound by buildSleepDialog. sleepStartButton is also the view
     * that sleepTickRunnable is posted on, so a non-null sleepStartButton means the dialog has
     * been built.
     */
    Button sleepStartButton,
            sleepCloseButton;
    TextView sleepMinutesLabel,
            sleepHintLabel;
    LinearLayout sleepContentLayout;

    /**
     * Each dialog is built once by initUi and only shown from its icon or label. Both stay null
     * until then, which is why the click handlers check them.
     */
    AlertDialog sleepDialog, speedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance, one with non-null saved state, does not rebuild its UI. It
        // restarts SplashActivity with CLEAR_TOP and NEW_TASK and finishes itself.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            // The layout is set first. artSongId is then reset to 0, so the first progress tick
            // that sees a real current id other than 0 loads the title and art.
            setContentView(R.layout.activity_now_playing_classical_style);
            //Reset the last loaded track id
            appState.artSongId = 0;
            backgroundImage = (ImageView) findViewById(R.id.nowPlayingBackground);
            rotatingAlbumArt = (ImageView) findViewById(R.id.image_rotation);

            // Playlist entries go into appState before the UI exists. This happens even if the
            // permission check below ends up finishing the screen.
            appState.labels = MediaUtils.getPlaylistEntries(this);

            // On M and later the storage permission must be granted before the UI is built.
            // Earlier versions build it immediately.
            if (MusicUtils.isAtLeastM())
                checkStoragePermission();
            else initUi();
        }
    }

    /**
     * Loads a banner into the layout's adView with a default request. The view is made visible in
     * a() and set to GONE when loading fails, so a failed request takes up no layout space.
     */
    public void loadAd() {
        final AdView adView = (AdView) findViewById(R.id.adView) ;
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

    /**
     * If READ_EXTERNAL_STORAGE is already held, the UI is built now. Otherwise PermissionHelper is
     * asked to request it and is given permissionListener.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkStoragePermission() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
            initUi();
        else PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwards the system's answer to PermissionHelper, the same helper that received
        // permissionListener when the request was made.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds everything that depends on findViewById results. It runs either directly from
     * onCreate or after the permission is granted, so fields such as seekBar and sleepStartButton
     * stay null until then.
     */
    private void initUi() {
        bindControls();
        buildSleepDialog();
        buildSpeedDialog();
        loadAd();
    }

    final PermissionCallback permissionListener = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {

            // -1 means the controller reports no current track. In that case playOrPause followed
            // by pause runs first, so the controller is started and left paused before the screen
            // reads its track data.
            if(PlaybackController.getCurrentAudioId() ==  -1) {
                PlaybackController.playOrPause();
                PlaybackController.pause();
            }
            initUi();
        }

        @Override
        public void onPermissionDenied() {
            // Without the permission the screen closes instead of showing anything.
            finish();
        }
    };



    @Override
    public void onDestroy() {
        super.onDestroy();
        // The stored pause flag is set on every destroy, including the restart path in onCreate,
        // which finishes the activity.
        AppPreferences.getInstance(this).setPause(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // seekBar is null until initUi has run, for example while the permission request is
        // pending. A run already posted by updateSongInfo is removed first.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
            seekBar.postDelayed(progressUpdater, 100);
        }

        if (sleepStartButton != null && appState != null) {
            // appState.sleepTimerState is 1 while a timer is running, 0 when none is. Other values
            // neither tick nor reset the view.
            if (appState.sleepTimerState == 1) // Only start after the user press OK. Means timer was set.
                sleepStartButton.postDelayed(sleepTickRunnable, 100);

            if (appState.sleepTimerState == 0) // Show that there is no running timer
                showSleepIdle();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both polling chains stop while the screen is not visible. onResume restarts them.
        if (progressUpdater != null && seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        if (sleepTickRunnable != null && sleepStartButton != null)
            sleepStartButton.removeCallbacks(sleepTickRunnable);
    }


    private void bindControls() {

        // Back closes the screen with a slide-down exit animation.
        goBackIcon = (MaterialIconView) findViewById(R.id.btnGoBack);
        goBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });
        searchIcon = (MaterialIconView) findViewById(R.id.btnSearch);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NowPlayingActivityClassicalStyle.this, SearchLibraryActivity.class);
                //Open SearchLibraryActivity with "NO ANIMATION"
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        playlistButton = (ImageView) findViewById(R.id.btnGotoPlaylist);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NowPlayingActivityClassicalStyle.this, PlayingQueueActivity.class);
                startActivity(intent);
            }
        });
        moreOptionIcon = (MaterialIconView) findViewById(R.id.btnMoreOption);
        moreOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The overflow menu is anchored to moreOptionIcon at its end edge. Each song
                // action looks up the current track through appState.findSong and does nothing
                // when no Song is found.
                PopupMenu menu = new PopupMenu(NowPlayingActivityClassicalStyle.this, moreOptionIcon, Gravity.END);
                menu.inflate(R.menu.more_option_classical);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.option_update_info:
                                Song currentSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);

                                if (currentSong != null) {
                                    // EditInfo receives the song through appState: tagEditPaths
                                    // holds the file path and openedAlbumId holds the album id.
                                    appState.tagEditorType = 1;
                                    appState.tagEditPaths = new ArrayList<String>();
                                    appState.tagEditPaths.add(currentSong.getFilePath());
                                    appState.openedAlbumId = currentSong.getAlbumId();
                                    startActivity(new Intent(NowPlayingActivityClassicalStyle.this, EditInfo.class));
                                }
                                break;

                            case R.id.option_delete_song:
                                currentSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);

                                if (currentSong != null)
                                    try {
                                        // The delete dialog takes an array of ids, here holding
                                        // only the current track's id.
                                        long[] songIds = { currentSong.getId() };
                                        MusicUtils.showDeleteSongDialog(NowPlayingActivityClassicalStyle.this, currentSong.getTitle(), songIds);
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                break;

                            case R.id.option_follow_us:
                                // Opens the developer page in whichever app handles the link. If
                                // no activity can handle it, the error is only logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer"));
                                try {
                                    startActivity(intent);
                                }catch (ActivityNotFoundException e){
                                    e.printStackTrace();
                                }
                                break;

                            case R.id.popup_song_goto_album:
                                currentSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);

                                if (currentSong != null) {
                                    appState.openedAlbumId = currentSong.getAlbumId();
                                    appState.openedAlbumName = currentSong.getAlbum();
                                    MediaUtils.openAlbumDetails(NowPlayingActivityClassicalStyle.this);
                                }
                                break;

                            case R.id.popup_song_goto_artist:
                                currentSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);

                                if (currentSong != null) {
                                    // The artist screen receives getArtistId() in
                                    // appState.openedArtistId and the artist name in
                                    // appState.openedArtistName.
                                    appState.openedArtistId = currentSong.getArtistId();
                                    appState.openedArtistName = currentSong.getArtist();
                                    MediaUtils.openArtistDetails(NowPlayingActivityClassicalStyle.this);
                                }
                                break;

                            case R.id.popup_song_ringtone:
                                currentSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
                                if (currentSong != null) {
                                    // From M on the ringtone goes through requestRingtone. Below M
                                    // it is applied at once with applyRingtone.
                                    if (MusicUtils.isAtLeastM())
                                        appState.requestRingtone(NowPlayingActivityClassicalStyle.this, currentSong.getId());
                                    else appState.applyRingtone(NowPlayingActivityClassicalStyle.this, currentSong.getId());
                                }
                                break;
                        }
                        // Returning false reports the item as not consumed by this listener.
                        return false;
                    }
                });
                menu.show();
            }
        });

        // Rate button is not required for M and up devices
        rateButton = (ImageView) findViewById(R.id.btnRate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the market scheme first and falls back to the http store page if no app
                // handles it. NO_HISTORY keeps the store out of the history stack once it is left,
                // and MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        // From M on, the rate button is replaced by the speed label. speedText is bound only here,
        // so it stays null on older versions, and setPlaybackSpeed checks for that.
        if (MusicUtils.isAtLeastM()) {
            rateButton.setVisibility(View.GONE);
            speedText = (TextView) findViewById(R.id.txtSpeed);
            speedText.setVisibility(View.VISIBLE);
            speedText.setText(String.valueOf(AppPreferences.getInstance(this).getMusicSpeed()));

            speedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speedDialog != null)
                        speedDialog.show();
                }
            });
        }

        shareIcon = (MaterialIconView) findViewById(R.id.btnShare);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares whatever track id the controller reports at the moment of the click.
                MusicUtils.shareTrack(NowPlayingActivityClassicalStyle.this, PlaybackController.getCurrentAudioId());
            }
        });
        addToPlaylistIcon = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
        addToPlaylistIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddToPlaylistDialog receives the Song object, and the add_to_playlist string
                // serves as the fragment tag.
                final Song currentSong = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);

                if (currentSong != null)
                    AddToPlaylistDialog
                            .newInstance(currentSong)
                                .show(getSupportFragmentManager(),getString(R.string.add_to_playlist));
            }
        });

        equalizerButton = (ImageView) findViewById(R.id.btnEqualizer);
        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicUtils.openEqualizer(NowPlayingActivityClassicalStyle.this);
            }
        });

        sleepIcon = (MaterialIconView) findViewById(R.id.btnSleep);
        sleepIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sleepDialog != null)
                    sleepDialog.show();
            }
        });
        shuffleIcon = (MaterialIconView) findViewById(R.id.btnShuffle);
        shuffleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either cycle is followed by refreshing both the shuffle colour and the repeat
                // icon, so both indicators match the controller after every press.
                PlaybackController.cycleShuffle();
                showShuffleToast();
                updateShuffleColor();
                updateRepeatIcon();
            }
        });
        previousSongIcon = (MaterialIconView) findViewById(R.id.btnPlayPreviousSong);
        previousSongIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips and play/pause reach the controller 200 ms after the tap, through a
                // Handler on the main thread. Title, times and art then change on a later progress
                // tick.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PlaybackController.previous(NowPlayingActivityClassicalStyle.this, true);
                    }
                }, 200);

            }
        });
        playPauseButton = (FloatingActionButton) findViewById(R.id.btnPlayPause);
        playPauseButton.setImageDrawable(playPauseDrawable);

        // The initial icon is set from the controller's state without animation.
        if (PlaybackController.isPlaying())
            playPauseDrawable.showPause(false);
        else playPauseDrawable.showPlay(false);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable animates to play and then to pause straight away, before the
                // delayed toggle runs. updatePlayState later sets the icon without animation
                // whenever the real state differs from lastPlayingState.
                playPauseDrawable.showPlay(true);
                playPauseDrawable.showPause(true);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PlaybackController.playOrPause();
                    }
                }, 200);
            }
        });
        nextSongIcon = (MaterialIconView) findViewById(R.id.btnPlayNextSong);
        nextSongIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        PlaybackController.next();
                    }
                }, 200);
            }
        });
        repeatIcon = (MaterialIconView) findViewById(R.id.btnRepeatSong);
        repeatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // setupSeekBar has to follow the lookup. refreshAll then sets the bar's maximum and starts
        // the progressUpdater chain.
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        setupSeekBar();

        refreshAll();
    }

    /**
     * Updates the text, the seek bar range and the mode indicators. It does not load art;
     * progressUpdater does that by also calling loadAlbumArtForSong.
     */
    private void refreshAll() {

        updateSongInfo();
        updateShuffleColor();
        updateRepeatIcon();
    }

    /**
     * Left empty. Track, state and art changes are picked up by progressUpdater's 100 ms polling
     * instead.
     */
    @Override
    protected void onPlaybackEvent() {

    }

    public void updateSongInfo() {

        // When placeholderLabels is set, the screen shows the generic songs and artists strings
        // instead of the controller's track and artist names.
        if (!appState.placeholderLabels) {
            if (titleText != null)
                titleText.setText(PlaybackController.getTrackName());

            if (artistText != null)
                artistText.setText(PlaybackController.getArtistName());
        } else {
            titleText.setText(getString(R.string.songs));
            artistText.setText(getString(R.string.artists));
        }

        // duration() is in milliseconds and is divided by 1000 before formatting, so a 215000 ms
        // track is formatted from 215 seconds.
        if (totalTimeText != null)
            totalTimeText.setText(MusicUtils.formatDuration(this, PlaybackController.duration() / 1000));

        // The bar's range is the duration in ms. This matches the ms position that progressUpdater
        // sets and the ms value the seek listener passes back.
        if (seekBar != null) {

            // Get the track duration
            seekBar.setMax((int) PlaybackController.duration());

            if (progressUpdater != null)
                seekBar.removeCallbacks(progressUpdater);

            // Restarts the polling chain 100 ms from now. Removing the pending run first keeps a
            // single chain when this method is called repeatedly.
            seekBar.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Called from every progress tick. It touches the drawable only when the play state has
     * changed since the last tick, so the icon is not reset ten times a second.
     */
    public void updatePlayState() {

        // Check if the playing state is changed
        if (lastPlayingState != PlaybackController.isPlaying()) {

            lastPlayingState = PlaybackController.isPlaying();

            if (lastPlayingState)
                playPauseDrawable.showPause(false);
            else playPauseDrawable.showPlay(false);
        }
    }

    /**
     * Shuffle modes 0 and 1 have toasts; any other mode value shows none.
     */
    public void showShuffleToast() {

        if (PlaybackController.getShuffleMode() == 0)
            Toast.makeText(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();

        if (PlaybackController.getShuffleMode() == 1)
            Toast.makeText(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
    }

    /**
     * Repeat modes 0, 1 and 2 map to the off, one and all messages; other values show nothing.
     */
    public void showRepeatToast() {

        if (PlaybackController.getRepeatMode() == 0)
            Toast.makeText(this, getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();

        if (PlaybackController.getRepeatMode() == 1)
            Toast.makeText(this, getString(R.string.repeat_one), Toast.LENGTH_SHORT).show();

        if (PlaybackController.getRepeatMode() == 2)
            Toast.makeText(this, getString(R.string.repeat_all), Toast.LENGTH_SHORT).show();

    }

    /**
     * Off is drawn white and on in the accent colour. Any other mode value leaves the colour
     * unchanged.
     */
    public void updateShuffleColor() {

        if (PlaybackController.getShuffleMode() == 0)
            shuffleIcon.setColor(Color.WHITE);

        if (PlaybackController.getShuffleMode() == 1)
            shuffleIcon.setColor(MusicUtils.getAccentColor(this));

    }

    /**
     * Repeat modes 0, 1 and 2 pick the off, once and repeat icons, using the same numbering as
     * showRepeatToast.
     */
    public void updateRepeatIcon() {

        if (PlaybackController.getRepeatMode() == 0)
            repeatIcon.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_OFF);

        if (PlaybackController.getRepeatMode() == 1)
            repeatIcon.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_ONCE);

        if (PlaybackController.getRepeatMode() == 2)
            repeatIcon.setIcon(MaterialDrawableBuilder.IconValue.REPEAT);

    }

    /**
     * A polling loop on seekBar's message queue. Each run moves the seek bar and time label, syncs
     * the play icon, checks for a new track, and posts itself again 100 ms later. onStop removes
     * it; onResume and updateSongInfo start it.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (seekBar != null) {

                // position() is in ms, like the bar's maximum. For example, 95000 sets progress to
                // 95000 and the label is formatted from 95 seconds.
                final long position = PlaybackController.position();

                seekBar.setProgress((int) position);

                if (currentTimeText != null) {

                    currentTimeText.setText(MusicUtils.formatDuration(NowPlayingActivityClassicalStyle.this,
                            position / 1000));

                    updatePlayState();
                }
            }

            // Update the song title/artist and art if the stored track id != PlaybackController.getCurrentAudioId()
            if (appState.artSongId != PlaybackController.getCurrentAudioId() && PlaybackController.getCurrentAudioId() != -1) {
                // artSongId holds the id the art was last loaded for, and loadAlbumArtForSong
                // updates it. So this branch fires once per track change and never while the
                // current id is -1.
                refreshAll();
                loadAlbumArtForSong();
            }

            // Refresh once when the flag is set, then reset it so it doesn't keep refreshing
            if(appState.adLoaded) {
                appState.adLoaded = false;
                refreshAll();
                loadAlbumArtForSong();
            }

            // a run posted by refreshAll above is removed first, so a single chain goes on
            seekBar.removeCallbacks(progressUpdater);
            seekBar.postDelayed(progressUpdater, 100);
        }
    };

    /* ------------------- Load background / Album Art && Blur Image ------------------- */

    private void setupSeekBar() {

        if (seekBar != null) {

            // Only user changes are sent to the controller. The setProgress calls from
            // progressUpdater also reach onProgressChanged, but with fromUser false, so they do
            // not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    if (fromUser) {
                        PlaybackController.seek(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    private void loadBackgroundImage() {

        // Background style 5 is the only one that uses the stored gallery image. Every other
        // value, and style 5 with an empty path, uses the placeholder art.
        if (AppPreferences.getInstance(this).getBackground() != 5)
            loadDefaultBackground();
        else {

            String imagePath = AppPreferences.getInstance(this).getGalleryImage();
            if (!imagePath.equals("")) {
                // ImagePathLoadTask reads the path from this field, not from its execute argument.
                this.imagePath = imagePath;
                new ImagePathLoadTask().execute("");
            } else {
                loadDefaultBackground();
            }
        }
    }

    private void loadDefaultBackground() {
        // The placeholder art is cached in memory. onLoadingFailed is empty, so a failed load
        // leaves both images as they were as far as this listener is concerned.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.gradientbg1)
                .build();

        ImageLoader.getInstance().loadImage(appState.placeholderArt, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The loaded bitmap is kept in appState.coverBitmap, which applyCachedBackground
                // reads later.
                appState.coverBitmap = loadedImage;

                // thumbnailBitmap takes precedence for the rotating art only. The blurred
                // background is always made from the freshly loaded bitmap.
                if (Player.getInstance().thumbnailBitmap == null)
                    crossfadeImage(NowPlayingActivityClassicalStyle.this, rotatingAlbumArt, loadedImage);
                else crossfadeImage(NowPlayingActivityClassicalStyle.this, rotatingAlbumArt, Player.getInstance().thumbnailBitmap);

                applyBlurredBackground(loadedImage);
            }
        });
    }

    /**
     * Used when album art yields nothing or is turned off. It reuses appState's cover only when
     * both coverDrawable and coverBitmap are set; otherwise it falls back to loadBackgroundImage.
     */
    private void applyCachedBackground() {

        if (appState.coverDrawable != null && appState.coverBitmap != null) {
            if (backgroundImage.getDrawable() != null) {
                // A two-layer TransitionDrawable fades from whatever is shown now to the new
                // drawable over 200 ms. If nothing is shown yet, the new drawable is set directly.
                Drawable drawables[] = new Drawable[2];
                drawables[0] = backgroundImage.getDrawable();
                drawables[1] = appState.coverDrawable;
                TransitionDrawable drawable = new TransitionDrawable(drawables);
                backgroundImage.setImageDrawable(drawable);
                drawable.startTransition(200);
            } else backgroundImage.setImageDrawable(appState.coverDrawable);


            if (Player.getInstance().thumbnailBitmap == null)
                crossfadeImage(NowPlayingActivityClassicalStyle.this, rotatingAlbumArt,  appState.coverBitmap);
            else crossfadeImage(NowPlayingActivityClassicalStyle.this, rotatingAlbumArt, Player.getInstance().thumbnailBitmap);
        } else loadBackgroundImage();
    }

    /**
     * Blurring runs on a background thread, and BlurBackgroundTask applies the result on the UI
     * thread.
     */
    public void applyBlurredBackground(Bitmap coverBitmap) {
        new BlurBackgroundTask().execute(coverBitmap);
    }

    /**
     * Loads the current album's art from MediaStore off the UI thread. If that gives no bitmap, it
     * falls back to applyCachedBackground.
     */
    private class AlbumArtLoadTask extends AsyncTask<String, Void, Bitmap> {

        @Override

        protected Bitmap doInBackground(String... params) {
            return decodeAlbumArt(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showAlbumArt(result);
        }

        protected Bitmap decodeAlbumArt(String... params) {

            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

            // The album art URI is the albumart content URI with the controller's current album id
            // appended, for example the base URI ending in /42 for album 42.
            final Uri uri = ContentUris.withAppendedId(sArtworkUri, PlaybackController.getCurrentAlbumId());
            final String albumArtPath = getPathFromUri(uri);

            if (albumArtPath != null) {
                // Decoded with decodeScaledFile using getDensity() and 270. A null path skips
                // decoding and returns null.
                return MediaUtils.decodeScaledFile(albumArtPath, getDensity(), 270);
            }

            return null;
        }

        protected void showAlbumArt(Bitmap result) {

            // A decoded bitmap goes both to the rotating art and, after blurring, to the
            // background.
            if (result != null) {
                crossfadeImage(NowPlayingActivityClassicalStyle.this, rotatingAlbumArt, result);
                applyBlurredBackground(result);
            } else applyCachedBackground();
        }
    }

    /**
     * Blurs a bitmap in the background and crossfades the result into backgroundImage.
     */
    private class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... params) {
            return blurInBackground(params);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            showBlurredDrawable(result);
        }

        protected Drawable blurInBackground(Bitmap... params) {

            Drawable drawable = null;
            try {
                // ImageBlur.blurBitmap is called with this activity and 6. Any exception is logged
                // and leaves the result null, in which case showBlurredDrawable keeps the current
                // background.
                drawable = ImageBlur.blurBitmap(params[0], NowPlayingActivityClassicalStyle.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            };

            return drawable;
        }

        protected void showBlurredDrawable(Drawable result) {

            if (result != null) {
                if (backgroundImage.getDrawable() != null) {

                    // The same 200 ms crossfade as applyCachedBackground, from the current
                    // background to the blurred one.
                    Drawable drawables[] = new Drawable[2];
                    drawables[0] = backgroundImage.getDrawable();
                    drawables[1] = result;
                    TransitionDrawable drawable = new TransitionDrawable(drawables);
                    backgroundImage.setImageDrawable(drawable);
                    drawable.startTransition(200);
                } else backgroundImage.setImageDrawable(result);
            }
        }
    }


    /**
     * Task that loads the selected gallery image as the album art
     */
    private class ImagePathLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return loadImageInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showLoadedImage(result);
        }

        /**
         * Decodes the gallery image with getDensity() and 300 into scaledAlbumArt. When imagePath
         * is null, the field keeps its previous value, normally null because showLoadedImage
         * clears it.
         */
        protected String loadImageInBackground(String... params) {

            if (imagePath != null)
                scaledAlbumArt = MediaUtils.decodeScaledFile(imagePath, getDensity(), 300);


            return "Executed";
        }

        protected void showLoadedImage(String result) {

            // A failed decode falls back to the placeholder art. On success the bitmap becomes
            // appState.coverBitmap and is shown, unless a player thumbnail exists. It is then
            // blurred and the field is cleared.
            if (scaledAlbumArt != null) {

                appState.coverBitmap = scaledAlbumArt;

                if (Player.getInstance().thumbnailBitmap == null)
                    crossfadeImage(NowPlayingActivityClassicalStyle.this, rotatingAlbumArt, scaledAlbumArt);
                else crossfadeImage(NowPlayingActivityClassicalStyle.this, rotatingAlbumArt, Player.getInstance().thumbnailBitmap);

                applyBlurredBackground(scaledAlbumArt);
                scaledAlbumArt = null;
            } else loadDefaultBackground();
        }
    }

    /**
     * artSongId is set before the asynchronous load starts, so progressUpdater does not start a
     * second load for the same track while this one runs.
     */
    private void loadAlbumArtForSong() {

        appState.artSongId = PlaybackController.getCurrentAudioId();

        // With the album-cover preference off, no MediaStore lookup happens; the cached cover or
        // the chosen background is used instead.
        if(AppPreferences.getInstance(this).isUseAlbumCoverBg())
            new AlbumArtLoadTask().execute("");
        else applyCachedBackground();
    }

    /**
     * The display density is truncated to an int: 1.5 becomes 1, 2.75 becomes 2, and 3.0 stays 3.
     */
    private int getDensity() {
        return (int) getResources().getDisplayMetrics().density;
    }

    /**
     * Resolves a content URI to the file path in its DATA column. It returns null when the query
     * gives no cursor, finds no rows, or throws IllegalStateException. On the normal path the
     * cursor is closed before returning.
     */
    public String getPathFromUri(final Uri uri) {

        final String[] filePathColumn = { MediaStore.MediaColumns.DATA };

        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor == null) {
                return null;
            }
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            String filePath = null;
            if (cursor.moveToFirst()) {
                if (cursor.getCount() >= 1) {
                    filePath = cursor.getString(column_index);
                }
            }
            cursor.close();
            return filePath;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fades the view out, swaps in the bitmap when the fade-out ends, then fades it back in. The
     * context is used only to load the two platform fade animations.
     */
    public void crossfadeImage(Context context, final ImageView imageView, final Bitmap image) {

        // Load the animations
        Animation anim_out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        // Cross fade animation listener
        anim_out.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Change to correct image
                imageView.setImageBitmap(image);

                anim_in.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });

                imageView.startAnimation(anim_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        imageView.startAnimation(anim_out);
    }

    /* END Load background / Album Art */

    /*--------------------------- Sleep Layout Contents--------------------------*/

    private void buildSleepDialog() {

        // Builds the sleep timer dialog once and sets its views from appState.sleepTimerState. A
        // timer that is still running when the screen opens therefore shows Stop and a live
        // countdown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.content_alarm, null);

        sleepContentLayout = (LinearLayout) view.findViewById(R.id.content_alarm);

        sleepMinutesInput = (EditText) view.findViewById(R.id.editText_minute);
        sleepCloseButton = (Button) view.findViewById(R.id.btnClose);
        sleepStartButton = (Button) view.findViewById(R.id.btnStart);

        sleepMinutesLabel = (TextView) view.findViewById(R.id.textView1);
        sleepHintLabel = (TextView) view.findViewById(R.id.textView2);

        if (appState.sleepTimerState == 0)
            sleepStartButton.setText(getString(R.string.start));

        if (appState.sleepTimerState == 1) {
            showSleepRunning();

            // Any tick already queued is removed before posting, so only one tick chain runs.
            if (sleepTickRunnable != null)
                sleepStartButton.removeCallbacks(sleepTickRunnable);

            sleepStartButton.postDelayed(sleepTickRunnable, 100);
        }

        sleepStartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (appState.sleepTimerState == 0) {

                    // Empty input does nothing. Text that does not parse leaves minutes at 0,
                    // which is ignored, as are negative values.
                    if (!sleepMinutesInput.getText().toString().equals("")) {
                        long minutes = 0;
                        try {
                            minutes = Long.parseLong(sleepMinutesInput.getText().toString());
                        } catch (NumberFormatException ignored) {
                        }

                        if (minutes > 0) {

                            // Minutes are converted to ms: 15 gives 15 * 1000 * 60 = 900000.
                            appState.sleepTimerLengthMs = minutes * 1000 * 60;
                            appState.sleepTimerState = 1;
                            // The controller receives the length. The state is already 1 when the
                            // tick starts, so its first run counts down instead of resetting the
                            // view.
                            setSleepTimer(appState.sleepTimerLengthMs);

                            if (sleepTickRunnable != null)
                                sleepStartButton.removeCallbacks(sleepTickRunnable);

                            sleepStartButton.postDelayed(sleepTickRunnable, 100);
                            // The dialog closes right after starting. showSleepRunning still
                            // updates its views for the next time it is opened.
                            sleepDialog.cancel();
                            showSleepRunning();
                        }
                    }
                } else {
                    // Stop the running timer
                    appState.sleepTimerState = 0;
                    // Stopping clears the state, tells the controller to cancel and resets the
                    // views. The queued tick is removed as well, so it does not run again.
                    cancelSleepTimer(getApplicationContext());
                    showSleepIdle();

                    if (sleepTickRunnable != null)
                        sleepStartButton.removeCallbacks(sleepTickRunnable);

                }
            }
        });
        sleepCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sleepDialog.cancel();
            }
        });

        builder.setView(view);
        sleepDialog = builder.create();
    }

    /**
     * Counts down on sleepStartButton's queue every 100 ms and writes the remaining time into
     * sleepMinutesInput. It stops itself when the timer is no longer running or has run out, and
     * it does nothing while sleepDialog is null.
     */
    public Runnable sleepTickRunnable = new Runnable() {
        @Override
        public void run() {

            if (sleepDialog != null) {
                if (appState.sleepTimerState == 1) {

                    // Remaining time is the length minus the time since sleepTimerStartMs, in
                    // ms, then whole seconds. For example, 900000 ms set and 60000 ms elapsed
                    // gives 840000 ms, shown as 840 s.
                    remainingSeconds = appState.sleepTimerLengthMs - (System.currentTimeMillis() - appState.sleepTimerStartMs);
                    remainingSeconds = remainingSeconds / 1000;

                    // Once the remaining time turns negative, the timer counts as stopped, the view
                    // goes back to idle and the tick stops rescheduling itself.
                    if (remainingSeconds >= 0) {
                        // The countdown is written into the minutes input, which showSleepRunning
                        // has disabled, so the user cannot edit it while the timer runs.
                        sleepMinutesInput.setText(MusicUtils.formatDuration(NowPlayingActivityClassicalStyle.this, remainingSeconds));
                        sleepStartButton.postDelayed(sleepTickRunnable, 100);

                    } else {
                        appState.sleepTimerState = 0;
                        showSleepIdle();

                        if (sleepTickRunnable != null)
                            sleepStartButton.removeCallbacks(sleepTickRunnable);
                    }

                } else {
                    showSleepIdle();

                    if (sleepTickRunnable != null)
                        sleepStartButton.removeCallbacks(sleepTickRunnable);
                }
            }
        }
    };
    /**
     * A field used only by sleepTickRunnable. It keeps the last computed value between ticks and
     * starts at 0.
     */
    long remainingSeconds = 0;

    /* --------- Speed Layout Contents --------- */

    private void buildSpeedDialog() {

        // Offers five speeds from 1.0x to 2.0x. The dialog is built on every API level, but only
        // the speed label, which is shown from M on, opens it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.content_speed_option, null);

        final RadioButton
                speed10x = (RadioButton) view.findViewById(R.id.speed10x),
                speed12x = (RadioButton) view.findViewById(R.id.speed12x),
                speed15x = (RadioButton) view.findViewById(R.id.speed15x),
                speed18x = (RadioButton) view.findViewById(R.id.speed18x),
                speed20x = (RadioButton) view.findViewById(R.id.speed20x);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroupSpeedOption);

        final RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button is read from the group rather than from checkedId. An id that
                // matches none of the buttons keeps the default of 1.0f.
                int selectedId = group.getCheckedRadioButtonId();
                float speed = 1.0f;

                if (selectedId == speed10x.getId())
                    speed = 1.0f;

                if (selectedId == speed12x.getId())
                    speed = 1.2f;

                if (selectedId == speed15x.getId())
                    speed = 1.5f;

                if (selectedId == speed18x.getId())
                    speed = 1.8f;

                if (selectedId == speed20x.getId())
                    speed = 2.0f;

                setPlaybackSpeed(speed);
            }
        };

        // The listener is attached before the stored speed is checked, so checking a button here
        // also calls setPlaybackSpeed. For example, a stored 1.5f checks speed15x, which saves
        // 1.5f again and applies it to the controller. A stored value outside the five options
        // checks nothing and applies nothing.
        radioGroup.setOnCheckedChangeListener(listener);

        float currentSpeed = AppPreferences.getInstance(this).getMusicSpeed();
        // Exact float comparison matches here when the stored speed came from the same float
        // literals the listener uses.
        if (currentSpeed == 1.0f) {
            speed10x.setChecked(true);
        }
        if (currentSpeed == 1.2f) {
            speed12x.setChecked(true);
        }
        if (currentSpeed == 1.5f) {
            speed15x.setChecked(true);
        }
        if (currentSpeed == 1.8f) {
            speed18x.setChecked(true);
        }
        if (currentSpeed == 2.0f) {
            speed20x.setChecked(true);
        }

        builder.setView(view);
        speedDialog = builder.create();
    }

    /**
     * Saves the speed, sends it to the controller and updates the label if it exists. The label
     * shows the value as String.valueOf formats a float, for example 1.5 or 2.0.
     */
    @TargetApi(23)
    private void setPlaybackSpeed(float value){
        AppPreferences.getInstance(this).setMusicSpeed(value);
        PlaybackController.setSpeed(value);
        if (speedText != null)
            speedText.setText(String.valueOf(value));
    }

    /**
     * While a timer runs, this shows Stop, hides both hint labels and locks the input.
     * showSleepIdle reverses each change and resets the input to 00.
     */
    private void showSleepRunning() {
        sleepStartButton.setText(getString(R.string.stop));
        sleepMinutesLabel.setVisibility(View.GONE);
        sleepHintLabel.setVisibility(View.GONE);
        sleepMinutesInput.setEnabled(false);
    }

    private void showSleepIdle() {
        sleepStartButton.setText(getString(R.string.start));
        sleepMinutesInput.setText("00");
        sleepMinutesLabel.setVisibility(View.VISIBLE);
        sleepHintLabel.setVisibility(View.VISIBLE);
        sleepMinutesInput.setEnabled(true);
    }

    /**
     * Cancels the sleep timer.
     */
    public void cancelSleepTimer(Context context) {
        // Forwards the cancel to the controller and nothing else.
        PlaybackController.cancelSleepTimer();
    }

    /**
     * Starts the sleep timer.
     *
     * @param mills
     *            Timer duration in milliseconds.
     */
    public void setSleepTimer(long mills) {
        // Forwards the length in ms to the controller. The countdown on screen is computed from
        // appState's fields, not read from the controller.
        PlaybackController.setSleepTimer(mills);
    }

    /*--------------------------- End Sleep Layout ContentS--------------------------*/
}
