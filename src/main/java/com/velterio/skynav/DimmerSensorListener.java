/*
 * Light sensor listener for a DimmerService: each TYPE_LIGHT event increments the service's
 * sampleCount and stores values[0], the light level in lux, as lightLevel, and once sampleCount
 * reaches one the service's stopTask is posted to its handler.
 */
package com.velterio.skynav;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class DimmerSensorListener implements SensorEventListener {
	final DimmerService service;
    
    DimmerSensorListener (DimmerService service){
        this.service = service;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent se) {
    	if(se.sensor.getType() == Sensor.TYPE_LIGHT) {
	    	service.sampleCount++;
	    	float newValue = se.values[0];
	    	float oldValue = service.lightLevel;
	    	int delta = (oldValue < 0 ? -1 : (oldValue == 0 ? 0 : 1));
	    	service.lightLevel = newValue;
    	}
    	// Checked on every event, not only light events.
    	if (service.sampleCount >= 1) {
    		service.handler.post(service.stopTask);
    	}
    }
}
