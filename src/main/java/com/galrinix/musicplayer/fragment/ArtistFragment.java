/*
 * Shows the artists returned by ArtistLoader, typed as Album objects and drawn by AlbumAdapter, as
 * a list or three-column grid chosen by the album-grid preference. onCreateView builds the view
 * and posts the first load after a delay taken from Player's albumTab, and loadData starts the
 * same load at once. LoadArtistsTask queries in the background, stores the result in the artists
 * field and hands it to the adapter on the main thread. refreshList empties the shown list, or
 * sends the app back to SplashActivity when no adapter exists yet.
 */
package com.galrinix.musicplayer.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrinix.musicplayer.Activity.SplashActivity;
import com.galrinix.musicplayer.CustomUI.WrapContentGridLayoutManager;
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.AlbumAdapter;
import com.galrinix.musicplayer.loaders.ArtistLoader;
import com.galrinix.musicplayer.model.Album;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment extends Fragment {

    public AlbumAdapter adapter;
    public boolean refreshing = false;
    Player appState;
    /**
     * Artist rows are held as Album objects so that the same AlbumAdapter used for albums can draw
     * them.
     */
    private List<com.galrinix.musicplayer.model.Album> artists;
    private AppPreferences preferences;
    private boolean useGrid;
    private RecyclerView recyclerView;
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null)
                new LoadArtistsTask().execute("");
        }
    };

    public ArtistFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance(getActivity());
        // Reads the album-grid preference, the same one the album list uses, once at creation.
        useGrid = preferences.isAlbumGrid();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_album, container, false);
        appState = Player.getInstance();
        adapter = new AlbumAdapter(getActivity());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_malbum_recyclerview);
        recyclerView.setAdapter(adapter);
        setupLayoutManager();
        TouchScrollBar scrollBar = (TouchScrollBar)rootView.findViewById(R.id.touchScrollBar);
        scrollBar.a(new com.turingtechnologies.materialscrollbar.a(getActivity()), true);
        // The first load waits albumTab * 500 ms. For example, a value of 2 gives 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRunnable.run();
            }
        }, Player.getInstance().albumTab * 500);

        return rootView;
    }

    /**
     * With an adapter, it shows a fresh empty list and redraws; nothing is queried again. Before
     * onCreateView has made an adapter, it clears Player's coverDrawable, starts SplashActivity
     * and finishes the current activity.
     */
    public void refreshList() {

        artists = new ArrayList<>();
        if (adapter != null) {
            adapter.setAlbums(artists);
            adapter.notifyDataSetChanged();

        } else {
            Player.getInstance().coverDrawable = null;
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            // NEW_TASK with CLEAR_TASK removes the activities of the existing task before the
            // splash screen starts, so Back cannot return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * The selection flags are cleared at once, but the adapter is given the list again and redrawn
     * only 500 ms later, on the main thread that created the Handler.
     */
    public void deselectAll() {
        for (Album album : artists) {
            album.setSelected(false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setAlbums(artists);
                adapter.notifyDataSetChanged();
            }
        }, 500);
    }

    private void setupLayoutManager() {
        if (useGrid) {
            recyclerView.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), 3));
        } else {
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        }
    }

    /**
     * Starts the same task as loadRunnable but with no delay, and only while the fragment is
     * attached.
     */
    public void loadData() {
        if (getActivity() != null)
            new LoadArtistsTask().execute("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private class LoadArtistsTask extends AsyncTask<String, Void, String> {

        public LoadArtistsTask() {
        }

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            return fetchArtists(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // after all completed
            onLoaded(result);
        }

        /**
         * Runs off the main thread. The adapter data is swapped and the view notified in
         * onPostExecute.
         */
        protected String fetchArtists(String... params) {

            // When detached, artists keeps its previous value and onLoaded shows that value again.
            if (getActivity() != null) {

                artists = ArtistLoader.loadArtists(getActivity());
            }

            return "Executed";
        }

        /**
         * Runs on the main thread after the query, replacing the adapter's data with the newly
         * loaded list and redrawing all rows.
         */
        protected void onLoaded(String resultCode) {
            adapter.setAlbums(artists);
            adapter.notifyDataSetChanged();
        }
    }
}
