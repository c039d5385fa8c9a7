/*
 * Lists the songs of one artist, the one whose id the shared Player holds in openedArtistId.
 * onCreateView builds the RecyclerView with its adapter and scroll bar, then posts loadRunnable on
 * a Handler. That runnable starts LoadSongsTask, which reads the songs through ArtistSongLoader on
 * a worker thread and keeps them in the songs field. Back on the main thread, the task hands the
 * songs to the adapter. refreshSongs clears every song's selection and rebinds the same list
 * without loading again.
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
import com.galrinix.musicplayer.loaders.ArtistSongLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;
import com.turingtechnologies.materialscrollbar.a;

import java.util.ArrayList;

public class SongListFragment extends Fragment {

    private Player player;
    /**
     * Null until onCreateView runs; both refreshSongs and the task's onLoaded use it, so neither
     * may run before the view exists.
     */
    public SongAdapter adapter;
    private long artistId;
    private RecyclerView recyclerView;
    /**
     * Starts empty and is replaced whole by each load, so calling refreshSongs before the first
     * load binds an empty list.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = Player.getInstance();
        // The artist id is read only once, here. A later change to player.openedArtistId has no
        // effect until the fragment is created again.
        artistId = player.openedArtistId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_m_song, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_msong_recyclerView);
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SongAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        TouchScrollBar scrollBar = (TouchScrollBar) view.findViewById(R.id.touchScrollBar);
        a indicator = new a(getActivity());
        scrollBar.a(indicator, true);

        // Created on the main thread, so the posted runnables, and the AsyncTask they start, run
        // from the main thread.
        Handler handler = new Handler();
        // firstRun lives in the Player singleton, so only the first song list built in the process
        // waits 1000 ms. The flag is cleared before posting, so every later view waits 10 ms.
        if (player.firstRun) {
            player.firstRun = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadRunnable.run();
                }
            }, 1000);
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadRunnable.run();
                }
            }, 10);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The post runs later, when the fragment may already be detached; then no load starts.
            if (getActivity() != null) {
                new LoadSongsTask().execute("");
            }
        }
    };

    public void refreshSongs() {
        for (Song song: songs) {
            song.setSelected(false);
        }
        adapter.setSongs(songs);
        adapter.notifyDataSetChanged();
    }

    /**
     * The String result carries no data: the list travels through the outer songs field, written
     * in doInBackground and read in onPostExecute.
     */
    private class LoadSongsTask extends AsyncTask<String,String,String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchSongs(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoaded(result);
        }

        protected String fetchSongs(String... params) {
            // If the activity is gone by now, songs keeps its old list and onLoaded still binds
            // that.
            if (getActivity() != null) {
                songs = ArtistSongLoader.loadSongs(getActivity(), artistId);
            }

            return "Executed";
        }

        protected void onLoaded(String result) {
            adapter.setSongs(songs);
            // Drops pooled item views so rows for the new list are built fresh rather than taken
            // from the pool.
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
        }
    }
}
