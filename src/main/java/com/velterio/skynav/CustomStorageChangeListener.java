/*
 * Checks a newly entered custom chart directory before it is saved. The same path is accepted as
 * it is. A path that cannot be created, or that is not a directory, is refused with a toast.
 * Otherwise the data move goes to changeStorageLocation with true as its flag. Returning false
 * keeps the old preference value.
 */
package com.velterio.skynav;

import android.preference.Preference;
import android.widget.Toast;

import java.io.File;

class CustomStorageChangeListener implements Preference.OnPreferenceChangeListener {

	final SelectStorageDriveActivity activity;
	
	CustomStorageChangeListener(final SelectStorageDriveActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		final String oldDirectory = preference.getSharedPreferences().getString("customStorageLocation", "");
		// The activity keeps the stored values ("" when none) to put them back if the move is refused.
		activity.customStorageLocation = preference.getSharedPreferences().getString("customStorageLocation", "");
		activity.selectedChartLocation = preference.getSharedPreferences().getString("selectedChartLocation", "");

		final File newDir = new File((String) newValue);
		final File oldDir = new File(oldDirectory);

		// The location has not changed, so there is nothing to move and the value is simply kept.
		if (newDir.getAbsolutePath().equals(oldDir.getAbsolutePath())) {
			return true;
		}

		try {
			// mkdirs also returns false for a directory that already exists, so this fails only
			// when the path still does not exist afterwards.
			if (!newDir.mkdirs() && !newDir.exists()) {
				Toast.makeText(activity, "Error: invalid directory " + newValue, Toast.LENGTH_LONG).show();
				return false;
			}
			if (newDir.isDirectory()) {
				SelectStorageDriveActivity.changeStorageLocation(activity, (String) newValue, true);
			} else {
				Toast.makeText(activity, "Error: invalid directory " + newValue, Toast.LENGTH_LONG).show();
				return false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
