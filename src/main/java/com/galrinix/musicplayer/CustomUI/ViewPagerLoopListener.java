/*
 * Turns page changes in a ViewPager into next and previous track commands and makes the pager loop
 * between its first and last page. onPageSelected compares the new position with currentPage and
 * posts the matching PlaybackController call after 800 ms. When onPageScrollStateChanged reaches
 * idle without having settled, it jumps from an edge page to the opposite edge. These jumps set
 * Player's pageSetByCode first, so the selection they cause moves currentPage but changes no
 * track.
 */
package com.galrinix.musicplayer.CustomUI;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.playback.Player;

public class ViewPagerLoopListener implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private int currentPage;  // reference only, the real one is in viewPager
    private int scrollState;
    private Context context;
    /**
     * Holds the last artSongId seen by the 1000 ms check in onPageSelected; it is -1 before the
     * first check.
     */
    private long lastSelectedId = -1;

    public ViewPagerLoopListener(ViewPager viewPager,Context context) {
        this.viewPager = viewPager;
        this.context=context;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // While pageSetByCode is set, a selection does not change track.
        // The flag is cleared afterwards, so it affects only this one selection.
        if(!Player.getInstance().pageSetByCode) {

            if (position > currentPage) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.next();
                    }
                }, 800);
            }

            if (position < currentPage) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackController.previous(context, true);
                    }
                }, 800);
            }

            // One second after a user selection, if artSongId has not changed since the previous
            // check it is reset to 0; otherwise the new value is remembered.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        if(Player.getInstance().artSongId==lastSelectedId){
                        Player.getInstance().artSongId = 0;
                    }else{
                            lastSelectedId=Player.getInstance().artSongId;
                        }
                }
            }, 1000);

        }
        currentPage = position;
        Player.getInstance().pageSetByCode=false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // This runs before scrollState is updated, so isSettling reads the state that preceded
        // this one.
        handleScrollState(state);
        this.scrollState = state;
    }


    private void handleScrollState(int state) {
        if(state == ViewPager.SCROLL_STATE_IDLE){
            wrapIfNotSettling();
        }
    }

    private void wrapIfNotSettling() {
        if(!isSettling()){
            jumpToOppositeEdge();
        }
    }

    private boolean isSettling() {
        return scrollState == ViewPager.SCROLL_STATE_SETTLING;
    }

    /**
     * Example with 5 pages: a drag on page 0 that cannot move goes from DRAGGING to IDLE with no
     * settling, so the pager jumps to page 4. A normal swipe passes through SETTLING and never
     * wraps, and middle pages are left alone.
     */
    private void jumpToOppositeEdge() {
        int edgeIndex = viewPager.getAdapter().getCount() - 1;

        if(currentPage == 0){
            Player.getInstance().pageSetByCode = true;
            viewPager.setCurrentItem(edgeIndex, false);
        }else if(currentPage == edgeIndex){
            Player.getInstance().pageSetByCode = true;
            viewPager.setCurrentItem(0, false);
        }
    }
}
