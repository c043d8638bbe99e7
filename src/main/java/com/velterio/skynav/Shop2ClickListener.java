package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.billing.SelectProductActivity;

/**
 * Opens the subscription products, which buy for themselves.
 */
class Shop2ClickListener implements Preference.OnPreferenceClickListener {

	final MainMenuActivity activity;

	Shop2ClickListener(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.startActivity(new Intent(activity, SelectProductActivity.class));
		return true;
	}
}
