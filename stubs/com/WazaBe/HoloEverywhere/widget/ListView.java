// Stand-in for HoloEverywhere's ListView (library not served): a thin subclass of Android's.
package com.WazaBe.HoloEverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView {
	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
