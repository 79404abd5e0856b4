// Stand-in for HoloEverywhere's SFragment (library not served): ActionBarSherlock's SherlockFragment whose views are made with HoloEverywhere's LayoutInflater.
package com.WazaBe.HoloEverywhere.sherlock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.actionbarsherlock.app.SherlockFragment;

public class SFragment extends SherlockFragment {
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(LayoutInflater.from(inflater.getContext()), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
}
