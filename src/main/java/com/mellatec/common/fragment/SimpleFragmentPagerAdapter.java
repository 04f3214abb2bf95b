/*
 * Serves fragments from a fixed array by position; FragmentPagerAdapter handles attaching them.
 */
package com.mellatec.common.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager adapter over a fixed array of fragments.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

	private Fragment[] mFragments;

	public SimpleFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions outside the array throw ArrayIndexOutOfBoundsException.
		return mFragments[position];
	}

	@Override
	public int getCount() {
		return mFragments.length;
	}

}
