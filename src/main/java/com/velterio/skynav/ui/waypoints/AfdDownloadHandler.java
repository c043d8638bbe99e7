/*
 * Handles the result of an A/FD page download: on success the fragment's image viewer opens the
 * downloaded file, and on failure a short error toast is shown.
 */
package com.velterio.skynav.ui.waypoints;

import android.widget.Toast;

import com.velterio.skynav.DownloadFileTask;

import java.io.File;

class AfdDownloadHandler implements DownloadFileTask.OnDownloadCompletedHandler {

	final AirportInfoFragment fragment;
	final File file;

	AfdDownloadHandler(AirportInfoFragment fragment, File file) {
		this.fragment = fragment;
		this.file = file;
	}

	@Override
	public void OnDownloadCompleted(boolean success) {
		if (success) {
			this.fragment.launchImageViewer(file);
		} else {
			Toast.makeText(this.fragment.getActivity(), "Unable to load the A/FD page", Toast.LENGTH_SHORT).show();
		}
	}
}
