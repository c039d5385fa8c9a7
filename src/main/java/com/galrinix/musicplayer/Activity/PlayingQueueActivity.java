/*
 * Shows the playback queue as a draggable list over a blurred cover background and keeps the
 * highlighted row in step with playback. On a fresh start, onCreate wires the buttons, the
 * background, the adapter and the drag helper. After 300 ms, LoadQueueTask reads the queue off the
 * main thread, gives it to the adapter and scrolls the playing song to the top. onPlaybackEvent
 * then watches for song, position and repeat changes, finds the playing row with findCurrentIndex
 * and refreshes the adapter. The initialScrollPending flag keeps playback-driven scrolls off until
 * that first load has scrolled.
 */
package com.galrinix.musicplayer.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.SongQueueAdapter;
import com.galrinix.musicplayer.helpers.DragHelper;
import com.galrinix.musicplayer.helpers.TabTouchCallback;
import com.galrinix.musicplayer.loaders.PlaylistLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.helper.ImageBlur;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Implements DragHelper so that the adapter, which receives this activity twice in onCreate, can
 * start row drags through the shared ItemTouchHelper.
 */
public class PlayingQueueActivity extends BaseActivity implements DragHelper {


    MaterialIconView btnGoBack;
    MaterialIconView btnSearch;
    MaterialIconView btnAddAllToPlaylist;
    SongQueueAdapter queueAdapter;
    /**
     * Replaced as a whole by loadQueue and by findCurrentIndex, which copies the adapter's list
     * into it. The add-all button passes whatever list this holds at click time.
     */
    List<Song> queueSongs = new ArrayList<>();
    /**
     * Row index the adapter last highlighted. It is compared with the controller's queue position
     * to detect moves, and it is the fallback answer of findCurrentIndex when no row matches.
     */
    private int currentPosition;
    RecyclerView queueRecyclerView;
    private ItemTouchHelper touchHelper;
    /**
     * Only the scroll posted by onQueueLoaded clears this. If the queue loads empty or the
     * position is out of range, it stays true and onPlaybackEvent does no auto-scrolling.
     */
    boolean initialScrollPending = true;
    LinearLayout rootLayout;
    /**
     * Last repeat setting seen. A change refreshes the adapter so the rows redraw.
     */
    boolean repeatEnabled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any recreation with saved state is abandoned. No layout is set, and this instance
        // finishes right after starting SplashActivity with the new-task and clear-top flags.
        if(savedInstanceState != null){
            //Restart to Splash screen
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {

            setContentView(R.layout.activity_playing_queue);

            setupButtons();

            //Root layout
            rootLayout = (LinearLayout) findViewById(R.id.root_layout);
            // A background drawable already held in appState is reused. Otherwise the image at
            // placeholderArt is loaded and blurred asynchronously.
            if(appState.coverDrawable != null)
                rootLayout.setBackground(appState.coverDrawable);
            else
                loadBackground(appState.placeholderArt);

            queueAdapter = new SongQueueAdapter(this, this);
            queueRecyclerView = (RecyclerView) findViewById(R.id.playing_queue_recyclerview);
            queueRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            queueRecyclerView.setAdapter(queueAdapter);

            // The callback gets the adapter, so drag gestures on rows act on its list. The helper
            // is kept in a field so that onStartDrag can start drags by hand.
            TabTouchCallback callback = new TabTouchCallback(queueAdapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(queueRecyclerView);

            // Seeded before the list loads, so the first findCurrentIndex has a fallback and
            // onPlaybackEvent sees no change while the controller's position stays the same.
            currentPosition = PlaybackController.getQueuePosition();

            //Scrollbar
            TouchScrollBar touchScrollBar = (TouchScrollBar) findViewById(R.id.touchScrollBar);
            touchScrollBar.a(new com.turingtechnologies.materialscrollbar.a(this), true);

            //Load the data
            Handler handler = new Handler();
            // The load starts 300 ms after onCreate and runs as an AsyncTask. The empty string
            // argument is ignored by LoadQueueTask.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new LoadQueueTask().execute("");
                }
            }, 300);

            loadAd();
        }
    }

    /**
     * Requests an ad with default builder settings into the layout's ad view. A failed load sets
     * the view to GONE so it takes no space.
     */
    public void loadAd(){
        final AdView adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void a() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                adView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
        adView.loadAd(adRequest);

    }



    /**
     * Runs on each playback event. A new song id or a moved queue position refreshes the
     * highlight. A repeat change refreshes as well, so one event can refresh the adapter twice.
     */
    @Override
    protected void onPlaybackEvent(){
        // Either test alone is enough. The same song can sit at several rows, so a position change
        // with an unchanged id still needs a new highlight.
        if(appState.currentSongId != PlaybackController.getCurrentAudioId() || PlaybackController.getQueuePosition() != currentPosition){
            appState.currentSongId = PlaybackController.getCurrentAudioId();
            // The highlight comes from searching the list, not straight from the controller. For
            // example, a song with only one row is highlighted there even if the controller
            // reports another position.
            currentPosition = findCurrentIndex(appState.currentSongId);
            queueAdapter.refresh(currentPosition);

            // Auto-scrolls only when the playback state is 1. skipQueueScroll is reset here,
            // so one set flag skips exactly one such scroll.
            if(PlaybackController.getPlaybackState() == 1) {
                // The scroll runs 600 ms later and reads the controller's position at that time,
                // not currentPosition, putting that row at the top with offset 0.
                if (queueRecyclerView != null && !appState.skipQueueScroll && !initialScrollPending) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) queueRecyclerView.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(PlaybackController.getQueuePosition(), 0);
                        }
                    }, 600);
                }
                appState.skipQueueScroll = false;
            }
        }

        /**********Update repeat icon, if any********/
        if(repeatEnabled != PlaybackController.isRepeatEnabled()){
            repeatEnabled = PlaybackController.isRepeatEnabled();
            queueAdapter.refresh(currentPosition);
        }
    }

    /**
     * Back closes the screen with a slide-down exit. Search opens the library search with no
     * transition. Add-all offers every song in queueSongs to the playlist dialog.
     */
    private void setupButtons(){
        btnGoBack = (MaterialIconView) findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });

        btnSearch = (MaterialIconView) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PlayingQueueActivity.this, SearchLibraryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        btnAddAllToPlaylist = (MaterialIconView) findViewById(R.id.btnAddAllSongToPlaylist);
        btnAddAllToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before LoadQueueTask finishes, this is still the initial empty list, so the
                // dialog gets no songs.
                if (queueSongs != null) {

                    AddToPlaylistDialog addToPlaylistDialog = AddToPlaylistDialog.newInstance(queueSongs);
                    addToPlaylistDialog.show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Syncs queueSongs from the adapter, then finds the row of the song with this id. With one
     * match, that row wins. With several, the row at the controller's position wins if it holds
     * the id; otherwise the last match wins. With none, the old currentPosition is kept. Example:
     * ids [5,7,5] and id 5 give 0 when the queue position is 0, and 2 when it is 1.
     */
    private int findCurrentIndex(long id) {
        int idx = currentPosition;
        if (queueAdapter != null && queueAdapter.getSongs() != null) {
            queueSongs = queueAdapter.getSongs();
        }
        int matches = 0;
        if (queueSongs != null) {
            for (int i = 0; i < queueSongs.size(); i++) {
                if (queueSongs.get(i).getId() == id) {
                    matches++;
                    idx = i;
                }
            }
        }
        if (matches > 1) {
            for (int i = 0; i < queueSongs.size(); i++) {
                if (queueSongs.get(i).getId() == id && i == PlaybackController.getQueuePosition()) {
                    idx = i;
                }
            }
        }
        return idx;
    }

    /**
     * Runs on LoadQueueTask's background thread. The adapter gets the list only later, with its
     * notification, in onPostExecute on the main thread.
     */
    private void loadQueue() {
        queueSongs = PlaylistLoader.loadQueueSongs(this);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // touchHelper is set only on the fresh-start path of onCreate, the only path that builds
        // the list.
        touchHelper.startDrag(holder);
    }


    /*********** Background loading**********/

    private void loadBackground(String url) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Loaded images are cached in memory, so a repeated load of the same url can be served
        // without fetching it again.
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

    /**
     * Each call makes a new BlurBackgroundTask, because an AsyncTask instance can be executed only
     * once.
     */
    public void applyBlurredBackground(Bitmap bitmap) {
        /*********** Blur opeation **********/
        BlurBackgroundTask blurBackgroundTask = new BlurBackgroundTask();
        blurBackgroundTask.execute(bitmap);

    }
    @SuppressLint("StaticFieldLeak")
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
                // Any exception from the blur leaves the drawable null, and applyBackground
                // then keeps the current background.
                drawable = ImageBlur.blurBitmap(bitmap[0], PlayingQueueActivity.this, 6);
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

    @SuppressLint("StaticFieldLeak")
    private class LoadQueueTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPostExecute(String result) {
            onQueueLoaded(result);
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadQueueData(strings);
        }

        protected String loadQueueData(String... strings) {

            loadQueue();
            return "Executed";
        }

        protected void onQueueLoaded(String result) {
            queueAdapter.setSongs(queueSongs);
            queueAdapter.notifyDataSetChanged();

            //Scroll current item to top of playlist
            if (queueSongs.size() != 0 && PlaybackController.getQueuePosition() >= 0 && PlaybackController.getQueuePosition() < queueSongs.size()) {
                Handler handler = new Handler();
                // The scroll runs 200 ms after the data change, and initialScrollPending clears
                // only once it has run.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) queueRecyclerView.getLayoutManager();
                        layoutManager.scrollToPositionWithOffset(PlaybackController.getQueuePosition(), 0);
                        initialScrollPending = false;
                    }
                }, 200);
            }
        }
    }
}
