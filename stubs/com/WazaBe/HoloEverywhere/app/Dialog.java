// Stand-in for HoloEverywhere's Dialog (library not served): the common base of its AlertDialog, ProgressDialog and DatePickerDialog, so it is built on Android's AlertDialog.
package com.WazaBe.HoloEverywhere.app;

import android.content.Context;

public class Dialog extends android.app.AlertDialog {
	protected Dialog(Context context) {
		super(context);
	}
}
