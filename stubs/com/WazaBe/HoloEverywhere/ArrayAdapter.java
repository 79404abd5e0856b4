// Stand-in for HoloEverywhere's ArrayAdapter (library not served): a thin subclass of Android's.
package com.WazaBe.HoloEverywhere;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
	/**
	 * Only the array constructor is offered here, unlike the library class, which has more.
	 */
	public ArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
	}
}
