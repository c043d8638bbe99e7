/*
 * On a worker thread, files the fragment's request through FileAndBriefComponent, then posts the
 * response to the UI thread, where ResponseUiRunnable shows it and cancels the dialog.
 */
package com.velterio.skynav.ui.duats;

import android.app.ProgressDialog;

import com.velterio.skynav.FileAndBriefComponent;

class FileFaaRunnable implements Runnable {
	final FileFaaFragment fragment;
	final ProgressDialog dialog;
	
	FileFaaRunnable(FileFaaFragment fragment, ProgressDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}
	@Override
	public void run() {
		String response = new FileAndBriefComponent().fileFaaFlightPlan(fragment.request);
		fragment.getActivity().runOnUiThread( new ResponseUiRunnable(this, response) );
	}
}
