// Stand-in for HoloEverywhere's DatePickerDialog (library not served): an AlertDialog holding a DatePicker, reporting the picked date on OK.
package com.WazaBe.HoloEverywhere.app;

import android.content.Context;
import android.content.DialogInterface;

import com.WazaBe.HoloEverywhere.widget.DatePicker;

public class DatePickerDialog extends AlertDialog {
	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final DatePicker datePicker;

	public DatePickerDialog(Context context, final OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context);
		datePicker = new DatePicker(getContext());
		datePicker.updateDate(year, monthOfYear, dayOfMonth);
		setView(datePicker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				datePicker.clearFocus();
				// A null callBack makes OK throw here, whereas Android's DatePickerDialog checks
				// for null and skips the call.
				callBack.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}
}
