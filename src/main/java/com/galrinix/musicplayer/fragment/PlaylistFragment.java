/*
 * Shows the playlists, optionally including automatic ones, and lets the user create a new
 * playlist. The button opens the create dialog; on Android M and later it first goes through a
 * storage-write permission check, whose answer comes back through onRequestPermissionsResult and
 * playlistCallback. Loading follows the same pattern as the other tabs: a delayed runnable starts
 * LoadPlaylistsTask, which queries on a worker thread into the playlists field and then hands the
 * list to the adapter on the main thread, updating playlistCount.
 */
package com.galrinix.musicplayer.fragment;

import android.Manifest;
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
import android.widget.Button;
import android.widget.Toast;

import com.galrinix.musicplayer.Activity.SplashActivity;
import com.galrinix.musicplayer.CustomUI.CreatePlaylistDialog;
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.PlaylistAdapter;
import com.galrinix.musicplayer.loaders.PlaylistQuery;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.permission.PermissionCallback;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.model.Playlist;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment {

    RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    public boolean refreshing = false;
    private List<Playlist> playlists = new ArrayList<>();
    /**
     * Size of the last loaded list; it is set only when a load finishes.
     */
    int playlistCount;
    Button createPlaylistButton;
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_playlist, container, false);

        createPlaylistButton = rootView.findViewById(R.id.btnCreateNewPlaylist);
        createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Android M the write permission is granted at install time, so the dialog
                // opens directly.
                if (MusicUtils.isAtLeastM()) {
                    createPlaylistWithPermission();
                } else {
                    assert getFragmentManager() != null;
                    // CREATE_PLAYLIST is the fragment tag the dialog is shown under.
                    CreatePlaylistDialog.newInstance().show
                            (getFragmentManager(), "CREATE_PLAYLIST");
                }
            }
        });

        adapter = new PlaylistAdapter(getActivity());

        recyclerView = rootView.findViewById(R.id.fragment_mplaylist_recyclerview);
        setupLayoutManager();

        recyclerView.setAdapter(adapter);

        TouchScrollBar scrollBar = rootView.findViewById(R.id.touchScrollBar);
        scrollBar.a(new com.turingtechnologies.materialscrollbar.a(getActivity()), true);

        // A fixed 2600 ms delay, not tied to a tab value as on the other tabs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadRunnable.run();
            }
        }, 2600);
        return rootView;
    }

    /**
     * Passed to PermissionHelper.requestPermission; one of its methods runs once the user answers
     * the permission prompt.
     */
    final PermissionCallback playlistCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            assert getFragmentManager() != null;
            CreatePlaylistDialog.newInstance().show
                    (getFragmentManager(), "CREATE_PLAYLIST");
        }

        @Override
        public void onPermissionDenied() {
            Toast.makeText(getActivity(),
                    getContext().getString(R.string.cannot_create_playlist),
                    Toast.LENGTH_SHORT).show();
        }
    };

    private void createPlaylistWithPermission() {
        // If write access is already held, the dialog opens at once; otherwise a request is sent
        // and playlistCallback decides what follows.
        if (PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            assert getFragmentManager() != null;
            CreatePlaylistDialog.newInstance().show
                    (getFragmentManager(), "CREATE_PLAYLIST");
        } else {
            PermissionHelper.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, playlistCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Passes the platform's answer to PermissionHelper, which was given playlistCallback when
        // the request was made.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the load if the fragment lost its activity during the delay.
            if (getActivity() != null) {
                new LoadPlaylistsTask().execute("");
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupLayoutManager() {
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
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

    public void reload() {

        // A new empty list replaces the field; the adapter is switched to it below so the screen
        // empties before the reload.
        playlists = new ArrayList<>();

        if (adapter == null) {
            // no adapter yet, so restart the app from the splash screen
            Player.getInstance().coverDrawable = null;
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        } else {
            adapter.setPlaylists(playlists);
            adapter.notifyDataSetChanged();
            if (getActivity() != null) {
                new LoadPlaylistsTask().execute("");
            }
        }
    }

    private class LoadPlaylistsTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... data) {
            return loadInBackground(data);
        }

        /**
         * Runs on the worker thread. The preference decides whether automatic playlists are
         * included, and a detached fragment keeps its previous list.
         */
        protected String loadInBackground(String... data) {
            if (getActivity() != null) {
                playlists = PlaylistQuery.loadPlaylists(getActivity(), AppPreferences.getInstance(getContext()).isShowAutoPlaylist());
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        protected void onLoadFinished(String data) {
            // Counted just before the list goes to the adapter, so it matches what the screen
            // shows.
            playlistCount = playlists.size();
            // the adapter takes the new list on the main thread, with its notification
            adapter.setPlaylists(playlists);
            adapter.notifyDataSetChanged();
        }
    }
}
