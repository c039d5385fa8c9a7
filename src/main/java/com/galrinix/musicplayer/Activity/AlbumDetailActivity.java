/*
 * Shows one album's tracks, chosen through appState.openedAlbumId, over a blurred background, with
 * the album art cross-faded into a header image. onCreate wires up the toolbar, the shuffle-icon
 * button and the SongAdapter. It then loads the tracks after a 500 ms delay and the art through
 * AlbumArtLoadTask, while refreshRunnable checks appState.refreshPending every 100 ms to reload
 * the list. A selection mode kept in appState swaps the options menu, puts a count in the toolbar
 * title, and sends play, queue, playlist, share and delete actions to the selected songs. Back and
 * up leave selection mode before they close the screen.
 */
package com.galrinix.musicplayer.Activity;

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
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.SongAdapter;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.loaders.AlbumSongLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailActivity extends BaseActivity {

    /**
     * Copied from appState.openedAlbumId in onCreate; both the track loader and the album-art
     * lookup key off it.
     */
    private long albumId;
    String selectionLabel;
    RecyclerView recyclerView;
    CoordinatorLayout rootLayout;

    /**
     * Replaced by each load rather than changed in place, so every load must hand the new list to
     * the adapter with setSongs.
     */
    List<Song> tracks = new ArrayList<>();
    ImageView albumArtView;
    /**
     * Set by AlbumArtLoadTask on its background thread and read on the UI thread in applyAlbumArt,
     * which clears it after use.
     */
    Bitmap albumArt;

    SongAdapter adapter;

    // Periodically checks whether the track list has to be reloaded.
    public Runnable refreshRunnable = new Runnable() {
        // Runs on the UI thread through rootLayout's message queue, so the reload here happens on
        // the main thread; the flag is cleared before the reload so a single raise causes a single
        // reload.
        public void run() {
            // see if state needs to be refreshed
            if (appState.refreshPending) {
                appState.refreshPending = false;
                tracks = AlbumSongLoader.loadSongs(getApplicationContext(), albumId);
                if (adapter != null) {
                    adapter.setSongs(tracks);
                    adapter.notifyDataSetChanged();
                }
            }
            // Re-posts itself unconditionally, making this a 100 ms loop that only ends when
            // onStop removes the pending callback.
            rootLayout.postDelayed(this, 100L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.album_detail_toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(toolbar);
        setupActionBar();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.album_detail_fab);
        setupFabIcon(fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Defaults to every song in the adapter; in selection mode the selected ids
                // replace it.
                queueIds = adapter.getSongIds();

                if (appState.selectionMode)
                    queueIds = adapter.getSelectedSongIds();

                // Playback starts 300 ms after the tap, playing from index 0, then opens the
                // now-playing screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(AlbumDetailActivity.this, queueIds, 0, -1, MusicUtils.MediaType.NA, false);
                        PlaybackController.play();
                        MediaUtils.openNowPlaying(AlbumDetailActivity.this);
                    }
                }, 300);
            }
        });

        // Must be looked up before loadBackground and before refreshRunnable is posted, since both
        // use rootLayout.
        rootLayout = (CoordinatorLayout) findViewById(R.id.root_layout);

        loadBackground("drawable://" + R.drawable.default_bg1);

        albumArtView = (ImageView) findViewById(R.id.imgAlbumArt);
        recyclerView = (RecyclerView) findViewById(R.id.album_detail_recyclerview);

        albumId = appState.openedAlbumId;

        // The adapter starts with the empty list; the tracks arrive later from loadAlbumTracks and
        // refreshRunnable, which both need this adapter to exist.
        adapter = new SongAdapter(this, tracks);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        TouchScrollBar touchScrollBar = (TouchScrollBar) findViewById(R.id.touchScrollBar);
        touchScrollBar.a(new com.turingtechnologies.materialscrollbar.a(this), true);

        loadAlbumTracks();

        // onResume, which follows onCreate, removes this callback and posts it again, so only one
        // refresh loop is pending at a time.
        rootLayout.postDelayed(refreshRunnable, 100L);        // refresh track list..
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (refreshRunnable != null && rootLayout != null) {
            // Stops the 100 ms loop while the screen is hidden; onResume restarts it.
            rootLayout.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootLayout != null) {
            // Removing first keeps a second loop from starting when the callback is already
            // queued.
            if (refreshRunnable != null)
                rootLayout.removeCallbacks(refreshRunnable);
            rootLayout.postDelayed(refreshRunnable, 100L);      // refresh tracklist..
        }
    }

    public void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // With showAlbumsTitle set, the toolbar shows the generic albums label instead of the
            // album's name.
            if (!appState.showAlbumsTitle)
                getSupportActionBar().setTitle(appState.openedAlbumName);  // Sets Toolbar's title to selected album's..
            else
                getSupportActionBar().setTitle(getString(R.string.albums));
        }
    }

    private void setupFabIcon(FloatingActionButton fab) {
        fab.setImageDrawable(
                MaterialDrawableBuilder.with(this)
                        .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                        .d(ContextCompat.getColor(this, R.color.white))
                        .b(40)
                        .build());
    }

    private void inflateOptionsMenu(Menu menu) {
        // Android calls this before each time the menu is shown, so clearing and re-inflating lets
        // the menu follow appState.selectionMode; the menu built in onCreateOptionsMenu is
        // replaced here each time.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (appState.selectionMode)
            inflater.inflate(R.menu.option_activity_single_tracks_custom, menu);
        else
            inflater.inflate(R.menu.option_activity_show_single_tracks, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        inflateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_activity_show_single_tracks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // On Android M and later, search only opens if storage read permission is already granted;
        // otherwise the tap does nothing here.
        if (id == R.id.action_search) {
            if (MusicUtils.isAtLeastM()) {
                if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                    Intent intent = new Intent(this, SearchLibraryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);  //removes activity's animation
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(this, SearchLibraryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);  //removes activity's animation
                startActivity(intent);
            }
        } else if (id == R.id.action_song_play) {
            // Outside selection mode this plays the whole album from index 0; inside it only the
            // selected tracks are played.
            if (!appState.selectionMode) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(AlbumDetailActivity.this, adapter.getSongIds(), 0, -1, MusicUtils.MediaType.NA, false);
                    }
                }, 50L);
            } else {
                playSelectedTracks();
            }
        } else if (id == R.id.action_song_play_next) {
            playSelectedNext();
        } else if (id == R.id.action_song_addto_queue) {
            addSelectedToQueue();
        } else if (id == R.id.action_song_addto_playlist) {
            addSelectedToPlaylist();
        } else if (id == R.id.action_share) {
            shareSelectedTracks();
        } else if (id == R.id.action_song_delete) {
            deleteSelectedTracks();
        }

        // Every branch falls through to the superclass, whose result is returned rather than true.
        return super.onOptionsItemSelected(item);
    }

    private void loadAlbumTracks() {

        // Tracks are read 500 ms later on the main thread, while the album-art task below starts
        // right away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tracks = AlbumSongLoader.loadSongs(AlbumDetailActivity.this, albumId);
                adapter.setSongs(tracks);
                adapter.notifyDataSetChanged();
            }
        }, 500);

        loadAlbumArt();
    }

    private float getDisplayDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Looks up the file path stored in the MediaStore DATA column for the given content uri; it
     * returns null when the query gives no cursor or no rows.
     */
    public String getPathFromUri(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = null;
        if (cursor.moveToFirst())
            if (cursor.getCount() >= 1)
                path = cursor.getString(dataColumn);
        cursor.close();
        return path;
    }

    /**
     * Background setting 5 returns the player's current cover when there is one. Settings 2, 3 and
     * 4 pick the matching bundled image, and any other value falls back to background1. For
     * example, setting 5 with no cover bitmap gives background1.
     */
    private Bitmap getDefaultBackgroundBitmap(Context context) {

        if ((AppPreferences.getInstance(this).getBackground() == 5) && Player.getInstance().coverBitmap != null)
            return Player.getInstance().coverBitmap;

        // Provide the background bitmap matching the chosen background setting
        int background = AppPreferences.getInstance(context).getBackground();
        if (background == 2)
            return MediaUtils.decodeScaledStream(context.getResources().openRawResource(R.drawable.background2), getDisplayDensity(), 250);
        else if (background == 3)
            return MediaUtils.decodeScaledStream(context.getResources().openRawResource(R.drawable.background3), getDisplayDensity(), 250);
        else if (background == 4)
            return MediaUtils.decodeScaledStream(context.getResources().openRawResource(R.drawable.background4), getDisplayDensity(), 250);
        else
            return MediaUtils.decodeScaledStream(context.getResources().openRawResource(R.drawable.background1), getDisplayDensity(), 250);
    }

    /**
     * Fades the view out, swaps in the new bitmap only when the fade-out ends so the change is
     * hidden, then fades back in.
     */
    public void crossFadeImage(Context context, final ImageView imageView, final Bitmap bitmap) {
        final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(bitmap);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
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
                imageView.startAnimation(fadeIn);
            }
        });
        imageView.startAnimation(fadeOut);
    }

    private void loadAlbumArt() {
        new AlbumArtLoadTask().execute(new String[]{""});
    }

    /**
     * With background setting 5 and a cover drawable available, that drawable is used as is and
     * nothing is loaded or blurred. Otherwise the image is loaded with memory caching and blurred
     * off the UI thread. A failed load leaves the current background in place.
     */
    private void loadBackground(String imagePath) {
        // For the dynamic background, reuse the current cover drawable instead of reloading it
        if ((AppPreferences.getInstance(this).getBackground() == 5) && Player.getInstance().coverDrawable != null) {
                rootLayout.setBackground(Player.getInstance().coverDrawable);
            return;
        }
        ImageLoader.getInstance().loadImage(imagePath, new DisplayImageOptions.Builder().cacheInMemory(true).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                applyBlurredBackground(loadedImage);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }
        });
    }

    public void applyBlurredBackground(Bitmap bitmap) {
        // The blur runs in BlurBackgroundTask, and rootLayout's background is only set from
        // onPostExecute on the UI thread.
        new BlurBackgroundTask().execute(new Bitmap[]{bitmap});
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void onSelectionChanged() {

        // A count of 0 ends selection mode. Otherwise the title shows the count; for example, 3
        // gives "3", then the songs string, then the selected string, separated by spaces.
        int count = adapter.countSelected();
        if (count == 0) {
            clearSelection();
            setActionBarTitle(appState.openedAlbumName);
        } else {
            selectionLabel = String.valueOf(count) + " " + getString(R.string.songs) + " " + getString(R.string.selected);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(selectionLabel);
        }
    }

    /**
     * Turns selection mode off and unmarks every track, then rebinds the list so the adapter drops
     * its selection highlights.
     */
    private void clearSelection() {
        appState.selectionMode = false;
        setActionBarTitle(appState.openedAlbumName);
        for (Song song : tracks) {
            song.setSelected(false);
        }
        adapter.setSongs(tracks);
        adapter.notifyDataSetChanged();
    }

    /**
     * Each selection action runs 50 ms later on the inherited handler; when no ids come back
     * nothing happens and the selection stays.
     */
    private void playSelectedTracks() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] songIds = adapter.getSelectedSongIds();
                if (songIds != null) {
                    PlaybackController.playAll(AlbumDetailActivity.this, songIds, 0, -1, MusicUtils.MediaType.NA, false);
                    clearSelection();
                }
            }
        }, 50L);
    }

    /**
     * Same pattern as playSelectedTracks, but the selected songs are inserted to play next instead
     * of replacing the queue.
     */
    private void playSelectedNext() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] songIds = adapter.getSelectedSongIds();
                if (songIds != null) {
                    PlaybackController.playNext(AlbumDetailActivity.this, songIds, -1, MusicUtils.MediaType.NA);
                    clearSelection();
                }
            }
        }, 50L);
    }

    private void addSelectedToQueue() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] songIds = adapter.getSelectedSongIds();
                if (songIds != null) {
                    PlaybackController.addToQueue(AlbumDetailActivity.this, songIds, -1, MusicUtils.MediaType.NA);
                    clearSelection();
                }
            }
        }, 50L);
    }

    /**
     * Unlike play, queue and share, this leaves the selection in place after opening the playlist
     * dialog.
     */
    private void addSelectedToPlaylist() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Song> songs = adapter.getSelectedSongs();
                if (songs.size() > 0) {
                    AddToPlaylistDialog
                            .newInstance(songs)
                            .show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 50L);
    }

    private void shareSelectedTracks() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Song> songs = adapter.getSelectedSongs();
                if (songs.size() > 0) {
                    MusicUtils.shareTracks(AlbumDetailActivity.this, songs);
                    clearSelection();
                }
            }
        }, 50L);
    }

    /**
     * Only opens the delete dialog; the selection is not cleared here.
     */
    private void deleteSelectedTracks() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] songIds = adapter.getSelectedSongIds();
                if (songIds != null) {
                    MusicUtils.showDeleteSongDialog2(AlbumDetailActivity.this, getString(R.string.songs), songIds);
                }
            }
        }, 50L);
    }

    @Override
    public boolean onSupportNavigateUp() {

        // In selection mode, up only leaves selection mode; otherwise it closes the screen with
        // the same slide-down transition as back.
        if (!appState.selectionMode) {
            finish();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        } else {
            clearSelection();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!appState.selectionMode) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        } else {
            clearSelection();
        }
    }

    /**
     * Untyped AsyncTask: doInBackground casts its params to String[], and onPostExecute casts the
     * result to String.
     */
    private class AlbumArtLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbumArtInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyAlbumArt((String) result);
        }

        protected String loadAlbumArtInBackground(String... args) {
            String retVal = "Executed";

            final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");

            // An albumId of 0 or less skips the lookup, so albumArt stays null and the header
            // image is left unchanged.
            if (albumId > 0) {
                Uri uri = ContentUris.withAppendedId(artworkUri, albumId);
                String path = getPathFromUri(uri);
                if (path != null) {
                    // The album art is decoded from MediaStore's albumart entry; when that entry
                    // has no path, the chosen default background is used instead. If decoding
                    // still gives null, the player's current cover is the last fallback.
                    albumArt = MediaUtils.decodeScaledFile(path, getDisplayDensity(), 250);
                } else {
                    albumArt = getDefaultBackgroundBitmap(AlbumDetailActivity.this);
                }
                if (albumArt == null) {
                    albumArt = Player.getInstance().coverBitmap;       // default album art..
                }
            }
            return retVal;
        }

        /**
         * Works from the albumArt field rather than the result string, and nulls the field so a
         * later run doesn't reuse this bitmap.
         */
        protected void applyAlbumArt(String result) {
            if (albumArt != null) {
                crossFadeImage(AlbumDetailActivity.this, albumArtView, albumArt);
                albumArt = null;
            }
        }
    }

    private class BlurBackgroundTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return blurBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyBackground((Drawable) o);
        }

        /**
         * Blurs the first bitmap with 6 as the blur argument; any exception is printed and gives
         * null, which applyBackground ignores.
         */
        protected Drawable blurBitmap(Bitmap... bitmap) {
            Drawable drawable = null;
            try {
                drawable = ImageBlur.blurBitmap(bitmap[0], AlbumDetailActivity.this, 6);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return drawable;
        }

        protected void applyBackground(Drawable drawable) {
            if (drawable != null) {
                rootLayout.setBackground(drawable);
            }
        }

    }

}
