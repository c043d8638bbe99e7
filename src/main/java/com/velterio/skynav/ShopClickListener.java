package com.velterio.skynav;

import android.content.Intent;
import android.preference.Preference;

import com.velterio.skynav.billing.SelectProductActivity;

/**
 * Asks for a subscription product to buy; the menu buys the one picked (request 0).
 */
class ShopClickListener implements Preference.OnPreferenceClickListener {

	final MainMenuActivity activity;
	final Preference preference;

	ShopClickListener(MainMenuActivity activity, Preference preference) {
		this.activity = activity;
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		activity.startActivityForResult(new Intent(activity, SelectProductActivity.class), 0);
		return true;
	}
}
