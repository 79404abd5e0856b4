// Stand-in for HoloEverywhere's EditText (library not served): a thin subclass of Android's.
package com.WazaBe.HoloEverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {
	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
