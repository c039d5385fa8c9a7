package com.galrinix.musicplayer.Activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.fragment.AlbumFragment;
import com.galrinix.musicplayer.fragment.SongListFragment;
import com.galrinix.musicplayer.fragment.TabPagerAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

/**
 * Shows the albums and the songs of the artist whose id is in Player.openedArtistId, titled with
 * the artist name in Player.openedArtistName. Both fragments read openedArtistId themselves.
 */
public class ArtistDetailActivity extends BaseActivity {

    AlbumFragment albumFragment;
    SongListFragment songListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.artist_detail_toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(appState.openedArtistName);
        }

        albumFragment = new AlbumFragment();
        songListFragment = new SongListFragment();
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(albumFragment, getString(R.string.albums));
        pagerAdapter.addFragment(songListFragment, getString(R.string.songs));

        ViewPager viewPager = (ViewPager) findViewById(R.id.artist_detail_viewpager);
        viewPager.setAdapter(pagerAdapter);
        SmartTabLayout tabLayout = (SmartTabLayout) findViewById(R.id.artist_detail_tabs);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * Called by the adapters when a row's selection changes: the title counts the checked albums
     * and songs, and with none checked the screen leaves selection mode.
     */
    @Override
    public void onSelectionChanged() {
        int count = albumFragment.adapter.countSelected() + songListFragment.adapter.countSelected();
        if (count == 0) {
            clearSelection();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(String.valueOf(count) + " " + getString(R.string.selected));
        }
    }

    private void clearSelection() {
        appState.selectionMode = false;
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(appState.openedArtistName);
        albumFragment.deselectAll();
        songListFragment.refreshSongs();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // While selecting, Up and Back only clear the selection.
        if (appState.selectionMode) {
            clearSelection();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (appState.selectionMode) {
            clearSelection();
            return;
        }
        super.onBackPressed();
    }
}
