/*
 * Runnable that attaches the dimmer service's light listener to the default light sensor at normal
 * delay when Utility reports a light sensor is available; otherwise it does nothing.
 */
package com.velterio.skynav;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

// A runnable that handles registering the light sensor

class LightSensorRegistrar implements Runnable {

	final DimmerService service;
	
	LightSensorRegistrar(DimmerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (Utility.isLightSensorAvailable(service.getApplicationContext())) {
			SensorManager sm = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
			sm.registerListener(service.lightListener, sm.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
}
