/*
 * Searches the music library as the user types and lists matching songs, albums and artists under
 * section headings. A changed query cancels the pending SearchTask and starts a new one on a
 * single-thread executor, so searches run one after another. A blank query clears the list instead
 * of searching. On Android M and later, the storage read permission is checked, or requested,
 * before searching. A polling runnable repeats the search when appState.libraryChanged is set, and
 * onDestroy stops the polling, the task and the executor.
 */
package com.galrinix.musicplayer.Activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapter.SearchResultsAdapter;
import com.galrinix.musicplayer.loaders.ArtistLoader;
import com.galrinix.musicplayer.loaders.ArtistLoader2;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.model.Album;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.model.Track;
import com.galrinix.musicplayer.permission.PermissionCallback;
import com.galrinix.musicplayer.permission.PermissionHelper;
import com.galrinix.musicplayer.search.SearchQueryStore;
import com.galrinix.musicplayer.helper.MusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchLibraryActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnTouchListener {

    private SearchView searchView;
    private InputMethodManager imm;
    private String query;
    private RecyclerView resultsRecyclerView;
    private SearchResultsAdapter resultsAdapter;
    /**
     * With a single thread, a new search waits behind one that is still running. The old one only
     * stops early at its isCancelled checks.
     */
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set when a search starts. It is cleared when a search finishes or is replaced, so null means
     * no search is pending.
     */
    private AsyncTask searchTask = null;
    private List<Object> results = Collections.emptyList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_library);

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        resultsRecyclerView = (RecyclerView) findViewById(R.id.search_library_recyclerview);
        resultsRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultsAdapter = new SearchResultsAdapter(this);
        resultsRecyclerView.setAdapter(resultsAdapter);
        // Any touch on the results list hides the keyboard through onTouch.
        resultsRecyclerView.setOnTouchListener(this);

        // Checks appState.libraryChanged every 100 ms until onDestroy. When it is set, the flag is
        // reset and the current query is searched again.
        resultsRecyclerView.postDelayed(refreshRunnable, 100);
    }

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(appState.libraryChanged){
                appState.libraryChanged = false;
                // With no query yet, the flag is still consumed and nothing is searched.
                if(query != null) {
                    results.clear();
                    resultsAdapter.setItems(results);
                    resultsAdapter.notifyDataSetChanged();
                    startSearch();
                }
            }
            // Reposts itself on every run, so polling continues until onDestroy removes it.
            resultsRecyclerView.postDelayed(refreshRunnable, 100);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_library, menu);
        final MenuItem menuSearch = menu.findItem(R.id.menu_search);
        searchView = (SearchView)menuSearch.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_library));
        searchView.setIconifiedByDefault(false);
        // Both calls keep the search field expanded instead of collapsing to an icon.
        searchView.setIconified(false);

        // Collapsing the search action closes the whole activity. Expanding is always allowed.
        menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        // Expanded right away, so the search field is open as soon as the screen shows.
        menu.findItem(R.id.menu_search).expandActionView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses the change path, which skips an unchanged query, then hides the keyboard and stores
     * the query.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        onQueryTextChange(s);
        hideKeyboardAndClearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // An unchanged string returns early. For example, submitting "rock" right after typing it
        // starts no second search.
        if(s.equals(query)) return true;
        if(searchTask != null) {
            // With cancel(false), a running lookup is not interrupted, but isCancelled turns true.
            // AsyncTask then skips onPostExecute, so the old results are never shown.
            searchTask.cancel(false);
            searchTask = null;
        }
        query = s;
        // A blank query such as three spaces clears the list without searching, while query keeps
        // the raw string.
        if(query.trim().equals("")) {
            results.clear();
            resultsAdapter.setItems(results);
            resultsAdapter.notifyDataSetChanged();
        }
        else {
            startSearch();
        }
        return true;
    }

    /**
     * Runtime permissions apply only from M on, so on older versions the search starts directly.
     */
    private void startSearch() {
        if(MusicUtils.isAtLeastM())
            searchWithPermissionCheck();
        else
            searchTask = new SearchTask().executeOnExecutor(searchExecutor, query);
    }

    private void searchWithPermissionCheck() {
        if(PermissionHelper.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            searchTask = new SearchTask().executeOnExecutor(searchExecutor, query);
        } else {
            // When permission is granted, permissionCallback starts the search. On denial nothing
            // happens, and the list keeps whatever it showed.
            PermissionHelper.requestPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
        }
    }

    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            // Uses query as it is when the grant arrives, which may be newer than when the request
            // was made.
            searchTask = new SearchTask().executeOnExecutor(searchExecutor, query);
        }

        @Override
        public void onPermissionDenied() {
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to PermissionHelper, which received permissionCallback in requestPermission.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyboardAndClearFocus();
        return false; // allows touching list item
    }

    private class SearchTask extends AsyncTask<String, Void, ArrayList<Object>> {
        @Override
        protected ArrayList<Object> doInBackground(String... strings) {
            return searchLibrary(strings);
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            onSearchFinished(result);
        }

        protected ArrayList<Object> searchLibrary(String[] queries) {
            // The capacity is 27: three headings plus the limits of 10, 7 and 7 passed to the
            // lookups below.
            ArrayList<Object> ret = new ArrayList<>(27);
            List<Song> libSongs = MusicLoader.searchSongs(SearchLibraryActivity.this, queries[0], 10);
            // A section gets its heading string only when it has items, so the list mixes String
            // headings with Song, Album and Track rows.
            if (!libSongs.isEmpty()) {
                ret.add(getString(R.string.songs));
                ret.addAll(libSongs);
            }
            // The checks between lookups end a superseded search early. Its null result is never
            // delivered because the task is cancelled.
            if(isCancelled()) return null;
            List<Album> libAlbums = ArtistLoader.searchAlbums(SearchLibraryActivity.this, queries[0], 7);
            if (!libAlbums.isEmpty()) {
                ret.add(getString(R.string.albums));
                ret.addAll(libAlbums);
            }
            if(isCancelled()) return null;
            List<Track> libArtists = ArtistLoader2.searchArtists(SearchLibraryActivity.this, queries[0], 7);
            if (!libArtists.isEmpty()) {
                ret.add(getString(R.string.artists));
                ret.addAll(libArtists);
            }
            // With every section empty, the only row is the nothing-found string.
            if (ret.size() == 0) ret.add(getString(R.string.nothing_found));
            return ret;
        }

        protected void onSearchFinished(ArrayList<Object> result) {
            super.onPostExecute(result);
            // Clearing the field leaves onQueryTextChange and onDestroy nothing to cancel.
            searchTask = null;
            if(result != null) {
                resultsAdapter.setItems(result);
                resultsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The executor's shutdown lets an already queued search run but accepts no new ones. The
        // removed runnable stops the 100 ms polling.
        if(searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(false);
        }
        resultsRecyclerView.removeCallbacks(refreshRunnable);
        searchExecutor.shutdown();
        super.onDestroy();
    }

    // hide the soft keyboard and clear focus for the SearchView
    public void hideKeyboardAndClearFocus() {
        if (searchView != null) {
            if (imm != null) imm.hideSoftInputFromWindow (searchView.getWindowToken(), 0);
            searchView.clearFocus();
            // The current query is also stored each time this runs, including on every touch of
            // the results list and every submit.
            SearchQueryStore.getInstance(this).setQuery(query);
        }
    }
}
