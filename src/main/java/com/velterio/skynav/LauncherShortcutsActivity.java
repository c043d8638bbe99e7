/*
 * Preferences screen where each of four entries, when tapped, adds a home-screen shortcut through
 * its own listener; createShortcut builds the launch intent and broadcasts the launcher's
 * install-shortcut action, reporting the outcome with a toast.
 */
package com.velterio.skynav;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class LauncherShortcutsActivity extends CustomTitlePreferenceActivity {

	/**
	 * Asks the launcher to add a home-screen shortcut to the given activity class, named relative
	 * to the package (".ui.hsi.HsiActivity"). Returns false only if building or sending the
	 * broadcast throws.
	 */
	final boolean createShortcut(String classname, String name) {

		try {
			Intent shortcutIntent = new Intent();
			// The class name is appended directly to the package name, so classname must start
			// with a dot to form a full class name.
			shortcutIntent.setComponent(new ComponentName(this.getPackageName(), this.getPackageName() + classname));
			// NEW_TASK lets the shortcut start the activity from outside an existing task;
			// CLEAR_TOP drops activities above a running copy.
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			sendBroadcast(intent); 
		}
		catch (Exception e) {
			Toast.makeText(this, "Error Creating Shortcut", Toast.LENGTH_LONG).show();
			return false;
		}

		// The success toast only means nothing threw; the broadcast itself gives no result.
		Toast.makeText(this, String.format("Created shortcut '%s'", name), Toast.LENGTH_SHORT).show();
		return true;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.launcher_shortcuts);
		getListView().setCacheColorHint(0);

		findPreference("quickPlan").setOnPreferenceClickListener(new QuickPlanShortcutListener(this));
		findPreference("fileFlightPlan").setOnPreferenceClickListener(new FileAndBriefShortcutListener(this));
		findPreference("pfd").setOnPreferenceClickListener(new PfdShortcutListener(this));
		findPreference("hsi").setOnPreferenceClickListener(new HsiShortcutListener(this));
	}
}
