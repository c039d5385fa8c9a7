/*
 * Shows the songs of one genre in a list over a blurred background, and lets the user play or
 * shuffle them or act on a multi-selection. onCreate copies the genre id from appState, and 500 ms
 * later LoadSongsTask asks GenreSongLoader for that genre's songs off the main thread, then passes
 * them to the adapter. The background is either the cached appState.coverDrawable or an image that
 * BlurBackgroundTask blurs before applying. The menu, shuffle button, title and back and Up
 * handling all branch on the shared appState.selectionMode flag, and clearSelection resets it
 * along with each Song's selected flag.
 */
package com.galrinix.musicplayer.Activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.SongAdapter;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.loaders.GenreSongLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

/**
 * handler, queueIds and appState are not declared here, so they are inherited from BaseActivity.
 * appState supplies the genre name and id, the cover drawable and the selection flag.
 */
public class GenresDetailActivity extends BaseActivity {

    FloatingActionButton shuffleButton;
    RecyclerView genresRecycler;
    SongAdapter adapter;
    /**
     * Empty until LoadSongsTask finishes. loadGenreSongs replaces this reference, so onSongsLoaded
     * has to hand the new list to the adapter.
     */
    ArrayList<Song> genreSongs = new ArrayList<>();
    long genreId;
    CoordinatorLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genres_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setActionBarTitle(appState.openedGenreName);

        genresRecycler = findViewById(R.id.genres_detail_recyclerview);
        adapter = new SongAdapter(this, genreSongs);
        genresRecycler.setAdapter(adapter);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        genresRecycler.setLayoutManager(layoutManager);
        TouchScrollBar materialScrollBar = (TouchScrollBar) findViewById(R.id.touchScrollBar);
        com.turingtechnologies.materialscrollbar.a indicatorBehaviour = new com.turingtechnologies.materialscrollbar.a(this);
        materialScrollBar.a(indicatorBehaviour, true);
        // Read once here. The load posted below uses this copy, not later changes to
        // appState.openedGenreId.
        genreId = appState.openedGenreId;

        // The delay counts from this point. The shuffle button and background below are set up at
        // once, long before the load runs. The empty-string argument is ignored by the task.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new LoadSongsTask().execute(new String[]{""});
            }
        }, 500);

        setupShuffleButton();
        rootLayout = findViewById(R.id.root_layout);
        // A cached background drawable is reused directly. Otherwise the image at
        // appState.placeholderArt is loaded and blurred.
        if (appState.coverDrawable != null)
            rootLayout.setBackground(appState.coverDrawable);
        else
            loadBackground(appState.placeholderArt);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    /**
     * clear() runs first so the normal and selection menus never appear together.
     */
    private void updateOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (appState.selectionMode)
            inflater.inflate(R.menu.option_activity_single_tracks_custom, menu);
        else
            inflater.inflate(R.menu.option_activity_show_single_tracks, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates only the normal menu. onPrepareOptionsMenu replaces it with the selection menu
        // whenever appState.selectionMode is set.
        getMenuInflater().inflate(R.menu.option_activity_show_single_tracks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // On Android M and later, search opens only if the storage read permission is already
        // held. Earlier versions have no runtime permissions, so search opens directly.
        if (id == R.id.action_search) {
            if (MusicUtils.isAtLeastM()) {
                if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Intent i = new Intent(GenresDetailActivity.this, SearchLibraryActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            } else {
                Intent i = new Intent(GenresDetailActivity.this, SearchLibraryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }

        } else if (id == R.id.action_song_play) {
            // Outside selection mode, every listed song plays from index 0 and the now-playing
            // screen opens after 50 ms. In selection mode only the selected songs play, and that
            // screen is not opened.
            if (!appState.selectionMode) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(GenresDetailActivity.this, adapter.getSongIds(), 0, -1L, MusicUtils.MediaType.NA, false);
                        MediaUtils.openNowPlaying(GenresDetailActivity.this);
                    }
                }, 50);
            }
            else
                playSelectedSongs();

        } else if (id == R.id.action_song_play_next) {
            // These selection actions each defer their work by 50 ms on handler and read the
            // selection only when they run.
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

        // Items handled above are not consumed: the superclass result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    private void setupShuffleButton() {
        shuffleButton = findViewById(R.id.fab);
        MaterialDrawableBuilder iconDrawable = MaterialDrawableBuilder.with(this)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                .d(ContextCompat.getColor(this, R.color.white))
                .b(40);
        shuffleButton.setImageDrawable(iconDrawable.build());

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids are fixed at tap time: all listed songs, or only the selected ones in
                // selection mode. 300 ms later they play from index 0, shuffle() is applied, and
                // the now-playing screen opens.
                queueIds = adapter.getSongIds();

                if (appState.selectionMode)
                    queueIds = adapter.getSelectedSongIds();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(GenresDetailActivity.this, queueIds, 0, -1L, MusicUtils.MediaType.NA, false);
                        PlaybackController.shuffle();
                        MediaUtils.openNowPlaying(GenresDetailActivity.this);
                    }
                }, 300);
            }
        });
    }

    /**
     * Raw AsyncTask whose overrides cast Object arguments for the typed helpers. The "Executed"
     * string is only a marker, and the songs travel through the genreSongs field.
     */
    private class LoadSongsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadSongsInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSongsLoaded((String) result);
        }

        protected String loadSongsInBackground(String... urls) {
            loadGenreSongs();
            return "Executed";
        }

        /**
         * Runs on the main thread after loading. The new list must be passed because
         * loadGenreSongs replaced the field's reference.
         */
        protected void onSongsLoaded(String result) {
            adapter.setSongs(genreSongs);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs off the main thread with the genreId copied in onCreate, and replaces genreSongs with
     * whatever list the loader returns.
     */
    private void loadGenreSongs() {
        genreSongs = GenreSongLoader.loadSongs(this, genreId);
    }

    /**
     * cacheInMemory lets a repeat load of the same url reuse the decoded bitmap. url must be
     * non-null, because onLoadingFailed calls url.equals on it.
     */
    private void loadBackground(String url) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.gradient_mainbackground)
                .build();

        // A delivered bitmap is blurred in the background. A failure restarts the load from
        // appState.placeholderArt, unless url was that; then the layout's own background stays.
        ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                applyBlurredBackground(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (!url.equals(appState.placeholderArt))
                    loadBackground(appState.placeholderArt);
            }
        });
    }

    /**
     * Blurs off the main thread and applies the result on the main thread. An exception from
     * ImageBlur.blurBitmap is printed and gives null, so the existing background stays.
     */
    private class BlurBackgroundTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return blurBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyBackground((Drawable) result);
        }

        protected Drawable blurBitmap(Bitmap... bitmap) {
            Drawable drawable = null;
            try {
                // Only bitmap[0] is used, matching the one-element array built in
                // applyBlurredBackground.
                drawable = ImageBlur.blurBitmap(bitmap[0], GenresDetailActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        protected void applyBackground(Drawable drawable) {
            if(drawable != null)
                rootLayout.setBackground(drawable);
        }
    }

    /**
     * Called from the image loader's completion callback. Every call starts its own task, and each
     * result replaces the previous background.
     */
    public void applyBlurredBackground(Bitmap bitmap) {
        BlurBackgroundTask task = new BlurBackgroundTask();
        task.execute(new Bitmap[]{bitmap});
    }

    @Override
    public void onSelectionChanged() {
        // Runs on each selection change, and zero selected also leaves selection mode. Example:
        // with 2 selected the title is "2 " + the songs string + " " + the selected string.
        int selectedQty = adapter.countSelected();
        if(selectedQty == 0)
        {
            // No items selected
            clearSelection();
            setActionBarTitle(appState.openedGenreName);
        }
        else
        {
            // At least 1 item selected
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(String.valueOf(selectedQty)+" "+getString(R.string.songs)+" "+getString(R.string.selected));
            }
        }
    }

    /**
     * Resets appState.selectionMode, the title and each song's selected flag, then rebinds so
     * every row redraws unselected.
     */
    private void clearSelection(){
        appState.selectionMode = false;
        setActionBarTitle(appState.openedGenreName);
        for(Song s:genreSongs){
            s.setSelected(false);
        }
        // Passing genreSongs again keeps the adapter on the current list reference before the
        // rebind.
        adapter.setSongs(genreSongs);
        adapter.notifyDataSetChanged();
    }

    /**
     * The ids are read inside the delayed run. Null ids do nothing; otherwise playback starts at
     * index 0 and the selection is cleared, without opening the now-playing screen.
     */
    private void playSelectedSongs() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = adapter.getSelectedSongIds();
                if(ids != null){
                    PlaybackController.playAll(GenresDetailActivity.this, ids, 0, -1L, MusicUtils.MediaType.NA, false);
                    clearSelection();
                }
            }
        }, 50);
    }

    /**
     * Same as playSelectedSongs, but the ids go to PlaybackController.playNext with no start
     * index.
     */
    private void playSelectedNext() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = adapter.getSelectedSongIds();
                if(ids != null){
                    PlaybackController.playNext(GenresDetailActivity.this, ids, -1L, MusicUtils.MediaType.NA);
                    clearSelection();
                }
            }
        }, 50);
    }

    /**
     * Same pattern: null ids do nothing, otherwise the ids go to PlaybackController.addToQueue and
     * the selection is cleared.
     */
    private void addSelectedToQueue() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = adapter.getSelectedSongIds();
                if(ids != null){
                    PlaybackController.addToQueue(GenresDetailActivity.this, ids, -1L, MusicUtils.MediaType.NA);
                    clearSelection();
                }
            }
        }, 50);
    }

    /**
     * An empty selection shows no dialog. The selection is kept while the dialog is open, since
     * nothing here clears it.
     */
    private void addSelectedToPlaylist() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Song> songs = adapter.getSelectedSongs();
                if(songs.size() > 0) {
                    AddToPlaylistDialog addToPlaylist = AddToPlaylistDialog.newInstance(songs);
                    addToPlaylist.show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 50);
    }

    /**
     * Shares only when at least one song is selected, then clears the selection right away.
     */
    private void shareSelected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Song> songs = adapter.getSelectedSongs();
                if(songs.size() > 0) {
                    MusicUtils.shareTracks(GenresDetailActivity.this, songs);
                    clearSelection();
                }
            }
        }, 50);
    }

    /**
     * This only shows the delete dialog for the selected ids, and the selection is left as it is.
     */
    private void deleteSelected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = adapter.getSelectedSongIds();
                if(ids != null){
                    MusicUtils.showDeleteSongDialog2(GenresDetailActivity.this, getString(R.string.songs), ids);
                }
            }
        }, 50);
    }


    /**
     * In selection mode, Up only clears the selection and the screen stays. Otherwise the activity
     * finishes, with the slide-down transition set right after finish.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if(!appState.selectionMode) {
            finish();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        }else
            clearSelection();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same rule as onSupportNavigateUp, so back first leaves selection mode before leaving the
        // screen.
        if(!appState.selectionMode){
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        }else
            clearSelection();
    }
}
