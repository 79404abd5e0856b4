// Stand-in for HoloEverywhere's AdapterView (library not served): the type its item listeners are given; its Spinner is one (over Android's Spinner, so this is an interface).
package com.WazaBe.HoloEverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {
	View getChildAt(int index);

	interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}
}
