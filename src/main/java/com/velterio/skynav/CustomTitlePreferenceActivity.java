/*
 * Gives a PreferenceActivity the same title handling. It requests the feature before
 * super.onCreate, fills the title in onPostCreate once the preferences are laid out, and refreshes
 * it whenever setTitle is called.
 */
package com.velterio.skynav;

import android.preference.PreferenceActivity;
import android.os.Bundle;

/**
 * A preference screen with the custom title bar of CustomTitleActivity.
 */
public class CustomTitlePreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CustomTitleActivity.requestCustomTitle(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		CustomTitleActivity.showCustomTitle(this, getTitle());
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		CustomTitleActivity.showCustomTitle(this, title);
	}
}
