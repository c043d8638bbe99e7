/*
 * Sync button handler. It reads the ICAO address and N number from the form and rejects bad
 * lengths with a toast. It then pushes callsign, ICAO code and squawk to ADSBDataManager, saves
 * them to preferences, shows a cancelable spinner, and schedules the sync poll 1.5 s later.
 */
package com.velterio.skynav.adsb;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velterio.skynav.R;

class SyncClickListener implements View.OnClickListener {
	
	final SkyGuardConfigActivity activity;
	
	SyncClickListener(SkyGuardConfigActivity configActivity) {
		activity = configActivity;
	}
	
	@Override
	public void onClick(View arg0) {
		EditText editText = (EditText) activity.findViewById(R.id.txtIcaoAddress);
		// The value is stored on the activity before it is checked, so a rejected entry still
		// remains in that field.
		activity.icaoAddress = editText.getText().toString();
		// Only the length is tested here: exactly 6 characters.
		if (activity.icaoAddress.length() != 6) {
			Toast.makeText(activity, "Error: ICAO Address should be 6 characters long.", Toast.LENGTH_LONG).show();
			return;
		}
		
		editText = (EditText) activity.findViewById(R.id.txtNNumber);
		activity.callsign = editText.getText().toString();
		// The accepted callsign length is 2 to 8 characters, so 8 passes and 9 fails.
		if (activity.callsign.length() > 8) {
			Toast.makeText(activity, "Error: N number should less than 8 characters long.", Toast.LENGTH_LONG).show();
			return;
		}
		if (activity.callsign.length() < 2) {
			Toast.makeText(activity, "Error: Enter an N number.", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The manager is updated only after both checks pass, and the squawk sent is the last
		// accepted code, not a partial entry.
		ADSBDataManager.getInstance().setCallsign(activity.callsign);
		ADSBDataManager.getInstance().setIcaoCode(activity.icaoAddress);
		ADSBDataManager.getInstance().setTransponderCode(activity.transponderCode);
		ADSBDataManager.getInstance().setSkyGuardConfigStatus(false);
		
		SharedPreferences.Editor editor = activity.prefs.edit();
		editor.putString("skyguard_squawk", activity.transponderCode);
		editor.putString("skyguard_icao", activity.icaoAddress);
		editor.putString("skyguard_callsign", activity.callsign);
		// commit writes synchronously, so the values are stored before the dialog appears.
		editor.commit();
		
		activity.syncDialog = ProgressDialog.show(activity, "Syncing", "Syncing with the ADS-B device...", true, true);
		
		// Runs the activity's syncTimeoutTask, a SyncCompletionPoller, after 1500 ms on the
		// activity's handler.
		activity.handler.postDelayed(activity.syncTimeoutTask, 1500L);
	}
	
}
