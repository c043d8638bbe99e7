/*
 * Shows the licence text from the EULA asset until acceptance is recorded in a private "eula"
 * preferences file. showEulaIfNeeded returns true when acceptance is already stored. Otherwise it
 * builds the dialog and returns false so the caller can wait. The dialog's accept, refuse and
 * cancel listeners decide what follows.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

class EulaUtils {
	
	interface Callback {
		void perform();
	}
	
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {}
		}
	}
	
	static void acceptEula(SharedPreferences preferences) {
		// commit writes synchronously, so the flag is stored before this method returns.
		preferences.edit().putBoolean("eula.accepted", true).commit();
	}
	
	static boolean showEulaIfNeeded(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences("eula", Activity.MODE_PRIVATE);
		if (!preferences.getBoolean("eula.accepted", false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new DialogConfirmListener(preferences, activity));
			builder.setNegativeButton(R.string.eula_refuse, new EulaRefuseListener(activity));
			builder.setOnCancelListener(new EulaCancelListener(activity));
			builder.setMessage(EulaUtils.readEulaText(activity));
			builder.create().show();
			return false;
		}
		
		return true;
	}

	static void finishActivity(Activity activity) {
		activity.finish();
	}

	private static CharSequence readEulaText(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));
			String line = null;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			// A missing or unreadable asset gives an empty dialog message instead of an error.
			return "";
		} finally {
			closeQuietly(in);
		}
	}

}
