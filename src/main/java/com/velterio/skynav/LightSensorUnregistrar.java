/*
 * Runnable that detaches the dimmer service's light listener, resets its sample count to zero,
 * refreshes the overlay and schedules the service's update task to run again after 30 seconds.
 */
package com.velterio.skynav;

import android.content.Context;
import android.hardware.SensorManager;

// A runnable that handles unregistering the light sensor

class LightSensorUnregistrar implements Runnable {

	final DimmerService service;
	
	LightSensorUnregistrar(DimmerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		SensorManager sm = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(service.lightListener);
		
		service.sampleCount = 0;
		service.updateOverlay();
		service.handler.postDelayed(service.updateTask, 30000);
	}
}
