/*
 * Handles the "rate" button of the rating prompt: it records that the prompt was shown, then tries
 * to open the app's store page.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

class RateAppDialogListener implements DialogInterface.OnClickListener {
	final MapActivity activity;
	final SharedPreferences preferences;
	
	RateAppDialogListener(MapActivity activity, SharedPreferences preferences) {
		this.activity = activity;
		this.preferences = preferences;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Set before the attempt, so the prompt counts as shown even if the store cannot open;
		// commit writes it synchronously.
		preferences.edit().putBoolean("ratePromptShown", true).commit();
		// Attempt to open the Play Store
		try {
    		// With no app that handles the market: URI, startActivity throws, and the catch below
    		// shows an error toast instead.
    		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
    			.setData(Uri.parse("market://details?id=com.velterio.skynav"));
    		activity.startActivity(goToMarket);
    		Toast.makeText(activity, "Thanks, we appreciate you taking the time to rate our app!", Toast.LENGTH_LONG).show();
    	}
    	catch (Exception ex) {
    		Toast.makeText(activity, "Error: Could not open the Play Store", Toast.LENGTH_LONG).show();
    	}
	}
}
