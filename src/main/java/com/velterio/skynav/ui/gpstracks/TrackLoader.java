/*
 * Fetches every stored track from GpsTrackData and posts them to the activity's UI thread through
 * a TrackListUpdater. It then dismisses the progress dialog.
 */
package com.velterio.skynav.ui.gpstracks;

import android.app.ProgressDialog;
import android.util.Log;

import com.velterio.skynav.data.GpsTrackData;

import java.util.List;

class TrackLoader implements Runnable {

	final ListGpsTracksActivity activity;
	final ProgressDialog progressDialog;

	TrackLoader(ListGpsTracksActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	public void run() {

		List tracks = null;

		try {
			tracks = new GpsTrackData().getAllTracks();
		} catch (Exception e) {
			Log.e("SkyNav", e.toString());
		}

		// A failed or null load leaves the list untouched, but the dialog below is still
		// dismissed, and errors from dismiss are caught too.
		if (tracks != null) {
			activity.runOnUiThread(new TrackListUpdater(this, tracks));
		}

		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
