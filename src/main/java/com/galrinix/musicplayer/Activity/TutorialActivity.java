/*
 * Drives a now-playing screen: a ring-shaped menu drawn around a pager of album-art pages, with a
 * seek arc, a linear progress bar, a volume bar and a sleep-timer dialog, all backed by the static
 * PlaybackController. onCreate either sends a restored instance to SplashActivity or, once storage
 * may be read, calls setupActivity. setupActivity binds every view, builds the dialog and may open
 * a file passed in by a VIEW intent. From then on progressUpdater polls the controller every 100
 * ms, moving both progress displays, hiding timed overlays and noticing a song change. A song
 * change starts AlbumArtTask, whose bitmap goes to the current page and, through
 * BlurBackgroundTask, to the blurred background. Playback state and cover art live in the shared
 * appState, which this screen both reads and writes.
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.CustomUI.DepthPageTransformer;
import com.galrinix.musicplayer.CustomUI.ViewPagerLoopListener;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.permission.PermissionCallback;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.ui.AlbumArtFragment;
import com.galrinix.musicplayer.ui.SectionsPagerAdapter;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.widgets.PlayPauseDrawable;
import com.galrinix.musicplayer.tagging.UriPathResolver;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuItem;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuWidget;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class TutorialActivity
        extends BaseActivity {
	
    /**
     * Holds the launch count as read in setupActivity, before the stored value is raised by one.
     */
    int launchCount;
	AppPreferences settings;
	
	RelativeLayout volumeLayout;
	LinearLayout topLayout;
	
	SectionsPagerAdapter pagerAdapter;
	ViewPager imagePager;
	/**
	 * Centre of imagePager in its parent's coordinates, in pixels; filled once, after the pager's
	 * first layout pass, and then handed to radialMenu.c.
	 */
	int centerX, centerY;
	
	AlertDialog sleepDialog;

	ImageView backgroundImage, playPauseButton, equalizerButton, rateButton, playlistButton;
	TextView titleText;
	TextView artistText;
	TextView currentTimeText;
	TextView totalTimeText;
	
	MaterialIconView backButton, searchButton, shareButton, addToPlaylistButton, sleepButton, shuffleButton, previousButton, nextButton, repeatButton, moreOptionButton;

	SeekBar progressBar, volumeBar;

	SeekArc seekArc;

	/**
	 * One drawable instance shared by playPauseButton for its whole life; the play/pause state is
	 * switched on it rather than by swapping images.
	 */
	PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
	
	//Radial menu
    public RadialMenuItem equalizerItem, alarmItem, nextSongItem, previousSongItem, repeatItem, rateItem, shuffleItem, helpItem;
    /**
     * Filled once in setupRadialMenu and then handed to the radial menu widget in a single call.
     */
    private List<RadialMenuItem> radialItems = new ArrayList<>();
    /**
     * Radius in dp: the smaller of half the screen width and half the height left after 110 dp,
     * divided by the display density.
     */
    float radialRadius;
    private RadialMenuWidget radialMenu;
    
    Button closeButton, startButton;
    EditText minuteInput;
    TextView timerLabel, timerHint;
    
	/**
	 * Taken from appState.placeholderArt when this activity object is built; currentImageUri
	 * starts out equal to it.
	 */
	final String imageUri = appState.placeholderArt;
	String currentImageUri = imageUri;
    /**
     * True when onCreate found saved state; the views are then never bound, so onResume does
     * nothing at all while this is set.
     */
    boolean restoredFromState;
	/**
	 * Each of the three open flags is read and cleared in onResume, and at most one of them is
	 * acted on per resume, checked in the order queue, equalizer, data.
	 */
	boolean openEqualizerOnResume = false, openPlayingQueueOnResume = false, openDataOnResume = false, isPlaying = false;
	/**
	 * Lets the first onResume skip the default-background reload, because bindViews has just
	 * applied a background through applyBackground.
	 */
	boolean firstResume = true;
    
    /**
     * Keeps repeated taps on the next and previous radial items from queuing several skips; it is
     * set before the 200 ms delayed action and cleared inside it.
     */
    boolean actionLocked = false;
    /**
     * X coordinates of the finger at ACTION_DOWN and ACTION_UP on the radial menu, compared to
     * detect a horizontal swipe.
     */
    private float touchDownX, touchUpX;

    /**
     * Handed to PermissionHelper.requestPermission; on a grant the screen is built as usual, and
     * on a denial the activity closes without ever setting a layout.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            // Play the first song
            long[] ids = getSongIds();
            // Only when nothing is loaded yet (id -1) and the library returned songs: the whole
            // list is queued from index 0 and then paused, so the screen has a track to show
            // without sound starting.
            if (PlaybackController.getCurrentAudioId() == -1 && ids != null) {
                PlaybackController.playAll(TutorialActivity.this, ids, 0, -1, MusicUtils.MediaType.NA, false);
                PlaybackController.pause();
            }

            setupActivity();
        }
        @Override
        public void onPermissionDenied() {
            finish();
        }
    };

    /**
     * Loads the song list through MusicLoader and copies each id, keeping the list order; a null
     * list and an empty one both give null, so callers test a single case. Three songs give an
     * array of three ids.
     */
    @Override
    public long[] getSongIds() {
        ArrayList<Song> songs = MusicLoader.loadSongs(this);
        if (songs == null)
            return null;
        else if (songs.size() == 0) {
            return null;
        }
        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++
                ) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A recreated instance is not rebuilt here: SplashActivity is started with CLEAR_TOP and
        // NEW_TASK and this instance finishes, and restoredFromState tells onResume that no views
        // exist.
        if (savedInstanceState != null) {
            restoredFromState = true;

            Intent intent = new Intent(TutorialActivity.this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else {
            // check if we can read external storage
            if (MusicUtils.isAtLeastM()) {
                // From Android M on, the storage permission must be granted at run time before
                // songs can be read; older versions build the screen at once.
                checkPermissionThenSetup();
            } else {
                setupActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionHelper, which was given permissionCallback when the
        // request was made.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the screen at once when READ_EXTERNAL_STORAGE is already held; otherwise setup waits
     * for permissionCallback.
     */
    private void checkPermissionThenSetup() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
            setupActivity();
        else
            PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
    }

    /**
     * Order matters: the layout must be set before bindViews looks up views, and bindViews must
     * run before the dialog and the launch-count update.
     */
    private void setupActivity() {

        setContentView(R.layout.activity_tutorial);

        // Resetting the art id to 0 makes the first progressUpdater tick see a different current
        // id and load the album art, unless the current id is -1 or 0.
        appState.artSongId = 0;

        // Binding resources Elements to Symbols ----
        bindViews();

        // Builds the sleep-timer dialog once; startButton, which onResume and onStop test for
        // null, is created here.
        setupSleepDialog();

        settings = AppPreferences.getInstance(this);
        launchCount = settings.getLaunchCount();
        // Stores the count read above plus one, so the first launch reads 0 and leaves 1 behind.
        settings.setLaunchCount(launchCount + 1);

        // Launch from outside of the app
        String action = getIntent().getAction();
        // Handles a file opened from outside the app. After 550 ms the current playback is stopped
        // and the file at the intent's data is played; a content:// URI is resolved to its file
        // through its provider.
        if (Intent.ACTION_VIEW.equals(action)) {
            // send playback commands after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaybackController.stop();
                    String path = UriPathResolver.getPath(TutorialActivity.this, getIntent().getData());
                    // When UriPathResolver cannot map the URI to a path, the raw path part of the
                    // intent's URI is opened as it stands.
                    PlaybackController.openFile(path != null ? path : getIntent().getData().getPath());
                    PlaybackController.playOrPause();
                }
            }, 550);
        }
    }

    /**
     * Builds the radial menu, its swipe handling and the seek arc, and is called first in
     * bindViews so that the later layout listeners find radialMenu set.
     */
    private void setupRadialMenu() {
        radialMenu = (RadialMenuWidget) findViewById(R.id.radialmenu);
        // The listener only watches the gesture and always returns false, so the widget still gets
        // every touch for its own item handling.
        radialMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchDownX = event.getX();
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        // does your finger has traveled distance ?
                        touchUpX = event.getX();
                        // A swipe needs more than 150 px of horizontal travel between down and up;
                        // for example down at 100 and up at 300 gives 200, a right swipe, which
                        // opens DataActivity after 50 ms, while up at 20 from 300 opens
                        // PlayingQueueActivity.
                        if(Math.abs(touchUpX - touchDownX) > 150  && !actionLocked){
                            if(touchUpX > touchDownX) { //swipe to right
                                new Handler().postDelayed(new Runnable() {
                                    @Override public void run() {
                                        Intent intent = new Intent(TutorialActivity.this, DataActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_stay_x);
                                        actionLocked = false;
                                    }
                                }, 50);

                            } else { //Swipe to left
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(TutorialActivity.this, PlayingQueueActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                                        actionLocked = false;
                                    }
                                }, 50);
                            }
                        }
                    }
                    break;

                }

                return false;
            }
        });

        // Each radial item gets its drawable and its click listener through the item's own calls;
        // the listener bodies below are what run on a tap.
        equalizerItem = new RadialMenuItem(null, null);
        equalizerItem.a(R.drawable.ic_equalizer_white);
        equalizerItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                MusicUtils.openEqualizer(TutorialActivity.this);
            }
        });

        alarmItem = new RadialMenuItem(null, null);
        alarmItem.a(R.drawable.ic_alarm);
        alarmItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                if (sleepDialog != null) sleepDialog.show();
            }
        });

        nextSongItem = new RadialMenuItem("12", "12");
        nextSongItem.a(R.drawable.ic_alarm_white);
        nextSongItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                // While a skip is pending, further taps are dropped; the flag is released only
                // after PlaybackController.next() has run, 200 ms later.
                if (!actionLocked){
                    actionLocked = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.next();
                            actionLocked = false;
                        }
                    }, 200);
                }
            }

        });

        previousSongItem = new RadialMenuItem("12", "12");
        previousSongItem.a(R.drawable.ic_alarm_white);
        previousSongItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                // Same guard as for next; previous is called with true and this activity as
                // context after the 200 ms delay.
                if (!actionLocked) {
                    actionLocked = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.previous(TutorialActivity.this, true);
                            actionLocked = false;
                        }
                    }, 200);
                }
            }
        });

        // A tap cycles the repeat mode, shows a toast naming the new mode and then refreshes both
        // the repeat and the shuffle item drawables.
        repeatItem = new RadialMenuItem(null, null);
        repeatItem.a(R.drawable.ic_repeat_all);
        repeatItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                PlaybackController.cycleRepeat();
                showRepeatToast();
                updateRepeatIcon();
                updateShuffleIcon();
            }
        });

        rateItem = new RadialMenuItem(null, null);

        // The drawable for rateItem is chosen from getNewStyleSetting() once, while the menu is
        // built, but the click reads the setting again, so the action follows the current value.
        if (AppPreferences.getInstance(TutorialActivity.this).getNewStyleSetting() == 1) {
            rateItem.a(R.drawable.ic_rate_white);
        } else {
            rateItem.a(R.drawable.ic_music_library);
        }
        rateItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                if (AppPreferences.getInstance(TutorialActivity.this).getNewStyleSetting() ==1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Tries the store app through a market URI first; if no activity
                            // handles it, the catch opens the same listing as a web page.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                            // NO_HISTORY keeps the store screen off the back stack, while
                            // NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    }, 200);

                } else {
                    // With the other style setting the same item opens DataActivity instead,
                    // sliding in from the left.
                    startActivity(new Intent(TutorialActivity.this, DataActivity.class));
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                }
            }
        });


        // Mirrors repeatItem: cycle the shuffle mode, toast it, then refresh both drawables.
        shuffleItem = new RadialMenuItem(null, null);
        shuffleItem.a(R.drawable.shuffle_off);
        shuffleItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                PlaybackController.cycleShuffle();
                showShuffleToast();
                updateShuffleIcon();
                updateRepeatIcon();
            }
        });

        helpItem = new RadialMenuItem(null, null);
        helpItem.a(R.drawable.ic_help);
        helpItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                // Opens a new instance of this same activity over the current one.
                startActivity(new Intent(TutorialActivity.this, TutorialActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        });

        // Add RadialMenuItems to a List
        radialItems.add(equalizerItem);
        radialItems.add(alarmItem);
        radialItems.add(nextSongItem);
        radialItems.add(nextSongItem);
        radialItems.add(repeatItem);
        radialItems.add(rateItem);
        radialItems.add(shuffleItem);
        radialItems.add(previousSongItem);
        radialItems.add(previousSongItem);
        radialItems.add(helpItem);

        //Calculate radius
        float density = getDensity();
        // Worked example at 1080 x 1920 px, density 3: radius1 is 540, radius2 is (1920 - 330) / 2
        // = 795, so 540 is kept and then divided down to 180 dp. Width is halved in integer
        // arithmetic, so an odd width loses half a pixel.
        float radius1 = getResources().getDisplayMetrics().widthPixels / 2;
        float radius2 = (getResources().getDisplayMetrics().heightPixels - (110 * density)) / 2;

        radialRadius = radius1;

        if(radius1 > radius2)
            radialRadius = radius2;

        radialRadius = radialRadius/density;

        radialMenu.setAnimationSpeed(0);
        radialMenu.b(15, 30);
        radialMenu.setTextSize(13);
        radialMenu.e(0, 10);
        radialMenu.d(-1, 22);
        // The cast applies before the arithmetic, so with radialRadius 180 the two values passed
        // are 120 and 180.
        radialMenu.a((int)radialRadius * 2 / 3, (int)radialRadius);

        radialMenu.a(radialItems);

        // Seek arc
        seekArc = (SeekArc) findViewById(R.id.seekArc);
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void a(SeekArc arc, int progress, boolean fromUser) {

                // With fromUser set, the arc value is read as a percentage of the track: 25 on a
                // 200 000 ms track seeks to 50 000 ms. Changes made by progressUpdater arrive with
                // fromUser false and are ignored.
                if (fromUser) { // jump to percentage progress

                    PlaybackController.seek((progress * PlaybackController.duration()) / 100);
                    // Shows the remaining-time text for 100 progress ticks, about ten seconds,
                    // before progressUpdater hides it again.
                    textOverlayTimeout = 100;
                    currentTimeText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void a(SeekArc arc) {}

            @Override
            public void b(SeekArc arc) {}
        });
    }

    /**
     * Fills the pager with fifteen empty AlbumArtFragment pages (0 to 14), looped by
     * ViewPagerLoopListener, and starts on the middle page.
     */
    private void setupPager(ViewPager pager) {

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        AlbumArtFragment fragment;

        for(int i = 0; i <= 14; i++) {
            fragment = new AlbumArtFragment();
            pagerAdapter.addPage(fragment, "");
        }

        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.addOnPageChangeListener(new ViewPagerLoopListener(pager, this));
        // The offscreen limit equals the page count, so all fifteen fragments stay created and any
        // page that getItem returns can be given a bitmap.
        pager.setOffscreenPageLimit(pager.getAdapter().getCount());


        // appState.pageSetByCode is raised just before the pager is moved to page 7 from code.
        appState.pageSetByCode = true;
        pager.setCurrentItem(7);
    }

    /**
     * Looks up every view and wires its listener, then shows the current track and background;
     * refreshNowPlaying and applyBackground need the text views, progress bar, pager and adapter
     * set here.
     */
    private void bindViews() {

        setupRadialMenu();

        backgroundImage = (ImageView) findViewById(R.id.nowPlayingBackground);
        volumeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_volume_control);
        volumeBar = (SeekBar) findViewById(R.id.seek_bar_volume);

        if (volumeBar != null) {
            // getMaxVolume gives -1 only when the AudioManager call throws; in that case the bar
            // keeps its layout defaults.
            int maxVolume = getMaxVolume();

            if (maxVolume != -1) {
                volumeBar.setMax(maxVolume);
                volumeBar.setProgress(getVolume());
            }
        }
        // Every progress change, from the user or from the setProgress call in the top-bar click,
        // is passed on to setVolume.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        topLayout = (LinearLayout) findViewById(R.id.linearTop);
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the top bar shows the volume overlay for 100 ticks and syncs the bar
                // with the stream's current volume; nothing happens when getMaxVolume failed.
                if (volumeLayout != null && volumeBar != null && volumeAvailable) {
                    volumeOverlayTimeout = 100;
                    volumeLayout.setVisibility(View.VISIBLE);
                    volumeBar.setProgress(getVolume());
                }
            }

        });

        // Get the view pager from activity layout
        imagePager = (ViewPager) findViewById(R.id.img_viewPager);

        // The pager's position and size are known only after layout, so the centre is computed in
        // the first layout callback; x 60 with width 960 gives centreX 540.
        imagePager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //This line removes the listener so it only happens once.
                imagePager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                centerX = (int) imagePager.getX() + (imagePager.getWidth()/2);
                centerY = (int) imagePager.getY() + (imagePager.getHeight()/2);

                radialMenu.c(centerX, centerY);
            }
        });

        setupPager(imagePager);

        // After the radial menu's first layout, the pager becomes a square of twice getMinSize()
        // less 36 dp and the arc a square 2 dp larger than twice getMinSize(); with 540 at density
        // 3 that is 972 px and 1082 px. requestLayout is called before the new sizes are written,
        // and the pass it schedules runs later, so it measures with the new values.
        radialMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                radialMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                imagePager.requestLayout();
                imagePager.getLayoutParams().height = (int) (radialMenu.getMinSize() * 2 - (getDensity() * 36));
                imagePager.getLayoutParams().width = (int) (radialMenu.getMinSize() * 2 - (getDensity() * 36));

                seekArc.requestLayout();
                seekArc.getLayoutParams().height = (int) (radialMenu.getMinSize() * 2 + (getDensity() * 2));
                seekArc.getLayoutParams().width = (int) (radialMenu.getMinSize() * 2 + (getDensity() * 2));
            }
        });

        backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with the same slide-down exit animation that onBackPressed uses.
                finish();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });

        searchButton = (MaterialIconView) findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TutorialActivity.this, SearchLibraryActivity.class);
                // NO_ANIMATION opens the search screen without a window transition.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        playlistButton = (ImageView) findViewById(R.id.btnGotoPlaylist);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextActivity = new Intent(TutorialActivity.this, PlayingQueueActivity.class);
                startActivity(nextActivity);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        });

        moreOptionButton = (MaterialIconView) findViewById(R.id.btnMoreOption);
        moreOptionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The popup is anchored to the overflow button and aligned to its end edge; a new
                // menu is built on each tap.
                PopupMenu popupMenu = new PopupMenu(TutorialActivity.this, moreOptionButton, Gravity.END);
                popupMenu.inflate(R.menu.menu_more_option);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.option_setting: {
                                startActivity(new Intent(TutorialActivity.this, NewSettingActivity.class));
                                break;
                            }
                            case R.id.option_rate_app: {

                                // Same two-step store launch as the rate button: the market URI
                                // first, then the web listing when no app handles it.
                                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                                break;
                            }
                            case R.id.option_share_app: {

                                // The share chooser opens 200 ms after the tap; any exception
                                // while building or starting it is caught, and then no chooser
                                // appears.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Intent i = new Intent(Intent.ACTION_SEND);
                                            i.setType("text/plain");

                                            String sAux = "Music Player";
                                            i.putExtra(Intent.EXTRA_SUBJECT, sAux);
                                            sAux = getString(R.string.recomment_this_app);
                                            // The message is the recommendation string followed by
                                            // the app's store link and two line breaks.
                                            sAux = sAux + "https://play.google.com/store/apps/details?id=com.galrinix.musicplayer \n\n";
                                            i.putExtra(Intent.EXTRA_TEXT, sAux);
                                            startActivity(Intent.createChooser(i, "choose one"));
                                        } catch (Exception e) {
                                        }
                                    }
                                }, 200);


                                break;
                            }
                            case R.id.option_about: {
                                // The About screen also opens 200 ms after the tap, sliding in
                                // from the left.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        startActivity(new Intent(TutorialActivity.this, AboutActivity.class));
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                                    }
                                }, 200);
                                break;
                            }

                            // This option opens the same settings screen as option_setting.
                            case R.id.option_bg: {

                                startActivity(new Intent(TutorialActivity.this, NewSettingActivity.class));

                                break;
                            }

                            // Opening the developer page has no fallback: when no app can handle
                            // the link, the stack trace is logged and nothing opens.
                            case R.id.option_follow_us: {
                                Intent followIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps"));
                                followIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                                try {
                                    startActivity(followIntent);
                                } catch (ActivityNotFoundException anfe) {
                                    anfe.printStackTrace();
                                }


                                break;
                            }

                            case R.id.option_add_to_playlist: {

                                // Looks the current song up through findSongInAlbum; when none is
                                // found, no dialog is shown.
                                Song currentSong = appState.findSongInAlbum(TutorialActivity.this, PlaybackController.getCurrentAudioId());

                                if (currentSong != null) {

                                    final AddToPlaylistDialog addToPlaylistDialog = AddToPlaylistDialog.newInstance(currentSong);
                                    addToPlaylistDialog.show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
                                }

                                break;
                            }
                        }

                        // Returns false for every item, handled or not.
                        return false;
                    }
                });

                popupMenu.show();
            }
        });

        // Same store launch as the menu's rate option, but run at once rather than after a delay.
        rateButton = (ImageView) findViewById(R.id.btnRate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        shareButton = (MaterialIconView) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares whatever track id the controller reports at the moment of the tap.
                MusicUtils.shareTrack(TutorialActivity.this, PlaybackController.getCurrentAudioId());
            }
        });

        addToPlaylistButton = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the popup option, this button looks the song up through findSong; a null
                // result shows no dialog.
                Song currentSong = appState.findSong(PlaybackController.getCurrentAudioId(), TutorialActivity.this);

                if (currentSong != null) {

                    final AddToPlaylistDialog addToPlaylistDialog = AddToPlaylistDialog.newInstance(currentSong);
                    addToPlaylistDialog.show(getSupportFragmentManager(),  getString(R.string.add_to_playlist));
                }
            }
        });

        equalizerButton = (ImageView) findViewById(R.id.btnEqualizer);
        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicUtils.openEqualizer(TutorialActivity.this);
            }
        });

        sleepButton = (MaterialIconView) findViewById(R.id.btnSleep);
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built in setupSleepDialog, which runs right after bindViews, so a
                // tap made before then does nothing.
                if (sleepDialog != null) sleepDialog.show();
            }
        });

        shuffleButton = (MaterialIconView) findViewById(R.id.btnShuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 PlaybackController.cycleShuffle();
                                                 showShuffleToast();
                                                 updateShuffleIcon();
                                                 updateRepeatIcon();
                                             }
                                         }
        );

        previousButton = (MaterialIconView) findViewById(R.id.btnPlayPreviousSong);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the radial previous item, this button has no lock, so each tap schedules
                // its own call 200 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.previous(TutorialActivity.this, true);
                    }
                }, 200);
            }
        });

        playPauseButton = (ImageView) findViewById(R.id.btnPlayPause);
        playPauseButton.setImageDrawable(playPauseDrawable);

        // Sets the starting icon from the controller without animation, so the screen opens in the
        // right state.
        if (PlaybackController.isPlaying()) {
            playPauseDrawable.showPause(false);
        } else {
            playPauseDrawable.showPlay(false);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playPauseDrawable.showPlay(true);
                playPauseDrawable.showPause(true);

                // The play/pause toggle itself runs 200 ms after the tap; progressUpdater later
                // brings the icon in line with the real state.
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
                // Each tap schedules next() after 200 ms, with no lock against repeated taps.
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
            public void onClick(View v) {
                // Same sequence as the radial repeat item, so both controls leave the same mode,
                // toast and icons.
                PlaybackController.cycleRepeat();
                showRepeatToast();
                updateRepeatIcon();
                updateShuffleIcon();
            }
        });

        titleText = (TextView) findViewById(R.id.txt_title_playing_song);
        artistText = (TextView) findViewById(R.id.txt_artist_playing_song);
        currentTimeText = (TextView) findViewById(R.id.txtCurrentTime);
        totalTimeText = (TextView) findViewById(R.id.txtTotalTime);
        progressBar = (SeekBar) findViewById(R.id.seekBar);

        // Bound only after progressBar has been looked up, since the method skips a null bar.
        bindSeekBarListener();

        // Shows the current track, starts the progress polling and puts a background in place
        // before the first resume.
        refreshNowPlaying();
        applyBackground();
    }

    /**
     * Set by getMaxVolume: true once the maximum was read, false when the call threw; it gates the
     * volume overlay.
     */
    boolean volumeAvailable = false;
    
    /**
     * Reads the music stream's maximum volume, raising anything below 1, including a missing
     * AudioManager, to 1.
     */
    private int getMaxVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result = -1;
        try {
            if (audioManager != null) {
                result = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }

            if (result < 1) result = 1;
            volumeAvailable = true;

        } catch (Throwable t) {
            t.printStackTrace();
            volumeAvailable = false;
        }

        return result;
    }

    /**
     * Moves the music stream one step toward the target and then sets the exact value, both with
     * flags 0 so no system volume panel appears. At volume 5 a target of 3 steps down to 4 and
     * then sets 3; a target equal to the current volume steps up once and then sets it back.
     */
    public void setVolume(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = getVolume();
        int direction = 0;

        if (volume >= currentVolume) {
            direction = 1; // up
        } else {
            direction = -1; // down
        }
        // Each AudioManager call has its own catch, so a failing step change still lets the exact
        // set below run.
        try {
            if (audioManager != null) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
            }
        } catch (Throwable t) {
        }

        try {
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Gives 0 when no AudioManager is available, so callers never see a negative volume.
     */
    private int getVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = 0;
        if (audioManager != null) result = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pairs the back navigation with the slide-down exit animation.
        overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stores true through setPause in AppPreferences whenever this activity is destroyed.
        AppPreferences.getInstance(this).setPause(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A restored instance has finished without binding views, so all resume work is skipped
        // for it.
        if (!restoredFromState) {
            // Set the progress bar
            // updateTrackInfo may have posted it already, so any pending run is removed first
            if (progressBar != null) {
                // Any pending run is removed before a new one is posted 100 ms later, so only one
                // polling chain runs.
                progressBar.removeCallbacks(progressUpdater);
                progressBar.postDelayed(progressUpdater, 100);
            }

            // Brings the dialog in line with the sleep timer: a running timer restarts the
            // countdown display, and a stopped one resets the fields to their idle state.
            if(startButton!=null && appState!=null) {
                if (appState.sleepTimerState == 1) {
                    startButton.postDelayed(alarmUpdater, 100);
                }

                if (appState.sleepTimerState == 0) {
                    showAlarmStopped();
                }
            }

            // A missing cover drawable on a later resume falls back to the default background; the
            // first resume is skipped because bindViews has just set one.
            if (appState.coverDrawable == null && !firstResume) {
                loadDefaultBackground();
            }

            firstResume = false;

            // The checks are chained with else, so when several flags are set one opens now and
            // the rest wait for later resumes.
            if (openPlayingQueueOnResume) {
                openPlayingQueueOnResume = false;
                startActivity(new Intent(TutorialActivity.this, PlayingQueueActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            } else if (openEqualizerOnResume) {
                openEqualizerOnResume = false;
                MusicUtils.openEqualizer(TutorialActivity.this);
            } else if (openDataOnResume) {
                openDataOnResume = false;
                startActivity(new Intent(TutorialActivity.this, DataActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        }
    }

    @Override
    protected void onPlaybackEvent() {
        // nothing
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Both runnables repost themselves, so removing them here is what stops the polling while
        // the screen is hidden; onResume restarts the progress chain.
        if (progressUpdater != null && progressBar != null)
            progressBar.removeCallbacks(progressUpdater);

        if (alarmUpdater != null && startButton != null) startButton.removeCallbacks(alarmUpdater);
    }

    /**
     * Refreshes the text, the progress polling and both mode drawables together, as done at bind
     * time and when the song changes.
     */
    private void refreshNowPlaying() {
        updateTrackInfo();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * Updates the track information and updates the seekbar duration
     */
    public void updateTrackInfo() {

        // With placeholderLabels set, generic labels replace the track and artist names.
        if (!appState.placeholderLabels) {

            // The null checks let this run before views are bound; the placeholder branch below
            // has no such checks and uses the views directly.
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

        if (totalTimeText != null) {
            // The controller reports milliseconds and formatDuration is given seconds: 245 000 ms
            // is shown as 245 seconds.
            totalTimeText.setText(MusicUtils.formatDuration(this, PlaybackController.duration() / 1000));
        }

        if (progressBar != null) {
            // The bar's maximum is the duration in milliseconds, so its progress and the seek
            // listener both work in milliseconds.
            progressBar.setMax((int) PlaybackController.duration());

            if(progressUpdater!=null)
                progressBar.removeCallbacks(progressUpdater);

            progressBar.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Acts only when the controller's state differs from the cached isPlaying, so the 100 ms
     * polling does not reset the drawable on every tick.
     */
    public void updatePlayPauseIcon()
    {
        if (isPlaying != PlaybackController.isPlaying())
        {
            isPlaying = PlaybackController.isPlaying();

            // A change of state shows the remaining-time text again for 100 ticks.
            textOverlayTimeout = 100;

            if (isPlaying)
            {
                playPauseDrawable.showPause(false);
                currentTimeText.setVisibility(View.VISIBLE);
            }
            else
            {
                playPauseDrawable.showPlay(false);
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only modes 0 and 1 produce a toast; any other value shows nothing.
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
     * Modes 0, 1 and 2 map to off, repeat one and repeat all; other values show nothing.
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
     * Gives shuffleItem the drawable for mode 0 or 1; any other mode leaves the current drawable.
     */
    public void updateShuffleIcon() {
        if (PlaybackController.getShuffleMode() == 0) {
            shuffleItem.a(R.drawable.shuffle_off);
        }
        if (PlaybackController.getShuffleMode() == 1) {
            shuffleItem.a(R.drawable.shuffle_on);
        }
    }

    /**
     * Gives repeatItem the drawable for mode 0, 1 or 2; any other mode leaves the current
     * drawable.
     */
    public void updateRepeatIcon() {
        if (PlaybackController.getRepeatMode() == 0) {
            repeatItem.a(R.drawable.ic_repeat_off);
        }

        if (PlaybackController.getRepeatMode() == 1) {
            repeatItem.a(R.drawable.ic_repeat_one);
        }

        if (PlaybackController.getRepeatMode() == 2) {
            repeatItem.a(R.drawable.ic_repeat_all);
        }
    }

    int unusedCounter = 0;

    // Countdowns decremented on each 100 ms progress tick
    int textOverlayTimeout = 0;
    /**
     * Each tick lowers both counts by one; a view is hidden once its count drops below zero, so
     * 100 keeps it about ten seconds and the default 0 hides it on the first tick.
     */
    int volumeOverlayTimeout = 0;

    /**
     * Update the progressbar
     */
    public Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (progressBar != null) {

                // Position in milliseconds, the same unit as the bar's maximum set in
                // updateTrackInfo.
                long progress = PlaybackController.position();

                progressBar.setProgress((int) progress);

                long totalDuration = PlaybackController.duration();

                if(totalDuration!=0) {
                    // Zero duration is skipped so there is no division by zero; otherwise 90 000
                    // ms of a 180 000 ms track gives 50 on the arc.
                    long progressPercent = (progress * 100 )/ ((int)totalDuration);
                    seekArc.setProgress((int)progressPercent);
                }

                if (currentTimeText != null) {

                    // Shows the time left, not the time played: 180 000 - 90 000 ms is shown as 90
                    // seconds.
                    currentTimeText.setText(MusicUtils.formatDuration(TutorialActivity.this, (PlaybackController.duration() - progress) / 1000));

                    updatePlayPauseIcon();
                }
            }

            // A new current song, other than the id -1 for none, triggers the art load and a full
            // refresh; loadAlbumArt records the id, so this fires once per song.
            if (appState.artSongId != PlaybackController.getCurrentAudioId() && PlaybackController.getCurrentAudioId()!=-1) {
                loadAlbumArt();
                refreshNowPlaying();
            }

            textOverlayTimeout--;
            volumeOverlayTimeout--;

            if(currentTimeText != null) {
                if (textOverlayTimeout < 0) {
                    currentTimeText.setVisibility(View.GONE);
                }
            }

            if(volumeLayout != null) {
                if (volumeOverlayTimeout < 0) {
                    volumeLayout.setVisibility(View.GONE);
                }
            }

            // Reschedules itself unconditionally. Only onStop ends the chain. The run that
            // refreshNowPlaying posted above is removed first, so a single chain goes on.
            progressBar.removeCallbacks(progressUpdater);
            progressBar.postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Update the alarm timer
     */
    public Runnable alarmUpdater = new Runnable() {

        @Override
        public void run() {

            // The countdown runs only once the dialog exists, because it writes into the dialog's
            // minuteInput and startButton.
            if (sleepDialog != null) {
                if (appState.sleepTimerState == 1) {
                    // Remaining time is the duration minus the time elapsed since
                    // sleepTimerStartMs, in whole seconds. Example: 600 000 ms with 90 000 ms
                    // elapsed shows 510.
                    remainingSeconds = (appState.sleepTimerLengthMs - (System.currentTimeMillis() - appState.sleepTimerStartMs)) / 1000;

                    // While time remains, the display refreshes and the runnable posts itself
                    // again 100 ms later.
                    if (remainingSeconds >= 0) {

                        // minuteInput is disabled while the timer runs, so it serves here as the
                        // remaining-time display.
                        minuteInput.setText(MusicUtils.formatDuration(TutorialActivity.this, remainingSeconds));

                        startButton.postDelayed(alarmUpdater, 100);


                    } else {
                        // run out: the timer counts as stopped
                        appState.sleepTimerState = 0;
                        showAlarmStopped();

                        // Removing any pending run ends the countdown chain.
                        if (alarmUpdater != null) startButton.removeCallbacks(alarmUpdater);
                    }
                }

                else {
                    // A state other than running, such as a stop from the dialog, resets the
                    // fields and ends the chain.
                    showAlarmStopped();
                    if (alarmUpdater != null) startButton.removeCallbacks(alarmUpdater);
                }
            }

        }
    };

    /**
     * Work on the seekbar allowing to change the
     * current position of the song
     */
    private void bindSeekBarListener() {
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Only user drags seek; the progress value is already in milliseconds
                        // because the bar's maximum is the track duration.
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

    /**
     * Loads the default background of the application
     */
    private void loadDefaultBackground() {

        // Loads the placeholder art through ImageLoader with memory caching; on success the bitmap
        // is stored in appState, shown on the current pager page and blurred into the background,
        // while a failure changes nothing.
        ImageLoader.getInstance()
                .loadImage(appState.placeholderArt,
                        new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .showImageOnFail(R.drawable.gradientbg1)
                                .build(),
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {


                                // Only the bitmap is stored here; applyBackground checks
                                // coverDrawable as well.
                                appState.coverBitmap = loadedImage;

                                ((AlbumArtFragment) pagerAdapter.getItem(imagePager.getCurrentItem())).showBitmap(loadedImage);
                                blurBackground(loadedImage);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }
                        });
    }

    /**
     * Fades in the current bitmap held in appState
     */
    private void applyBackground() {

        // Needs both a drawable and a bitmap in appState; otherwise the default art is loaded
        // instead.
        if (appState.coverDrawable != null && appState.coverBitmap != null) {

            // When an image is already shown, it crossfades to the new one over 200 ms instead of
            // switching abruptly.
            if (backgroundImage.getDrawable() != null) {
                // transition from old bitmap to new
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                        backgroundImage.getDrawable(),
                        appState.coverDrawable});
                backgroundImage.setImageDrawable(transition);
                transition.startTransition(200);
            } else {
                backgroundImage.setImageDrawable(appState.coverDrawable);
            }

            ((AlbumArtFragment) pagerAdapter.getItem(imagePager.getCurrentItem())).showBitmap(appState.coverBitmap);

        } else {
            loadDefaultBackground();
        }

    }

    /**
     * Blur bitmap
     * @param bitmap the bitmap to blur into the background
     */
    public void blurBackground(Bitmap bitmap) {
        // The blur runs off the main thread in the AsyncTask, and its result is applied on the
        // main thread in onPostExecute.
        new BlurBackgroundTask().execute(bitmap);
    }

    /**
     * Load album art
     */
    private void loadAlbumArt() {

        // The id is recorded before the task starts, so ticks arriving while it loads do not start
        // a second load for the same song.
        appState.artSongId = PlaybackController.getCurrentAudioId();

        new AlbumArtTask().execute("");
    }

    /**
     * Blur bitmaps in the background
     */
    private class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... params) {


            Drawable drawable = null;
            try {
                // Blurs with strength 6; any exception is logged and leaves the result null, which
                // keeps the current background.
                drawable = ImageBlur.blurBitmap(params[0], TutorialActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {

            showBlurredBackground(result);
        }

        /**
         * Updated the background image with the blurred drawable
         *
         * @param result the blurred drawable, or null
         */
        protected void showBlurredBackground(Drawable result) {

            // A null result leaves the current background as it is.
            if (result != null) {

                // Crossfades over 200 ms from whatever is shown, which may be an earlier
                // TransitionDrawable.
                if (backgroundImage.getDrawable() != null) {
                    // Transition from old bitmap to new
                    TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                            backgroundImage.getDrawable(),
                            result
                    });
                    backgroundImage.setImageDrawable(transition);
                    transition.startTransition(200);
                } else {
                    backgroundImage.setImageDrawable(result);
                }
            }
        }
    }

    /**
     * Load album art in the background
     */
    private class AlbumArtTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {

            return decodeAlbumArt(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            showAlbumArt(result);
        }

        /**
         * Loads the album art of the current album
         *
         * @param params unused
         * @return the bitmap loaded, or null
         */
        protected Bitmap decodeAlbumArt(String... params) {

            Bitmap loadedBitmap = null;

            // Builds the media store's album-art URI for the current album id, then asks the
            // resolver for its file path.
            Uri uri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    PlaybackController.getCurrentAlbumId());

            String path = getPathFromUri(uri);

            if (path != null) {
                // Decodes only when a path was found, passing the display density so the bitmap is
                // scaled for it.
                loadedBitmap = MediaUtils.decodeScaledFile(path, getDensity(), 270);
            }
            return loadedBitmap;
        }

        /**
         * Displays the current album art
         *
         * @param result bmp to show
         */
        protected void showAlbumArt(Bitmap result) {

            // With no art decoded, applyBackground falls back to the cover in appState or to the
            // default art.
            if (result != null)
            {
                ((AlbumArtFragment) pagerAdapter.getItem(imagePager.getCurrentItem())).showBitmap(result);
                blurBackground(result);
            }
            else
            {
                applyBackground();
            }
        }
    }

    /**
     * Seconds left on the sleep timer, rewritten by alarmUpdater on each of its ticks.
     */
    long remainingSeconds = 0;

    private float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Queries the DATA column for the URI and returns the first row's value; a null cursor, an
     * empty result or one of the caught exceptions all give null. getColumnIndexOrThrow throws
     * IllegalArgumentException when the column is absent, which the catch covers.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Audio.Media.DATA};
        String result = null;

        try {
            Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);


            if (cursor == null)
                return null;

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

            if (cursor.moveToFirst() && cursor.getCount() >= 1)
                result = cursor.getString(column_index);

            cursor.close();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Alarm content
    LinearLayout alarmContent;

    /**
     * Sets up a sleep timer dialog
     *
     */

    private void setupSleepDialog() {

        // Inflates the dialog's content once, stores its views in fields and brings them in line
        // with the timer state already held in appState.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.content_alarm, null);

        alarmContent = (LinearLayout) view.findViewById(R.id.content_alarm);
        minuteInput = (EditText) view.findViewById(R.id.editText_minute);
        closeButton = (Button) view.findViewById(R.id.btnClose);
        startButton = (Button) view.findViewById(R.id.btnStart);
        timerLabel = (TextView) view.findViewById(R.id.textView1);
        timerHint = (TextView) view.findViewById(R.id.textView2);

        if (appState.sleepTimerState == 0) {
            startButton.setText(getString(R.string.start));
        }

        // A timer that is already running shows the stop state, and its countdown restarts after
        // removing any pending run.
        if (appState.sleepTimerState == 1) {
            showAlarmRunning();

            if (alarmUpdater != null) startButton.removeCallbacks(alarmUpdater);
            startButton.postDelayed(alarmUpdater, 100);
        }

        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The one button both starts and stops: state 0 starts a timer from the typed
                // minutes, and any other state stops it.
                if (appState.sleepTimerState == 0)
                {
                    // Empty input is ignored, so the dialog stays open with nothing started.
                    if (!minuteInput.getText().toString().equals(""))
                    {
                        long minutes = 0;

                        try
                        {
                            minutes = Long.parseLong(minuteInput.getText().toString());
                        }
                        catch (NumberFormatException nfe)
                        {

                        }

                        if (minutes > 0)
                        {
                            // The input is read as minutes: 15 becomes 15 * 1000 * 60 = 900 000
                            // ms. Text that does not parse leaves minutes at 0, and 0 or a negative
                            // value starts nothing.
                            appState.sleepTimerLengthMs = minutes*1000*60;

                            appState.sleepTimerState = 1;

                            // Hands the length in milliseconds to PlaybackController, which does
                            // the actual stopping.
                            setSleepTimer(appState.sleepTimerLengthMs);

                            if (alarmUpdater != null)
                            {
                                // Any pending countdown run is removed first, so exactly one chain
                                // refreshes the display.
                                startButton.removeCallbacks(alarmUpdater);
                            }

                            startButton.postDelayed(alarmUpdater, 100);

                            // The dialog closes as soon as a timer starts; reopening it shows the
                            // running countdown.
                            sleepDialog.cancel();

                            showAlarmRunning();
                        }
                    }
                }
                else
                {
                    // Stopping clears the state first, so a countdown tick already queued takes
                    // the stopped branch.
                    appState.sleepTimerState = 0;

                    cancelSleepTimer(getApplicationContext());

                    showAlarmStopped();

                    if (alarmUpdater != null) {
                        startButton.removeCallbacks(alarmUpdater);
                    }
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sleepDialog.cancel();
            }
        });

        builder.setView(view);

        // The dialog is created once here and reused by the sleep button and the alarm radial
        // item.
        sleepDialog = builder.create();
    }

    /**
     * Alarm will go into running state
     */
    private void showAlarmRunning() {
        // While running, the button reads stop, the labels are hidden and the input is locked, so
        // it only shows the countdown.
        startButton.setText(getString(R.string.stop));

        timerLabel.setVisibility(View.GONE);
        timerHint.setVisibility(View.GONE);
        minuteInput.setEnabled(false);
    }

    /**
     * Alarm goes into stopped state via
     * timeout or user
     */
    private void showAlarmStopped() {
        startButton.setText(getString(R.string.start));
        // Resets the input to 00 and unlocks it, ready for a new number of minutes.
        minuteInput.setText("00");

        timerLabel.setVisibility(View.VISIBLE);
        timerHint.setVisibility(View.VISIBLE);
        minuteInput.setEnabled(true);
    }

    public void cancelSleepTimer(Context context) {
        // Only the controller call does the work here; the stored state and the dialog are updated
        // by the caller.
        PlaybackController.cancelSleepTimer();
    }

    /*
     * Starts the sleep timer with the given duration in milliseconds.
     */
    public void setSleepTimer(long milliseconds) {
        PlaybackController.setSleepTimer(milliseconds);
    }
}
