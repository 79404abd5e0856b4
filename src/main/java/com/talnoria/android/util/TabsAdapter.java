/*
 * Connects an ActionBar's tabs with a ViewPager so each follows the other. The constructor makes
 * this object the pager's adapter and page listener. addTab attaches a new TabInfo to a tab and
 * appends it to the list, and getItem later builds that page's fragment from the stored class name
 * and arguments. Selection travels both ways: picking a tab finds its index by matching the tag
 * and moves the pager, and a swipe selects the navigation item at the same position. Both rely on
 * the tab list and the action bar tabs sharing one index order.
 */
package com.talnoria.android.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.WazaBe.HoloEverywhere.sherlock.SActivity;
import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

/**
 * Pager adapter that keeps the action bar tabs and the pager in step: selecting a tab shows its
 * page, and swiping to a page selects its tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private final SActivity mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	/**
	 * Page infos in the order their tabs were added. Because addTab appends to this list and to
	 * the action bar together, index i is both the pager position and the navigation index.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	/**
	 * Fragment class and arguments for one page. onTabSelected ties a page to its tab by this
	 * object's identity, not by its contents.
	 */
	static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> _class, Bundle _args) {
			clss = _class;
			args = _args;
		}
	}

	public TabsAdapter(SActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = activity.getSupportActionBar();
		mViewPager = pager;
		// The pager is wired before any tab exists, so getCount returns 0 until the first addTab.
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * The tab carries its page's info as its tag, which is how onTabSelected finds the page.
	 */
	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(clss, args);
		tab.setTag(info);
		tab.setTabListener(this);
		mTabs.add(info);
		mActionBar.addTab(tab);
		// getCount reads mTabs directly, so the pager must be told the count has grown.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// Builds a new fragment by class name with the tab's arguments. FragmentPagerAdapter calls
		// this only when it holds no fragment for that position yet.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	/**
	 * The transaction may be null, as when a screen selects a tab itself.
	 */
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Object tag = tab.getTag();
		for (int i = 0; i < mTabs.size(); i++) {
			// Compared by reference, so two tabs with equal class and arguments still reach their
			// own pages. Each addTab makes a new TabInfo, so at most one index matches.
			if (mTabs.get(i) == tag) {
				mViewPager.setCurrentItem(i);
			}
		}
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	public void onPageSelected(int position) {
		// Selecting the tab calls onTabSelected back, which asks the pager for the page it already
		// shows.
		mActionBar.setSelectedNavigationItem(position);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	public void onPageScrollStateChanged(int state) { }

	/**
	 * Index of the page shown, which is also the index of the selected tab.
	 */
	public int getCurrentFocus() {
		return mViewPager.getCurrentItem();
	}
}
