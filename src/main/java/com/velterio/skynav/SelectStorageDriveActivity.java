/*
 * A preference screen whose drive list is filled at runtime from Utility.getStorageDirectories2,
 * with each path serving as both label and value. Its change listeners trigger the moves.
 * changeStorageLocation resolves the target folder and hands the copy to StorageCleanupTask on a
 * background thread, under a progress dialog that can't be cancelled. getDirectorySize and
 * copyDirectory are recursive file helpers. The current data folder from Application is shown as a
 * summary.
 */
package com.velterio.skynav;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chooses where the charts, plates, terrain and map cache are kept: one of the device's drives or
 * a folder the user types. A change moves the data there.
 */
public class SelectStorageDriveActivity extends CustomTitlePreferenceActivity {

	String customStorageLocation;
	String selectedChartLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.select_storage);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored choices are read at start; each is an empty string when never set.
		customStorageLocation = prefs.getString("customStorageLocation", "");
		selectedChartLocation = prefs.getString("selectedChartLocation", "");

		String[] drives = Utility.getStorageDirectories2();
		ListPreference drivePreference = (ListPreference) findPreference("selectedChartLocation");
		drivePreference.setEntries(drives);
		drivePreference.setEntryValues(drives);
		drivePreference.setOnPreferenceChangeListener(new StorageResetChangeListener(this));
		findPreference("customStorageLocation").setOnPreferenceChangeListener(new CustomStorageChangeListener(this));
		findPreference("curLocation").setSummary(Application.getInstance().dataDir.getAbsolutePath());
	}

	/**
	 * Moves the data from the current data folder to the new one on a worker thread, with progress
	 * shown. A drive's root gets the app's own folder on it; a custom folder is taken as it is.
	 */
	static void changeStorageLocation(SelectStorageDriveActivity activity, String location, boolean custom) {
		String root = location;
		// For example, the drive "/mnt/sdcard" becomes "/mnt/sdcard/Android/data/<package>/files".
		// A path already ending in /files or /files/ is kept, and a custom folder skips this step.
		if (!custom && !root.endsWith("/files") && !root.endsWith("/files/")) {
			root = new File(root, "Android/data/" + activity.getPackageName() + "/files").getAbsolutePath();
		}
		// The target is created on the UI thread before the worker starts.
		new File(root).mkdirs();
		ProgressDialog dialog = ProgressDialog.show(activity, "Moving Data", "Please wait...", true, false);
		// The task gets the new root and the current data folder's path, read now, before any
		// change is made.
		new Thread(new StorageCleanupTask(activity, dialog, root, Application.getInstance().dataDir.getAbsolutePath()),
				"Storage Cleanup").start();
	}

	long getDirectorySize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		// listFiles gives null for a non-directory or an unreadable folder, which counts as 0
		// bytes.
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getDirectorySize(f) : f.length();
			}
		}
		return size;
	}

	void copyDirectory(File source, File target) throws IOException {
		// Directories are created and then walked child by child. Files are copied byte for byte
		// with a 64 KiB buffer, and an existing target file is overwritten.
		if (source.isDirectory()) {
			target.mkdirs();
			String[] children = source.list();
			if (children != null) {
				for (String child : children) {
					copyDirectory(new File(source, child), new File(target, child));
				}
			}
		} else if (source.exists()) {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			Utility.copyStream(in, out, new byte[65536]);
			in.close();
			out.close();
		}
	}
}
