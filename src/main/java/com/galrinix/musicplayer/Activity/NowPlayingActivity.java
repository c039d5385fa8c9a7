/*
 * Drives the full-screen player screen. After a storage permission check it inflates the layout
 * and wires a radial menu, an album-art pager, a seek bar and seek arc, a volume bar and a
 * sleep-timer dialog, then keeps them in step with PlaybackController through runnables that
 * repost themselves. progressUpdater ticks every 100 ms while the activity is started: it
 * refreshes position, remaining time and play state, hides the time and volume overlays when their
 * tick counters run out, and loads art whenever the current audio id differs from
 * appState.artSongId. Art and backgrounds load through three AsyncTasks, which end in a blurred
 * crossfade on backgroundView and a bitmap on the current AlbumArtFragment. Shared state such as
 * the art song id, the cached cover and the sleep-timer state lives on appState, so onStop removes
 * the runnables and onResume starts them again.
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
import android.view.MenuInflater;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.CustomUI.DepthPageTransformer;
import com.galrinix.musicplayer.CustomUI.ViewPagerLoopListener;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.ui.AlbumArtFragment;
import com.galrinix.musicplayer.ui.SectionsPagerAdapter;
import com.galrinix.musicplayer.permission.PermissionCallback;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.widgets.PlayPauseDrawable;
import com.galrinix.musicplayer.tagging.UriPathResolver;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuItem;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuWidget;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class NowPlayingActivity extends BaseActivity {
    /**
     * Horizontal coordinates of the last press and release on the radial menu. Their distance
     * decides whether a swipe opens another screen.
     */
    private float touchDownX;
    private float touchUpX;
    private RadialMenuWidget radialMenu;
    /**
     * Centre of the album-art pager in layout coordinates. It is computed once after the first
     * layout and handed to the radial menu.
     */
    int centerX, centerY;
    /**
     * Menu radius in density-independent units: the smaller of half the screen width and half of
     * the height left after 110 dp, divided by the density.
     */
    float menuRadius;
    public RadialMenuItem equalizerItem,repeatItem,shuffleItem,alarmItemOne,alarmItemTwo,rateOrLibraryItem, helpItem, alarmItem;
    private List<RadialMenuItem> radialItems = new ArrayList<>();
    /**
     * Navigation requests deferred to onResume. Each flag is cleared when it is acted on. If
     * several are set, the queue wins over the equalizer, which wins over the data screen, and
     * only one runs per resume.
     */
    boolean openQueueOnResume;
    boolean openDataOnResume;
    boolean openEqualizerOnResume;
    boolean navigationPending = false;
    /**
     * True when the activity was recreated from saved state. That path restarts the app from the
     * splash screen, so onResume skips its timer and navigation work for this instance.
     */
    boolean restoredFromState=false;
    boolean firstResume = true;

    TextView titleText;
    TextView artistText;
    TextView currentTimeText;
    TextView totalTimeText;
    MaterialIconView backButton;
    MaterialIconView searchButton;
    MaterialIconView shareButton;
    MaterialIconView addToPlaylistButton;
    MaterialIconView sleepButton;
    MaterialIconView shuffleButton;
    MaterialIconView previousButton;
    MaterialIconView nextButton;
    MaterialIconView repeatButton;
    MaterialIconView moreOptionButton;

    ImageView equalizerButton;
    ImageView playlistButton;
    ImageView rateButton;
    ImageView backgroundView;

    SeekBar progressSeekBar;
    SeekBar volumeSeekBar;
    RelativeLayout volumeLayout;
    SeekArc seekArc;
    ImageView playPauseButton;
    PlayPauseDrawable playPauseDrawable=new PlayPauseDrawable();
    final String defaultArtUrl = appState.placeholderArt;
    String currentArtUrl=defaultArtUrl;

    ViewPager viewPager;
    SectionsPagerAdapter pagerAdapter;
    String artPath;
    Bitmap coverBitmap;
    AppPreferences preferences;
    int launchCount;

    AlertDialog alarmDialog;
    EditText minuteInput;
    LinearLayout topLayout;
    Button alarmCloseButton;
    Button alarmStartButton;
    TextView alarmHintOne;
    TextView alarmHintTwo;
    LinearLayout alarmContent;

    /**
     * Runs after the storage permission prompt. When the permission is granted and nothing is
     * loaded (current audio id -1), the whole library is queued from index 0 and started before
     * the layout is built. A null song list only builds the layout. Denial closes the activity.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            long[] songIds = getSongIds();
            if (PlaybackController.getCurrentAudioId() == -1 && songIds != null) {
                PlaybackController.playAll(NowPlayingActivity.this, songIds, 0, -1, MusicUtils.MediaType.NA, false);
                PlaybackController.play();
            } 
            initialize();
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };

    int spareTimer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreation from saved state does not rebuild this screen. It launches SplashActivity
        // with NEW_TASK and CLEAR_TOP and finishes, so initialize never runs on this path.
        if (savedInstanceState != null) {
            restoredFromState = true;
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else if (MusicUtils.isAtLeastM()) {
            checkStoragePermission();
        } else {
            initialize();
        }
    }

    /**
     * Loads a banner into R.id.adView with a default request. The listener's a callback makes the
     * view visible, and load failures are ignored.
     */
    public void initAds(){
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener(){
            @Override
            public void a() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Builds the screen directly when READ_EXTERNAL_STORAGE is already granted. Otherwise the
     * answer arrives later through onRequestPermissionsResult and then permissionCallback.
     */
    private void checkStoragePermission() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            initialize();
        } else {
            PermissionHelper.requestPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
        }
    }

    @Override
    public long[] getSongIds() {
        ArrayList<Song> songList = MusicLoader.loadSongs(this);
        if (songList == null)
            return null;
        else if (songList.size() == 0)
            return null;

        long[] songIds = new long[songList.size()];
        for (int i = 0; i < songList.size(); i++)
            songIds[i] = songList.get(i).getId();

        return songIds;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the UI once the storage check passes. setContentView must come before bindViews,
     * which looks up every view. bindViews also runs setupRadialMenu, whose alarm item reads
     * alarmDialog, and that dialog is only created on the next step.
     */
    private void initialize() {
        setContentView(R.layout.activity_now_playing);

        appState.artSongId = 0;

        bindViews();

        setupAlarmDialog();

        preferences = AppPreferences.getInstance(this);
        // The launch count is read before it is incremented. launchCount is the count from before
        // this launch, so a value of 3 means this is the fourth launch.
        launchCount = preferences.getLaunchCount();
        preferences.setLaunchCount(launchCount + 1);

        // A file opened from another app plays after 550 ms. Stopping first makes the file replace
        // the current track. A content:// URI is resolved to its file through its provider.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // The Handler is created on the main thread, so the delayed playback calls run on the
            // UI thread. When UriPathResolver returns null, the raw path of the intent's URI is
            // used instead.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaybackController.stop();
                    String path = UriPathResolver.getPath(NowPlayingActivity.this, getIntent().getData());
                    PlaybackController.openFile(path != null ? path : getIntent().getData().getPath());
                    // Called after openFile, so the toggle acts on the newly opened file.
                    PlaybackController.playOrPause();
                }
            }, 550);
        }

        //init ads
        initAds();
    }

    /**
     * Builds the circular menu around the album art, its swipe gestures and the seek arc that
     * shares its centre.
     */
    private void setupRadialMenu() {
        radialMenu = (RadialMenuWidget) findViewById(R.id.radialmenu);

        // A press and release more than 150 px apart horizontally opens the library (rightward) or
        // the queue (leftward) 50 ms later, and only while navigationPending is false. For
        // example, a press at x 100 and a release at x 400 give a delta of 300 and open
        // DataActivity. Returning false leaves the event to the widget itself.
        radialMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        touchDownX = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        touchUpX = event.getX();
                        float deltaX = Math.abs(touchUpX-touchDownX);
                        if(deltaX>150 && !navigationPending){
                            if(touchUpX>touchDownX){
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(NowPlayingActivity.this,DataActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_stay_x);
                                        navigationPending = false;
                                    }
                                },50);

                            }else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(NowPlayingActivity.this,PlayingQueueActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                                        navigationPending = false;
                                    }
                                },50);
                            }
                        }
                        break;
                    }
                }
                return false;
            }
        });

        equalizerItem = new RadialMenuItem(null, null);
        equalizerItem.a(R.drawable.ic_equalizer_white);
        equalizerItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {

            // With an ad ready, the ad is shown first and the flag hands the equalizer over to
            // onResume. With no ad ready, the equalizer opens at once.
            if (appState.isAdReady()) {
                // the equalizer opens on the next resume
                openEqualizerOnResume = true;
                appState.showAd();
            } else {
                MusicUtils.openEqualizer(NowPlayingActivity.this);
            }

            }
        });

        alarmItem = new RadialMenuItem(null, null);
        alarmItem.a(R.drawable.ic_alarm);
        alarmItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                // The null check guards a tap that comes before setupAlarmDialog has built the
                // dialog.
                if (alarmDialog != null) {
                    alarmDialog.show();
                }
            }
        });


        alarmItemOne = new RadialMenuItem("12", "12");
        alarmItemOne.a(R.drawable.ic_alarm_white);

        alarmItemTwo = new RadialMenuItem("12", "12");
        alarmItemTwo.a(R.drawable.ic_alarm_white);


        repeatItem = new RadialMenuItem(null, null);
        repeatItem.a(R.drawable.ic_repeat_all);
        // After the controller cycles the repeat mode, a toast names the new mode and both radial
        // icons are refreshed from the controller's current modes.
        repeatItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                PlaybackController.cycleRepeat();
                showRepeatToast();
                updateRepeatIcon();
                updateShuffleIcon();
            }
        });

        rateOrLibraryItem = new RadialMenuItem(null, null);

        //if rate app style setting is selected
        if(AppPreferences.getInstance(this).getNewStyleSetting()==1){
            rateOrLibraryItem.a(R.drawable.ic_rate_white);
        }else {
            rateOrLibraryItem.a(R.drawable.ic_music_library);
        }
        rateOrLibraryItem.a(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void a() {
                //if rate app style setting is selected
                if(AppPreferences.getInstance(NowPlayingActivity.this).getNewStyleSetting()==1){
                    //rate the app
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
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
                    },200);
                }else {
                    //go to music library
                    startActivity(new Intent(NowPlayingActivity.this,DataActivity.class));
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                }
            }
        });

        shuffleItem = new RadialMenuItem(null, null);
        shuffleItem.a(R.drawable.shuffle_off);
        // Same sequence as the shuffle button: cycle, toast, then refresh both icons from the
        // controller.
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
                //go to tutorial activity
                startActivity(new Intent(NowPlayingActivity.this,TutorialActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        });

        radialItems.add(equalizerItem);
        radialItems.add(alarmItem);
        radialItems.add(alarmItemOne);
        radialItems.add(alarmItemOne);
        radialItems.add(repeatItem);
        radialItems.add(rateOrLibraryItem);
        radialItems.add(shuffleItem);
        radialItems.add(alarmItemTwo);
        radialItems.add(alarmItemTwo);
        radialItems.add(helpItem);

        // Example: a 1080 × 1920 px screen at density 3 gives maxWidth 540 and maxHeight (1920 −
        // 330) / 2 = 795. menuRadius is then 540, and 180 after dividing by the density.
        float density = getDensity();

        // widthPixels / 2 is integer division, so an odd width loses its half pixel before the
        // conversion to float.
        float maxWidth = getResources().getDisplayMetrics().widthPixels/2;
        float maxHeight = (getResources().getDisplayMetrics().heightPixels-110*density)/2;

        menuRadius=maxWidth;
        if(menuRadius>maxHeight){
            menuRadius=maxHeight;
        }

        menuRadius=menuRadius/density;


        radialMenu.setAnimationSpeed(0);
        radialMenu.b(15, 30);
        radialMenu.setTextSize(13);
        radialMenu.e(0, 10);
        radialMenu.d(-1, 22);
        // The cast applies to menuRadius before the multiplication, so a radius of 180 gives 180 *
        // 2 / 3 = 120 in integer arithmetic as the first argument.
        radialMenu.a((int) menuRadius*2 /3, (int) menuRadius);
        radialMenu.a(radialItems);

        seekArc = (SeekArc) findViewById(R.id.seekArc);
        // Arc progress is a percentage, so a user move maps back to milliseconds: 25 on a 200000
        // ms track seeks to 50000. Setting timeLabelTimer to 100 keeps the time label visible for
        // about 100 progressUpdater ticks of 100 ms.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void a(SeekArc arc) {

            }

            @Override
            public void b(SeekArc arc) {

            }

            @Override
            public void a(SeekArc arc, int progress, boolean fromUser) {
                if (fromUser){
                    PlaybackController.seek(progress*PlaybackController.duration()/100);
                    timeLabelTimer=100;
                    currentTimeText.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    /**
     * Creates 15 identical AlbumArtFragment pages (indices 0 to 14) and opens on the middle one,
     * 7, which leaves pages on both sides for ViewPagerLoopListener. The off-screen limit equals
     * the page count, so all fragments stay alive while swiping. pageSetByCode is set to true just
     * before the programmatic jump.
     */
    private void setupPager(ViewPager pager){
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        for (int i=0;i<=14;i++){
            pagerAdapter.addPage(new AlbumArtFragment(),"");
        }
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.addOnPageChangeListener(new ViewPagerLoopListener(pager, this));
        pager.setOffscreenPageLimit(pager.getAdapter().getCount());
        appState.pageSetByCode = true;

        pager.setCurrentItem(7);
    }

    /**
     * Looks up and wires every control. setupRadialMenu runs first because the layout listeners
     * below use radialMenu and seekArc. updatePlayerView at the end fills the texts and icons and
     * posts the first progressUpdater run.
     */
    private void bindViews() {
        setupRadialMenu();
        backgroundView = (ImageView) findViewById(R.id.nowPlayingBackground);

        volumeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_volume_control);
        volumeSeekBar = (SeekBar) findViewById(R.id.seek_bar_volume);
        // getMaxVolume returns -1 when AudioManager throws, and the bar then keeps its layout
        // defaults. Otherwise the maximum is at least 1.
        if (volumeSeekBar != null && getMaxVolume() != -1){
            volumeSeekBar.setMax(getMaxVolume());
            volumeSeekBar.setProgress(getVolume());
        }

        // Every progress change, including ones made from code such as the setProgress in the
        // top-bar tap, is written to the music stream through setVolume.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
        // Tapping the top bar shows the volume overlay for about 100 progressUpdater ticks and
        // syncs the bar to the current level. Nothing happens when getMaxVolume failed.
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeLayout!=null && volumeSeekBar != null && volumeAvailable){
                    volumeLabelTimer = 100;
                    volumeLayout.setVisibility(View.VISIBLE);
                    volumeSeekBar.setProgress(getVolume());
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.img_viewPager);
        // Runs once after the first layout, when the pager has a real position and size. Removing
        // the listener first stops it from firing on later layouts. Example: a pager at x 90 with
        // width 900 gives centerX 90 + 450 = 540.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                centerX = (int) viewPager.getX() + viewPager.getWidth()/2;
                centerY = (int) viewPager.getY() +viewPager.getHeight()/2;
                radialMenu.c(centerX,centerY);
            }
        });

        setupPager(viewPager);


        // Also one-shot. The pager is sized to twice the menu's minimum size less 36 dp and the
        // arc to twice that size plus 2 dp, so the arc is 38 dp wider than the art on each axis.
        // The size changes are made before the layout pass that requestLayout schedules.
        radialMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                radialMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                viewPager.requestLayout();
                viewPager.getLayoutParams().height= (int) (radialMenu.getMinSize()*2-36*getDensity());
                viewPager.getLayoutParams().width= (int) (radialMenu.getMinSize()*2-36*getDensity());

                seekArc.requestLayout();
                seekArc.getLayoutParams().height= (int) (radialMenu.getMinSize()*2+2*getDensity());
                seekArc.getLayoutParams().width= (int) (radialMenu.getMinSize()*2+2*getDensity());


            }
        });

        backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ask user to rate on launch count 3 unless forced to go next
                if(launchCount==3 && !preferences.isForceNext()){
                    MusicUtils.showRatingDialog(NowPlayingActivity.this);
                }else {
                    finish();
                    overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                }
            }
        });

        searchButton = (MaterialIconView) findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchActivity = new Intent(NowPlayingActivity.this, SearchLibraryActivity.class);
                // setFlags replaces any existing flags with FLAG_ACTIVITY_NO_ANIMATION, so the
                // search screen opens without a window transition.
                searchActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(searchActivity);
            }
        });

        playlistButton = (MaterialIconView) findViewById(R.id.btnGotoPlaylist);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NowPlayingActivity.this,PlayingQueueActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        });

        moreOptionButton = (MaterialIconView) findViewById(R.id.btnMoreOption);
        moreOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is inflated on every tap and anchored to the button with end
                // gravity. Each branch handles one menu id, and the listener returns false
                // afterwards.
                PopupMenu popup = new PopupMenu(NowPlayingActivity.this, moreOptionButton,Gravity.END);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_more_option, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.option_add_to_playlist:
                                // Looks up the current song through findSongInAlbum. When no song
                                // is found, no dialog opens.
                                Song song = appState.findSongInAlbum(NowPlayingActivity.this, PlaybackController.getCurrentAudioId());
                                if (song != null) {
                                    AddToPlaylistDialog.newInstance(song).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
                                }
                                break;

                            case R.id.option_setting:
                                startActivity(new Intent(NowPlayingActivity.this,NewSettingActivity.class));
                                break;

                            case R.id.option_bg:
                                startActivity(new Intent(NowPlayingActivity.this,NewSettingActivity.class));
                                break;

                            case R.id.option_about:
                                // About and share-app are started 200 ms later on the inherited
                                // handler, as the rate action in the radial menu is.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(NowPlayingActivity.this,AboutActivity.class));
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                                    }
                                },200);
                                break;

                            case R.id.option_share_app:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any failure to build or start the chooser is swallowed,
                                        // and the tap then does nothing visible.
                                        try {
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("text/plain");
                                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Player");
                                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.recomment_this_app) + "https://play.google.com/store/apps/details?id=com.galrinix.musicplayer \n\n");
                                            startActivity(Intent.createChooser(shareIntent, "choose one"));
                                        } catch (Exception e) {
                                        }
                                    }
                                },200);
                                break;

                            case R.id.option_follow_us:
                                // If no activity can open the developer page, the exception is
                                // only logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW ,
                                        Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer/"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case R.id.option_rate_app:
                                // Same market-first, web-fallback sequence as the radial menu's
                                // rate action, without the delay.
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

                            case R.id.option_share_song:
                                MusicUtils.shareTrack(NowPlayingActivity.this,PlaybackController.getCurrentAudioId());
                                break;

                            default:
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });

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
                MusicUtils.shareTrack(NowPlayingActivity.this, PlaybackController.getCurrentAudioId());
            }
        });

        addToPlaylistButton = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses appState.findSong with the current audio id. A null result leaves the tap
                // without effect.
                Song song = appState.findSong(PlaybackController.getCurrentAudioId(), NowPlayingActivity.this);
                if (song != null) {
                    AddToPlaylistDialog.newInstance(song).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
                }
            }
        });

        equalizerButton = (ImageView) findViewById(R.id.btnEqualizer);
        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicUtils.openEqualizer(NowPlayingActivity.this);
            }
        });

        sleepButton = (MaterialIconView) findViewById(R.id.btnSleep);
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarmDialog != null) {
                    alarmDialog.show();
                }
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
        });

        previousButton = (MaterialIconView) findViewById(R.id.btnPlayPreviousSong);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous, play/pause and next each reach PlaybackController 200 ms after the
                // tap, through a Handler on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.previous(NowPlayingActivity.this, true);
                    }
                },200);
            }
        });

        playPauseButton = (ImageView) findViewById(R.id.btnPlayPause);
        playPauseButton.setImageDrawable(playPauseDrawable);

        // The icon starts in the controller's current state without animation. Later,
        // updatePlayState changes it only when the tracked play state changes.
        if (PlaybackController.isPlaying()) {
            playPauseDrawable.showPause(false);
        } else{
            playPauseDrawable.showPlay(false);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both animated calls run back to back before the toggle is sent. updatePlayState
                // sets the icon from the real state once progressUpdater sees isPlaying change.
                playPauseDrawable.showPlay(true);
                playPauseDrawable.showPause(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playOrPause();
                    }
                },200);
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
                },200);
            }
        });

        repeatButton = (MaterialIconView) findViewById(R.id.btnRepeatSong);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        progressSeekBar = (SeekBar) findViewById(R.id.seekBar);

        setupSeekBarListener();

        updatePlayerView();
    }

    /**
     * Set by getMaxVolume. It stays false after AudioManager threw, which keeps the top-bar tap
     * from opening the volume overlay.
     */
    boolean volumeAvailable = false;
    /**
     * Returns the maximum volume of the music stream, raised to 1 when it reads 0 or less, which
     * includes a null AudioManager. Any throwable gives -1.
     */
    private int getMaxVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            int volume = 0;
            if (audioManager != null) {
                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
            if (volume < 1) {
                volume = 1;
            }
            volumeAvailable = true;
            return volume;

        }catch (Throwable x){
            volumeAvailable = false;
            x.printStackTrace();
            return -1;
        }
    }

    /**
     * First moves the music stream one step toward the target (up when the target is not below the
     * current level), then sets the exact level. Flags of 0 show no system volume UI, and failures
     * in either call are ignored. Example: current 5 and target 8 raise the level one step to 6,
     * then set it to 8.
     */
    public void setVolume(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = getVolume();
        if (audioManager!= null) {
            int direction;
            if (volume >= currentVolume) {
                direction = 1;
            } else {
                direction = -1;
            }
            try {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
            } catch (Throwable t) {}
        }
        if (audioManager != null) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }catch (Throwable x){}
        }
    }

    /**
     * Returns 0 when the AudioManager service is unavailable.
     */
    private int getVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager!= null) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return 0;
    }

    /**
     * Applies the same rule as the toolbar back button, so both ways out behave alike.
     */
    @Override
    public void onBackPressed(){
        //ask user to rate on launch count 3 unless forced to go next
        if(launchCount==3 && !preferences.isForceNext()){
            MusicUtils.showRatingDialog(this);
        }else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppPreferences.getInstance(this).setPause(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSongInfo();
        if(!restoredFromState){
            // updateSongInfo above may have posted it already, so any pending run is removed first
            if (progressSeekBar != null) {
                progressSeekBar.removeCallbacks(progressUpdater);
                progressSeekBar.postDelayed(progressUpdater, 100);
            }
            // The timer UI follows appState on each resume: a running timer restarts alarmUpdater,
            // and an idle one resets the dialog.
            if (alarmStartButton!= null && appState!= null) {
                if (appState.sleepTimerState == 1) {
                    alarmStartButton.postDelayed(alarmUpdater, 100);
                }
                if (appState.sleepTimerState == 0) {
                    resetAlarmUi();
                }
            }

            //reload the background when none is cached, except on the first resume
            if (appState.coverDrawable == null && !firstResume) {
                loadBackground();
            }

            firstResume = false;

            if(openQueueOnResume){
                openQueueOnResume = false;
                // open queue if it is requested before
                Intent intent = new Intent(this,PlayingQueueActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }else if(openEqualizerOnResume){
                openEqualizerOnResume = false;
                //move to equalizer
                MusicUtils.openEqualizer(this);
            }else if(openDataOnResume){
                openDataOnResume = false;
                //move to data
                startActivity(new Intent(this,DataActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (progressUpdater != null && progressSeekBar != null) {
            progressSeekBar.removeCallbacks(progressUpdater);
        } if (alarmUpdater != null && alarmStartButton != null) {
            alarmStartButton.removeCallbacks(alarmUpdater);
        }
    }

    /**
     * Called at bind time and each time progressUpdater detects a new song.
     */
    private void updatePlayerView() {
        updateSongInfo();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /* 1 second = 1000 milliseconds*/
    public void updateSongInfo() {
        if (!appState.placeholderLabels) {
            if (titleText != null) {
                titleText.setText(PlaybackController.getTrackName());
            }
            if (artistText != null){
                artistText.setText(PlaybackController.getArtistName());
            }
        } else {
            if (titleText != null) {
                titleText.setText(getString(R.string.songs));
            }
            if (artistText != null) {
                artistText.setText(getString(R.string.artists));
            }
        }

        if (totalTimeText != null) {
            totalTimeText.setText(MusicUtils.formatDuration(this, PlaybackController.duration() / 1000));
        }

        if (progressSeekBar != null) {
            // The seek bar runs in milliseconds, so its progress and the position passed to seek
            // share one unit.
            progressSeekBar.setMax((int) PlaybackController.duration());
            if (progressUpdater != null) {
                progressSeekBar.removeCallbacks(progressUpdater);
            }
            progressSeekBar.postDelayed(progressUpdater,100);
        }
    }

    /**
     * The last play state the icon was set for. It starts false, so the first tick while music
     * plays switches the icon to pause.
     */
    boolean isPlaying=false;
    /**
     * Countdown ticks for the time label and the volume overlay. progressUpdater subtracts one per
     * 100 ms tick and hides the view once the value drops below 0, so 100 means about 10 s.
     */
    int timeLabelTimer = 0;
    int volumeLabelTimer = 0;

    /**
     * Acts only when the controller's play state differs from isPlaying. It then swaps the icon
     * without animation and shows the time label for another 100 ticks.
     */
    public void updatePlayState(){
        if (isPlaying != PlaybackController.isPlaying()){
            isPlaying = PlaybackController.isPlaying();
            timeLabelTimer = 100;
            if (isPlaying){
                playPauseDrawable.showPause(false);
                currentTimeText.setVisibility(View.VISIBLE);


            } else {
                playPauseDrawable.showPlay(false);
                currentTimeText.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Each tick writes the position in ms to the seek bar and a percentage to the arc, shows the
     * remaining time, and syncs the play icon before checking for a song change.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (progressSeekBar != null) {
                long timePassed = PlaybackController.position();
                progressSeekBar.setProgress((int) timePassed);
                long totalDuration = PlaybackController.duration();
                if(totalDuration!=0){
                    // Integer percentage: 30000 ms into a 120000 ms track gives 30000 * 100 /
                    // 120000 = 25. The zero check skips the division when the duration is 0.
                    long progressPercent=(timePassed*100/(int) totalDuration);
                    seekArc.setProgress((int) progressPercent);
                }

                // update times
                if (currentTimeText!=null) {
                    // The label counts down. With 215000 ms in total and 65000 ms passed, it
                    // receives 150 seconds.
                    currentTimeText.setText(MusicUtils.formatDuration(NowPlayingActivity.this, (PlaybackController.duration() - timePassed) / 1000));
                    updatePlayState();
                }
            }

            // A new track is detected by comparing against artSongId, and -1 means nothing is
            // loaded. Because initialize() sets artSongId to 0, the first tick loads art for any
            // real song id other than 0.
            if (appState.artSongId != PlaybackController.getCurrentAudioId() && PlaybackController.getCurrentAudioId() != -1) {
                loadAlbumArt();
                updatePlayerView();
            }

            timeLabelTimer--;
            volumeLabelTimer--;

            if (currentTimeText != null &&  timeLabelTimer < 0){
                currentTimeText.setVisibility(View.GONE);
            }

            if (volumeLayout != null &&  volumeLabelTimer < 0){
                volumeLayout.setVisibility(View.GONE);
            }

            // The runnable reposts itself every 100 ms until onStop removes it, and onResume
            // starts it again. The run that updatePlayerView posted above is removed first, so a
            // single chain goes on.
            progressSeekBar.removeCallbacks(progressUpdater);
            progressSeekBar.postDelayed(progressUpdater,100);
        }

    };


    /**
     * Shows a toast only for shuffle modes 0 and 1. Any other value shows nothing.
     */
    public void showShuffleToast(){
        if(PlaybackController.getShuffleMode()==0)
            Toast.makeText(this,getString(R.string.shuffle_off),Toast.LENGTH_SHORT).show();
        if(PlaybackController.getShuffleMode()==1)
            Toast.makeText(this,getString(R.string.shuffle_on),Toast.LENGTH_SHORT).show();
    }

    /**
     * Modes 0, 1 and 2 map to the off, repeat-one and repeat-all strings. Other values show
     * nothing.
     */
    public void showRepeatToast(){
        if(PlaybackController.getRepeatMode()==0)
            Toast.makeText(this,getString(R.string.repeat_off),Toast.LENGTH_SHORT).show();
        if(PlaybackController.getRepeatMode()==1)
            Toast.makeText(this,getString(R.string.repeat_one),Toast.LENGTH_SHORT).show();
        if(PlaybackController.getRepeatMode()==2)
            Toast.makeText(this,getString(R.string.repeat_all),Toast.LENGTH_SHORT).show();
    }


    /**
     * Passes the matching shuffle drawable to shuffleItem for modes 0 and 1. Other values change
     * nothing. updateRepeatIcon below does the same for repeat modes 0 to 2.
     */
    public void updateShuffleIcon(){
        if(PlaybackController.getShuffleMode()==0)
            shuffleItem.a(R.drawable.shuffle_off);
        if(PlaybackController.getShuffleMode()==1)
            shuffleItem.a(R.drawable.shuffle_on);
    }

    public void updateRepeatIcon(){
        if(PlaybackController.getRepeatMode()==0)
            repeatItem.a(R.drawable.ic_repeat_off);
        if(PlaybackController.getRepeatMode()==1)
            repeatItem.a(R.drawable.ic_repeat_one);
        if(PlaybackController.getRepeatMode()==2)
            repeatItem.a(R.drawable.ic_repeat_all);
    }

    /**
     * Seek bar progress is already in milliseconds, so a user drag is passed straight to seek.
     * Changes made from code are ignored, so the updates from progressUpdater never trigger a
     * seek.
     */
    private void setupSeekBarListener() {
        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

    /**
     * Chooses the background source. A setting other than 5, or 5 with an empty stored gallery
     * path, falls back to the placeholder image. Otherwise the stored path goes into artPath, and
     * CoverLoadTask decodes it off the main thread.
     */
    private void loadBackground() {
        int currentSelectedBg = AppPreferences.getInstance(this).getBackground();

        if(currentSelectedBg!=5){
            loadDefaultBackground();
        }else {
            String imagePath = AppPreferences.getInstance(this).getGalleryImage();
            if(!imagePath.equals("")){
                artPath = imagePath;
                // The task does not read its string argument. It decodes the file named by the
                // artPath field.
                new CoverLoadTask().execute(new String[]{""});
            }else {
                loadDefaultBackground();
            }

        }
    }

    /**
     * Loads appState.placeholderArt through Universal Image Loader with memory caching. On success
     * the bitmap is cached on appState, shown on the current pager page and blurred into the
     * background. The failure callback does nothing.
     */
    private void loadDefaultBackground() {
        ImageLoader.getInstance().loadImage(appState.placeholderArt, new DisplayImageOptions.Builder().cacheInMemory(true)
                        .showImageOnFail(R.drawable.gradientbg1)
                        .build(),
                new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        appState.coverBitmap = bitmap;
                        ((AlbumArtFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).showBitmap(bitmap);
                        showBackgroundBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                }
        );
    }

    /**
     * Reuses the cached drawable and bitmap when both exist, crossfading over 200 ms from whatever
     * backgroundView shows, or setting the drawable directly when there is none. If either cache
     * is missing, the background is reloaded from preferences instead.
     */
    private void applyBackground() {
        if(appState.coverDrawable!=null && appState.coverBitmap!=null){
            if (backgroundView.getDrawable() != null) {
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                        backgroundView.getDrawable(),
                        appState.coverDrawable
                });
                backgroundView.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(200);
            } else {
                backgroundView.setImageDrawable(appState.coverDrawable);
            }
            ((AlbumArtFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).showBitmap(appState.coverBitmap);
        }else {
            loadBackground();
        }
    }

    /**
     * The blur runs off the main thread, and BlurBackgroundTask.showBlurred applies the result.
     */
    public void showBackgroundBitmap(Bitmap bitmap){
        new BlurBackgroundTask().execute(new Bitmap[]{bitmap});
    }

    /**
     * artSongId is updated before loading starts, so the next progressUpdater tick does not begin
     * another load for the same song. With the album-cover setting on, the art is decoded from
     * MediaStore. Otherwise the cached or preference background is used.
     */
    private void loadAlbumArt() {
        appState.artSongId = PlaybackController.getCurrentAudioId();

        if (AppPreferences.getInstance(this).isUseAlbumCoverBg()) {
            new AlbumArtLoadTask().execute(new String[]{""});
        }else {
            applyBackground();
        }
    }

    private float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Reads the DATA column of the first row the URI resolves to. Returns null when the resolver
     * gives no cursor, when there is no row, or when the query throws one of the three caught
     * exceptions, which are logged.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        final String[] projection = {
                MediaStore.MediaColumns.DATA
        };
        try {
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            if (cursor.moveToFirst() && cursor.getCount() >= 1) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Decodes the current album's art in the background and shows it. When there is none, it falls
     * back to applyBackground.
     */
    private class AlbumArtLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeAlbumArt((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showAlbumArt((Bitmap) result);
        }

        protected Bitmap decodeAlbumArt(String... params) {
            Bitmap bmp = null;
            // The current album id is appended to the MediaStore album-art content URI, and
            // getPathFromUri turns that URI into a file path. MediaUtils then decodes the file
            // scaled, given the density and 270.
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), PlaybackController.getCurrentAlbumId());
            String artPath = getPathFromUri(uri); // Uri, path of album art
            if (artPath != null) {
                bmp = MediaUtils.decodeScaledFile(artPath, getDensity(), 270);
            } 

            return bmp;
        }

        /**
         * Runs on the main thread. A decoded bitmap goes to the current pager page and is blurred
         * into the background. Null means no art path was found or the decode gave nothing.
         */
        protected void showAlbumArt(Bitmap bitmap) {
            if (bitmap != null) {
                ((AlbumArtFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).showBitmap(bitmap);
                showBackgroundBitmap(bitmap);
            } else {
                applyBackground();
            }
        }
    }

    //cover loader
    private class CoverLoadTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            return decodeCover((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyCover((String) o);
        }

        protected String decodeCover(String... params){
            if(artPath!=null){
                coverBitmap = MediaUtils.decodeScaledFile(artPath,getDensity(),300);
            }

            return "Executed";
        }

        protected void applyCover(String o){
            if(coverBitmap!=null){
                showBackgroundBitmap(coverBitmap);
                Player.getInstance().coverBitmap = coverBitmap;
                ((AlbumArtFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).showBitmap(coverBitmap);
                coverBitmap = null;
            }else {
                loadDefaultBackground();
            }
        }

    }

    /**
     * Blurs params[0] with ImageBlur, passing 6. Any exception is logged and yields null, and a
     * null result leaves backgroundView unchanged.
     */
    private class BlurBackgroundTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return blurBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBlurred((Drawable) result);
        }

        protected Drawable blurBitmap(Bitmap... params) {
            Drawable drawable = null;
            try {
                drawable = ImageBlur.blurBitmap(params[0], NowPlayingActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        /**
         * Crossfades over 200 ms from the current drawable when there is one. Otherwise the
         * blurred drawable is set directly.
         */
        protected void showBlurred(Drawable drawable) {
            if (drawable != null) {
                if (backgroundView.getDrawable() != null) {
                    TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                            backgroundView.getDrawable(),
                            drawable
                    });
                    backgroundView.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(200);
                } else {
                    backgroundView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Builds the sleep-timer dialog once and keeps references to its views. sleepTimerState 0 is
     * idle and 1 is running. A timer that is already running on appState puts the dialog in
     * running mode and restarts alarmUpdater.
     */
    private void setupAlarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View alarmDialogView = getLayoutInflater().inflate(R.layout.content_alarm, null);

        alarmContent = (LinearLayout)alarmDialogView.findViewById(R.id.content_alarm);
        minuteInput = (EditText) alarmDialogView.findViewById(R.id.editText_minute);
        alarmCloseButton = (Button) alarmDialogView.findViewById(R.id.btnClose);
        alarmStartButton = (Button) alarmDialogView.findViewById(R.id.btnStart);
        alarmHintOne = (TextView) alarmDialogView.findViewById(R.id.textView1);
        alarmHintTwo = (TextView) alarmDialogView.findViewById(R.id.textView2);

        if (appState.sleepTimerState== 0) {
            alarmStartButton.setText(getString(R.string.start));
        }

        if (appState.sleepTimerState == 1) {
            //set the alarm to running
            showAlarmRunning();
            if (alarmUpdater != null){
                alarmStartButton.removeCallbacks(alarmUpdater);
            }
            alarmStartButton.postDelayed(alarmUpdater,100);
        }

        alarmStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if alarm is inactive/not running
                if (appState.sleepTimerState==0) {
                    // Empty input is ignored. Input that does not parse leaves minutes at 0,
                    // and zero or negative values are rejected below, so nothing starts.
                    if (!minuteInput.getText().toString().equals("")) {
                        long minutes = 0;
                        try {
                            minutes = Long.parseLong(minuteInput.getText().toString());
                        } catch (NumberFormatException n) {}

                        if (minutes > 0) {
                            // Minutes become milliseconds: 15 gives 15 * 1000 * 60 = 900000. The
                            // state is set to running before the controller timer starts, so
                            // alarmUpdater sees it on its first run.
                            appState.sleepTimerLengthMs = minutes*1000*60;
                            appState.sleepTimerState = 1;
                            setSleepTimer(appState.sleepTimerLengthMs);

                            if (alarmUpdater != null) {
                                alarmStartButton.removeCallbacks(alarmUpdater);
                            }
                            alarmStartButton.postDelayed(alarmUpdater,100);
                            //close the dialog and set the alarm to running
                            alarmDialog.cancel();

                            showAlarmRunning();
                        }


                    }

                    //if alarm is running/active
                } else {
                    //stop the alarm from running
                    appState.sleepTimerState =0;
                    cancelSleepTimer(getApplicationContext());

                    resetAlarmUi();

                    if (alarmUpdater != null){
                        alarmStartButton.removeCallbacks(alarmUpdater);
                    }
                }

            }
        });

        alarmCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close the dialog
                alarmDialog.cancel();
            }
        });

        builder.setView(alarmDialogView);
        alarmDialog = builder.create();
    }

    /**
     * Puts the dialog in running mode: the start button reads stop, the hints hide, and the minute
     * field is locked because alarmUpdater writes the countdown into it.
     */
    private void showAlarmRunning() {
        //show that the alarm is running
        alarmStartButton.setText(getString(R.string.stop));

        alarmHintOne.setVisibility(View.GONE);
        alarmHintTwo.setVisibility(View.GONE);
        minuteInput.setEnabled(false);
    }

    /**
     * Returns the dialog to idle mode and puts "00" back in the minute field, which the countdown
     * used for display.
     */
    private void resetAlarmUi() {
        alarmStartButton.setText(getString(R.string.start));
        minuteInput.setText("00");
        alarmHintOne.setVisibility(View.VISIBLE);
        alarmHintTwo.setVisibility(View.VISIBLE);
        minuteInput.setEnabled(true);
    }

    /**
     * This method and setSleepTimer below only forward to PlaybackController.
     */
    public void cancelSleepTimer(Context context) {
        PlaybackController.cancelSleepTimer();
    }

    public void setSleepTimer(long delay) {
        PlaybackController.setSleepTimer(delay);
    }

    /**
     * Reposts itself every 100 ms while the timer is running and time remains. Once the remaining
     * time is negative, or the state is idle, it resets the dialog and stops. Nothing happens
     * before the dialog exists.
     */
    public Runnable alarmUpdater = new Runnable() {
        @Override
        public void run() {
            if (alarmDialog != null) {
                if (appState.sleepTimerState == 1) {
                    // Remaining time is the length minus the time since sleepTimerStartMs.
                    // For example, 900000 ms with 300000 ms elapsed gives 600 seconds.
                    alarmSecondsLeft = (appState.sleepTimerLengthMs - (System.currentTimeMillis() - appState.sleepTimerStartMs)) / 1000;
                    if (alarmSecondsLeft >= 0) {
                        minuteInput.setText(MusicUtils.formatDuration(NowPlayingActivity.this, alarmSecondsLeft));
                        // Returning here skips the removal below, so the post just made stays
                        // queued.
                        alarmStartButton.postDelayed(alarmUpdater,100);
                        return;
                    } else {
                        // run out: the timer counts as stopped
                        appState.sleepTimerState = 0;
                        resetAlarmUi();
                    }
                    if (alarmUpdater != null) {
                        alarmStartButton.removeCallbacks(alarmUpdater);
                    }
                } else {
                    resetAlarmUi();
                    if (alarmUpdater != null) {
                        alarmStartButton.removeCallbacks(alarmUpdater);
                    }
                }
            }
        }
    };
    /**
     * The last countdown value in seconds, written only by alarmUpdater.
     */
    long alarmSecondsLeft = 0;

    /**
     * Playback events need no handling here, since progressUpdater polls PlaybackController every
     * 100 ms.
     */
    @Override
    protected void onPlaybackEvent() {}

}
