/*
 * A dialog button listener that opens a PDF reader's page in the store app. If nothing can handle
 * the market link, a long toast reports it instead of a crash.
 */
package com.velterio.skynav;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the store page of a PDF reader.
 */
class DownloadAdobeReaderListener implements DialogInterface.OnClickListener {

	final Context context;

	DownloadAdobeReaderListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
			// NEW_TASK is required because the Context may not be an Activity, and starting an
			// activity from a non-activity context needs this flag.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception ex) {
			Toast.makeText(context, "Error: Could not open the Play Store", Toast.LENGTH_LONG).show();
		}
	}
}
