/*
 * Requests the custom title before super.onCreate and fills it in onPostCreate, after the content
 * with its own tabs is set. It refreshes the title on each setTitle call. It extends plain
 * Activity, so the content alone supplies the tabs.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.os.Bundle;

/**
 * The host of a screen of tabs (its content puts up its own tabs), with the custom title bar of
 * CustomTitleActivity. A TabActivity would put its own tab host over that content after onCreate.
 */
public class CustomTitleTabActivity extends Activity {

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
