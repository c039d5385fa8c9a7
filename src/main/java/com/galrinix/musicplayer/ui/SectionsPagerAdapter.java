/*
 * Supplies a view pager with fragments and tab titles, kept in two lists that addPage fills in
 * order.
 */
package com.galrinix.musicplayer.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> mFragments = new ArrayList<Fragment>();
	private final List<String> mFragmentTitles = new ArrayList<String>();


	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);

	}

	@Override
	public Fragment getItem(int position) {

		return mFragments.get(position);
	}
	
	/**
	 * The fragment and title are appended together, so they share one index for getItem and
	 * getPageTitle.
	 */
	public void addPage(Fragment fragment, String title) {
		mFragments.add(fragment);
		mFragmentTitles.add(title);
	}



	@Override
	public int getCount() {

		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {

		return mFragmentTitles.get(position);
	}

}
