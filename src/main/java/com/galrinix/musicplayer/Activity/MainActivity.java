/*
 * Hosts the music library screen. It combines a navigation drawer, a swipeable pager of up to six
 * library pages whose order comes from a stored six-digit preference, a now-playing bar, a shuffle
 * button and a sleep-timer dialog. Setup runs from onCreate through the storage-permission check
 * into setupMainUi, which builds the bottom bar, background, pager and timer dialog in that order.
 * refreshTask then repeats every 100 ms to keep the bar's title, artwork and play icon in step
 * with PlaybackController, drive the tag-writing indicator and reload pages whose appState dirty
 * flags are set. Selections from the song, album, artist, genre and folder pages are merged into
 * one deduplicated list of ids or songs for the play, queue, playlist, share and delete actions,
 * most of which run 200 ms later on a Handler.
 */
package com.galrinix.musicplayer.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.CustomUI.DepthPageTransformer;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.fragment.ArtistFragment;
import com.galrinix.musicplayer.fragment.ArtistFragment2;
import com.galrinix.musicplayer.fragment.FolderFragment;
import com.galrinix.musicplayer.fragment.GenreFragment;
import com.galrinix.musicplayer.fragment.PlaylistFragment;
import com.galrinix.musicplayer.fragment.SongFragment;
import com.galrinix.musicplayer.fragment.TabPagerAdapter;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.permission.PermissionCallback;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.adapters.Tab;
import com.galrinix.musicplayer.views.LoadingIndicator;
import com.galrinix.musicplayer.widgets.PlayPauseDrawable;
import com.galrinix.musicplayer.tagging.UriPathResolver;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashSet;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Also serves as the drawer's item listener; selection changes arrive through onSelectionChanged.
 */
public class MainActivity extends BaseActivity
                          implements NavigationView.OnNavigationItemSelectedListener  {

    /**
     * Kept as a field so the page-change listener can move the pager to the chosen position.
     */
    private ViewPager viewPager;

    private AppPreferences prefs;
    /**
     * Launch count as read before this launch's increment; onBackPressed shows the rating dialog
     * when it is 8 or 9.
     */
    private int launchCount;
    LinearLayout rootLayout;
    ImageView headerImage;
    /**
     * Default page positions. addTab overwrites each one whose type appears in the stored tab
     * order, so a value stays as written here only when its type is absent from that order.
     */
    int  songTab = 0,
         albumTab = 1,
         artistTab = 2,
         genreTab = 4,
         playlistTab = 3,
         folderTab = 5;

    TextView titleText;
    TextView artistText;
    ImageButton playPauseButton;
    MaterialIconView skipPreviousButton;
    MaterialIconView skipNextButton;
    FloatingActionButton fab;
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    /**
     * Pager position of the visible page, updated by the page-change listener. Menus, sorting,
     * palette tinting and dirty-flag reloads all switch on it.
     */
    int currentTab = 0;
    public LoadingIndicator loadingIndicator;
    /**
     * The state syncLoadingIndicator last acted on, so start and stop each run once per change of
     * appState.writingTags instead of on every tick.
     */
    private boolean indicatorShown = false;
    /**
     * Stays true until the first onResume ends; that resume skips loadBackgroundImage because
     * setupMainUi has just set the background.
     */
    boolean firstResume = true;
    /**
     * These two flags are set when a drawer item shows an ad first. The next onResume clears the
     * flag and opens the equalizer or settings screen.
     */
    boolean equalizerPending = false;
    boolean settingsPending = false;

    /**
     * Continues the permission chain. checkPermissionsAndSetup asks for read access first. If this
     * callback then finds write access missing, it asks for write, so setupMainUi only runs once
     * both are held. Any denial finishes the activity.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With no current track (id -1), playOrPause followed at once by pause leaves the
                // player started but paused before the UI is built.
                if (PlaybackController.getCurrentAudioId() == -1) {
                    PlaybackController.playOrPause();
                    PlaybackController.pause();
                }
                setupMainUi();
            } else if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                PermissionHelper.requestPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallback);
            }
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };

    /**
     * Play state the icon last showed; syncPlayIcon redraws only when PlaybackController reports
     * something different.
     */
    private boolean lastPlaying = false;
    /**
     * Audio id the bar last showed, -1 before any; a different id makes refreshTask redraw the
     * text and reload artwork.
     */
    long lastSongId = -1;
    /**
     * Runs on the UI thread and reposts itself on playPauseButton 100 ms after each run, so it
     * repeats until onStop removes it. Every tick syncs the indicator, reloads dirty pages and
     * checks for a track change.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            syncLoadingIndicator();
            syncTabState();

            // Example: lastSongId 12 and current id 40 update the title, artist and artwork, and
            // lastSongId becomes 40. The next tick sees 40 again and skips the redraw. A current
            // id of -1 never triggers a redraw.
            if (lastSongId != PlaybackController.getCurrentAudioId() && PlaybackController.getCurrentAudioId() != -1) {
                // When appState.placeholderLabels is set, generic labels are shown instead of the
                // track and artist names.
                if (!appState.placeholderLabels) {

                    titleText.setText(PlaybackController.getTrackName());
                    artistText.setText(PlaybackController.getArtistName());
                } else {
                    titleText.setText(getString(R.string.songs));
                    artistText.setText(getString(R.string.artists));
                }

                lastSongId = PlaybackController.getCurrentAudioId();
                // The string argument is not used by the task; it reads the current album id from
                // PlaybackController itself.
                new LoadArtworkTask().execute(new String[]{""});
            }

            syncPlayIcon();
            // Posting again at the end is what keeps the loop alive; an exception earlier in run
            // would stop it.
            playPauseButton.postDelayed(refreshTask, 100);
        }
    };

    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    boolean backArrowEnabled = false;
    /**
     * Songs gathered for the playlist and share actions; filled before their delayed runnables
     * read it.
     */
    ArrayList<Song> selectedTracks = new ArrayList<>();

    //sleep timer
    AlertDialog sleepTimerDialog;
    /**
     * Views of the sleep-timer dialog, created by setupSleepTimerDialog. They are null until then,
     * which onStop and onResume check for.
     */
    EditText minuteInput;
    Button closeButton, startButton;
    TextView hintText1, hintText2;

    ImageView thumbBarImage;
    LinearLayout bottomBar;
    /**
     * Written by LoadArtworkTask's background step and read in its post step; it keeps the
     * previous bitmap when the current album id is not positive.
     */
    Bitmap albumArt;

    int pendingTab = albumTab;

    /**
     * addTab fills this adapter in position order. Throughout the class, a count of five or fewer
     * means not all six pages were built, and the selection helpers return early in that case.
     */
    TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the activity from saved state, it restarts at SplashActivity
        // with NEW_TASK and CLEAR_TOP and finishes. The rest of setup therefore only runs on a
        // fresh launch.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        resetTitle();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon; setSelectionMode later
        // swaps that icon for a back arrow.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        headerImage = (ImageView)  header.findViewById(R.id.imageViewHeader);

        prefs = AppPreferences.getInstance(this);

        // From Android M on, runtime permissions are checked first; earlier versions build the UI
        // directly.
        if (MusicUtils.isAtLeastM()) {
            checkPermissionsAndSetup();
        } else {
            setupMainUi();
        }
    }

    /**
     * Order matters here. The loading indicator and bottom-bar views must exist before the palette
     * callback and refreshTask use bottomBar, titleText and playPauseButton.
     */
    private void setupMainUi() {
        addLoadingIndicator();
        initBottomBar();

        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // A blurred cover already cached in appState is reused. Otherwise loadBackgroundImage
        // loads, blurs and caches one.
        if (appState.coverDrawable != null) {
            rootLayout.setBackground(appState.coverDrawable);
            if (appState.coverBitmap != null) {
                Palette.PaletteAsyncListener paletteAsyncListener = new Palette.PaletteAsyncListener() {
                    public void onGenerated(Palette palette) {
                        // The bar takes the muted swatch's colour and falls back to the vibrant
                        // one. When neither exists it keeps its current colour.
                        Palette.Swatch popSwatch = palette.getMutedSwatch();
                        if (popSwatch != null) {
                            bottomBar.setBackgroundColor(popSwatch.getRgb());
                        } else {
                            popSwatch = palette.getVibrantSwatch();
                            if (popSwatch != null) {
                                bottomBar.setBackgroundColor(popSwatch.getRgb());
                            }
                        }
                    }
                };
                new Palette.Builder(appState.coverBitmap).generate(paletteAsyncListener);
            }
        } else {
            loadBackgroundImage();
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        setFabIcon(fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is played when selection mode is on, or when the pager holds no
                // page at the song position. Otherwise every song id from the song page's adapter
                // is played from index 0. Both paths call shuffle and open the now-playing screen
                // 200 ms later.
                if (appState.selectionMode || pagerAdapter.getCount() <= songTab) {
                    playSelected();

                    PlaybackController.shuffle();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openNowPlaying();
                        }
                    }, 200);

                } else {
                    // The cast relies on addTab having placed a SongFragment at songTab, which
                    // holds when type 1 is in the stored tab order.
                    SongFragment songFragment = ((SongFragment) pagerAdapter.getItem(songTab));
                    long[] allIds = null;
                    if (songFragment.adapter != null) {
                        allIds = songFragment.adapter.getSongIds();
                    }
                    // A null adapter or an empty song list leaves this click with no effect at
                    // all.
                    if (allIds != null && allIds.length > 0) {
                        PlaybackController.playAll(MainActivity.this, allIds, 0, -1, MusicUtils.MediaType.NA, false);
                        PlaybackController.shuffle();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openNowPlaying();
                            }
                        }, 200);
                    }
                }
            }
        });

        setupViewPager();

        // The file opened from outside the app replaces the queue and starts after 550 ms. A
        // content:// URI is resolved to its file through its provider.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaybackController.clearQueue();
                    String filepath = UriPathResolver.getPath(MainActivity.this, getIntent().getData());
                    PlaybackController.openFile(filepath != null ? filepath : getIntent().getData().getPath());
                    PlaybackController.playOrPause();
                    openNowPlaying();
                }
            }, 550);
        }

        // Read first and then stored incremented, so launchCount holds this launch's count before
        // the increment.
        launchCount = prefs.getLaunchCount();
        prefs.setLaunchCount(launchCount + 1);
    }

    private void openNowPlaying() {
        // init the new activity
        Intent intent;
        // Style setting 0 picks the classical now-playing layout; any other value picks the
        // square-image layout.
        if (AppPreferences.getInstance(MainActivity.this).getClassicalNowPlayingStyle() == 0) {
            intent = new Intent(MainActivity.this, NowPlayingActivityClassicalStyle.class);
        } else {
            intent = new Intent(MainActivity.this, NowPlayingSquareImageStyle.class);
        }
        startActivity(intent);

        // override transitions to skip the standard window animations
        overridePendingTransition(R.anim.slide_up, R.anim.slide_stay_xy);
    }

    /**
     * With both storage permissions held, the UI is built now. Otherwise read access is requested
     * and permissionCallback carries the chain on.
     */
    private void checkPermissionsAndSetup() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setupMainUi();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the results to PermissionHelper, which is what ends up calling permissionCallback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        final Handler handler = new Handler();
        // Each drawer action is posted 200 ms later, so it starts after closeDrawer below has
        // already begun.
        if (id == R.id.nav_equalizer) {
            // When an ad is ready it is shown instead, and equalizerPending makes the next
            // onResume open the equalizer.
            if (appState.isAdReady()) {
                equalizerPending = true;
                appState.showAd();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicUtils.openEqualizer(MainActivity.this);
                    }
                }, 200);
            }
        } else if (id == R.id.nav_sleep_timer) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sleepTimerDialog != null) {
                        sleepTimerDialog.show();
                    }
                }
            }, 200);
        } else if (id == R.id.nav_setting) {
            // Same ad handling as the equalizer item, with settingsPending consumed by onResume.
            if (appState.isAdReady()) {
                settingsPending = true;
                appState.showAd();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainActivity.this, NewSettingActivity.class));
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                    }
                }, 200);
            }
        } else if (id == R.id.nav_share_app) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Builds a plain-text share with a subject and the app's store page behind
                        // a chooser; any exception is swallowed.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Player");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomment_this_app) +
                                "https://play.google.com/store/apps/details?id=com.galrinix.musicplayer \n\n");
                        startActivity(Intent.createChooser(shareIntent, "choose one"));
                    } catch(Exception e) { }
                }
            }, 200);
        } else if (id == R.id.nav_about) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, AboutActivity.class));
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                }
            }, 200);
        } else if (id == R.id.nav_follow) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } else if (id == R.id.nav_rate_app) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Tries the store app's market URI first and falls back to the web page when
                    // no activity handles it. The flags keep the store out of this task's history
                    // and open it in its own document.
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
            }, 200);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning false leaves the tapped item unmarked as selected in the drawer.
        return false;
    }

    /**
     * Only two values are acted on. 0 pins the toolbar during selection. 4 lets it scroll away and
     * come back on any upward scroll. Other values leave the flags as they are.
     */
    private void setToolbarScrollFlags(int val) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (val == 0)   params.setScrollFlags(0);
        if (val == 4)
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    public void addLoadingIndicator() {
        // 25 dp converted to pixels and rounded to the nearest whole pixel, e.g. density 3.0 gives
        // 75.5 and then 75.
        int indicatorSize =  (int)(25 * getResources().getDisplayMetrics().density + 0.5f);
        loadingIndicator = new LoadingIndicator(this, indicatorSize);
        // Added with alpha 0 and centred in a square twice the indicator's size;
        // syncLoadingIndicator starts and stops it.
        loadingIndicator.setAlpha(0);
        loadingIndicator.setId(R.id.inbox);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (loadingIndicator.size * 2),
                (int) (loadingIndicator.size * 2));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingIndicator.setLayoutParams(params);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        mainLayout.addView(loadingIndicator);
    }

    /**
     * Builds the white shuffle icon for the floating button through the icon library's builder.
     */
    private void setFabIcon(FloatingActionButton fab) {
        Drawable drawable = MaterialDrawableBuilder.with(this)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                .d(ContextCompat.getColor(this, R.color.white))
                .b(40)
                .build();
        fab.setImageDrawable(drawable);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    /**
     * Rebuilt from scratch on every onPrepareOptionsMenu call, so the menu follows the current
     * page and selection state after each invalidation.
     */
    private void inflateMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        // Sort menus show outside selection mode, and also when the pager has no page at the
        // folder position. In selection mode, the folder page picks between the two selection
        // menus depending on whether it has items selected.
        if (!appState.selectionMode || pagerAdapter.getCount() <= folderTab) {
            if (currentTab == songTab) {
                inflater.inflate(R.menu.option_sort_song, menu);
            } else if (currentTab == albumTab) {
                inflater.inflate(R.menu.option_album_sort, menu);
            } else if (currentTab == artistTab) {
                inflater.inflate(R.menu.option_artist_sort, menu);
            } else if (currentTab == folderTab) {
                inflater.inflate(R.menu.option_folder_sort, menu);
            } else {
                inflater.inflate(R.menu.data_menu, menu);
            }
        } else {
            FolderFragment folderFragment = ((FolderFragment) pagerAdapter.getItem(folderTab));
            if (folderFragment != null && folderFragment.adapter != null && folderFragment.adapter.getSelectedCount() > 0) {
                inflater.inflate(R.menu.data_menu_custom_multicolumn, menu);
            } else {
                inflater.inflate(R.menu.data_menu_custom, menu);
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        inflateMenu(menu);
        return true;
    }

    /**
     * Builds the first menu the same way as the non-selection branch of inflateMenu;
     * onPrepareOptionsMenu replaces it before display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (currentTab == songTab) {
            inflater.inflate(R.menu.option_sort_song, menu);
        } else if (currentTab == albumTab) {
            inflater.inflate(R.menu.option_album_sort, menu);
        } else if (currentTab == artistTab) {
            inflater.inflate(R.menu.option_artist_sort, menu);
        } else if (currentTab == folderTab) {
            inflater.inflate(R.menu.option_folder_sort, menu);
        } else {
            inflater.inflate(R.menu.data_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_search) {
            // Search opens below Android M, or on M and later only with read permission; otherwise
            // the tap does nothing.
            if (!MusicUtils.isAtLeastM() ||
                    (MusicUtils.isAtLeastM() && PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                MainActivity.openSearch(this);
            }
        } else if (id == R.id.menu_sort_by_az) {
            // A–Z stores the default MediaStore order for the visible page, and folders use code
            // 1. Every sort branch ends in refreshCurrentTab, which reloads only the visible page.
            if (currentTab == songTab) {
                prefs.setSongSortOrder(MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
            }
            if (currentTab == albumTab) {
                prefs.setAlbumSortOrder(MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
            }
            if (currentTab == artistTab) {
                prefs.setArtistSortOrder(MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
            }
            if (currentTab == folderTab) {
                prefs.setFolderSortOrder(1);
            }
            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_za) {
            // Z–A appends " DESC" to the same default column order; folders use code 2.
            if (currentTab == songTab) {
                prefs.setSongSortOrder(MediaStore.Audio.Media.DEFAULT_SORT_ORDER + " DESC");
            }
            if (currentTab == albumTab) {
                prefs.setAlbumSortOrder(MediaStore.Audio.Albums.DEFAULT_SORT_ORDER + " DESC");
            }
            if (currentTab == artistTab) {
                prefs.setArtistSortOrder(MediaStore.Audio.Artists.DEFAULT_SORT_ORDER + " DESC");
            }
            if (currentTab == folderTab) {
                prefs.setFolderSortOrder(2);
            }
            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_album) {
            // Album order is stored as the song sort order whatever page is visible.
            prefs.setSongSortOrder(MediaStore.Audio.Media.ALBUM);
            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_artist) {
            // Artist order applies to the song or album page; other pages store nothing but still
            // reload.
            if (currentTab == songTab) {
                prefs.setSongSortOrder(MediaStore.Audio.Media.ARTIST);
            }
            if (currentTab == albumTab) {
                prefs.setAlbumSortOrder(MediaStore.Audio.Media.ARTIST);
            }
            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_number_of_songs) {
            // Count sorts put the largest first; folders use code 3.
            if (currentTab == albumTab) {
                prefs.setAlbumSortOrder(MediaStore.Audio.Albums.NUMBER_OF_SONGS + " DESC");
            }
            if (currentTab == artistTab) {
                prefs.setArtistSortOrder(MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " DESC");
            }
            if (currentTab == folderTab) {
                prefs.setFolderSortOrder(3);
            }
            refreshCurrentTab();
        } else if (id == R.id.menu_sort_by_number_of_albums) {
            // Stored as the artist sort order whatever page is visible.
            prefs.setArtistSortOrder(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS + " DESC");
            refreshCurrentTab();
        } else if (id == R.id.action_equalizer) {
            MusicUtils.openEqualizer(this);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, NewSettingActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
        } else if (id == R.id.action_bg) {
            startActivity(new Intent(this, NewSettingActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
        } else if (id == R.id.action_song_play) {
            playSelected();
        } else if (id == R.id.action_song_play_next) {
            playSelectedNext();
        } else if (id == R.id.action_song_addto_queue) {
            addSelectedToQueue();
        } else if (id == R.id.action_song_addto_playlist) {
            addSelectedToPlaylist();
        } else if (id == R.id.action_share) {
            shareSelected();
        } else if (id == R.id.action_song_delete) {
            deleteSelected();
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so other activities can open search too; NO_ANIMATION suppresses the window
     * transition.
     */
    public static void openSearch(Activity act) {
        Intent gotoSearch = new Intent(act, SearchLibraryActivity.class);
        gotoSearch.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        act.startActivity(gotoSearch);
    }

    /**
     * Stops both repeating loops while the screen is hidden. Each null check covers views that
     * were never built because permission was still pending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (refreshTask != null && playPauseButton != null)
            playPauseButton.removeCallbacks(refreshTask);

        if (sleepTimerTask != null && startButton != null)
            startButton.removeCallbacks(sleepTimerTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single refresh loop on this view across repeated
        // resumes.
        if (playPauseButton != null) {
            if (refreshTask != null)
                playPauseButton.removeCallbacks(refreshTask);
            playPauseButton.postDelayed(refreshTask, 100);
        }

        // appState.sleepTimerState is 1 while a sleep timer is running and 0 when none is.
        if (startButton != null && appState != null) {
            // Brings the dialog in line with a timer that kept running or ended while the screen
            // was away.
            if (appState.sleepTimerState == 1) {
                startButton.postDelayed(sleepTimerTask, 100);
                showTimerRunning();
            }
            if (appState.sleepTimerState == 0) {
                showTimerIdle();
            }
        }

        // Later resumes rebuild the background when no blurred cover is cached; the first resume
        // skips this because setupMainUi already did it.
        if (appState != null && appState.coverDrawable == null && !firstResume) {
            loadBackgroundImage();
        }
        if (appState != null) {
            // The bottom-bar click sets showingAd when it shows an ad first; the resume after the
            // ad then opens now playing.
            if (appState.showingAd) {
                appState.showingAd = false;
                openNowPlaying();
            }
            if (equalizerPending) {
                equalizerPending = false;
                MusicUtils.openEqualizer(this);
            }
            if (settingsPending) {
                settingsPending = false;
                startActivity(new Intent(this, NewSettingActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        }
        firstResume = false;
    }

    /**
     * Picks a placeholder image from the background preference and style, loads it through the
     * image loader, then blurs it into the root background and tints the bottom bar.
     */
    private void loadBackgroundImage() {
        int back = AppPreferences.getInstance(this).getBackground();

        // Stored values 3 and 4 are migrated to 1 and 2 and saved back, so later launches read the
        // migrated value.
        if (back == 3) {
            back = 1;
            AppPreferences.getInstance(this).setBackground(back);
        }
        if (back == 4) {
            back = 2;
            AppPreferences.getInstance(this).setBackground(back);
        }

        if (back == 1) {
            if (AppPreferences.getInstance(this).getNewStyleSetting() == 1) {
                Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1;
            } else {
                Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1_squre;
            }
        }
        if (back == 2) {
            if (AppPreferences.getInstance(this).getNewStyleSetting() == 1) {
                Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2;
            } else {
                Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2_squre;
            }
        }

        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.gradientbg1);

        // Loads appState.placeholderArt, which was set just above through Player.getInstance(). A
        // failed load leaves the background as it is.
        ImageLoader.getInstance().loadImage(appState.placeholderArt, options.build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setBackgroundBitmap(loadedImage);
                // The unblurred bitmap is cached so setupMainUi can run the palette on it when the
                // screen is built again.
                appState.coverBitmap = loadedImage;

                Palette.PaletteAsyncListener paletteAsyncListener = new Palette.PaletteAsyncListener() {
                    public void onGenerated(Palette palette) {
                        Palette.Swatch popSwatch = palette.getMutedSwatch();
                        if (popSwatch != null) {
                            // In this callback the bar is tinted only while the album page is
                            // visible.
                            if (currentTab == albumTab) {
                                bottomBar.setBackgroundColor(popSwatch.getRgb());
                            }
                        } else {
                            popSwatch = palette.getVibrantSwatch();
                            if (popSwatch != null) {
                                if (currentTab == albumTab) {
                                    bottomBar.setBackgroundColor(popSwatch.getRgb());
                                }
                            }
                        }
                    }
                };
                new Palette.Builder(loadedImage).generate(paletteAsyncListener);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
        });
    }

    /**
     * Blurring runs off the UI thread in BlurBackgroundTask; the root layout changes when that
     * task finishes.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        new BlurBackgroundTask().execute(new Bitmap[]{bitmap});
    }

    /**
     * Raw AsyncTask: doInBackground receives the Bitmap array and onPostExecute the resulting
     * Drawable, so the casts must match what setBackgroundBitmap passes.
     */
    private class BlurBackgroundTask extends AsyncTask {
        @Override
        protected Drawable doInBackground(Object[] params) {
            return blurBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object drawable) {
            applyBlur((Drawable) drawable);
        }

        protected Drawable blurBitmap(Bitmap... bitmap) {
            Drawable drawable = null;
            try {
                // Blurs the first bitmap through ImageBlur. Any exception yields null, which
                // applyBlur ignores.
                drawable = ImageBlur.blurBitmap(bitmap[0], MainActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return drawable;
        }

        protected void applyBlur(Drawable drawable) {
            if (drawable != null) {
                // Only the first blurred result is cached in appState, while the root layout
                // always shows the newest one.
                if (appState.coverDrawable == null) {
                    appState.coverDrawable = drawable;
                }
                rootLayout.setBackground(drawable);
            }
        }
    }

    /**
     * Sums the selections of the five selectable pages (playlists are not counted). For example, 2
     * songs and 1 folder give 3. Fewer than six pages, or any null fragment or adapter among those
     * checked, gives 0.
     */
    public int countSelectedItems() {
        if (pagerAdapter.getCount() <= 5) {
            return 0;
        }

        SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songTab);
        ArtistFragment artistFragment = ((ArtistFragment) pagerAdapter.getItem(albumTab));
        ArtistFragment2 artistFragment2 = ((ArtistFragment2) pagerAdapter.getItem(artistTab));
        FolderFragment folderFragment = ((FolderFragment) pagerAdapter.getItem(folderTab));
        GenreFragment genreFragment = ((GenreFragment) pagerAdapter.getItem(genreTab));

        if (songFragment != null && songFragment.adapter != null &&
                artistFragment != null && artistFragment.adapter != null &&
                artistFragment2 != null && genreFragment != null &&
                genreFragment.adapter != null && folderFragment != null &&
                folderFragment.adapter != null) {
            return songFragment.adapter.countSelected() +
                    artistFragment.adapter.countSelected() +
                    artistFragment2.countSelected() +
                    genreFragment.adapter.getSelectedCount() +
                    folderFragment.adapter.getSelectedCount();
        }

        return 0;
    }

    /**
     * Zero selected ends selection mode, lets the toolbar scroll again and restores the app title.
     * Otherwise the toolbar is pinned and titled with the counts. The drawer icon then follows
     * appState.selectionMode.
     */
    @Override
    public void onSelectionChanged() {
        if (countSelectedItems() == 0) {
            setToolbarScrollFlags(4);

            appState.selectionMode = false;
            resetTitle();
        } else {
            setToolbarScrollFlags(0);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(buildSelectionTitle());

        }
        setSelectionMode(appState.selectionMode);
    }

    /**
     * backArrowEnabled keeps the back-arrow listener from being set again on each call while
     * selection mode stays on. The arrow's click goes through onBackPressed, which clears the
     * selection.
     */
    private void setSelectionMode(boolean enable) {
        if (getSupportActionBar() != null) {
            if (enable) {
                drawerToggle.setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (!backArrowEnabled) {
                    drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                    backArrowEnabled = true;
                }
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerToggle.setToolbarNavigationClickListener(null);
                backArrowEnabled = false;
            }
        }
    }

    /**
     * Counts how many of the five categories have selections. One category gives its count, its
     * label and the selected string. Two or more give an abbreviated list in folder, artist,
     * album, genre, song order. For example, 2 folders and 5 songs give "2F,5Tr," then a space and
     * the selected string. Fewer than six pages gives an empty title.
     */
    private String buildSelectionTitle() {
        String out = "";
        if (pagerAdapter.getCount() <= 5) {
            return out;
        }

        SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songTab);
        ArtistFragment artistFragment = ((ArtistFragment) pagerAdapter.getItem(albumTab));
        ArtistFragment2 artistFragment2 = ((ArtistFragment2) pagerAdapter.getItem(artistTab));
        FolderFragment folderFragment = ((FolderFragment) pagerAdapter.getItem(folderTab));
        GenreFragment genreFragment = ((GenreFragment) pagerAdapter.getItem(genreTab));

        int foldersSelected = folderFragment.adapter.getSelectedCount();
        int categoriesSelected = 0;
        if (foldersSelected > 0) {
            categoriesSelected += 1;
        }
        int artistsSelected = artistFragment2.countSelected();
        if (artistsSelected > 0) {
            categoriesSelected += 1;
        }
        int albumsSelected = artistFragment.adapter.countSelected();
        if (albumsSelected > 0) {
            categoriesSelected += 1;
        }
        int genresSelected = genreFragment.adapter.getSelectedCount();
        if (genresSelected > 0) {
            categoriesSelected += 1;
        }
        int songsSelected = songFragment.adapter.countSelected();
        if (songsSelected > 0) {
            categoriesSelected += 1;
        }
        // If several single-category checks matched, the last assignment would win, but
        // categoriesSelected == 1 means only one of them can.
        if (categoriesSelected == 1) {
            if (songsSelected > 0) {
                out = String.valueOf(songsSelected) + " " + getString(R.string.songs) + " " + getString(R.string.selected);
            }
            if (albumsSelected > 0) {
                out = String.valueOf(albumsSelected) + " " + getString(R.string.albums) + " " + getString(R.string.selected);
            }
            if (artistsSelected > 0) {
                out = String.valueOf(artistsSelected) + " " + getString(R.string.artists) + " " + getString(R.string.selected);
            }
            if (genresSelected > 0) {
                out = String.valueOf(genresSelected) + " " + getString(R.string.genres) + " " + getString(R.string.selected);
            }
            if (foldersSelected > 0) {
                out = String.valueOf(foldersSelected) + " " + getString(R.string.folder) + " " + getString(R.string.selected);
            }
        }
        if (categoriesSelected >= 2) {
            if (foldersSelected > 0) {
                // Assigned rather than appended because folders start the list and out is still
                // empty at this point.
                out = String.valueOf(foldersSelected) + "F,";
            }
            if (artistsSelected > 0) {
                out += String.valueOf(artistsSelected) + "Ar,";
            }
            if (albumsSelected > 0) {
                out += String.valueOf(albumsSelected) + "Al,";
            }
            if (genresSelected > 0) {
                out += String.valueOf(genresSelected) + "G,";
            }
            if (songsSelected > 0) {
                out += String.valueOf(songsSelected) + "Tr,";
            }
            out += " " + getString(R.string.selected);
        }

        return out;
    }

    private void resetTitle() {
        if (getSupportActionBar() != null)
            setActionBarTitle(getString(R.string.app_title));
    }

    /**
     * Leaves selection mode, restores the toolbar, title and drawer icon, then clears each page's
     * selection. The song page does this by reloading its list.
     */
    private void clearSelection() {
        if (pagerAdapter.getCount() <= 5) {
            return;
        }

        SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songTab);
        ArtistFragment artistFragment = ((ArtistFragment) pagerAdapter.getItem(albumTab));
        ArtistFragment2 artistFragment2 = ((ArtistFragment2) pagerAdapter.getItem(artistTab));
        FolderFragment folderFragment = ((FolderFragment) pagerAdapter.getItem(folderTab));
        GenreFragment genreFragment = ((GenreFragment) pagerAdapter.getItem(genreTab));

        setToolbarScrollFlags(4);
        appState.selectionMode = false;

        resetTitle();
        setSelectionMode(false);

        songFragment.refreshList();
        artistFragment.deselectAll();
        artistFragment2.deselectAll();
        genreFragment.deselectAll();
        folderFragment.deselectAll();
    }

    /**
     * Concatenates selected ids from songs, albums, artists, genres and folders, then removes
     * duplicates through a HashSet, so the result is not in selection order. For example, songs
     * [5, 7] and an album [7, 9] give three ids. Fewer than six pages gives an empty array.
     */
    private long[] collectSelectedSongIds() {
        if (pagerAdapter.getCount() <= 5) {
            return new long[0];
        }

        SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songTab);
        ArtistFragment artistFragment = ((ArtistFragment) pagerAdapter.getItem(albumTab));
        ArtistFragment2 artistFragment2 = ((ArtistFragment2) pagerAdapter.getItem(artistTab));
        FolderFragment folderFragment = ((FolderFragment) pagerAdapter.getItem(folderTab));
        GenreFragment genreFragment = ((GenreFragment) pagerAdapter.getItem(genreTab));

        ArrayList<Long> idList = new ArrayList();

        long[] ids = songFragment.adapter.getSelectedSongIds();
        for (int i = 0; i < ids.length; i++)
            idList.add(ids[i]);

        ids = artistFragment.adapter.getSelectedSongIds();
        for (int i = 0; i < ids.length; i++)
            idList.add(ids[i]);

        ids = artistFragment2.getSelectedSongIds();
        for (int i = 0; i < ids.length; i++)
            idList.add(ids[i]);

        ids = genreFragment.adapter.getSelectedSongIds();
        for (int i = 0; i < ids.length; i++)
            idList.add(ids[i]);

        ids = folderFragment.adapter.getSelectedSongIds();
        for (int i = 0; i < ids.length; i++)
            idList.add(ids[i]);

        // Boxed Long values compare by value, so an id selected on two pages appears once.
        HashSet uniqueIds = new HashSet();
        uniqueIds.addAll(idList);
        idList.clear();
        idList.addAll(uniqueIds);

        // Unboxes back to the primitive array PlaybackController takes.
        ids = new long[idList.size()];
        for (int i = 0; i < idList.size(); i++)
            ids[i] = idList.get(i);
        return ids;
    }

    /**
     * Gathers Song objects the same way. Duplicates are judged by Song's equals and hashCode, and
     * order is lost. Returns null rather than an empty list when fewer than six pages exist.
     */
    private ArrayList<Song> collectSelectedTracks() {
        ArrayList<Song> result = new ArrayList<Song>();

        if (pagerAdapter.getCount() <= 5) {
            return null;
        }

        SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songTab);
        ArtistFragment artistFragment = ((ArtistFragment) pagerAdapter.getItem(albumTab));
        ArtistFragment2 artistFragment2 = ((ArtistFragment2) pagerAdapter.getItem(artistTab));
        FolderFragment folderFragment = ((FolderFragment) pagerAdapter.getItem(folderTab));
        GenreFragment genreFragment = ((GenreFragment) pagerAdapter.getItem(genreTab));

        for (Song st: songFragment.adapter.getSelectedSongs()) {
            result.add(st);
        }
        for (Song st: artistFragment.adapter.getSelectedSongs()) {
            result.add(st);
        }
        for (Song st: artistFragment2.getSelectedSongs()) {
            result.add(st);
        }
        for (Song st: folderFragment.adapter.getSelectedSongs()) {
            result.add(st);
        }
        for (Song st: genreFragment.adapter.getSelectedSongs()) {
            result.add(st);
        }

        HashSet uniqueSongs = new HashSet();
        uniqueSongs.addAll(result);
        result.clear();
        result.addAll(uniqueSongs);
        return result;
    }

    /**
     * Ids are gathered now, into the queueIds field that the runnable reads 200 ms later. Playback
     * starts at index 0 of that list, then the selection is cleared.
     */
    private void playSelected() {
        queueIds = collectSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queueIds != null) {
                    PlaybackController.playAll(MainActivity.this, queueIds, 0, -1, MusicUtils.MediaType.NA, false);
                    clearSelection();
                }
            }
        }, 200);
    }

    /**
     * Same pattern, handing the ids to PlaybackController.playNext before clearing the selection.
     */
    private void playSelectedNext() {
        queueIds = collectSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queueIds != null) {
                    PlaybackController.playNext(MainActivity.this, queueIds, -1, MusicUtils.MediaType.NA);
                    clearSelection();
                }
            }
        }, 200);
    }

    /**
     * Same pattern, handing the ids to PlaybackController.addToQueue before clearing the
     * selection.
     */
    private void addSelectedToQueue() {
        queueIds = collectSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queueIds != null) {
                    PlaybackController.addToQueue(MainActivity.this, queueIds, -1, MusicUtils.MediaType.NA);
                    clearSelection();
                }
            }
        }, 200);
    }

    /**
     * Opens the add-to-playlist dialog for the gathered songs when there is at least one. The
     * selection is not cleared here.
     */
    private void addSelectedToPlaylist() {
        selectedTracks = collectSelectedTracks();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedTracks.size() > 0) {
                    AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstance(selectedTracks);
                    dialog.show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 200);
    }

    /**
     * Shares the gathered songs, then clears the selection; an empty gathering does nothing.
     */
    private void shareSelected() {
        selectedTracks = collectSelectedTracks();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedTracks.size() > 0) {
                    MusicUtils.shareTracks(MainActivity.this, selectedTracks);
                    clearSelection();
                }
            }
        }, 200);
    }

    /**
     * Uses a shorter 50 ms delay and shows the delete dialog for the gathered ids; this method
     * does not clear the selection itself.
     */
    private void deleteSelected() {
        queueIds = collectSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queueIds != null) {
                    MusicUtils.showDeleteSongDialog2(MainActivity.this, getString(R.string.songs), queueIds);
                }
            }
        }, 50);
    }

    /**
     * In selection mode the up arrow only clears the selection. Otherwise it finishes the activity
     * with a slide-out.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!appState.selectionMode) {
            finish();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_out_left);
        } else {
            clearSelection();
        }
        return true;
    }

    /**
     * Back clears a selection first. Outside selection mode, the eighth and ninth launches show
     * the rating dialog instead of leaving, unless prefs.isForceNext() is set.
     */
    @Override
    public void onBackPressed() {
        if (!appState.selectionMode) {
            if (launchCount >= 8 && launchCount <= 9 && !prefs.isForceNext()) {
                MusicUtils.showRatingDialog(MainActivity.this);
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        } else {
            clearSelection();
        }
    }

    /**
     * Truncates the display density to an int, e.g. 2.625 gives 2 and 0.75 gives 0. The result is
     * passed to the artwork decoders.
     */
    private int getDensityPx() {
        return (int) getResources().getDisplayMetrics().density;
    }

    /**
     * Reads the DATA column of the first row. A null cursor or a result with no rows gives null,
     * and the cursor is closed before returning.
     */
    public String getPathFromUri(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null)
            return null;

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String out = null;
        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
            out = cursor.getString(column_index);
        }
        cursor.close();
        return out;
    }

    /**
     * Wires the now-playing bar's click, play/pause and skip buttons, starts the refresh loop 50
     * ms later, then shows any cached thumbnail.
     */
    private void initBottomBar() {
        thumbBarImage = (ImageView) findViewById(R.id.imgViewMainThumbbar);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);

        bottomBar.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // When an ad is ready it is shown first, and showingAd makes the next onResume
                 // open now playing.
                 if (appState.isAdReady()) {
                     appState.showingAd = true;
                     appState.showAd();
                 } else {
                     new Handler().postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             openNowPlaying();
                         }
                     }, 200);
                 }
             }
         }
        );

        titleText = (TextView) findViewById(R.id.txt_binding_playing_song_title_main);
        artistText = (TextView) findViewById(R.id.txt_binding_author_main);
        playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
        playPauseButton.setImageDrawable(playPauseDrawable);

        // Sets the initial icon without animation so it matches the current play state.
        if (PlaybackController.isPlaying()) {
            playPauseDrawable.showPause(false);
        } else {
            playPauseDrawable.showPlay(false);
        }

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both animations run at once as tap feedback. The lasting icon comes from
                // syncPlayIcon after playOrPause has changed the state.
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

        // Any earlier copy of the loop is removed, and it is posted again at the end of this
        // method, so one loop runs on the button.
        if (refreshTask != null)
            playPauseButton.removeCallbacks(refreshTask);
        skipPreviousButton = (MaterialIconView) findViewById(R.id.btn_skip_pre);
        skipPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.previous(MainActivity.this, true);
                    }
                }, 200);
            }
        });
        skipNextButton = (MaterialIconView) findViewById(R.id.btn_skip_next);
        skipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.next();
                    }
                }, 200);
            }
        });
        playPauseButton.postDelayed(refreshTask, 50);

        applyArtwork();
    }

    /**
     * Redraws without animation and only when the play state changed since the last tick, so a
     * steady state costs one comparison.
     */
    public void syncPlayIcon() {
        if (lastPlaying != PlaybackController.isPlaying()) {
            lastPlaying = PlaybackController.isPlaying();
            if (lastPlaying)
                playPauseDrawable.showPause(false);
            else
                playPauseDrawable.showPlay(false);
        }
    }

    private void syncLoadingIndicator() {
        // Acts on transitions only: the indicator starts once when appState.writingTags turns true
        // and stops once when it turns false.
        if (appState.writingTags) {
            if (!indicatorShown) {

                indicatorShown = true;
                // When tag writing starts, the visible artist page is cleared or the visible album
                // page refreshed. This happens only when the pager has more pages than genreTab's
                // position.
                if (currentTab == artistTab && pagerAdapter.getCount() > genreTab) {
                    ((ArtistFragment2) pagerAdapter.getItem(artistTab)).clearArtists();
                }
                if (currentTab == albumTab && pagerAdapter.getCount() > genreTab) {
                    ((ArtistFragment) pagerAdapter.getItem(albumTab)).refreshList();
                }
                loadingIndicator.start();
            }
        } else {
            if (indicatorShown) {
                indicatorShown = false;
                loadingIndicator.stop();
            }
        }
    }

    /**
     * Shows the cached thumbnail in both the drawer header and the bar, and tints the bar while
     * the album page is visible.
     */
    private void applyArtwork() {
        if (appState.thumbnailBitmap != null) {
            crossFadeImage(MainActivity.this, headerImage, appState.thumbnailBitmap);
            crossFadeImage(MainActivity.this, thumbBarImage, appState.thumbnailBitmap);
            Palette.PaletteAsyncListener paletteAsyncListener = new Palette.PaletteAsyncListener() {
                public void onGenerated(Palette palette) {
                    Palette.Swatch popSwatch = palette.getMutedSwatch();
                    if (popSwatch != null) {
                        if (currentTab == albumTab) {
                            bottomBar.setBackgroundColor(popSwatch.getRgb());
                        }
                    } else {
                        popSwatch = palette.getVibrantSwatch();
                        if (popSwatch != null) {
                            if (currentTab == albumTab) {
                                bottomBar.setBackgroundColor(popSwatch.getRgb());
                            }
                        }
                    }
                }
            };
            new Palette.Builder(appState.thumbnailBitmap).generate(paletteAsyncListener);
        }
    }

    /**
     * Raw AsyncTask: the background step fills albumArt and the post step cross-fades it into the
     * header and bar images.
     */
    private class LoadArtworkTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadArtwork((String[]) params);
        }

        @Override
        protected void onPostExecute(Object param) {
            onArtworkLoaded((String) param);
        }

        protected String loadArtwork(String... params) {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            // Appends the current album id to the media store's album-art content URI so its file
            // path can be looked up.
            Uri albumArtworkUri = ContentUris.withAppendedId(sArtworkUri, PlaybackController.getCurrentAlbumId());
            // A non-positive album id skips the lookup and leaves albumArt as it was.
            if (PlaybackController.getCurrentAlbumId() > 0) {
                String filepath = getPathFromUri(albumArtworkUri);
                if (filepath != null) {
                    // Falls back in turn from the art file, to the cached thumbnail, to a default
                    // background.
                    albumArt = MediaUtils.decodeScaledFile(filepath, getDensityPx(), 250);
                } else if (Player.getInstance().thumbnailBitmap != null) {
                    albumArt = appState.thumbnailBitmap;
                } else {
                    albumArt = loadDefaultBackground(MainActivity.this);
                }
            }
            // The returned string only reaches onArtworkLoaded, which does not use it.
            return "Executed";
        }

        protected void onArtworkLoaded(String result) {
            if (albumArt != null) {
                crossFadeImage(MainActivity.this, headerImage, albumArt);
                crossFadeImage(MainActivity.this, thumbBarImage, albumArt);
            }
        }
    }

    /**
     * Fades the view out, swaps in the new bitmap when the fade-out ends, then fades it back in.
     * The image therefore changes only at the midpoint of the animation.
     */
    public void crossFadeImage(Context c, final ImageView view, final Bitmap toImage) {
        Animation fadeOut = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setImageBitmap(toImage);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                view.startAnimation(fadeIn);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        view.startAnimation(fadeOut);
    }

    /**
     * Starts from background1 and replaces it for preference 2, 3 or 4; any other value keeps
     * background1. If decoding yields null, the cached cover bitmap is returned, which may itself
     * be null.
     */
    private Bitmap loadDefaultBackground(Context act) {
        Bitmap out = MediaUtils.decodeScaledStream(act.getResources().openRawResource(R.drawable.background1),
                getDensityPx(), 120);
        int selection = AppPreferences.getInstance(act).getBackground();
        switch (selection) {
            case 2:
                out = MediaUtils.decodeScaledStream(act.getResources().openRawResource(R.drawable.background2),
                        getDensityPx(), 120);
                break;
            case 3:
                out = MediaUtils.decodeScaledStream(act.getResources().openRawResource(R.drawable.background3),
                        getDensityPx(), 120);
                break;
            case 4:
                out = MediaUtils.decodeScaledStream(act.getResources().openRawResource(R.drawable.background4),
                        getDensityPx(), 120);
                break;
        }
        if (out == null) {
            out = Player.getInstance().coverBitmap;
        }
        return out;
    }

    public void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.main_viewPager);
        if (viewPager != null) {
            configurePager(viewPager);
            // An offscreen limit equal to the page count keeps every page loaded, not just the
            // neighbours of the visible one.
            viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());
        }

        final SmartTabLayout tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                super.onPageSelected(pos);
                tabLayout.getTabAt(pos);
                // Records the new position, then applies any dirty flag pending for that page
                // right away rather than on the next tick.
                currentTab = pos;
                viewPager.setCurrentItem(currentTab);
                syncTabState();
            }
        });
        if (refreshTask != null)
            tabLayout.removeCallbacks(refreshTask);
        // Starts the refresh loop on the tab strip as well, after removing any copy already posted
        // there.
        tabLayout.postDelayed(refreshTask, 100);

        // The sleep-timer dialog is built last, after the views it needs already exist.
        setupSleepTimerDialog();

        int count = prefs.getLaunchCount();
        prefs.setLaunchCount(count + 1);
    }

    /**
     * Reloads the visible page unconditionally, unlike syncTabState, and refreshes the bar text
     * for the song, album and artist pages. The sort menu items call it.
     */
    public void refreshCurrentTab() {
        SongFragment songFragment = ((SongFragment) pagerAdapter.getItem(songTab));
        ArtistFragment albumFragment = ((ArtistFragment) pagerAdapter.getItem(albumTab));
        ArtistFragment2 artistFragment = ((ArtistFragment2) pagerAdapter.getItem(artistTab));
        FolderFragment folderFragment = ((FolderFragment) pagerAdapter.getItem(folderTab));
        GenreFragment genreFragment = ((GenreFragment) pagerAdapter.getItem(genreTab));

        // The song page's cached lists in appState are emptied first so loadData rebuilds them.
        if (currentTab == songTab) {
            appState.songs.clear();
            appState.keyCounts.clear();
            songFragment.loadData();

            titleText.setText(PlaybackController.getTrackName());
            artistText.setText(PlaybackController.getArtistName());
        }
        if (currentTab == albumTab) {
            albumFragment.loadData();

            titleText.setText(PlaybackController.getTrackName());
            artistText.setText(PlaybackController.getArtistName());
        }
        if (currentTab == artistTab) {
            artistFragment.reload();
            artistText.setText(PlaybackController.getArtistName());
        }
        if (currentTab == genreTab) {
            genreFragment.reloadData();
        }
        if (currentTab == playlistTab) {
            ((PlaylistFragment) (pagerAdapter.getItem(playlistTab))).reload();
        }
        if (currentTab == folderTab) {
            folderFragment.reloadData();
        }
    }

    // reload the current tab when its data was flagged as changed
    private void syncTabState() {
        // Needs all six pages, since every fragment is cast and used below.
        if (pagerAdapter.getCount() <= 5) {
            return;
        }
        SongFragment songFragment = ((SongFragment) pagerAdapter.getItem(songTab));
        ArtistFragment albumFragment = ((ArtistFragment) pagerAdapter.getItem(albumTab));
        ArtistFragment2 artistFragment = ((ArtistFragment2) pagerAdapter.getItem(artistTab));
        FolderFragment folderFragment = ((FolderFragment) pagerAdapter.getItem(folderTab));
        GenreFragment genreFragment = ((GenreFragment) pagerAdapter.getItem(genreTab));

        // Each page has its own appState flag, songsDirty for songs and so on. A flag is cleared
        // only when its page is current, so a change made while another page is shown waits
        // until that page is selected.
        if (currentTab == songTab && appState.songsDirty) {
            appState.songs.clear();
            appState.keyCounts.clear();
            appState.songsDirty = false;
            songFragment.loadData();
            // The artwork is reloaded here only while the album page's flag is still set, and in
            // the album branch below only while the song page's flag is still set.
            if (appState.albumsDirty)
                new LoadArtworkTask().execute(new String[]{""});

            titleText.setText(PlaybackController.getTrackName());
            artistText.setText(PlaybackController.getArtistName());
        }
        if (currentTab == albumTab && appState.albumsDirty) {
            appState.albumsDirty = false;
            albumFragment.loadData();
            if (appState.songsDirty)
                new LoadArtworkTask().execute(new String[]{""});

            titleText.setText(PlaybackController.getTrackName());
            artistText.setText(PlaybackController.getArtistName());
        }
        if (currentTab == artistTab && appState.artistsDirty) {
            appState.artistsDirty = false;
            artistFragment.reload();
            artistText.setText(PlaybackController.getArtistName());
        }
        if (currentTab == genreTab && appState.genresDirty) {
            appState.genresDirty = false;
            genreFragment.reloadData();
        }
        if (currentTab == playlistTab && appState.playlistsDirty) {
            appState.playlistsDirty = false;
            ((PlaylistFragment)(pagerAdapter.getItem(playlistTab))).reload();
        }
        if (currentTab == folderTab && appState.foldersDirty) {
            appState.foldersDirty = false;
            folderFragment.reloadData();
        }
    }

    /**
     * The shared tab list is reset before populateTabs so its entries line up by index with the
     * adapter's fragments.
     */
    private void configurePager(ViewPager viewPager) {
        Player.getInstance().tabs = new ArrayList<>();

        populateTabs();

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
    }

    // each of the six decimal digits, highest first, is the tab type at that position
    private void populateTabs() {
        // Example: 213465 gives albums at 0, songs at 1, artists at 2, playlist at 3, folder at 4
        // and genres at 5. A 0 or 7–9 digit, or fewer than six digits (leading zero), adds no page
        // for that position, so the pager ends up shorter.
        int tabOrder = AppPreferences.getInstance(MainActivity.this).getTabOrder();
        int tabType = tabOrder / 100000;
        addTab(tabType, 0);
        tabOrder -= tabType * 100000;
        tabType = tabOrder / 10000;
        addTab(tabType, 1);
        tabOrder -= tabType * 10000;
        tabType = tabOrder / 1000;
        addTab(tabType, 2);
        tabOrder -= tabType * 1000;
        tabType = tabOrder / 100;
        addTab(tabType, 3);
        tabOrder -= tabType * 100;
        tabType = tabOrder / 10;
        addTab(tabType, 4);
        // The remainder after removing the tens digit is the last tab type.
        addTab(tabOrder - tabType * 10, 5);
    }

    /**
     * Maps a type code (1 songs, 2 albums, 3 artists, 4 playlist, 5 genres, 6 folder) to a
     * fragment and records its position in both this activity's tab field and appState. Any other
     * code adds nothing and leaves both unchanged.
     */
    private void addTab(int type, int position) {
        switch (type) {
            case 1:
                // The Tab entry and the fragment are added together so both lists keep the same
                // order.
                Player.getInstance().tabs.add(new Tab(getString(R.string.songs), type));
                pagerAdapter.addFragment(new SongFragment(), getString(R.string.songs));
                songTab = position;
                appState.songTab = position;
                break;
            case 2:
                Player.getInstance().tabs.add(new Tab(getString(R.string.albums), type));
                pagerAdapter.addFragment(new ArtistFragment(), getString(R.string.albums));
                albumTab = position;
                appState.albumTab = position;
                break;
            case 3:
                Player.getInstance().tabs.add(new Tab(getString(R.string.artists), type));
                pagerAdapter.addFragment(new ArtistFragment2(), getString(R.string.artists));
                artistTab = position;
                appState.artistTab = position;
                break;
            case 4:
                Player.getInstance().tabs.add(new Tab(getString(R.string.playlist), type));
                pagerAdapter.addFragment(new PlaylistFragment(), getString(R.string.playlist));
                playlistTab = position;
                appState.playlistTab = position;
                break;
            case 5:
                Player.getInstance().tabs.add(new Tab(getString(R.string.genres), type));
                pagerAdapter.addFragment(new GenreFragment(), getString(R.string.genres));
                genreTab = position;
                appState.genreTab = position;
                break;
            case 6:
                Player.getInstance().tabs.add(new Tab(getString(R.string.folder), type));
                pagerAdapter.addFragment(new FolderFragment(), getString(R.string.folder));
                folderTab = position;
                appState.folderTab = position;
                break;
        }
    }

    /**
     * The context argument is not used; the call goes straight to PlaybackController.
     */
    public void cancelSleepTimer(Context context) {
        PlaybackController.cancelSleepTimer();
    }

    public void setSleepTimer(long timeInMilliSeconds) {
        PlaybackController.setSleepTimer(timeInMilliSeconds);
    }

    //sleep timer
    private void setupSleepTimerDialog() {
        // Builds the timer dialog once and restores a timer that is still running from the stored
        // length and start time.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.content_alarm, null);
        minuteInput = (EditText) dialogView.findViewById(R.id.editText_minute);
        closeButton = (Button) dialogView.findViewById(R.id.btnClose);
        startButton = (Button) dialogView.findViewById(R.id.btnStart);
        hintText1 = (TextView) dialogView.findViewById(R.id.textView1);
        hintText2 = (TextView) dialogView.findViewById(R.id.textView2);

        if (prefs.getAlarmSetting() > 0 && prefs.getAlarmStartSetting() > 0) {
            // Remaining seconds, e.g. a 600000 ms timer started 120000 ms ago gives 480, so the
            // running state is restored. A timer that has already run out is left idle.
            long sRemaining = (prefs.getAlarmSetting() - (System.currentTimeMillis() - prefs.getAlarmStartSetting()))/1000;
            if (sRemaining > 0) {
                appState.sleepTimerLengthMs = prefs.getAlarmSetting();
                appState.sleepTimerStartMs = prefs.getAlarmStartSetting();
                appState.sleepTimerState = 1;
            }
        }

        // sleepTimerState 0 means idle and 1 means running. This one flag drives the button label
        // and the countdown loop.
        if (appState.sleepTimerState == 0) {
            startButton.setText(this.getString(R.string.start));
        }
        if (appState.sleepTimerState == 1) {
            showTimerRunning();

            if (sleepTimerTask != null)
                startButton.removeCallbacks(sleepTimerTask);

            startButton.postDelayed(sleepTimerTask, 100);
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appState.sleepTimerState == 0){
                    // Empty input does nothing. Non-numeric input shows a toast and leaves minutes
                    // at 0, so nothing starts.
                    if(!minuteInput.getText().toString().equals("")) {
                        long minutes = 0;
                        try {
                            minutes = Long.parseLong(minuteInput.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, getString(R.string.error_NumberFormatException), Toast.LENGTH_SHORT).show();
                        }
                        if (minutes > 0) {
                            // Minutes to milliseconds, e.g. 15 gives 900000.
                            appState.sleepTimerLengthMs = minutes * 1000 * 60;
                            appState.sleepTimerState = 1;

                            setSleepTimer(appState.sleepTimerLengthMs);

                            if (sleepTimerTask != null)
                                startButton.removeCallbacks(sleepTimerTask);

                            startButton.postDelayed(sleepTimerTask, 100);
                            sleepTimerDialog.cancel();
                            showTimerRunning();
                        }
                    }
                } else {
                    // A tap while running stops the timer, cancels it in PlaybackController and
                    // returns the dialog to its idle look.
                    appState.sleepTimerState = 0;
                    cancelSleepTimer(MainActivity.this);
                    showTimerIdle();

                    if (sleepTimerTask != null)
                        startButton.removeCallbacks(sleepTimerTask);
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepTimerDialog.cancel();
            }
        });

        alertDialogBuilder.setView(dialogView);
        // Created once and reused; the drawer item only shows it.
        sleepTimerDialog = alertDialogBuilder.create();
    }

    /**
     * Counts down every 100 ms while the dialog exists and the timer runs. Remaining seconds are
     * measured from appState.sleepTimerStartMs.
     */
    public Runnable sleepTimerTask = new Runnable() {
        @Override
        public void run() {
            if (sleepTimerDialog != null){
                if (appState.sleepTimerState == 1){
                    // Integer division truncates, e.g. 900000 ms length started 300500 ms ago
                    // gives 599 seconds.
                    sleepRemaining = (appState.sleepTimerLengthMs - (System.currentTimeMillis() - appState.sleepTimerStartMs))/1000;

                    // Below zero the timer counts as stopped, the dialog returns to its idle look
                    // and the countdown stops.
                    if (sleepRemaining >= 0) {
                        minuteInput.setText(MusicUtils.formatDuration(MainActivity.this, sleepRemaining));
                        startButton.postDelayed(sleepTimerTask, 100);
                    } else {
                        appState.sleepTimerState = 0;
                        showTimerIdle();

                        if(sleepTimerTask != null)
                            startButton.removeCallbacks(sleepTimerTask);
                    }
                } else {
                    showTimerIdle();

                    if (sleepTimerTask != null)
                        startButton.removeCallbacks(sleepTimerTask);
                }
            }
        }
    };

    /**
     * Running look: the button reads stop, the hints hide and the input is locked while it
     * displays the countdown.
     */
    private void showTimerRunning() {
        startButton.setText(this.getString(R.string.stop));
        hintText1.setVisibility(View.GONE);
        hintText2.setVisibility(View.GONE);
        minuteInput.setEnabled(false);
    }

    /**
     * Idle look: the button reads start, the input is reset to 00 and unlocked, and the hints
     * return.
     */
    private void showTimerIdle() {
        startButton.setText(this.getString(R.string.start));
        minuteInput.setText("00");
        hintText1.setVisibility(View.VISIBLE);
        hintText2.setVisibility(View.VISIBLE);
        minuteInput.setEnabled(true);
    }

    /**
     * Seconds left as last computed by sleepTimerTask; below zero the timer is treated as
     * finished.
     */
    long sleepRemaining = 0;
}
