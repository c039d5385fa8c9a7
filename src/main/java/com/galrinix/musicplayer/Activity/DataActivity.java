/*
 * Main library screen: a six-page tab pager (songs, albums, artists, playlists, genres, folders),
 * a bottom now-playing bar, a navigation drawer, an options menu for sorting and for acting on
 * items selected across tabs, and a sleep-timer dialog. Setup waits for storage permission, then
 * binds the bar, loads a background, wires the shuffle button and calls setupTabs, which builds
 * the pager and the sleep dialog. A self-reposting 100 ms updateTask polls PlaybackController and
 * the shared appState to sync the loading indicator, reload tabs marked dirty, refresh labels and
 * art when the track changes, and flip the play/pause icon. onStop cancels that loop and onResume
 * restarts it. Selection actions gather songs from five tab fragments by fixed index, remove
 * duplicates and hand them to PlaybackController after a short delay.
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
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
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
import com.galrinix.musicplayer.views.LoadingIndicator;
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
import com.galrinix.musicplayer.permission.PermissionCallback;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.widgets.PlayPauseDrawable;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

public class DataActivity extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener {


	/**
	 * Created in addLoadingIndicator, so it stays null until permission setup runs;
	 * onMenuOptionClicked checks for that.
	 */
	public LoadingIndicator		loadingIndicator;
	/**
	 * These indices mirror the order in which setupPager adds fragments: songs, albums, artists,
	 * playlists, genres, folders. Playlists sit at 3, before genres at 4. Because they are final
	 * ints with constant initialisers, they can serve as case labels in the switches below.
	 */
	final int songsTabIndex   = 0;
	final int albumsTabIndex  = 1;
	final int artistsTabIndex = 2;
	final int genresTabIndex = 4;
	final int playlistTabIndex = 3;
	final int folderTabIndex = 5;
	LinearLayout bottomBar;
	PlayPauseDrawable	 playPauseDrawable = new PlayPauseDrawable();
	ImageButton			 playPauseButton;
	MaterialIconView     prevButton;
	MaterialIconView     nextButton;
	ImageView            thumbView;
	private ViewPager viewPager;
	TextView             titleText;
	TextView             artistText;
	FloatingActionButton fab;
	Toolbar				 toolbar;
	LinearLayout		 rootLayout;
	EditText		     minuteInput;
	Button			     startButton;
	Button			     cancelButton;
	TextView		     hintLabel;
	TextView		     unitLabel;
	AlertDialog		     sleepDialog;
	/**
	 * The position of the selected pager page, written in onPageSelected. It chooses the menu,
	 * which sort preference a menu item writes, what refreshCurrentTab and syncTabState reload,
	 * and whether palette colours reach the bottom bar.
	 */
	int		currentTab = 0;
	/**
	 * Starts at -1 so the first real audio id the update loop sees counts as a change and loads
	 * labels and art.
	 */
	long	lastSongId = -1;
	/**
	 * Holds the last writingTags value that syncLoadingIndicator acted on.
	 */
	private boolean indicatorShown = false;
	/**
	 * Cleared at the end of the first onResume, so the background is reloaded there only on later
	 * resumes.
	 */
	boolean	firstLaunch = true;
	/**
	 * Set when the activity is recreated from saved state. That instance finishes at once without
	 * binding views, and onResume then skips all its work.
	 */
	boolean restored = false;
	/**
	 * Written by AlbumArtTask on its background thread and read on the UI thread in onPostExecute.
	 * It keeps its previous bitmap when the current album id is not positive.
	 */
	Bitmap               albumArt;
	/**
	 * The last isPlaying value that updatePlayPauseIcon acted on. It starts false.
	 */
	private boolean lastPlayingState;

	/**
	 * Handed to PermissionHelper.requestPermission. A grant runs the normal setup, and a denial
	 * closes this screen.
	 */
	final PermissionCallback permissionCallback = new PermissionCallback() {
		@Override
		public void onPermissionGranted() {
			// With no track loaded (id -1), playOrPause followed by pause leaves playback paused
			// before the bar is bound.
			if (PlaybackController.getCurrentAudioId() == -1) {
				PlaybackController.playOrPause();
				PlaybackController.pause();
			}
			setupAfterPermission();
		}

		@Override
		public void onPermissionDenied() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// onResume reads this flag; this instance is torn down right after handing off, so
			// none of its view fields are ever assigned.
			restored = true;

			// Go back to entry point if we're restored
			Intent i = new Intent(this, SplashActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			this.setContentView(R.layout.activity_data);
			toolbar = (Toolbar) findViewById(R.id.toolbar);

			setSupportActionBar(toolbar);
			resetTitle();
			setupActionBar();
			((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
			// prefs must be assigned before setupAfterPermission, because setupTabs leads to
			// setupSleepTimerDialog, which reads it.
			prefs = AppPreferences.getInstance(this);
			// From Android M on, storage access is checked at runtime. Older versions grant it at
			// install, so setup runs directly.
			if (MusicUtils.isAtLeastM()) {
				checkStoragePermission();
			} else {
				setupAfterPermission();
			}
		}
	}

	/**
	 * The order matters here. The indicator needs relativeLayout to exist. bindViews must run
	 * before any background work, because the palette callbacks write to bottomBar. setupTabs
	 * comes last and builds the pager and the sleep dialog.
	 */
	private void setupAfterPermission() {

		addLoadingIndicator();
		bindViews();
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);

		// A blurred drawable cached in appState is reused, which skips loading and blurring again.
		// Its source bitmap is then analysed asynchronously: the muted swatch wins, the vibrant
		// swatch is the fallback, and with neither the bar keeps its colour.
		if (appState.coverDrawable != null) {
			rootLayout.setBackground(appState.coverDrawable);
			if (appState.coverBitmap != null) {
				Palette.Builder builder = new Palette.Builder(appState.coverBitmap);
				builder.generate(new Palette.PaletteAsyncListener() {
					public void onGenerated(Palette palette) {
						Palette.Swatch swatch = palette.getMutedSwatch();
						if (swatch != null) {
							bottomBar.setBackgroundColor (swatch.getRgb());
						} else {
							swatch = palette.getVibrantSwatch();
							if (swatch != null) {
								bottomBar.setBackgroundColor (swatch.getRgb());
							}
						}
					}
				});
			}
		} else {
			// With no cached drawable, the placeholder image is loaded, blurred and cached by
			// loadBackgroundImage.
			loadBackgroundImage();
		}

		fab = (FloatingActionButton) findViewById(R.id.fab);
		setupFab(fab);

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Outside selection mode, the button shuffles every song id held by the songs tab
				// (index 0). If that tab's adapter has not been created or holds no ids, a click
				// does nothing.
				if(!appState.selectionMode && pagerAdapter.getCount() > 0) {
					SongFragment songFragment = (SongFragment) pagerAdapter.getItem(0);
					long[] ids = null;
					if (songFragment.adapter != null) {
						ids = songFragment.adapter.getSongIds();
					}
					if (ids != null && ids.length > 0) {
						PlaybackController.playAll(DataActivity.this, ids, 0, -1, MusicUtils.MediaType.NA, false);
						PlaybackController.shuffle();
						// Now Playing opens 200 ms after playback is started and shuffled.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// Launch NowPlaying
								MediaUtils.openNowPlaying(DataActivity.this);
							}
						}, 200);

					}

				}else{
					// In selection mode, only the deduplicated selection from all five tabs is
					// queued by playSelected, which itself plays after 200 ms.
					playSelected();
					PlaybackController.shuffle();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MediaUtils.openNowPlaying(DataActivity.this);
						}
					}, 200);
				}
			}
		});


		setupTabs();
	}

	/**
	 * The up arrow shown here is handled by onSupportNavigateUp, which either leaves the screen or
	 * clears the selection.
	 */
	public void setupActionBar(){
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	/**
	 * When the permission is already held, setup runs immediately. Otherwise the result comes back
	 * through onRequestPermissionsResult, and PermissionHelper then calls permissionCallback.
	 */
	private void checkStoragePermission() {
		if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			setupAfterPermission();
		} else {
			PermissionHelper.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// Every result is forwarded so that PermissionHelper can resolve the pending callback.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		// Each drawer action is posted 200 ms later, while the drawer starts closing right away at
		// the end of this method.
		Handler handler = new Handler();

		if (id == R.id.nav_equalizer) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MusicUtils.openEqualizer(DataActivity.this);
				}
			}, 200);
		} else if (id == R.id.nav_sleep_timer) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// sleepDialog is built only in setupSleepTimerDialog, after permission setup,
					// so until then this entry does nothing.
					if (sleepDialog != null) {
						sleepDialog.show();
					}
				}
			}, 200);


		} else if (id == R.id.nav_setting) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(DataActivity.this, NewSettingActivity.class));
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
				}
			}, 200);

		} else if (id == R.id.nav_share_app) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// Sends a plain-text recommendation through a chooser. Any exception is
						// swallowed, so a failure simply does nothing.
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						String shareText = getString(R.string.recomment_this_app) + "https://play.google.com/store/apps/details?id=com.galrinix.musicplayer" + " \n\n";
						sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Music Player");
						sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, "choose one"));
					} catch (Exception e) {
					}

				}
			}, 200);

		} else if (id == R.id.nav_about) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(DataActivity.this, AboutActivity.class));
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
				}
			}, 200);

		}else if (id == R.id.nav_follow) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}, 200);
		}else if (id == R.id.nav_rate_app) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// First tries the store app's own link for this package, with flags that open
					// it as a separate document outside this back stack. If no app handles that
					// link, it falls back to the web page.
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
							| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
					}
				}
			}, 200);
		}
		DrawerLayout drawer = (DrawerLayout) findViewById (R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		// Returning false tells NavigationView not to mark the tapped item as selected.
		return false;
	}



	/**
	 * Mode 0 removes all scroll flags, pinning the toolbar. Mode 4 lets it scroll away and
	 * reappear on any downward scroll. Any other value leaves the params unchanged.
	 */
	private void setScrollFlags(int mode) {
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
		if (mode == 0) { // items are selected
			params.setScrollFlags(0);
		}

		if (mode == 4) { // selection cleared
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
					| AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		}
	}

	/**
	 * Converts 25 dp to pixels with rounding. At density 2.0, 25 × 2 + 0.5 = 50.5, which casts to
	 * 50 px. The view is laid out as a square twice the indicator's own size, centred in
	 * relativeLayout.
	 */
	public void addLoadingIndicator() {
		int dpSize = 25;
		final float scale = getDisplayDensity();
		int pixelSize = (int) (dpSize * scale + 0.5f);

		loadingIndicator = new LoadingIndicator(this, pixelSize);
		// Starts invisible. syncLoadingIndicator starts and stops it.
		loadingIndicator.setAlpha(0f);
		loadingIndicator.setId(R.id.inbox);

		RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
				(int) (loadingIndicator.size*2), (int)(loadingIndicator.size*2));
		vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingIndicator.setLayoutParams(vlp);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		layout.addView(loadingIndicator);
	}

	private void setupFab(FloatingActionButton fab) {
		fab.setImageDrawable(MaterialDrawableBuilder.with(this)
				.setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
				.d(ContextCompat.getColor(this, R.color.white)).b(40).build());
	}

	public void setTitleText(String title) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}

	/**
	 * Clears and rebuilds the menu. In selection mode with all six pages present, a folder
	 * selection picks the multicolumn variant and anything else picks the custom variant.
	 * Otherwise the songs, albums and artists tabs get their own sort menus, and playlists, genres
	 * and folders share data_menu.
	 */
	private void inflateMenu(Menu menu) {

		menu.clear();

		MenuInflater inflater = getMenuInflater();


		if (appState.selectionMode && pagerAdapter.getCount() > 5) {
			FolderFragment folderFrag = (FolderFragment)pagerAdapter.getItem(folderTabIndex);

			if (folderFrag != null && folderFrag.adapter != null && folderFrag.adapter.getSelectedCount() > 0) {
				inflater.inflate(R.menu.data_menu_custom_multicolumn, menu);
			} else {
				inflater.inflate(R.menu.data_menu_custom, menu);
			}
		} else {

			switch (currentTab) {
				case songsTabIndex:
					inflater.inflate(R.menu.option_sort_song, menu);
					break;
				case albumsTabIndex:
					inflater.inflate(R.menu.option_album_sort, menu);
					break;
				case artistsTabIndex:
					inflater.inflate(R.menu.option_artist_sort, menu);
					break;
				default:
					inflater.inflate(R.menu.data_menu, menu);
			}
		}

	}

	/**
	 * Rebuilds the menu each time it is shown, depending on the
	 * current tab and on whether items are selected.
	 */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		inflateMenu(menu);
		return true;
	}





	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Mirrors the non-selection branch of inflateMenu. onPrepareOptionsMenu clears and
		// rebuilds the menu anyway before it is shown.
		MenuInflater inflater = getMenuInflater();

		switch (currentTab) {
			case songsTabIndex:
				inflater.inflate(R.menu.option_sort_song, menu);
				break;
			case albumsTabIndex:
				inflater.inflate(R.menu.option_album_sort, menu);
				break;
			case artistsTabIndex:
				inflater.inflate(R.menu.option_artist_sort, menu);
				break;
			default:
				inflater.inflate(R.menu.data_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_search) {

			// On M and above, search opens only while the storage permission is held; otherwise
			// the tap is ignored.
			if ( MusicUtils.isAtLeastM()) {
				if ( PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					startSearch(this);
				}
			} else {
				startSearch(this);
			}

		// ascending title sort
		} else if ( id == R.id.menu_sort_by_az){
			if ( currentTab == songsTabIndex ){
				prefs.setSongSortOrder("title_key");
			}

			if ( currentTab == albumsTabIndex ){
				prefs.setAlbumSortOrder("album_key");
			}

			if ( currentTab == artistsTabIndex ){
				prefs.setArtistSortOrder("artist_key");
			}
			refreshCurrentTab();

		// descending title sort
		} else if ( id == R.id.menu_sort_by_za){
			if ( currentTab == songsTabIndex ){
				prefs.setSongSortOrder("title_key DESC");
			}

			if ( currentTab == albumsTabIndex ){
				prefs.setAlbumSortOrder("album_key DESC");
			}

			if ( currentTab == artistsTabIndex ){
				prefs.setArtistSortOrder("artist_key DESC");
			}
			refreshCurrentTab();

		// Album sort
		} else if ( id == R.id.menu_sort_by_album ){
			// Writes the song sort order whatever tab is current.
			prefs.setSongSortOrder("album");
			refreshCurrentTab();

		// Artist sort
		} else if ( id == R.id.menu_sort_by_artist ){
			if ( currentTab == songsTabIndex ){
				prefs.setSongSortOrder("artist");
			}
			if ( currentTab == albumsTabIndex ){
				prefs.setAlbumSortOrder("artist");
			}
			refreshCurrentTab();

		// Number of songs sort
		} else if ( id == R.id.menu_sort_by_number_of_songs ){
			if ( currentTab == albumsTabIndex ){
				prefs.setAlbumSortOrder("numsongs DESC");
			}

			if ( currentTab == artistsTabIndex ){
				prefs.setArtistSortOrder("number_of_tracks DESC");
			}
			refreshCurrentTab();

		}else if ( id == R.id.menu_sort_by_number_of_albums ){
			prefs.setArtistSortOrder("number_of_albums DESC");
			refreshCurrentTab();

			//action buttons
		}else if (id == R.id.action_equalizer){
			MusicUtils.openEqualizer(this);
		}else if (id == R.id.action_settings){
			startActivity(new Intent(this, NewSettingActivity.class));
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
		}else if (id == R.id.action_about){
			startActivity(new Intent(this, AboutActivity.class));
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
		}else if (id == R.id.action_bg){
			startActivity(new Intent(this, NewSettingActivity.class));
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
		}else if (id == R.id.action_song_play){
			playSelected();
		}else if (id == R.id.action_song_play_next){
			playNextSelected();
		}else if (id == R.id.action_song_addto_queue){
			addSelectedToQueue();
		}else if (id == R.id.action_song_addto_playlist){
			addSelectedToPlaylist();
		}else if (id == R.id.action_share){
			shareSelected();
		}else if (id == R.id.action_song_delete){
			deleteSelected();
		}

		// Every item, including unmatched ones such as the up arrow, still passes to the base
		// class.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Casts depend on setupPager's order, which the tab index fields follow.
	 */
	public void refreshCurrentTab() {

		// All five list fragments are fetched by index up front; the playlist fragment is fetched
		// only in its own case. The songs case clears the shared song and key-count lists first,
		// so loadData rebuilds from empty. The songs and albums cases also rewrite both bar
		// labels, while the artists case rewrites only the artist label.
		SongFragment songFrag = (SongFragment)pagerAdapter.getItem(songsTabIndex);
		ArtistFragment artistFrag = (ArtistFragment)pagerAdapter.getItem(albumsTabIndex);
		ArtistFragment2 artistFrag2 = (ArtistFragment2)pagerAdapter.getItem(artistsTabIndex);
		FolderFragment 	folderFrag = (FolderFragment)pagerAdapter.getItem(folderTabIndex);
		GenreFragment genreFrag = (GenreFragment)pagerAdapter.getItem(genresTabIndex);

		switch (currentTab) {
			case songsTabIndex:

				appState.songs.clear();
				appState.keyCounts.clear();

				songFrag.loadData();
				titleText.setText(PlaybackController.getTrackName());
				artistText.setText(PlaybackController.getArtistName());
				break;
			case albumsTabIndex:
				artistFrag.loadData();
				titleText.setText(PlaybackController.getTrackName());
				artistText.setText(PlaybackController.getArtistName());
				break;
			case artistsTabIndex:
				artistFrag2.reload();
				artistText.setText(PlaybackController.getArtistName());
				break;
			case playlistTabIndex:
				PlaylistFragment playlistFrag = (PlaylistFragment)pagerAdapter.getItem(playlistTabIndex);
				playlistFrag.reload();
				break;
			case genresTabIndex:
				genreFrag.reloadData();
				break;

			case folderTabIndex:
				folderFrag.reloadData();
				break;
		}
	}

	/**
	 * Static, so any activity can open library search. FLAG_ACTIVITY_NO_ANIMATION suppresses the
	 * transition.
	 */
	public static void startSearch(Activity fromActivity) {
		Intent searchIntent = new Intent(fromActivity, SearchLibraryActivity.class);
		searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		fromActivity.startActivity(searchIntent);
	}


	/**
	 * Edge-triggered: indicatorShown remembers the last writingTags state, so start, stop and the list
	 * refreshes run only on a change, not on every 100 ms tick.
	 */
	private void syncLoadingIndicator() {
		if (appState.writingTags ) {
			if (!indicatorShown) {
				indicatorShown = true;
				// When tag writing begins, the visible artists tab is emptied or the visible
				// albums tab has its list refreshed; other tabs are untouched. The page-count
				// check makes sure the index casts find fragments.
				if ( currentTab == artistsTabIndex && pagerAdapter.getCount() > 4) {
					ArtistFragment2 artistFrag = (ArtistFragment2)pagerAdapter.getItem(artistsTabIndex);
					artistFrag.clearArtists();
				}

				if ( currentTab == albumsTabIndex && pagerAdapter.getCount() > 4) {
					ArtistFragment artistFrag = (ArtistFragment)pagerAdapter.getItem(albumsTabIndex);
					artistFrag.refreshList();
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
	 * Binds the bottom bar. Every playback control acts through a 200 ms delayed post. The initial
	 * icon is taken from isPlaying, without animation.
	 */
	private void bindViews() {

		thumbView = (ImageView) findViewById(R.id.imgViewMainThumbbar);

		bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
		bottomBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Launch NowPlaying
							MediaUtils.openNowPlaying(DataActivity.this);
						}
					}, 200);

				}
		});

		titleText = (TextView) findViewById(R.id.txt_binding_playing_song_title_main);
		artistText = (TextView) findViewById(R.id.txt_binding_author_main);
		playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
		playPauseButton.setImageDrawable(playPauseDrawable);


		if (PlaybackController.isPlaying()) {
			playPauseDrawable.showPause(false);
		} else {
			playPauseDrawable.showPlay(false);
		}

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon switches at once, while the actual toggle reaches PlaybackController
				// 200 ms later.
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

		// Any pending updateTask is removed before it is posted again below, so a second 100 ms
		// loop is not stacked on the first.
		if (updateTask != null) {
			playPauseButton.removeCallbacks(updateTask);
		}

		prevButton = (MaterialIconView) findViewById(R.id.btn_skip_pre);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PlaybackController.previous(DataActivity.this, true);
					}
				}, 200);
			}
		});


		nextButton = (MaterialIconView) findViewById(R.id.btn_skip_next);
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

		// The first tick comes after 50 ms. updateTask then reposts itself every 100 ms.
		playPauseButton.postDelayed(updateTask, 50);

		applyPaletteToBackground();
	}
	/**
	 * One tick of the polling loop, run on the UI thread. In order, it syncs the loading
	 * indicator, reloads the current tab if it is dirty, refreshes labels and art on a track
	 * change, updates the icon and reposts itself.
	 */
	public Runnable    updateTask = new Runnable() {
		public void run() {
			syncLoadingIndicator();
			syncTabState();
			// An id of -1 means nothing is loaded and is ignored. lastSongId stays unchanged, so
			// the real id still triggers an update when it arrives.
			if (lastSongId != PlaybackController.getCurrentAudioId() &&  PlaybackController.getCurrentAudioId() != -1) {

				// When placeholderLabels is set, the bar shows generic labels instead of the
				// track and artist names.
				if (!appState.placeholderLabels) {
					titleText.setText(PlaybackController.getTrackName());
					artistText.setText(PlaybackController.getArtistName());
				} else {
					titleText.setText(getString(R.string.songs));
					artistText.setText(getString(R.string.artists));
				}
				lastSongId = PlaybackController.getCurrentAudioId();
				// One art load starts per track change. Its string argument is never read by
				// loadAlbumArt.
				new AlbumArtTask().execute(new String[]{""});
			}

			updatePlayPauseIcon();

			// The loop continues until onStop removes it from playPauseButton.
			playPauseButton.postDelayed(updateTask, 100);
		}
	};

	/**
	 * Acts only when the playing state differs from the last seen value, so the drawable is not
	 * reset on every 100 ms tick.
	 */
	public void updatePlayPauseIcon() {
		if(lastPlayingState != PlaybackController.isPlaying()) {
			lastPlayingState = PlaybackController.isPlaying();
			if (lastPlayingState) {
				playPauseDrawable.showPause(false);
			} else {
				playPauseDrawable.showPlay(false);
			}
		}

	}

	/**
	 * Both polling loops stop while the screen is hidden. The null checks cover instances whose
	 * views or sleep dialog were never built.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (updateTask != null && playPauseButton != null) {
			playPauseButton.removeCallbacks(updateTask);
		}

		if( timerTask != null && startButton != null) {
			startButton.removeCallbacks(timerTask);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A restored instance has already finished in onCreate and has no bound views.
		if(!restored) {
			if (playPauseButton != null) {
				if (updateTask != null) {
					playPauseButton.removeCallbacks(updateTask);
				}
				playPauseButton.postDelayed(updateTask, 100);
			}


			if (startButton != null && appState != null) {
				// State 1 restarts the countdown loop that onStop removed and shows the Stop
				// layout. State 0 resets the dialog to its input layout.
				if( appState.sleepTimerState == 1 ) {
					startButton.postDelayed(timerTask, 100);
					showTimerRunning();
				}

				if ( appState.sleepTimerState == 0 ) {
					showTimerStopped();
				}
			}

			// The background is reloaded only on later resumes, and only when no blurred drawable
			// is cached. The first resume follows setupAfterPermission, which already handled it.
			if (appState.coverDrawable == null && !firstLaunch) {
				loadBackgroundImage();
			}

			firstLaunch = false;
		}
	}

	/**
	 * Decodes the current album's art off the UI thread; onPostExecute then cross-fades it into
	 * the bar thumbnail.
	 */
	private class AlbumArtTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return loadAlbumArt((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyAlbumArt((String)result);
		}

		protected  String  loadAlbumArt(String ... params){

			Uri sArtworkUri = Uri
					.parse("content://media/external/audio/albumart");
			// Builds the album-art content URI from the current album id. getPathFromUri then
			// resolves it to a file path.
			Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, PlaybackController.getCurrentAlbumId());

			// Only positive album ids are looked up. Otherwise albumArt keeps its previous bitmap,
			// and applyAlbumArt fades that one in again if it exists.
			if ( PlaybackController.getCurrentAlbumId() > 0 ) {
				String artworkPath = getPathFromUri(albumArtUri);

				if ( artworkPath != null ) {
					// An artwork file is decoded and scaled using the display density and 250.
					// With no file, the default background chosen in prefs is used. If decoding
					// still yields null, appState.coverBitmap is the last fallback.
					albumArt = MediaUtils.decodeScaledFile(artworkPath, getDisplayDensity(), 250);
				} else {
					albumArt = loadDefaultBackground(DataActivity.this);
				}

				if (albumArt == null) {
					albumArt = appState.coverBitmap;
				}
			}

			// The return value is a constant; applyAlbumArt reads the albumArt field instead of
			// using it.
			return "Executed";
		}

		protected void applyAlbumArt(String s) {

			if (albumArt != null) {

				crossFadeImage(DataActivity.this, thumbView, albumArt);
			}
		}
	}

	/**
	 * Counts down from appState's start time and length and writes the formatted remaining time
	 * into minuteInput every 100 ms. Example: a 600000 ms timer started 90000 ms ago gives (600000
	 * − 90000) / 1000 = 510 seconds.
	 */
	public Runnable  timerTask = new Runnable() {
		public void run() {
			if ( sleepDialog != null ) {
				if( appState.sleepTimerState == 1 ) {
					remainingSeconds = (appState.sleepTimerLengthMs - (System.currentTimeMillis() - appState.sleepTimerStartMs))/1000;
					// Integer division truncates toward zero, so up to 999 ms past the end still
					// gives 0. The timer counts as run out only from 1000 ms past the end, where
					// the result is −1.
					if ( remainingSeconds >= 0 ) {
						minuteInput.setText(MusicUtils.formatDuration(DataActivity.this,remainingSeconds));
						startButton.postDelayed(timerTask, 100);
					}else{
						// run out: the timer counts as stopped
						appState.sleepTimerState = 0;
						showTimerStopped();
						if (timerTask != null) {
							startButton.removeCallbacks(timerTask);
						}
					}

				} else {
					// Seeing state 0 while the loop is still posted resets the dialog and ends the
					// loop.
					showTimerStopped();
					if (timerTask != null) {
						startButton.removeCallbacks(timerTask);
					}
				}
			}
		}
	};
	/**
	 * Whole seconds left, as last computed by timerTask.
	 */
	long remainingSeconds = 0;

	/**
	 * Stored values 3 and 4 are folded to 1 and 2 and written back; for example, 4 becomes 2.
	 * Values 1 and 2 then pick a placeholder drawable on the Player singleton, with a style
	 * setting of 1 choosing the non-square version. Any other value leaves placeholderArt as it
	 * was.
	 */
	private void loadBackgroundImage() {

		AppPreferences prefs = AppPreferences.getInstance(this);
		int background = prefs.getBackground();
		if ( background == 3 ){
			AppPreferences.getInstance(this).setBackground(1);
			background = 1;
		}

		if ( background == 4 ){
			AppPreferences.getInstance(this).setBackground(2);
			background = 2;
		}

		if ( background == 1 ) {
			if (AppPreferences.getInstance(this).getNewStyleSetting() == 1) {
				Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1;
			} else {
				Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg1_squre;
			}
		}

		if ( background == 2 ) {
			if (AppPreferences.getInstance(this).getNewStyleSetting() == 1) {
				Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2;
			} else {
				Player.getInstance().placeholderArt = "drawable://" + R.drawable.default_bg2_squre;
			}
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnFail(R.drawable.gradientbg1)
				.build();

		// On success, the image is blurred for the root background. The raw bitmap is kept as
		// coverBitmap for later palette reuse, and the palette tints the bar only while the albums
		// tab is current. A failure is ignored, and the current background stays.
		ImageLoader.getInstance().loadImage(appState.placeholderArt, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loadBlurredBackground(loadedImage);
				appState.coverBitmap = loadedImage;
				Palette.Builder builder = new Palette.Builder (loadedImage);
				builder.generate(new Palette.PaletteAsyncListener() {
					public void onGenerated(Palette palette) {

						Palette.Swatch swatch = palette.getMutedSwatch();
						if (swatch != null) {

							if ( currentTab == albumsTabIndex ) {
								bottomBar.setBackgroundColor(swatch.getRgb());
							}
						} else {

							swatch = palette.getVibrantSwatch();
							if (swatch != null) {

								if ( currentTab == albumsTabIndex ) {
									bottomBar.setBackgroundColor(swatch.getRgb());
								}
							}
						}

					}
				});
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}
		});
	}

	/**
	 * Click handler that replaces the fragment_container content with a new fragment and sets the
	 * matching title. It ends by cancelling sleepDialog, which must already be built by then.
	 */
	public void onMenuOptionClicked(View v) {

		if(loadingIndicator != null) {
			loadingIndicator.stop();
		}

		int id = v.getId();
		if ( id == R.id.action_tracks ){
			getSupportFragmentManager().beginTransaction().replace
					(R.id.fragment_container, new SongFragment()).commit();
			setTitleText(getString(R.string.songs));
			currentTab = 1;
		} else if ( id == R.id.action_album ){
			getSupportFragmentManager().beginTransaction().replace
					(R.id.fragment_container, new ArtistFragment()).commit();
			setTitleText(getString(R.string.albums));
			currentTab = 2;
		} else if ( id == R.id.action_artist ){
			getSupportFragmentManager().beginTransaction().replace
					(R.id.fragment_container, new ArtistFragment2()).commit();
			setTitleText(getString(R.string.artists));
			currentTab = 3;
		} else if ( id == R.id.action_genres ){
			getSupportFragmentManager().beginTransaction().replace
					(R.id.fragment_container, new GenreFragment()).commit();
			setTitleText(getString(R.string.genres));
			currentTab = 4;
		} else if ( id == R.id.action_playlist ){
			getSupportFragmentManager().beginTransaction().replace
					(R.id.fragment_container, new PlaylistFragment()).commit();
			setTitleText(getString(R.string.playlist));
			currentTab = 5;
		} else if ( id == R.id.action_folder ){
			getSupportFragmentManager().beginTransaction().replace
					(R.id.fragment_container, new FolderFragment()).commit();
			setTitleText(getString(R.string.folder));
			currentTab = 6;
		}

		sleepDialog.cancel();
	}

	/**
	 * The blur runs asynchronously. Its result is applied to rootLayout and cached only if nothing
	 * is cached yet.
	 */
	public void loadBlurredBackground(Bitmap src) {
		new BlurBackgroundTask().execute(new Bitmap[]{src});
	}

	/**
	 * Sums the selections of the five list tabs; playlists are not counted. For example, 3 songs
	 * plus 1 album gives 4, however many songs the album holds. It returns 0 when fewer than five
	 * pages exist or any listed fragment or adapter is missing. artistFrag2 counts its own
	 * selection, so no adapter is checked for it.
	 */
	public int getSelectedCount(){

		if (pagerAdapter.getCount() > 4) {
			SongFragment 	songFrag 	= (SongFragment)pagerAdapter.getItem(songsTabIndex);
			ArtistFragment 	artistFrag 	= (ArtistFragment)pagerAdapter.getItem(albumsTabIndex);
			ArtistFragment2 artistFrag2 = (ArtistFragment2)pagerAdapter.getItem(artistsTabIndex);
			FolderFragment 	folderFrag 	= (FolderFragment)pagerAdapter.getItem(folderTabIndex);
			GenreFragment 	genreFrag 	= (GenreFragment)pagerAdapter.getItem(genresTabIndex);

			// The fragments or their adapters may not be created yet
			if (songFrag != null && songFrag.adapter != null &&
					artistFrag != null && artistFrag.adapter != null &&
					artistFrag2 != null &&
					genreFrag != null && genreFrag.adapter != null &&
					folderFrag != null && folderFrag.adapter != null ) {
				return songFrag.adapter.countSelected() + artistFrag.adapter.countSelected()
						+ artistFrag2.countSelected()
						+ genreFrag.adapter.getSelectedCount()
						+ folderFrag.adapter.getSelectedCount();
			}else{
				return 0;
			}
		}else{

			return 0;
		}

	}

	/**
	 * A selection count of zero leaves selection mode: scrolling comes back, selectionMode is
	 * cleared and the title is reset. Any selection pins the toolbar and shows a count title
	 * instead.
	 */
	@Override
	public void onSelectionChanged() {
		if ( getSelectedCount() == 0 ) {
			setScrollFlags(4);
			appState.selectionMode = false;
			resetTitle();
		} else {
			setScrollFlags(0);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(buildSelectionTitle());

			}
		}
	}

	/**
	 * Reached only when getSelectedCount is nonzero, so all five adapters exist here.
	 */
	private String buildSelectionTitle() {
		// Counts how many categories have a selection. With exactly one, the title reads as the
		// count, the category label and the selected label. With two or more, it uses compact
		// codes in the fixed order folders, artists, albums, genres, tracks; for example, 2
		// folders and 5 tracks give "2F,5Tr," followed by a space and the selected label. With
		// none, the title stays empty.
		String selectionTitle = "";

		if (pagerAdapter.getCount() > 4) {
			SongFragment songFrag = (SongFragment)pagerAdapter.getItem(songsTabIndex);
			ArtistFragment artistFrag = (ArtistFragment)pagerAdapter.getItem(albumsTabIndex);
			ArtistFragment2 artistFrag2 = (ArtistFragment2)pagerAdapter.getItem(artistsTabIndex);
			FolderFragment 	folderFrag 	= (FolderFragment)pagerAdapter.getItem(folderTabIndex);
			GenreFragment 	genreFrag 	= (GenreFragment)pagerAdapter.getItem(genresTabIndex);

			int selectedFolders = folderFrag.adapter.getSelectedCount();
			int selectedArtistCount = artistFrag2.countSelected();
			int selectedAlbumCount	= artistFrag.adapter.countSelected();
			int selectedGenreCount	= genreFrag.adapter.getSelectedCount();
			int selectedTrackCount	= songFrag.adapter.countSelected();

			int categoriesSelected = 0;
			if ( selectedFolders > 0 )
				categoriesSelected ++;
			if ( selectedArtistCount > 0 )
				categoriesSelected ++;
			if ( selectedAlbumCount > 0 )
				categoriesSelected ++;
			if ( selectedGenreCount > 0 )
				categoriesSelected ++;
			if ( selectedTrackCount > 0 )
				categoriesSelected ++;
			if ( categoriesSelected == 1 ) {
				if ( selectedTrackCount > 0 ){
					selectionTitle = String.valueOf(selectedTrackCount) + " "+getString(R.string.songs) + " " + getString(R.string.selected);
				}
				if ( selectedAlbumCount > 0 ){
					selectionTitle = String.valueOf(selectedAlbumCount) + " "+getString(R.string.albums) + " " + getString(R.string.selected);
				}
				if ( selectedArtistCount > 0 ){
					selectionTitle = String.valueOf(selectedArtistCount) + " "+getString(R.string.artists) + " " + getString(R.string.selected);
				}
				if ( selectedGenreCount > 0 ){
					selectionTitle = String.valueOf(selectedGenreCount) + " "+getString(R.string.genres) + " " + getString(R.string.selected);
				}
				if ( selectedFolders > 0 ){
					selectionTitle = String.valueOf(selectedFolders) + " "+getString(R.string.folder) + " " + getString(R.string.selected);
				}
			}

			if (categoriesSelected >= 2) {
				if (selectedFolders > 0) {
					selectionTitle = String.valueOf(selectedFolders) + "F,";
				}
				if (selectedArtistCount > 0) {
					selectionTitle += String.valueOf(selectedArtistCount) + "Ar,";
				}
				if (selectedAlbumCount > 0) {
					selectionTitle += String.valueOf(selectedAlbumCount) + "Al,";
				}
				if (selectedGenreCount > 0) {
					selectionTitle += String.valueOf(selectedGenreCount) + "G,";
				}
				if (selectedTrackCount > 0) {
					selectionTitle += String.valueOf(selectedTrackCount) + "Tr,";
				}
				selectionTitle += " " + getString(R.string.selected);
			}
		}
		return selectionTitle;
	}

	private void resetTitle() {
		if (getSupportActionBar() != null) {
			setTitleText(getString(R.string.app_title));
		}
	}

	/**
	 * The songs tab is refreshed rather than deselected; the other four call deselectAll. With
	 * fewer than five pages nothing happens, and selectionMode stays set.
	 */
	private void clearSelection() {

		if (pagerAdapter.getCount() > 4) {
			SongFragment songFrag = (SongFragment)pagerAdapter.getItem(songsTabIndex);
			ArtistFragment artistFrag = (ArtistFragment)pagerAdapter.getItem(albumsTabIndex);
			ArtistFragment2 artistFrag2 = (ArtistFragment2)pagerAdapter.getItem(artistsTabIndex);
			FolderFragment 	folderFrag 	= (FolderFragment)pagerAdapter.getItem(folderTabIndex);
			GenreFragment 	genreFrag 	= (GenreFragment)pagerAdapter.getItem(genresTabIndex);

			setScrollFlags(4);

			appState.selectionMode = false;

			resetTitle();

			songFrag.refreshList();
			artistFrag.deselectAll();
			artistFrag2.deselectAll();
			genreFrag.deselectAll();
			folderFrag.deselectAll();
		}
	}

	/**
	 * Merges selected song ids from the five tabs and removes duplicates through a HashSet. The
	 * result therefore follows set iteration order, not selection order. For example, song 12
	 * picked directly and again inside a selected album yields 12 once. It never returns null;
	 * with fewer than five pages it returns an empty array.
	 */
	private long[] collectSelectedSongIds(){

		if (pagerAdapter.getCount() > 4) {
			SongFragment songFrag = (SongFragment)pagerAdapter.getItem(songsTabIndex);
			ArtistFragment artistFrag = (ArtistFragment)pagerAdapter.getItem(albumsTabIndex);
			ArtistFragment2 artistFrag2 = (ArtistFragment2)pagerAdapter.getItem(artistsTabIndex);
			FolderFragment 	folderFrag 	= (FolderFragment)pagerAdapter.getItem(folderTabIndex);
			GenreFragment 	genreFrag 	= (GenreFragment)pagerAdapter.getItem(genresTabIndex);

			ArrayList<Long> idList = new ArrayList<Long>();
			long[] ids = songFrag.adapter.getSelectedSongIds();
			for ( int i = 0; i < ids.length; i ++ ) {
				idList.add ( ids[i] );
			}

			ids = artistFrag.adapter.getSelectedSongIds();
			for ( int i = 0; i < ids.length; i ++ ) {
				idList.add ( ids[i] );
			}

			ids = artistFrag2.getSelectedSongIds();
			for ( int i = 0; i < ids.length; i ++ ) {
				idList.add ( ids[i] );
			}

			ids = genreFrag.adapter.getSelectedSongIds();
			for ( int i = 0; i < ids.length; i ++ ) {
				idList.add ( ids[i] );
			}

			ids = folderFrag.adapter.getSelectedSongIds();
			for ( int i = 0; i < ids.length; i ++ ) {
				idList.add ( ids[i] );
			}

			// strip duplicates and make array
			Set<Long> uniqueIds = new HashSet<Long>(idList);
			idList.clear();
			idList.addAll(uniqueIds);
			ids = new long[idList.size()];
			for (int i = 0 ; i < idList.size(); i ++ ) {
				ids[i] = idList.get(i);
			}

			return ids;
		}
		return new long[0];
	}




	/**
	 * Shared with the delayed runnables in addSelectedToPlaylist and shareSelected, which read it
	 * when they run.
	 */
	ArrayList<Song> selectedItems = new ArrayList<>();
	int initialTab = 1;


	/**
	 * Gathers selected Song objects in the order songs, albums, artists, folders, genres.
	 * Duplicates are removed only as far as Song's equals and hashCode treat them as equal. It
	 * returns null when fewer than five pages exist.
	 */
	private ArrayList<Song> collectSelectedItems() {

		ArrayList<Song> playlist = new ArrayList<>();
		if (pagerAdapter.getCount() > 4) {
			SongFragment songFrag = (SongFragment)pagerAdapter.getItem(songsTabIndex);
			ArtistFragment artistFrag = (ArtistFragment)pagerAdapter.getItem(albumsTabIndex);
			ArtistFragment2 artistFrag2 = (ArtistFragment2)pagerAdapter.getItem(artistsTabIndex);
			FolderFragment 	folderFrag 	= (FolderFragment)pagerAdapter.getItem(folderTabIndex);
			GenreFragment 	genreFrag 	= (GenreFragment)pagerAdapter.getItem(genresTabIndex);

			//Get the playlist for the selected media
			for (Song song : songFrag.adapter.getSelectedSongs()) {
				playlist.add(song);
			}
			for (Song song : artistFrag.adapter.getSelectedSongs()) {
				playlist.add(song);
			}
			for (Song song : artistFrag2.getSelectedSongs()) {
				playlist.add(song);
			}
			for (Song song : folderFrag.adapter.getSelectedSongs()) {
				playlist.add(song);
			}
			for (Song song : genreFrag.adapter.getSelectedSongs()) {
				playlist.add(song);
			}

			// remove duplicate songs from multiple categories
			Set<Song> uniqueSongs = new HashSet<Song>(playlist);
			playlist.clear();
			playlist.addAll(uniqueSongs);

			return playlist;
		}else{
			return null;
		}
	}


	/**
	 * The ids are collected now, but played 200 ms later from the queueIds field. A second action
	 * within that window replaces what the first one plays.
	 */
	private void playSelected() {

		queueIds = collectSelectedSongIds();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (queueIds != null) {
					PlaybackController.playAll(DataActivity.this, queueIds, 0, -1, MusicUtils.MediaType.NA, false);
				}
			}
		}, 200);
	}

	/**
	 * The same capture-then-delay pattern, inserting the selection after the current track.
	 */
	private void playNextSelected() {

		queueIds = collectSelectedSongIds();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (queueIds != null) {
					PlaybackController.playNext(DataActivity.this, queueIds, -1, MusicUtils.MediaType.NA);
				}
			}
		}, 200);
	}

	/**
	 * The same pattern, appending the selection to the end of the queue.
	 */
	private void addSelectedToQueue() {
		queueIds = collectSelectedSongIds();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (queueIds != null) {
					PlaybackController.addToQueue(DataActivity.this, queueIds, -1, MusicUtils.MediaType.NA);
				}
			}
		}, 200);
	}

	/**
	 * The playlist picker opens only when at least one song is selected. It is tagged
	 * "ADD_PLAYLIST" in the fragment manager.
	 */
	private void addSelectedToPlaylist() {

		selectedItems = collectSelectedItems();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (selectedItems.size() > 0){
					AddToPlaylistDialog.newInstance(selectedItems)
							.show(getSupportFragmentManager(), "ADD_PLAYLIST");
				}
			}
		}, 200);
	}

	private void shareSelected() {

		selectedItems = collectSelectedItems();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (selectedItems.size() > 0){

					MusicUtils.shareTracks(DataActivity.this, selectedItems);

				}
			}
		}, 200);
	}

	/**
	 * Uses a shorter 50 ms delay. The confirmation dialog comes from MusicUtils and is labelled
	 * with the songs string.
	 */
	private void deleteSelected() {

		queueIds = collectSelectedSongIds();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (queueIds != null) {
					MusicUtils.showDeleteSongDialog2(DataActivity.this, getString(R.string.songs),
							queueIds);

				}
			}
		}, 50);
	}


	/**
	 * Outside selection mode, this leaves the screen with a slide-out animation. Inside it, the
	 * selection is cleared and the screen stays.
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

	@Override
	public void onBackPressed() {
		// Back mirrors the up arrow: it clears an active selection before it would leave the
		// screen.
		if (!appState.selectionMode) {
			super.onBackPressed();
		} else {
			clearSelection();
		}
	}

	private float getDisplayDensity() {
		return getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns the DATA column of the first row, or null when the query gives no cursor or no rows.
	 * The cursor is closed on both row paths. getColumnIndexOrThrow throws
	 * IllegalArgumentException if the provider omits the column.
	 */
	public String getPathFromUri(Uri contentUri) {
		String[] proj = { MediaStore.Audio.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor == null) return null;
		int index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		String path = null;
		if (cursor.moveToFirst()) {
			if(cursor.getCount() >= 1)
				path = cursor.getString(index);
		}
		cursor.close();
		return path;
	}

	/**
	 * Does nothing when appState has no thumbnail. Otherwise the thumbnail is cross-faded in at
	 * once, and the asynchronous palette tints the bar only while the albums tab is current, muted
	 * swatch first.
	 */
	private void applyPaletteToBackground() {

		if ( appState.thumbnailBitmap != null ) {
			crossFadeImage(this, thumbView, appState.thumbnailBitmap);

			new Palette.Builder(appState.thumbnailBitmap).generate(new Palette.PaletteAsyncListener() {
				public void onGenerated(Palette palette) {

					Palette.Swatch swatch = palette.getMutedSwatch();
					if (swatch != null) {

						if ( currentTab == albumsTabIndex ) {
							bottomBar.setBackgroundColor(swatch.getRgb());
						}
					} else {

						swatch = palette.getVibrantSwatch();
						if (swatch != null) {

							if ( currentTab == albumsTabIndex ) {
								bottomBar.setBackgroundColor(swatch.getRgb());
							}
						}
					}
				}
			});
		}

	}

	/**
	 * Fades the current image out, swaps in the new bitmap only when the fade-out ends, then fades
	 * in. If the view is cleared before the fade-out finishes, the swap still happens on
	 * completion.
	 */
	public void crossFadeImage(Context ctx, final ImageView img, final Bitmap bitmap) {
		final Animation animOut = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
		final Animation animIn = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				img.setImageBitmap(bitmap);
				animIn.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {

					}
				});
				img.startAnimation(animIn);
			}
		});
		img.startAnimation(animOut);
	}

	// Fallback thumbnail decoded from the selected background resource,
	// used when the current album has no artwork file
	private Bitmap loadDefaultBackground(Context context) {
		AppPreferences prefs = AppPreferences.getInstance(context);
		int background = prefs.getBackground();

		// Values 2, 3 and 4 pick their own resource. Any other stored value, including 1, falls
		// through to background1. Each decode passes the display density and 120.
		if (background == 2) {
			InputStream inputStream = context.getResources().openRawResource(R.drawable.background2);
			return  MediaUtils.decodeScaledStream(inputStream, getDisplayDensity(), 120);
		} else if (background == 3) {
			InputStream inputStream = context.getResources().openRawResource(R.drawable.background3);
			return  MediaUtils.decodeScaledStream(inputStream, getDisplayDensity(), 120);
		} else if (background == 4) {
			InputStream inputStream = context.getResources().openRawResource(R.drawable.background4);
			return  MediaUtils.decodeScaledStream(inputStream, getDisplayDensity(), 120);
		} else {
			InputStream inputStream = context.getResources().openRawResource(R.drawable.background1);
			return MediaUtils.decodeScaledStream(inputStream, getDisplayDensity(), 120);
		}
	}


	///////////View pager//////////////////////
	TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
	/**
	 * Setting the offscreen limit to the page count (six) keeps every page once it is created. The
	 * index casts in the selection methods and syncTabState rely on that. The method then tracks
	 * page changes, starts updateTask on the tab strip and builds the sleep dialog.
	 */
	public void setupTabs() {
		viewPager = (ViewPager) findViewById(R.id.main_viewPager);
		if (viewPager != null) {
			setupPager(viewPager);
			viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());
		}

		final SmartTabLayout tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
		tabLayout.setViewPager(viewPager);

		tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				tabLayout.getTabAt(position);
				// currentTab is updated before syncTabState, so the newly shown tab's dirty flag
				// is checked at once rather than on the next tick.
				currentTab = position;
				viewPager.setCurrentItem(currentTab);
				syncTabState();
			}
		});


		// Any pending copy of updateTask is removed before this post, so a second loop is not
		// stacked on the one started in bindViews.
		if (updateTask != null) {
			tabLayout.removeCallbacks(updateTask);
		}
		tabLayout.postDelayed(updateTask, 100);

		// Built last. onResume and onStop check startButton for null because it exists only from
		// here on.
		setupSleepTimerDialog();
	}

	/**
	 * Checks only the current tab's dirty flag; other tabs stay dirty until they are shown. Each
	 * flag is cleared before its reload, so anything that sets it again gets another reload on a
	 * later tick. It runs from updateTask every 100 ms and on each page change.
	 */
	private void syncTabState() {
				ArtistFragment	 albumsFragment;
				ArtistFragment2  artistFrag2;
				GenreFragment    genreFragment;
				PlaylistFragment playlistFragment;
				FolderFragment   folderFragment;
		SongFragment songFrag;

		if (pagerAdapter.getCount() > 4) {
			 songFrag = (SongFragment)pagerAdapter.getItem(songsTabIndex);
			 albumsFragment = (ArtistFragment)pagerAdapter.getItem(albumsTabIndex);
			 artistFrag2 = (ArtistFragment2)pagerAdapter.getItem(artistsTabIndex);
				folderFragment = (FolderFragment)pagerAdapter.getItem(folderTabIndex);
				genreFragment =	(GenreFragment)pagerAdapter.getItem(genresTabIndex);


				switch (currentTab) {
					case songsTabIndex:
						if (appState.songsDirty) {
							appState.songsDirty = false;
							appState.songs.clear();
							appState.keyCounts.clear();
							songFrag.loadData();
						}
						break;
					case albumsTabIndex:
						if (appState.albumsDirty) {
							appState.albumsDirty = false;
							albumsFragment.loadData();
						}
						break;
					case artistsTabIndex:
						if (appState.artistsDirty) {
							appState.artistsDirty = false;
							artistFrag2.reload();
						}
						break;
					case playlistTabIndex:
						if (appState.playlistsDirty) {
							appState.playlistsDirty = false;
							playlistFragment = (PlaylistFragment)pagerAdapter.getItem(playlistTabIndex);
							playlistFragment.reload();
						}
						break;
					case genresTabIndex:
						if (appState.genresDirty) {
							appState.genresDirty = false;
							genreFragment.reloadData();
						}
						break;
					case folderTabIndex:
						if (appState.foldersDirty) {
							appState.foldersDirty = false;
							folderFragment.reloadData();
						}
						break;
				}
		}
	}

	/**
	 * The add order defines the tab indices the fields above rely on. Passing true to
	 * setPageTransformer makes the pager draw its pages in reverse order for DepthPageTransformer.
	 */
	private void setupPager(ViewPager viewPager) {

		pagerAdapter.addFragment(new SongFragment(), getString(R.string.songs));
		pagerAdapter.addFragment(new ArtistFragment(), getString(R.string.albums));
		pagerAdapter.addFragment(new ArtistFragment2(), getString(R.string.artists));
		pagerAdapter.addFragment(new PlaylistFragment(), getString(R.string.playlist));
		pagerAdapter.addFragment(new GenreFragment(), getString(R.string.genres));
		pagerAdapter.addFragment(new FolderFragment(), getString(R.string.folder));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
	}

	private AppPreferences 	   prefs;
	/**
	 * The context argument is not used; the call only delegates to PlaybackController.
	 */
	public void cancelSleepTimer(Context context) {
		PlaybackController.cancelSleepTimer();
	}

	/**
	 * The duration is in milliseconds; for example, 15 minutes is 900000.
	 */
	public void setSleepTimer(long duration)
	{
		PlaybackController.setSleepTimer(duration);
	}

	/**
	 * Builds the sleep timer dialog once. A sleepTimerState of 1 marks a running timer and 0 a
	 * stopped one, and every start and stop path below keeps it that way.
	 */
	private void setupSleepTimerDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.content_alarm, null);
		minuteInput 	= (EditText) dialogView.findViewById(R.id.editText_minute);
		cancelButton    = (Button)dialogView.findViewById(R.id.btnClose);
		startButton     = (Button)dialogView.findViewById(R.id.btnStart);
		hintLabel 		= (TextView) dialogView.findViewById(R.id.textView1);
		unitLabel 		= (TextView) dialogView.findViewById(R.id.textView2);
		long diff = 0;

		// Resume a saved timer that has not run out yet
		if (prefs.getAlarmSetting() > 0 && prefs.getAlarmStartSetting() > 0) {
			// Gives the whole seconds left on a saved timer. For example, a saved 1800000 ms timer
			// started 600000 ms ago leaves 1200 s, so the saved start and length are restored with
			// state 1. A timer that has expired or has under one second left leaves the state as
			// it was.
			diff = (prefs.getAlarmSetting() - (System.currentTimeMillis() - prefs.getAlarmStartSetting()))/1000;
			if (diff > 0) {
				appState.sleepTimerLengthMs = prefs.getAlarmSetting();
				appState.sleepTimerStartMs = prefs.getAlarmStartSetting();
				appState.sleepTimerState = 1;
			}
		}

		if( appState.sleepTimerState == 0 ) {
			startButton.setText(getString(R.string.start));
		}

		// A resumed running timer shows the Stop layout and restarts the countdown loop, removing
		// any pending copy first.
		if( appState.sleepTimerState == 1 ) {
			showTimerRunning();
			if (timerTask != null) {
				startButton.removeCallbacks(timerTask);
			}
			startButton.postDelayed(timerTask, 100);
		}

		startButton.setOnClickListener(new View.OnClickListener() {
			long  minutes = 0;
			@Override
			public void onClick(View v) {
				// In state 0, empty input is ignored. Non-numeric input shows a toast and counts
				// as 0. Only a positive number starts the timer; for example, 15 becomes 15 × 1000
				// × 60 = 900000 ms. The dialog then closes and switches to the running layout.
				if( appState.sleepTimerState == 0 ) {
					if ( !minuteInput.getText().toString().equals("") ) {
						try {
							minutes = Long.parseLong(minuteInput.getText().toString());
						} catch (NumberFormatException ex){
							Toast.makeText(DataActivity.this, getString(R.string.error_NumberFormatException), Toast.LENGTH_SHORT).show();
							minutes = 0;
						}

						if( minutes > 0) {
							appState.sleepTimerLengthMs = minutes * 1000 * 60;
							appState.sleepTimerState = 1;
							setSleepTimer(appState.sleepTimerLengthMs);
							if (timerTask != null) {
								startButton.removeCallbacks(timerTask);
							}
							startButton.postDelayed(timerTask, 100);
							sleepDialog.cancel();
							showTimerRunning();

						}
					}
				} else {
					// Any press while running stops the timer. The state is set to 0 first, so a
					// timerTask run already queued sees it as stopped.
					appState.sleepTimerState = 0;
					cancelSleepTimer(DataActivity.this);
					showTimerStopped();
					if (timerTask != null) {
						startButton.removeCallbacks(timerTask);
					}
				}
			}
		});

		// Only closes the dialog; a running timer keeps going.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sleepDialog.cancel();
			}
		});


		builder.setView(dialogView);
		// The dialog is created here but not shown; the drawer's sleep-timer entry shows it.
		sleepDialog = builder.create();
	}

	/**
	 * The input is locked and its labels hidden while timerTask writes the countdown into the same
	 * field.
	 */
	private void showTimerRunning(){
		startButton.setText(getString(R.string.stop));
		hintLabel.setVisibility(View.GONE);
		unitLabel.setVisibility(View.GONE);
		minuteInput.setEnabled(false);


	}

	/**
	 * Restores the editable input with "00" and shows its labels again.
	 */
	private void showTimerStopped(){
		startButton.setText(getString(R.string.start));
		minuteInput.setText("00");
		hintLabel.setVisibility(View.VISIBLE);
		unitLabel.setVisibility(View.VISIBLE);
		minuteInput.setEnabled(true);

	}

	/**
	 * Blurs on a background thread, passing 6 to ImageBlur. Any exception is printed and null is
	 * returned, and applyBackground ignores a null result.
	 */
	private class BlurBackgroundTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return blurBitmap((Bitmap[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyBackground((Drawable)result);
		}

		protected Drawable  blurBitmap(Bitmap ... bitmap){

			Drawable drawable = null;
			try {
				drawable = ImageBlur.blurBitmap(bitmap[0], DataActivity.this, 6);
			}catch (Exception e){
				e.printStackTrace();
			}
			return drawable;
		}

		protected void applyBackground(Drawable drawable){
			// Only set the background if not null
			if ((drawable != null)) {
				// The cache is set only when empty, so later blurs change the root background but
				// keep the first cached drawable.
				if (appState.coverDrawable == null) {
					appState.coverDrawable = drawable;
				}
				rootLayout.setBackground(drawable);
			}
		}
	}
}
