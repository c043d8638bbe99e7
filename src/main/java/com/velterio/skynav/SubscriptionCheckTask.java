package com.velterio.skynav;

import android.preference.Preference;

import java.text.DateFormat;
import java.util.Date;

/**
 * Off the UI thread: asks for the subscription's expiry and shows it on the menu's entry.
 */
class SubscriptionCheckTask implements Runnable {

	final MainMenuActivity activity;
	final Preference preference;

	SubscriptionCheckTask(MainMenuActivity activity, Preference preference) {
		this.activity = activity;
		this.preference = preference;
	}

	@Override
	public void run() {
		final Date expiry = new UserComponent().getSubscriptionExpiryDate(false);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiry);
				preference.setSummary((expiry.before(new Date()) ? "Subscription expired " : "Subscription valid until ") + date);
			}
		});
	}
}
