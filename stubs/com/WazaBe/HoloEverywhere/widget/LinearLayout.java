// Stand-in for HoloEverywhere's LinearLayout (library not served): a thin subclass of Android's.
package com.WazaBe.HoloEverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LinearLayout extends android.widget.LinearLayout {
	public LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
