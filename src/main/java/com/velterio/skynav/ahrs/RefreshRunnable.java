/*
 * Each run reads AHRSManager's current values and writes them into three preference summaries. The
 * Locale.US format keeps the decimal mark a point. The run then queues itself again on the
 * activity's handler.
 */
package com.velterio.skynav.ahrs;

import java.util.Locale;

/**
 * Shows the live AHRS, gyro and accelerometer values in the summaries of the settings screen,
 * every 100 ms.
 */
class RefreshRunnable implements Runnable {
	final AhrsPreferencesActivity activity;

	RefreshRunnable(AhrsPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AHRSManager ahrs = AHRSManager.getInstance();
		activity.ahrsPref.setSummary(String.format(Locale.US, "Roll: %.1f°  Pitch: %.1f°  Yaw: %.1f°  G: %.2f",
				ahrs.getRoll(), ahrs.getPitch(), ahrs.getYaw(), ahrs.getG()));
		activity.gyroPref.setSummary(String.format(Locale.US, "X: %.3f  Y: %.3f  Z: %.3f",
				ahrs.getGyroX(), ahrs.getGyroY(), ahrs.getGyroZ()));
		activity.accelPref.setSummary(String.format(Locale.US, "X: %.2f  Y: %.2f  Z: %.2f",
				ahrs.getAccelX(), ahrs.getAccelY(), ahrs.getAccelZ()));

		// Removing any pending copy first keeps exactly one queued run.
		activity.handler.removeCallbacks(this);
		// A 100 ms delay gives about ten refreshes a second, and the loop goes on until this
		// runnable's callbacks are removed from the handler.
		activity.handler.postDelayed(this, 100);
	}
}
