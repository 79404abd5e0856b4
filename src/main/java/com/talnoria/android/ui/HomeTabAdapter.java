/*
 * Supplies a ViewPager's pages from a list of tabs, each a title and a Fragment class. addTab
 * appends a tab and notifies the pager. getItem creates a tab's fragment on first request and
 * caches it, and getPageTitle reads the title. onTabSelected moves the pager and records the
 * position that getCurrentFocus returns.
 */
package com.talnoria.android.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.WazaBe.HoloEverywhere.sherlock.SActivity;
import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

public class HomeTabAdapter extends FragmentPagerAdapter {

	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	/**
	 * Fragments cached by page index, filled by getItem.
	 */
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private SActivity mContext;
	private int currentFocus = 0;
	private final ViewPager mViewPager;

	static final class TabInfo {
		private final Class<?> clss;
		private final String title;

		TabInfo(Class<?> _class, String _title) {
			clss = _class;
			title = _title;
		}
	}
	
	public HomeTabAdapter(SActivity context, ViewPager pager) {
		super(context.getSupportFragmentManager());
		mContext = context;
		mViewPager = pager;
	}
	
	/**
	 * Clears the tabs and cached fragments without notifying the pager.
	 */
	public void removeAll() {
		mTabs.clear();
		mFragments.clear();
	}

	public void addTab(String title, Class<?> clss) {
		TabInfo info = new TabInfo(clss, title);
		mTabs.add(info);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		Fragment temp;
		
		try {
			// For a position not yet cached, get throws and the new fragment is appended, so it is
			// stored at index position only when every lower position is already cached.
			temp = mFragments.get(position);
		} catch (Exception e) {
			temp = Fragment.instantiate(mContext, info.clss.getName(), null);
			mFragments.add(temp);
		}
		
		return temp;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabs.get(position).title;
	}

	public void onTabSelected(int position) {
		mViewPager.setCurrentItem(position);
		currentFocus = position;
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	@Override
	public int getCount() {
		return mTabs.size();
	}
	
	public int getCurrentFocus() {
		return this.currentFocus;
	}
}

// end of file //
