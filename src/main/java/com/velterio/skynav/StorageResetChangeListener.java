/*
 * Moves chart data to a newly chosen storage drive, passing false as the move flag. It then
 * removes the stored custom location.
 */
package com.velterio.skynav;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.io.File;

class StorageResetChangeListener implements Preference.OnPreferenceChangeListener {

	final SelectStorageDriveActivity activity;
	
	StorageResetChangeListener(final SelectStorageDriveActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		// The fallback is the storage root itself. The activity keeps the stored values ("" when
		// none) to put them back if the move is refused.
		final String oldDirectory = preference.getSharedPreferences().getString("selectedChartLocation", Environment.getExternalStorageDirectory().getAbsolutePath());
		activity.customStorageLocation = preference.getSharedPreferences().getString("customStorageLocation", "");
		activity.selectedChartLocation = preference.getSharedPreferences().getString("selectedChartLocation", "");

		final File newDir = new File((String) newValue);
		final File oldDir = new File(oldDirectory);

		// Unlike the custom-path listener, an unchanged choice returns false here, so the
		// preference keeps its value and nothing moves.
		if (newDir.getAbsolutePath().equals(oldDir.getAbsolutePath())) {
			return false;
		}

		SelectStorageDriveActivity.changeStorageLocation(activity, (String) newValue, false);
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Putting null removes the key from SharedPreferences, so later reads get their defaults.
		sharedPrefs.edit().putString("customStorageLocation", null).commit();

		return true;
	}

}
