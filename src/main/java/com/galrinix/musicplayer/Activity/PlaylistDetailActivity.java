/*
 * Lists the songs of the opened playlist, or of an auto playlist, over a blurred cover background,
 * with a floating button that plays them all. onCreate reads the playlist id and type from
 * appState and enables row dragging only for type 3 or when auto playlists are hidden. It then
 * starts LoadSongsTask, which picks a source in loadSongs on a background thread and hands the
 * list to the adapter on the main thread. The background uses the cached cover drawable if
 * appState has one; otherwise it loads the placeholder image and blurs it.
 */
package com.galrinix.musicplayer.Activity;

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
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.SongQueueAdapter;
import com.galrinix.musicplayer.helpers.DragHelper;
import com.galrinix.musicplayer.helpers.TabTouchCallback;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.loaders.PlaylistSongQuery;
import com.galrinix.musicplayer.loaders.SongQuery;
import com.galrinix.musicplayer.loaders.SongSource;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Implements DragHelper, but onStartDrag starts drags only under the same condition that attached
 * the touch helper in onCreate.
 */
public class PlaylistDetailActivity extends BaseActivity implements DragHelper {

    MaterialIconView btnGoBack;
    RecyclerView recyclerView;
    SongQueueAdapter adapter;
    /**
     * Replaced as a whole by loadSongs. It stays the initial empty list for playlist types that
     * loadSongs does not handle.
     */
    ArrayList<Song> songs = new ArrayList<>();
    MaterialIconView btnSearch;
    TextView playlistNameView;
    private long playlistId;
    FloatingActionButton fab;
    CoordinatorLayout rootLayout;
    /**
     * Left null when dragging is not enabled, so every use must pass the same condition first.
     */
    private ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);


        //Root layout
        rootLayout = (CoordinatorLayout) findViewById(R.id.root_layout);
        if(appState.coverDrawable != null)
            rootLayout.setBackground(appState.coverDrawable);
        else
            loadBackground(appState.placeholderArt);


        adapter = new SongQueueAdapter(this, this);
        recyclerView = (RecyclerView) findViewById(R.id.playlist_detail_recyclerview);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        //Scrollbar
        TouchScrollBar touchScrollBar = (TouchScrollBar) findViewById(R.id.touchScrollBar);
        touchScrollBar.a(new com.turingtechnologies.materialscrollbar.a(this), true);

        // Read once here. loadSongs uses this copy, not later changes to
        // appState.openedPlaylistId.
        playlistId = appState.openedPlaylistId;

        /**** Check if you need drag-drop behaviour ****/
        if(appState.playlistType == 3 || ! AppPreferences.getInstance(this).isShowAutoPlaylist()) {
            TabTouchCallback callback = new TabTouchCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
        }



        //Setup the views
        setupViews();


        //LOad asynchronously
        new LoadSongsTask().execute("");

    }

    private void setupViews(){


        //Playylist information
        playlistNameView = (TextView) findViewById(R.id.txtPlaylistName);
        // The name is read once from appState at creation and is not updated afterwards.
        playlistNameView.setText(appState.openedPlaylistName);


        //Button Back
        btnGoBack = (MaterialIconView) findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });

        //Button Search
        btnSearch = (MaterialIconView) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PlaylistDetailActivity.this, SearchLibraryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });


        //FAB button to shuffle and play
        fab = (FloatingActionButton) findViewById(R.id.fab);
        MaterialDrawableBuilder materialDrawable = MaterialDrawableBuilder.with(this)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                .d(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.white))
                .b(40);
        fab.setImageDrawable(materialDrawable.build());
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After a 300 ms delay, plays the adapter's ids in their current row order,
                // including any drag reorders, from index 0. It then starts playback and opens the
                // now-playing screen.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.playAll(PlaylistDetailActivity.this, adapter.getSongIds(), 0, -1L, MusicUtils.MediaType.NA, false);
                        PlaybackController.play();
                        MediaUtils.openNowPlaying(PlaylistDetailActivity.this);
                    }
                }, 300);
            }
        });
    }

    /**
     * With auto playlists shown, playlistType picks the source: 0 is SongQuery, 1 recent
     * songs, 2 top tracks, 3 this playlist. Any other type leaves songs as it was, which is the
     * initial empty list. With auto playlists hidden, the type is ignored.
     */
    private void loadSongs(){
        if(AppPreferences.getInstance(this).isShowAutoPlaylist()) {
            switch (appState.playlistType){
                case 0:
                    songs = SongQuery.loadSongs(this);
                    break;
                case 1:
                    // The new SongSource is not kept; the static getCursor() reads the source it set.
                    new SongSource(this, SongSource.SongSourceType.RecentSongs);
                    songs = MusicLoader.readSongs(SongSource.getCursor());
                    break;
                case 2:
                    // Same pattern as case 1, with the top-tracks source.
                    new SongSource(this, SongSource.SongSourceType.TopTracks);
                    songs = MusicLoader.readSongs(SongSource.getCursor());
                    break;
                case 3:
                    songs = PlaylistSongQuery.loadPlaylistSongs(this, playlistId);
                    break;
            }
        }
        else
            songs = PlaylistSongQuery.loadPlaylistSongs(this, playlistId);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Repeats the test from onCreate, so a drag is started only where touchHelper was
        // attached.
        if(appState.playlistType == 3 || ! AppPreferences.getInstance(this).isShowAutoPlaylist())
            touchHelper.startDrag(holder);
    }


    /*********** Background loading**********/

    private void loadBackground(String url) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.gradient_mainbackground )
                .build();
        // On success the image is blurred into the background. On failure the default background
        // is loaded, unless it was the one that failed; then the layout's own background stays.
        imageLoader.loadImage(url, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                if (!url.equals(appState.placeholderArt))
                    loadBackground(appState.placeholderArt);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                applyBlurredBackground(loadedImage);


            }
        });
    }

    public void applyBlurredBackground(Bitmap bitmap) {
        /*********** Blur opeation **********/
        BlurBackgroundTask blurBackgroundTask = new BlurBackgroundTask();
        blurBackgroundTask.execute(bitmap);

    }
    /**
     * Blurs the first bitmap passed on a background thread. An exception leaves the result null,
     * and applyBackground then keeps the current background.
     */
    private class BlurBackgroundTask extends AsyncTask<Bitmap, Integer, Drawable> {

        @Override
        protected void onPostExecute(Drawable drawable) {
            applyBackground(drawable);
        }

        @Override
        protected Drawable doInBackground(Bitmap... bitmap) {
            return blurBitmap(bitmap);

        }

        protected Drawable blurBitmap(Bitmap... bitmap) {
            Drawable drawable = null;
            try {
                drawable = ImageBlur.blurBitmap(bitmap[0], PlaylistDetailActivity.this, 6);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return drawable;
        }

        protected void applyBackground(Drawable drawable) {
            if (drawable != null) {
                rootLayout.setBackground(drawable);
            }
        }
    }

    /******* Loading the songs of the playlist******/

    private class LoadSongsTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPostExecute(String result) {
            onSongsLoaded(result);
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadSongsInBackground(strings);
        }

        protected String loadSongsInBackground(String... strings) {

            loadSongs();
            return "Executed";
        }

        protected void onSongsLoaded(String result) {
            adapter.setSongs(songs);
            adapter.notifyDataSetChanged();
        }
    }
}
