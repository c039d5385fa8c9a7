/*
 * Shows the genre list and the user's selection of genres. After a delay set by the player's
 * genreTab value, loadGenres checks storage read access on Android M and later. If access is
 * allowed, LoadGenresTask queries the genres on a worker thread into the genres field and passes
 * them to the adapter on the main thread. reloadData empties the list and queries again, or
 * restarts the app when the view was never built.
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
import android.widget.Toast;

import com.galrinix.musicplayer.Activity.SplashActivity;
import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.GenresAdapter;
import com.galrinix.musicplayer.loaders.GenreQuery;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.model.PlaybackState;
import com.galrinix.musicplayer.playback.Player;

import java.util.ArrayList;
import java.util.List;

public class GenreFragment extends Fragment {

    RecyclerView recyclerView;
    private AppPreferences preferences;
    public GenresAdapter adapter;
    public boolean refreshing = false;
    /**
     * Its items carry the selection flag that deselectAll resets; each load replaces the whole
     * list.
     */
    private List<PlaybackState> genres = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_genres, container, false);

        adapter = new GenresAdapter(getActivity());
        recyclerView = rootView.findViewById(R.id.fragment_mgenres_recyclerview);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // The delay is the genreTab value times 500 ms; for example, 1 gives 500 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadRunnable.run();
            }
        }, Player.getInstance().genreTab * 500);

        return rootView;
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                loadGenres();
            }
        }
    };

    public void deselectAll() {

        for (PlaybackState genre : genres) {
            genre.setSelected(false);
        }

        // The adapter refresh runs 500 ms after the flags are cleared.
        Handler handler = new Handler();

        Runnable updateAdapter = new Runnable() {
            @Override
            public void run() {
                adapter.setGenres(genres);
                adapter.notifyDataSetChanged();
            }
        };
        handler.postDelayed(updateAdapter,500);
    }

    private void loadGenres() {

        // From Android M on, storage access is a runtime permission, so it is checked before
        // querying; without it a toast is shown and nothing loads. Older versions grant it at
        // install time and query straight away.
        if (MusicUtils.isAtLeastM()) {

            if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new LoadGenresTask().execute("");
            } else {
                Toast.makeText(getContext(), getString(R.string.action_deni), Toast.LENGTH_LONG).show();
            }
        } else {
            new LoadGenresTask().execute("");
        }
    }

    public void reloadData() {
        // Clears in place the list the adapter holds, so the screen empties before the reload
        // finishes.
        genres.clear();
        // A null adapter means onCreateView never ran; in that case the app is relaunched through
        // the splash screen on a fresh task.
        if (adapter != null) {
            adapter.setGenres(genres);
            adapter.notifyDataSetChanged();

            if (getActivity() != null) {
                new LoadGenresTask().execute("");
            }
        } else {
            Player.getInstance().coverDrawable = null;
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            if (getActivity() != null) {
                getActivity().finish();
            }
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

    private class LoadGenresTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... data) {
            return loadInBackground(data);
        }

        /**
         * Runs on the worker thread. The string arguments and the result are not used, and a
         * detached fragment keeps its previous list.
         */
        protected String loadInBackground(String... data) {
            if (getActivity() != null) {
                genres = GenreQuery.loadGenres(getContext());
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        protected void onLoadFinished(String data) {
            // the adapter takes the new list on the main thread, with its notification
            adapter.setGenres(genres);
            adapter.notifyDataSetChanged();
        }
    }
}
