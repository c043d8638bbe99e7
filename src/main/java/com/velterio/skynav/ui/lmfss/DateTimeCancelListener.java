/*
 * Cancel button for the date-time picker; its click does nothing, so the page field stays
 * unchanged.
 */
package com.velterio.skynav.ui.lmfss;

import android.content.DialogInterface;

class DateTimeCancelListener implements DialogInterface.OnClickListener {
	final WebActivity.JsObject jsObject;

	DateTimeCancelListener(WebActivity.JsObject jsObject) {
		this.jsObject = jsObject;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
