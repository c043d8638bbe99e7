/*
 * Preference screen for the AHRS feature. On devices without a gyroscope it closes at once with a
 * toast. Otherwise it loads the AHRS settings XML and hands the reset, calibrate and internal-AHRS
 * checkbox preferences to listener objects built with this activity. A refresh runnable is posted
 * on the activity's handler 100 ms after each resume and removed on pause, so it stops while the
 * screen is not in front.
 */
package com.velterio.skynav.ahrs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.velterio.skynav.CustomTitlePreferenceActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;

public class AhrsPreferencesActivity extends CustomTitlePreferenceActivity {

	private Preference calibratePref;
	/**
	 * Package-private, like the handler and the other preferences, so the separate listener and
	 * refresh classes can reach them.
	 */
	CheckBoxPreference internalAhrsPref;
	private Preference resetPref;
	Preference ahrsPref;
	Preference gyroPref;
	Preference accelPref;

	final Handler handler = new Handler();

	Runnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * The dialog cannot be cancelled, so the user must dismiss it through CancelClickListener or
	 * AgreeClickListener.
	 */
	final void showDisclaimer() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Warning");
		alertDialogBuilder.setMessage(R.string.disclaimer_ahrs).setCancelable(false).setNegativeButton("Cancel", new CancelClickListener(this))
				.setPositiveButton("I Agree", new AgreeClickListener(this)).show();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!Utility.isGyroAvailable(this)) {
			Toast.makeText(this, "This device does not support the AHRS function (no gyroscope is available)", Toast.LENGTH_LONG).show();
			finish();
			// finish() does not end onCreate, so this return is what skips loading the preferences
			// and attaching listeners.
			return;
		}
		
		addPreferencesFromResource(R.xml.ahrs_settings);
		getListView().setCacheColorHint(0);
		resetPref = findPreference("reset");
		calibratePref = findPreference("calibrate");
		ahrsPref = findPreference("ahrs");
		gyroPref = findPreference("gyro");
		accelPref = findPreference("accel");
		internalAhrsPref = (CheckBoxPreference) findPreference("enableInternalAhrs");

		resetPref.setOnPreferenceClickListener(new ResetClickListener(this));
		calibratePref.setOnPreferenceClickListener(new CalibrateClickListener(this));

		internalAhrsPref.setOnPreferenceChangeListener(new InternalAhrsChangeListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(refreshRunnable, 100);
	}

}
