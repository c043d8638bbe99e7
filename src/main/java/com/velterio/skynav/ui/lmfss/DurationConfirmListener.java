/*
 * Handles OK on the duration picker: reads hours and minutes from its time picker and writes them
 * into the named web form field through setFormValue.
 */
package com.velterio.skynav.ui.lmfss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.velterio.skynav.R;

class DurationConfirmListener implements DialogInterface.OnClickListener {
	final WebActivity.JsObject jsObject;
	final String fieldName;
	final AlertDialog dialog;
	
	DurationConfirmListener(WebActivity.JsObject jsObject, AlertDialog dialog, String fieldName) {
		this.jsObject = jsObject;
		this.dialog = dialog;
		this.fieldName = fieldName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		TimePicker tp = (TimePicker) this.dialog.findViewById(R.id.timePicker1);
		
		// Four digits with no separator; 1 h 30 min becomes 0130, the four-character form
		// showDurationDialog parses.
		jsObject.webActivity.setFormValue(fieldName, String.format("%02d%02d", tp.getCurrentHour(), tp.getCurrentMinute()));
	}
}
