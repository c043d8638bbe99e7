/*
 * Opens the image file named by the intent's "path" extra in a full-screen ImageViewer, retrying
 * the decode once after an out-of-memory error. When both the night-mode and plate-inversion
 * preferences are on, the image is drawn with inverted colors on black. It then resets zoom after
 * a short delay, or shows a toast if decoding fails.
 */
package com.velterio.skynav.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.CustomTitleFragmentActivity;

public class ViewImageActivity extends CustomTitleFragmentActivity {

	/**
	 * 4x5 color matrix mapping each RGB channel to 255 minus itself and keeping alpha; e.g. red
	 * 200 becomes 55.
	 */
	private static final float[] invertColorMatrix = { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 };

	ImageViewer imageViewer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageViewer = new ImageViewer(this);
		this.setContentView(imageViewer);

		Intent intent = getIntent();
		if (intent != null) {
			String path = intent.getStringExtra("path");

			this.setBitmap(path);
		}
	}

	public void setBitmap(String path) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel without alpha, half of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// If the first decode fails, try once more after a garbage collection
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e1) {
			Log.e("SkyNav", e1.toString());
			e1.printStackTrace();
			System.gc();
		}

		// Also retries when decodeFile returned null without throwing.
		if (bitmap == null) {
			try {
				bitmap = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				Log.e("SkyNav", e.toString());
				e.printStackTrace();
				System.gc();
			}
		}

		if (bitmap != null) {
			imageViewer.setImageBitmap(bitmap);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean nightMode = preferences.getBoolean("enableNightMode", false);
			boolean invertTerminalProcedures = preferences.getBoolean("invertApproachPlates", false);

			boolean invertChart = nightMode && invertTerminalProcedures;

			if (invertChart) {
				imageViewer.setBackgroundColor(Color.BLACK);
				imageViewer.getDrawable().setColorFilter(new ColorMatrixColorFilter(invertColorMatrix));
			}

			imageViewer.setNightMode(invertChart);

			// Runs later on this thread's message queue; zoomTo reads getWidth() and getHeight(),
			// which are zero before layout.
			new Handler().postDelayed(new ZoomResetRunnable(this), 50);
		} else {
			Toast.makeText(this, "There was an error loading the A/FD page", Toast.LENGTH_LONG).show();
		}
	}
}
