/*
 * Shows every song found by MusicLoader as a vertical list, and on each load also fills Player's
 * shared song list and folder key counts. onCreateView sets up the RecyclerView and posts the
 * first load after songTab * 500 ms, while loadData starts a load at once. LoadSongsTask reads the
 * songs in the background, updates the songs field and Player's state there, then passes the list
 * to the adapter on the main thread. refreshList clears the selection flags and rebinds the list
 * after a delay.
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

import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.SongAdapter;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;

public class SongFragment extends Fragment {

    public SongAdapter adapter;
    private Player appState;
    /**
     * Starts as an empty list so refreshList has a list to work on before the first load finishes.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private RecyclerView recyclerView;

    Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null)
                new LoadSongsTask().execute("");
        }
    };

    public SongFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_song, container, false);
        appState = Player.getInstance();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_msong_recyclerView);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new SongAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        TouchScrollBar scrollBar = (TouchScrollBar) rootView.findViewById(R.id.touchScrollBar);
        scrollBar.a(new com.turingtechnologies.materialscrollbar.a(getActivity()), true);
        // The first load waits songTab * 500 ms. With 0 it runs right after this view is set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRunnable.run();
            }
        }, Player.getInstance().songTab * 500);

        return rootView;
    }

    /**
     * Clears the selection flags in place at once; rebinding the adapter and redrawing wait 500
     * ms.
     */
    public void refreshList() {

        for (Song song : songs) {
            song.setSelected(false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setSongs(songs);
                adapter.notifyDataSetChanged();
            }
        }, 500);

    }

    /**
     * Unlike loadRunnable, it does not check attachment before starting; fetchSongs still checks
     * getActivity before querying.
     */
    public void loadData() {
        new LoadSongsTask().execute("");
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

    private class LoadSongsTask extends AsyncTask<String, Void, String> {

        public LoadSongsTask() {
        }

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            return fetchSongs(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoaded(result);
        }

        protected String fetchSongs(String... params) {

            if (getActivity() != null) {

                songs = MusicLoader.loadSongs(getActivity());
                // Player now refers to this same list object, so selection flags changed through
                // the fragment are also seen through Player.
                appState.songs = songs;
                // Clearing first makes each load start keyCounts from empty. recordKey is then
                // called once per song with its folder name and path, so a folder holding three
                // songs is passed three times.
                appState.keyCounts.clear();

                for (int x = 0; x < songs.size(); x++) {
                    appState.recordKey(songs.get(x).getFolderName(), songs.get(x).getFolderPath());
                }
            }
            return "Executed";
        }

        protected void onLoaded(String resultCode) {
            // do UI work here
            if (adapter != null) {
                adapter.setSongs(songs);
                // Clearing the recycled view pool makes the list build new row views instead of
                // reusing cached ones after the data is replaced.
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            }
        }
    }


}
