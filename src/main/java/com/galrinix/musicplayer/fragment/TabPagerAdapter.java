/*
 * Gives a view pager its pages and tab titles from two parallel lists that addFragment fills.
 * Index i in both lists belongs to the same page, and getCount is the number of fragments added.
 */
package com.galrinix.musicplayer.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList();
    private final List<String> titles = new ArrayList();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Appends to both lists together so each title keeps the same index as its fragment; the order
     * of calls sets the tab order.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public int getCount() {
        return fragments.size();
    }

    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
