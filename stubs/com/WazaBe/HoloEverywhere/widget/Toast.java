// Stand-in for HoloEverywhere's Toast (library not served): a thin subclass of Android's whose makeText makes this type.
package com.WazaBe.HoloEverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
	public Toast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = new Toast(context);
		// Android draws text toasts itself from API 30 on; for older targets the text sits in the view it makes
		toast.setView(android.widget.Toast.makeText(context, text, duration).getView());
		toast.setText(text);
		toast.setDuration(duration);
		return toast;
	}
}
