// Stand-in for HoloEverywhere's SActivity (library not served): ActionBarSherlock's SherlockFragmentActivity whose layout inflater is HoloEverywhere's, and whose dialogs reach onPrepareDialog(int, Dialog, Bundle).
package com.WazaBe.HoloEverywhere.sherlock;

import android.os.Bundle;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.Dialog;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SActivity extends SherlockFragmentActivity {
	private LayoutInflater inflater;

	@Override
	public Object getSystemService(String name) {
		if (LAYOUT_INFLATER_SERVICE.equals(name)) {
			if (inflater == null) {
				inflater = new LayoutInflater((android.view.LayoutInflater) super.getSystemService(name), this);
			}
			return inflater;
		}
		return super.getSystemService(name);
	}

	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog, Bundle args) {
		if (dialog instanceof Dialog) {
			onPrepareDialog(id, (Dialog) dialog, args);
		} else {
			super.onPrepareDialog(id, dialog, args);
		}
	}

	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
	}
}
