/*
 * Shows the device's artists in a list or a two-column grid and tracks which ones the user has
 * selected. onCreate reads the grid preference, and onCreateView builds the adapter and layout
 * manager and schedules a first load after a delay. LoadArtistsTask then fills the shared artists
 * field on a worker thread and hands it to the adapter on the main thread. The selection methods
 * all read that same artists field, so they reflect whatever list the last load or reset put
 * there.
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
import com.galrinix.musicplayer.adapter.ArtistAdapter;
import com.galrinix.musicplayer.loaders.ArtistLoader2;
import com.galrinix.musicplayer.loaders.ArtistSongLoader;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.model.Track;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment2 extends Fragment {

    private RecyclerView recyclerView;
    public ArtistAdapter adapter;
    private AppPreferences preferences;
    /**
     * Read once in onCreate and applied by setupLayoutManager when the view is built, so a changed
     * preference only shows once the fragment is created again.
     */
    private boolean gridMode;
    public boolean refreshing = false;
    /**
     * Holds the list last given to the adapter; the load, reset and selection code all share this
     * one reference.
     */
    List<Track> artists = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance(getActivity());
        gridMode = preferences.isArtistGrid();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_artist, container, false);
        adapter = new ArtistAdapter(getActivity());

        recyclerView = rootView.findViewById(R.id.fragment_martist_recyclerview);
        setupLayoutManager();

        recyclerView.setAdapter(adapter);

        TouchScrollBar scrollBar = rootView.findViewById(R.id.touchScrollBar);
        scrollBar.a(new com.turingtechnologies.materialscrollbar.a(getActivity()), true);

        // The Handler posts to the thread that creates it, here the main thread. The delay is the
        // artistTab value times 500 ms, so a value of 2 waits 1000 ms and a value of 0 starts the
        // load at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadRunnable.run();
            }
        }, Player.getInstance().artistTab  * 500);

        return rootView;
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The fragment may be detached by the time the delay ends; with no activity there is
            // no context for the loader, so no task is started.
            if (getActivity() != null) {
                new LoadArtistsTask().execute("");
            }
        }
    };

    private void setupLayoutManager() {
        if (gridMode) {
            // Two columns per row in grid mode.
            recyclerView.setLayoutManager(new WrapContentGridLayoutManager(getActivity(), 2));
        } else {
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(),
                    LinearLayoutManager.VERTICAL,
                    false));
        }
    }

    public void reload() {
        // Empties in place the list object the adapter already holds, so the screen goes blank
        // before the new load finishes.
        artists.clear();
        adapter.setArtists(artists);
        adapter.notifyDataSetChanged();

        if (getActivity() != null) {
            new LoadArtistsTask().execute("");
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

    private class LoadArtistsTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... data) {
            return loadInBackground(data);
        }

        /**
         * Runs on the worker thread. The passed strings and the returned text are not used. If the
         * fragment has lost its activity, the field keeps its previous list, and onPostExecute
         * shows that list again.
         */
        protected String loadInBackground(String... data) {
            if (getActivity() != null) {
                artists = ArtistLoader2.loadArtists(getActivity());
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        protected void onLoadFinished(String data) {
            // the adapter takes the new list on the main thread, with its notification
            adapter.setArtists(artists);
            adapter.notifyDataSetChanged();
        }
    }

    public void clearArtists() {
        // Unlike reload, this swaps in a fresh list instead of clearing the old object, and it
        // starts no new load.
        artists = new ArrayList<>();
        adapter.setArtists(artists);
        adapter.notifyDataSetChanged();
    }
    public void deselectAll() {

        // The flags are cleared at once, but the adapter is only refreshed 500 ms later, on a
        // Handler of the calling thread.
        for (Track artist : artists) {
            artist.setSelected(false);
        }

        Handler handler = new Handler();

        Runnable updateAdapter = new Runnable() {
            @Override
            public void run() {
                adapter.setArtists(artists);
                adapter.notifyDataSetChanged();
            }
        };
        handler.postDelayed(updateAdapter,500);
    }

    public int countSelected() {
        int count = 0;
        for (Track artist : artists) {
            if (artist.isSelected()) {
                count = count + 1;
            }
        }
        return count;
    }

    /**
     * Keeps the order of the artists list.
     */
    public List<Track> getSelectedArtists() {
        List<Track> selectedArtists = new ArrayList<>();
        for (Track artist : artists) {
            if (artist.isSelected()) {
                selectedArtists.add(artist);
            }
        }
        return selectedArtists;
    }

    /**
     * Calls the song loader once for each selected artist on the calling thread and appends the
     * results in artist order; with no selection the list is empty.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        List<Track> selectedArtists = getSelectedArtists();

        for (Track artist : selectedArtists) {
            for (Song song : ArtistSongLoader.loadSongs(getActivity(), artist.getId())) {
                songs.add(song);
            }
        }
        return songs;
    }

    /**
     * Copies the song ids into an array in the same order; for example, two songs with ids 7 and 9
     * give {7, 9}, and an empty selection gives a zero-length array.
     */
    public long[] getSelectedSongIds() {
        List<Song> songs = getSelectedSongs();
        if (songs.size() == 0) {
            return new long[0];
        } else {
            long[] ret = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                ret[i] = songs.get(i).getId();
            }
            return ret;
        }
    }
}
