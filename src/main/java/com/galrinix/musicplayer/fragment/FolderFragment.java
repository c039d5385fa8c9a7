/*
 * Lists the music folders found on the device, with a song count for each, sorted by the order
 * saved in preferences. After a tab-dependent delay, LoadFoldersTask scans songs on a worker
 * thread, stores them in the shared Player instance and rebuilds its keyCounts by recording each
 * song's folder name and path. Back on the main thread, sortFolders picks up those keyCounts and
 * the adapter is refreshed. The folders field may be the very keyCounts list owned by Player, so
 * clearing or sorting it here also changes Player's state.
 */
package com.galrinix.musicplayer.fragment;

import android.annotation.SuppressLint;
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
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.FolderAdapter;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.model.KeyCount;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderFragment extends Fragment {

    RecyclerView recyclerView;
    public FolderAdapter adapter;
    /**
     * Starts as a private empty list. After a load it is either Player's keyCounts list itself or
     * a sorted copy of it.
     */
    private List<KeyCount> folders = new ArrayList<>();
    private Player appState;
    /**
     * Songs from the latest scan; they are copied into Player only when the scan found at least
     * one.
     */
    private ArrayList<Song> scannedSongs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_folder, container, false);

        appState = Player.getInstance();
        recyclerView = rootView.findViewById(R.id.fragment_mfolder_recyclerview);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new FolderAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Waits the folderTab value times 500 ms before the first load; for example, 3 gives 1500
        // ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadRunnable.run();
            }
        }, Player.getInstance().folderTab  * 500);

        return rootView;
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                new LoadFoldersTask().execute("");
            }
        }
    };

    public void deselectAll() {

        // The selection flags change now; the adapter only sees them after the 500 ms post below.
        for (KeyCount folder : folders) {
            folder.setSelected(false);
        }

        Handler handler = new Handler();

        Runnable updateAdapter = new Runnable() {
            @Override
            public void run() {
                adapter.setFolders(folders);
                adapter.notifyDataSetChanged();
            }
        };
        handler.postDelayed(updateAdapter,500);
    }

    public void reloadData() {

        // When folders is Player's keyCounts list, this also empties that shared list until the
        // new load rebuilds it.
        folders.clear();

        // The adapter is only null before onCreateView has run. In that case the app is restarted
        // from the splash screen on a cleared task, with the cover drawable reset.
        if (adapter != null) {
            adapter.setFolders(folders);
            adapter.notifyDataSetChanged();

            if (getActivity() != null) {
                new LoadFoldersTask().execute("");
            }
        } else {
            Player.getInstance().coverDrawable = null;
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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

    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu( menu );
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadFoldersTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... data) {
            return loadInBackground(data);
        }

        protected String loadInBackground(String... data) {

            if (getActivity() != null) {

                // Runs on the worker thread.
                scannedSongs = MusicLoader.loadSongs(getActivity());

                // An empty scan leaves the previously stored songs in place, so the folders are
                // built from them instead of going blank.
                if (scannedSongs.size() > 0) {
                    appState.songs = scannedSongs;
                }

                // keyCounts is cleared and rebuilt from the stored songs, with one recordKey call
                // per song; with no songs at all, the old counts are kept.
                if (appState.songs.size() > 0) {
                    appState.keyCounts.clear();

                    for (int i = 0; i < appState.songs.size(); i++) {
                        appState.recordKey(appState.songs.get(i).getFolderName(), appState.songs.get(i).getFolderPath());
                    }
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        /**
         * Runs on the main thread; sortFolders points folders at the new counts before the adapter
         * gets them.
         */
        protected void onLoadFinished(String data) {
            sortFolders();
            adapter.setFolders(folders);
            adapter.notifyDataSetChanged();
        }
    }

    private void sortFolders() {
        // With no counts, folders keeps what it held, for example the empty list left by
        // reloadData.
        if (appState.keyCounts.size() > 0) {
            folders = appState.keyCounts;
            int sortOrder = AppPreferences.getInstance(getContext()).getFolderSortOrder();

            // 1 sorts by name ascending, 2 by name descending and 3 by count. Any other value
            // leaves keyCounts in the order recordKey built it, and folders stays that same shared
            // list.
            switch(sortOrder) {
                case 1:
                    folders = sortByName(folders);
                    break;
                case 2:
                    folders = sortByNameDescending(folders);
                    break;
                case 3:
                    folders = sortByCount();
                    break;
            }
        }
    }

    /**
     * Sorts strings made of the name, an underscore and the key, compared ignoring case, then
     * rebuilds the list by scanning folders for each sorted string, so the work grows with the
     * square of the folder count. For example, jazz_k1 comes before Rock_k2 because j sorts before
     * r once case is ignored. The result is a new list, and the input order is left untouched.
     */
    private List<KeyCount> sortByName(List<KeyCount> folders) {
        // create a new list
        List<KeyCount> ret = new ArrayList<>();
        // create array list of strings
        ArrayList<String> sortKeys = new ArrayList<>();
        // add all the names from the folder (with key attached)
        for (int i = 0; i < folders.size(); i++) {
            sortKeys.add(folders.get(i).getName()+"_"+folders.get(i).getKey());
        }

        Collections.sort(sortKeys, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStrings((String) o1, (String) o2);
            }

            public int compareStrings(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        for (int i = 0; i < sortKeys.size(); i++) {
            for (KeyCount k : folders) {
                if (sortKeys.get(i).equals(k.getName()+"_"+k.getKey())) {
                    ret.add(k);
                }
            }
        }

        return ret;
    }

    /**
     * Reverses the ascending result, so folders that share a name also come out in reverse order.
     */
    private List<KeyCount> sortByNameDescending(List<KeyCount> folders) {
        List<KeyCount> ret = sortByName(folders);
        Collections.reverse(ret);
        return ret;
    }

    // bubble sort, highest count first
    private List<KeyCount> sortByCount() {
        // Sorts in place the list held in folders, which is Player's keyCounts, rather than a
        // copy.
        List<KeyCount> data = folders;
        boolean swapped = true;
        int j = 0;
        while (swapped) {
            swapped = false;
            // After pass j, the last j slots hold the smallest counts, so each pass stops one slot
            // sooner. For counts [1, 3, 2], pass 1 swaps twice to give [3, 2, 1], and pass 2 makes
            // no swap and ends the loop. An empty list makes the bound -1, so the first pass does
            // nothing and the loop stops.
            j++;
            for (int i = 0; i < data.size() - j; i++) {
                // The strict less-than leaves folders with equal counts in their existing order.
                if(data.get(i).getCount() < data.get(i+1).getCount()) {
                    Collections.swap(data, i, i + 1);
                    swapped = true;
                }
            }
        }
        return data;
    }
}
