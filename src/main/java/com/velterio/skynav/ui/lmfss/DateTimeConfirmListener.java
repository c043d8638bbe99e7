/*
 * Handles OK on the date-time picker dialog: reads its date and time pickers and writes the result
 * into the named web form field through the activity's setFormValue.
 */
package com.velterio.skynav.ui.lmfss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.velterio.skynav.R;

class DateTimeConfirmListener implements DialogInterface.OnClickListener {
	final WebActivity.JsObject jsObject;
	final String fieldName;
	final AlertDialog dialog;
	
	DateTimeConfirmListener(WebActivity.JsObject jsObject, AlertDialog dialog, String fieldName) {
		this.jsObject = jsObject;
		this.dialog = dialog;
		this.fieldName = fieldName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Looks the pickers up on the stored dialog, not the DialogInterface argument, because
		// findViewById needs the AlertDialog.
		DatePicker dp = (DatePicker) this.dialog.findViewById(R.id.datePicker1);
		TimePicker tp = (TimePicker) this.dialog.findViewById(R.id.timePicker1);

		// DatePicker months run 0 to 11, hence +1; month index 0 is written as 01, and hour 9 with
		// minute 7 as 09:07, matching the yyyy-MM-dd HH:mm pattern showDateTimeDialog parses back.
		jsObject.webActivity.setFormValue(fieldName, String.format("%d-%02d-%02d %02d:%02d", dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute()));		
	}
}
