/*
 * Shows the albums of one artist, the one whose id is held in the shared Player singleton, as a
 * list or a three-column grid. onCreateView builds the RecyclerView and its adapter, then posts
 * loadRunnable to the main thread. loadRunnable starts LoadAlbumsTask, which queries the albums
 * off the main thread and passes them to the adapter when it finishes. The albums field is shared
 * by the background query, the adapter update, reload and deselectAll.
 */
package com.galrinix.musicplayer.fragment;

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

import com.galrinix.musicplayer.CustomUI.WrapContentGridLayoutManager;
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.AlbumAdapter;
import com.galrinix.musicplayer.loaders.AlbumQuery;
import com.galrinix.musicplayer.model.Album;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.helper.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends Fragment {
    public AlbumAdapter adapter;
    Player appState;
    public boolean refreshing = false;
    /**
     * Replaced as a whole by each load and by reload; deselectAll changes the objects in it in
     * place.
     */
    private List<Album> albums;
    private AppPreferences preferences;
    private boolean useGrid;
    private RecyclerView recyclerView;
    /**
     * Starts a load only while the fragment is attached, because the query uses the activity as
     * its context.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null)
                new LoadAlbumsTask().execute("");
        }
    };

    public AlbumFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance(getActivity());
        // The layout choice is read once here, so a changed preference takes effect only when the
        // fragment is created again.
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

        // Even with a delay of 0, the load runs in a later main-thread message, after onCreateView
        // has returned the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRunnable.run();
            }
        }, 0);

        return rootView;
    }

    private void setupLayoutManager() {
        if (useGrid) {
            // A grid of 3 columns; the list branch below lays rows out vertically, top to bottom.
            recyclerView.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), 3));
        } else {
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        }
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

    /**
     * Empties what is shown without querying again; the list stays empty until another
     * LoadAlbumsTask fills it.
     */
    public void reload() {
        albums = new ArrayList<>();
        adapter.setAlbums(albums);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the selection flag on each album object the adapter already holds, then redraws every
     * row so no item shows as selected.
     */
    public void deselectAll() {
        for (Album album : albums) {
            album.setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    private class LoadAlbumsTask extends AsyncTask<String, Void, String> {

        public LoadAlbumsTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            return fetchAlbums(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // after all completed
            onLoaded(result);
        }

        /**
         * Runs on the background thread. The adapter gets the albums only later, in onPostExecute.
         * Albums are limited by Player's openedArtistId.
         */
        protected String fetchAlbums(String... params) {

            // If the fragment was detached while the task ran, albums keeps its earlier value, and
            // onLoaded shows that value again.
            if (getActivity() != null) {

                albums = AlbumQuery.loadAlbums(getActivity(), Player.getInstance().openedArtistId);
            }

            // The result string is only passed on to onLoaded, which does not read it.
            return "Executed";
        }

        /**
         * Runs on the main thread, so the data swap and the view refresh happen here.
         */
        protected void onLoaded(String resultCode) {
            adapter.setAlbums(albums);
            adapter.notifyDataSetChanged();
        }
    }
}
