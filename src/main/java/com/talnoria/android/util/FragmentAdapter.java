/*
 * Serves four walkthrough pages, turning each pager position into the page's digit character.
 */
package com.talnoria.android.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager adapter for the walkthrough pages: position 0 to 3 shows walkthrough 1 to 4.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private static final int PAGES = 4;

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Example: position 2 gives '1' + 2 = '3'; getCount keeps positions within 0 to 3, which
		// all map to digits.
		return WalkthroughFragment.newInstance((char) ('1' + position));
	}

	@Override
	public int getCount() {
		return PAGES;
	}
}
