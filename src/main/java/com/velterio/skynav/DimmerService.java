/*
 * Dims the screen with a tinted overlay window drawn over other apps, driven by shared
 * preferences. In manual night mode the overlay is shown whenever that mode is enabled; in
 * automatic mode the preference listener and the posted updateTask hand control to updateOverlay,
 * which shows, hides and darkens the overlay from lightLevel. overlayShown and currentBrightness
 * are shared by every path, and overlayShown must match whether overlayView is attached, because
 * the WindowManager rejects adding a view twice or removing one it does not hold.
 */
package com.velterio.skynav;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class DimmerService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private boolean overlayShown = false;
	private boolean autoNightMode = false;

	private float currentBrightness = 100;

	View overlayView;
	WindowManager.LayoutParams overlayParams;
	SharedPreferences prefs;

	/**
	 * Linear interpolation: t = 0 gives a and t = 1 gives b.
	 */
	private float lerp (float t, float a, float b) {
		return ((a) + (t) * ((b) - (a)));
	}

	/**
	 * Alpha rises as brightness falls, and the red filter keeps alpha at least 0.35 while adding
	 * red. For 25, alpha is 0.75 × 255 = 191, with red 63 when the filter is on; for 100 with the
	 * filter on, alpha is 89 and red is 255.
	 */
	private int brightnessToColor (float brightness)
	{
		final float floatColor = 1.0f - (brightness / 100.0f);
		final boolean dimRed = prefs.getBoolean ("redFilter", false);
		final float floatAlpha = (dimRed ? Math.max (floatColor, 0.35f) : floatColor);

		return Color.argb ((int)(floatAlpha * 255), dimRed ? (int)((1.0f - floatColor) * 255) : 0, 0, 0);
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		prefs = PreferenceManager.getDefaultSharedPreferences (getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener (this);

		// The default of 25 must match the one in onSharedPreferenceChanged and the one the
		// brightness slider shows (Utility.setNightMode).
		final float sb = prefs.getInt ("screenBrightness", 25);

		overlayView = new View (this);
		overlayView.setBackgroundColor (brightnessToColor (sb));

		// The overlay does not take touches, so taps reach the apps beneath it.
		overlayParams = new WindowManager.LayoutParams (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
		overlayParams.gravity = Gravity.TOP | Gravity.RIGHT;

		final WindowManager manager = (WindowManager)getSystemService (WINDOW_SERVICE);

		autoNightMode = prefs.getBoolean ("autoNightMode", false);

		// Manual mode only; in automatic mode the overlay is added later by updateOverlay.
		if (Utility.canDrawOverlayViews (this) && prefs.getBoolean ("enableNightMode", false) && !autoNightMode)
		{
			overlayShown = true;
			manager.addView (overlayView, overlayParams);
		}

		// Clearing pending tasks first keeps a single updateTask queued, and it starts 500 ms
		// after creation.
		this.handler.removeCallbacks (this.updateTask);
		this.handler.removeCallbacks (this.stopTask);
		this.handler.postDelayed (this.updateTask, 500);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		prefs.unregisterOnSharedPreferenceChangeListener (this);

		final WindowManager wm = (WindowManager)getSystemService (WINDOW_SERVICE);

		// Removing a view that was never added fails, so overlayShown guards the call.
		if (Utility.canDrawOverlayViews (this) && overlayShown)
			wm.removeView (overlayView);

		this.handler.removeCallbacks (this.updateTask);
		this.handler.removeCallbacks (this.stopTask);

		final SensorManager sm = (SensorManager)getSystemService (SENSOR_SERVICE);

		sm.unregisterListener (this.lightListener);
	}

	@Override
	public void onSharedPreferenceChanged (SharedPreferences pref, String key)
	{
		final WindowManager wm = (WindowManager)getSystemService (WINDOW_SERVICE);

		if (key.equals ("enableNightMode") || key.equals ("autoNightMode"))
		{
			boolean nm = pref.getBoolean ("enableNightMode", false);
			this.autoNightMode = pref.getBoolean ("autoNightMode", false);

			if (Utility.canDrawOverlayViews (this) && !this.overlayShown && nm && !autoNightMode)
			{
				this.overlayShown = true;
				wm.addView (this.overlayView, overlayParams);
			}
			else if (Utility.canDrawOverlayViews (this) && this.overlayShown && !nm && !autoNightMode)
			{
				this.overlayShown = false;
				wm.removeView (this.overlayView);
			}
			else if (key.equals ("autoNightMode") && this.autoNightMode)
			{
				// Turning automatic mode on resets brightness to 100, because updateOverlay only
				// ever darkens, and re-posts the update task at once.
				this.currentBrightness = 100;
				this.handler.removeCallbacks (this.updateTask);
				this.handler.post (this.updateTask);
			}
		}
		else if (key.equals ("screenBrightness") || key.equals ("redFilter"))
		{
			final int sb = pref.getInt ("screenBrightness", 25);
			// A manual brightness or filter change applies at once and also becomes the level that
			// updateOverlay compares against.
			this.currentBrightness = sb;

			overlayView.setBackgroundColor (brightnessToColor (sb));
		}
	}

	@Override
	public void onTaskRemoved (Intent intent)
	{
		super.onTaskRemoved (intent);

		// Stops the service when the app's task is removed, which leads to onDestroy.
		this.stopSelf();
	}

	int sampleCount = 0;
	/**
	 * Starts at -1 before any reading, which is below the 2.5 threshold in updateOverlay.
	 */
	float lightLevel = -1.0f;
	SensorEventListener lightListener = new DimmerSensorListener (this);

	/**
	 * Created on the thread that builds the service, so posted tasks run on that thread's looper.
	 */
	Handler handler = new Handler();

	void updateOverlay()
	{
		if (!Utility.canDrawOverlayViews (this) || !autoNightMode)
			return;

		final WindowManager manager = (WindowManager)getSystemService (WINDOW_SERVICE);

		// The gap between 2.5 and 30 stops flicker: below 2.5 the overlay appears, above 30 it
		// goes, and in between it keeps its state.
		if (!overlayShown && lightLevel < 2.5f)
		{
			overlayShown = true;
			manager.addView (overlayView, overlayParams);
		}
		else if (overlayShown && lightLevel > 30.0f)
		{
			overlayShown = false;
			manager.removeView (overlayView);
		}

		if (overlayShown)
		{
			final float maxLightLevel = 3.5f;
			// Light 0 gives brightness 15, 1.75 gives 57.5, and 3.5 or more gives 100; brightness
			// is only lowered until currentBrightness is reset.
			final float b = lerp (Math.min (lightLevel / maxLightLevel, 1.0f), 15, 100);

			if (b < currentBrightness)
			{
				overlayView.setBackgroundColor (brightnessToColor (b));
				currentBrightness = b;
			}
		}
	}

	Runnable stopTask = new LightSensorUnregistrar(this);
	Runnable updateTask = new LightSensorRegistrar(this);
}
