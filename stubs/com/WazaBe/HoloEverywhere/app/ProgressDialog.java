// Stand-in for HoloEverywhere's ProgressDialog (library not served): an AlertDialog showing a spinning progress bar under its message.
package com.WazaBe.HoloEverywhere.app;

import android.content.Context;
import android.widget.ProgressBar;

public class ProgressDialog extends AlertDialog {
	public ProgressDialog(Context context) {
		super(context);
		setView(new ProgressBar(getContext()));
	}
}
