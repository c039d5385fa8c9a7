/*
 * Shows the songs of one folder in a list over a blurred background, and lets the user play or
 * shuffle them or act on a multi-selection. onCreate sets up the toolbar, background, list and
 * shuffle button, then 500 ms later starts LoadSongsTask. That task filters appState.songs by
 * appState.openedFolderPath off the main thread and hands the result to the adapter. The
 * background is either appState.coverDrawable or an image that BlurBackgroundTask blurs before
 * applying. Selection lives in the shared appState.selectionMode flag and in each Song's selected
 * flag, and clearSelection resets both.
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
 * appState supplies the folder name and path, the full song list, the cover drawable and the
 * selection flag read below.
 */
public class FolderDetailActivity extends BaseActivity {

    FloatingActionButton shuffleButton;
    RecyclerView folderRecycler;
    SongAdapter adapter;
    /**
     * Starts empty so the adapter can be built before any loading. loadFolderSongs later replaces
     * this reference, so the adapter sees the loaded songs only after onSongsLoaded passes the new
     * list in.
     */
    ArrayList<Song> folderSongs = new ArrayList<>();
    CoordinatorLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The same name is set again whenever selection ends, so the plain title returns after a
        // selection.
        setActionBarTitle(appState.openedFolderName);

        rootLayout = findViewById(R.id.root_layout);
        // A cached background drawable is reused as is. Only without one is the image at
        // appState.placeholderArt loaded and blurred.
        if (appState.coverDrawable != null)
            rootLayout.setBackground(appState.coverDrawable);
        else
            loadBackground(appState.placeholderArt);

        folderRecycler = findViewById(R.id.folder_detail_recyclerview);
        adapter = new SongAdapter(this, folderSongs);
        folderRecycler.setAdapter(adapter);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        folderRecycler.setLayoutManager(layoutManager);
        TouchScrollBar materialScrollBar = (TouchScrollBar) findViewById(R.id.touchScrollBar);
        com.turingtechnologies.materialscrollbar.a indicatorBehaviour = new com.turingtechnologies.materialscrollbar.a(this);
        materialScrollBar.a(indicatorBehaviour, true);
        setupShuffleButton();

        // The load waits 500 ms on a new main-thread Handler, and until then the list shows the
        // empty folderSongs. The single empty-string argument reaches loadSongsInBackground, which
        // ignores it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new LoadSongsTask().execute(new String[]{""});
            }
        }, 500);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    /**
     * clear() runs first so the two menu resources never stack when the menu is prepared again.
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
        // Only the normal menu is inflated here. onPrepareOptionsMenu swaps in the selection menu
        // whenever appState.selectionMode is set.
        getMenuInflater().inflate(R.menu.option_activity_show_single_tracks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // On Android M and later, search opens only if the storage read permission is already
        // held; without it nothing else happens in this branch. Before M, runtime permissions do
        // not exist, so search opens directly.
        if (id == R.id.action_search) {
            if (MusicUtils.isAtLeastM()) {
                if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Intent i = new Intent(FolderDetailActivity.this, SearchLibraryActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            } else {
                Intent i = new Intent(FolderDetailActivity.this, SearchLibraryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }

        } else if (id == R.id.action_song_play) {
            // Outside selection mode, every listed song is queued from index 0 and the now-playing
            // screen opens 50 ms later. In selection mode only the selected songs play and the
            // now-playing screen is not opened.
            if (!appState.selectionMode) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(FolderDetailActivity.this, adapter.getSongIds(), 0, -1L, MusicUtils.MediaType.NA, false);
                        MediaUtils.openNowPlaying(FolderDetailActivity.this);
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
    
    /**
     * Gives the floating button a white shuffle icon and attaches the shuffle action.
     */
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
                // queueIds is chosen at tap time, not when the delayed task runs: every listed
                // song, or only the selected ones in selection mode. 300 ms later the queue starts
                // at index 0, shuffle() is applied to it, and the now-playing screen opens.
                queueIds = adapter.getSongIds();

                if (appState.selectionMode)
                    queueIds = adapter.getSelectedSongIds();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(FolderDetailActivity.this, queueIds, 0, -1L, MusicUtils.MediaType.NA, false);
                        PlaybackController.shuffle();
                        MediaUtils.openNowPlaying(FolderDetailActivity.this);
                    }
                }, 300);
            }
        });
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute cast their Object arguments for the typed
     * helpers below. The String result is only a marker, and the songs travel through the
     * folderSongs field.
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
            loadFolderSongs();

            return "Executed";
        }

        protected void onSongsLoaded(String result) {
            // onPostExecute runs on the main thread, so the adapter is updated where views may be
            // touched. The list must be passed again because loadFolderSongs replaced the field's
            // reference.
            adapter.setSongs(folderSongs);
            adapter.notifyDataSetChanged();
        }

    }

    private void loadFolderSongs() {
        // Runs off the main thread. It reads appState.songs and replaces folderSongs with a new
        // list.
        folderSongs = filterSongsByFolder(appState.songs, appState.openedFolderPath);
    }

    /**
     * Keeps a song only when getFolderPath() equals folderPath exactly, in the order of original. No
     * match gives an empty list. Every song needs a non-null getFolderPath() or the loop throws.
     */
    private ArrayList<Song> filterSongsByFolder(ArrayList<Song> original, String folderPath) {
        ArrayList<Song> folderSongList = new ArrayList<>();

        for (int i = 0; i < original.size(); i++) {
            // equals does no prefix match. Example: with folderPath "/music/a", a song whose
            // folder is "/music/a/live" is left out.
            if (original.get(i).getFolderPath().equals(folderPath))
                folderSongList.add(original.get(i));
        }

        return folderSongList;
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

        // When a bitmap arrives it is blurred in the background. On failure the load starts again
        // with appState.placeholderArt, unless url was that; then the layout's own background stays.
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
     * Blurs off the main thread, then sets the result on rootLayout on the main thread. Any
     * exception from ImageBlur.blurBitmap is printed and gives null, which leaves the current
     * background in place.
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
                // Only bitmap[0] is read, which is why applyBlurredBackground passes a one-element
                // array.
                drawable = ImageBlur.blurBitmap(bitmap[0], FolderDetailActivity.this, 6);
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
     * Called from the image loader's completion callback. Each call starts a new task, and the
     * result of each task replaces whatever background was set before it.
     */
    public void applyBlurredBackground(Bitmap bitmap) {
        BlurBackgroundTask task = new BlurBackgroundTask();
        task.execute(new Bitmap[]{bitmap});
    }

    @Override
    public void onSelectionChanged() {
        // Runs on each selection change, and a count of zero also leaves selection mode. Example:
        // with 3 selected the title is "3 " + songs + " " + selected strings.
        int selectedQty = adapter.countSelected();
        if(selectedQty == 0)
        {
            // No items selected
            clearSelection();
            setActionBarTitle(appState.openedFolderName);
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
     * Resets appState.selectionMode, the title and every song's selected flag, then rebinds so
     * every row redraws unselected.
     */
    private void clearSelection(){
        appState.selectionMode = false;
        setActionBarTitle(appState.openedFolderName);
        for(Song s:folderSongs){
            s.setSelected(false);
        }
        // Passing folderSongs again keeps the adapter on the current list reference before the
        // rebind.
        adapter.setSongs(folderSongs);
        adapter.notifyDataSetChanged();
    }

    /**
     * The ids are read inside the delayed run, 50 ms after the tap. A null array skips playback
     * and keeps the selection; otherwise playback starts at index 0 and the selection is cleared.
     */
    private void playSelectedSongs() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = adapter.getSelectedSongIds();
                if(ids != null){
                    PlaybackController.playAll(FolderDetailActivity.this, ids, 0, -1L, MusicUtils.MediaType.NA, false);
                    clearSelection();
                }
            }
        }, 50);
    }

    /**
     * Same pattern as playSelectedSongs, except the ids go to PlaybackController.playNext and
     * there is no start index.
     */
    private void playSelectedNext() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = adapter.getSelectedSongIds();
                if(ids != null){
                    PlaybackController.playNext(FolderDetailActivity.this, ids, -1L, MusicUtils.MediaType.NA);
                    clearSelection();
                }
            }
        }, 50);
    }

    /**
     * Same pattern as playSelectedSongs: null ids do nothing, otherwise the ids go to
     * PlaybackController.addToQueue and the selection is cleared.
     */
    private void addSelectedToQueue() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = adapter.getSelectedSongIds();
                if(ids != null){
                    PlaybackController.addToQueue(FolderDetailActivity.this, ids, -1L, MusicUtils.MediaType.NA);
                    clearSelection();
                }
            }
        }, 50);
    }

    /**
     * An empty selection opens no dialog. The selection is not cleared here, unlike the play,
     * queue and share actions, so it remains while the dialog is shown.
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
     * Sharing runs only with at least one selected song, and the selection is cleared right after
     * the hand-off.
     */
    private void shareSelected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Song> songs = adapter.getSelectedSongs();
                if(songs.size() > 0) {
                    MusicUtils.shareTracks(FolderDetailActivity.this, songs);
                    clearSelection();
                }
            }
        }, 50);
    }

    /**
     * This only shows the delete dialog for the selected ids; the selection is not cleared here.
     */
    private void deleteSelected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long[] ids = adapter.getSelectedSongIds();
                if(ids != null){
                    MusicUtils.showDeleteSongDialog2(FolderDetailActivity.this, getString(R.string.songs), ids);
                }
            }
        }, 50);
    }

    /**
     * In selection mode, Up only leaves selection and the screen stays open. Otherwise the
     * activity finishes with the slide-down animation, and overridePendingTransition follows
     * finish so it applies to this exit.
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
        // Follows the same rule as onSupportNavigateUp, so the first back press in selection mode
        // only leaves selection.
        if(!appState.selectionMode){
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        }else
            clearSelection();
    }
}
