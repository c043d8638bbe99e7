/*
 * Cancel button for the duration picker, with an empty click action that leaves the page field
 * untouched.
 */
package com.velterio.skynav.ui.lmfss;

import android.content.DialogInterface;

class DurationCancelListener implements DialogInterface.OnClickListener {
	final WebActivity.JsObject jsObject;
	
	DurationCancelListener(WebActivity.JsObject jsObject) {
		this.jsObject = jsObject;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
