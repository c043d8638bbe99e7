/*
 * Keeps one shared attitude state for the app. Accelerometer and magnetometer callbacks only store
 * their latest samples and smoothed load values, while gyro callbacks drive a MahonyAhrs filter
 * that produces roll, pitch and yaw. An external source can push attitude and derived values
 * through the setters instead, and setIsExternal switches between the two modes. Level offsets and
 * accelerometer biases are kept in the default SharedPreferences and read back when the singleton
 * is built. Callers get roll and pitch with the stored level offsets subtracted.
 */
package com.velterio.skynav.ahrs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velterio.skynav.Application;

import java.util.Timer;
import java.util.TimerTask;

public class AHRSManager {

	/**
	 * The singleton is built eagerly when the class loads, so the constructor's call to
	 * Application.getInstance() needs the application object to exist by then.
	 */
	private static AHRSManager instance = new AHRSManager();
	@SuppressWarnings("unused")
	final private float fallbackValue;
	final private float gain; // Mahony algorithm gain;

	private float roll;
	private float pitch;
	private float yaw;
	private float magX;
	private float magY;
	private float magZ;
	private float rollOffset = 0;
	private float pitchOffset = 0;
	private float lastAccelX, lastAccelY, lastAccelZ;
	private float gForce;
	/**
	 * Slowly smoothed ratio of Y to Z acceleration, each bias-corrected and scaled to g;
	 * updateAccels fills it in.
	 */
	private float accelRatio;
	private float slipSkid;
	private float yawRate;
	private float accelX;
	private float accelY;
	private float accelZ;
	private float gyroX;
	private float gyroY;
	private float gyroZ;
	/**
	 * Stays 0 until the first gyro sample arrives; updateGyros uses that to skip the filter step
	 * when no interval is known yet.
	 */
	private long lastGyroTime;

	private boolean available = false;
	private boolean external = false;
	private MahonyAhrs filter;
	private Timer updateTimer;
	private AhrsUpdateTask updateTask;
	private long sampleCount;
	private boolean warmedUp;
	private float accelBiasX;
	private float accelBiasY;
	private float accelBiasZ;

	private class AhrsUpdateTask extends TimerTask {
		/**
		 * Set by destroy and init, while the task's own run cancels it on its first execution.
		 */
		public boolean cancelled;

		@Override
		public void run() {
			cancel();
		}
	}

	/**
	 * Biases start at zero, then they and the level offsets are overwritten with stored preference
	 * values, so a fresh install reads all five as 0.
	 */
	private AHRSManager() {
		gain = 0.1f;
		fallbackValue = 0.0f;
		filter = new MahonyAhrs(gain, fallbackValue);
		
		updateTimer = new Timer("AHRS Updater");
		updateTask = null;
		sampleCount = 0;
		warmedUp = false;
		accelBiasX = 0;
		accelBiasY = 0;
		accelBiasZ = 0;

		Context c = Application.getInstance().getApplicationContext();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		accelBiasX = p.getFloat("accelBiasX", 0);
		accelBiasY = p.getFloat("accelBiasY", 0);
		accelBiasZ = p.getFloat("accelBiasZ", 0);

		pitchOffset = p.getFloat("ahrsPitchOffset", 0f);
		rollOffset = p.getFloat("ahrsRollOffset", 0f);
	}

	public static AHRSManager getInstance() {
		return instance;
	}

	/**
	 * Stores the current raw pitch and roll as offsets, so getPitch and getRoll return 0 right
	 * after the call. For example, a raw pitch of 3.2 becomes the offset, and a later raw 5.0
	 * reads as 1.8. apply() saves in the background.
	 */
	public void calibrateLevelAttitude(Context c) {
		pitchOffset = pitch;
		rollOffset = roll;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		p.edit().putFloat("ahrsPitchOffset", pitchOffset).putFloat("ahrsRollOffset", rollOffset).apply();
	}

	public void destroy() {
		if (updateTask != null) {
			updateTask.cancelled = true;
		}
		if (updateTimer != null) {
			updateTimer.purge();
		}
	}

	public float getAccelX() {
		return accelX;
	}

	public float getAccelY() {
		return accelY;
	}

	public float getAccelZ() {
		return accelZ;
	}

	public float getG() {
		return gForce;
	}

	public float getGyroX() {
		return gyroX;
	}

	public float getGyroY() {
		return gyroY;
	}

	public float getGyroZ() {
		return gyroZ;
	}

	public float getPitch() {
		return pitch - pitchOffset;
	}

	public float getRoll() {
		return roll - rollOffset;
	}

	public float getSlipSkid() {
		return slipSkid;
	}

	public float getYaw() {
		return yaw;
	}

	public float getYawRate() {
		return yawRate;
	}

	/**
	 * Does nothing while external. Otherwise it replaces the filter, dropping its accumulated
	 * attitude, and flags any scheduled task as cancelled.
	 */
	public void init() {
		if (!external) {
			filter = new MahonyAhrs(0.1f, fallbackValue);
			if (updateTask != null) {
				updateTask.cancelled = true;
			}
		}
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isExternal() {
		return external;
	}

	/**
	 * Acts only in internal mode: it purges cancelled tasks from the timer, then rebuilds the
	 * filter through init.
	 */
	public void reset() {
		if (!external) {
			if (updateTimer != null) {
				updateTimer.purge();
			}
			init();
		}
	}

	/**
	 * Clears only the sample counter and the warm-up flag; the filter and its attitude are left as
	 * they are.
	 */
	public void resetAhrs() {
		sampleCount = 0;
		warmedUp = false;
	}

	/**
	 * Assumes the device is at rest with Z reading about -9.81 from gravity, so Z keeps a zero
	 * bias there (e.g. -9.70 gives 0.11); commit() writes synchronously.
	 */
	public void setAccelBias() {
		accelBiasX = accelX;
		accelBiasY = accelY;
		accelBiasZ = accelZ + 9.81f;

		Context c = Application.getInstance().getApplicationContext();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = p.edit();
		e.putFloat("accelBiasX", accelBiasX);
		e.putFloat("accelBiasY", accelBiasY);
		e.putFloat("accelBiasZ", accelBiasZ);
		e.commit();
	}

	public void setG(float x) {
		gForce = x;
	}

	public void setIsAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * Purges the timer when switching to external, then calls reset, which rebuilds the filter
	 * only when switching back to internal.
	 */
	public void setIsExternal(boolean external) {
		this.external = external;
		if (updateTimer != null && external) {
			updateTimer.purge();
		}
		reset();
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	public void setSlipSkid(float x) {
		slipSkid = x;
	}

	public void setYaw(float yaw) {
		this.yaw = yaw;
	}

	public void setYawRate(float yawRate) {
		this.yawRate = yawRate;
	}

	public void updateAccels(float x, float y, float z) {
		// Locking the singleton keeps a sample from landing in the middle of a gyro-driven filter
		// step that reads these fields.
		synchronized (instance) {
			
			Vector3 ac1 = new Vector3(gyroX, gyroY, gyroZ);
			Vector3 v2 = new Vector3(Application.getInstance().getLastLocation().speedMetersPerSecond, 0, 0);
			v2.crs(ac1);
			
			// Low-pass of vertical load in g. The bias-corrected Z is divided by -9.81 so rest
			// reads 1; for example, gForce 1.0 and a sample of -19.62 give 0.7 + 0.3 × 2 = 1.3.
			gForce = 0.7f * gForce + 0.3f * (z - accelBiasZ) / -9.81f;
			accelRatio = 0.991f * accelRatio + 0.009f * (y - accelBiasY) / -9.81f / ((z - accelBiasZ) / -9.81f);
			
			lastAccelX = x;
			lastAccelY = y;
			lastAccelZ = z;
			
			// With alpha at 0 the stored accelerations equal the raw samples, with no bias
			// removed, and those raw values are what the filter receives.
			float alpha = 0;
			accelX = alpha * accelX + (1 - alpha) * x;
			accelY = alpha * accelY + (1 - alpha) * y;
			accelZ = alpha * accelZ + (1 - alpha) * z;
			
			sampleCount++;
		}
	}

	public void updateGyros(float x, float y, float z) {
		synchronized (instance) {
			gyroX = x;
			gyroY = y;
			gyroZ = z;

			// Each gyro sample steps the filter with the latest accel and mag samples.
			long now = System.nanoTime();
			// Example: samples 20 ms apart give dt = 20,000,000 / 1e9 = 0.02 s.
			if (lastGyroTime != 0) {
				filter.update(x, y, z, accelX, accelY, accelZ, magX, magY, magZ, (now - lastGyroTime) / 1e9f);
				roll = filter.getRoll();
				pitch = filter.getPitch();
				yaw = filter.getYaw();
			}
			lastGyroTime = now;
		}
	}

	/**
	 * The stored magnetometer vector is used only at the next gyro step.
	 */
	public void updateMag(float x, float y, float z) {
		synchronized (instance) {
			magX = x;
			magY = y;
			magZ = z;
		}
	}

}
