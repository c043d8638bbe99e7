/*
 * Turns a stream of GPS fixes into recorded tracks. Each fix updates a smoothed speed. Tracks
 * start, resume or stop by comparing that speed with two thresholds. Points are written on one
 * background thread in the order they are queued. An asynchronous lookup refreshes the nearest
 * airport ident at most every 30 seconds, and that ident is stamped onto new tracks and points.
 */
package com.velterio.skynav;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.GpsTrackData;
import com.velterio.skynav.entities.Coordinate;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackRecorder {

	/**
	 * Id of the track being recorded, or -1 while no track is active.
	 */
	private int trackId = -1;
	private GpsTrackData trackData = new GpsTrackData();
	private String airportIdent = "";
	private long lastIdentUpdateTime = 0;
	private double smoothedSpeed = 0;
	private long lastRecordTime = 0;
	/**
	 * Start and stop thresholds are whole metres per second, compared with Location speeds. The
	 * gap between them stops a track from flapping on and off near a single value.
	 */
	private int startSpeed = 15;
	private int stopSpeed = 8;
	
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public List<Coordinate> getRecentTrackPoints(int trackId, int segmentId, int seconds)
		throws Exception
	{
		return trackData.getRecentTrackPoints(trackId, segmentId, seconds);
	}
	
	public void recordPoint(Location loc, long minSeconds)
		throws Exception
	{
		// Exponential smoothing that gives each new fix a weight of 0.25. It runs before the
		// throttle, so skipped fixes still count. Starting from 0 with steady 20 m/s fixes, the
		// value goes 5, 8.75, 11.56, 13.67, 15.25, so only the fifth fix passes the default start
		// speed of 15.
		smoothedSpeed = loc.getSpeed() * 0.25 + smoothedSpeed * 0.75;
		
		// Skip if too recent
		if (minSeconds > 0 && lastRecordTime + minSeconds * 1000 > System.currentTimeMillis())
			return;
		
		// Update airport ident for this location, but only if it is old
		if (lastIdentUpdateTime + 30000 < System.currentTimeMillis()) {
			// The stamp is set before the lookup runs, so a slow lookup cannot trigger a second
			// one within 30 seconds.
			lastIdentUpdateTime = System.currentTimeMillis();
			// The result reaches airportIdent only later, on the UI thread. Until then, tracks and
			// points use the previous ident, which starts as "".
			new AirportIdentTask().execute(loc);
		}
		
		// Start track if moving
		if (trackId < 0 && smoothedSpeed > startSpeed) {
			// Resume a track that just stopped, if it stopped recently
			if (lastRecordTime + (10 * 60 * 1000) > System.currentTimeMillis()) {
				// A start within 10 minutes of the last recorded point continues the most recent
				// track. A negative id falls through to creating a new one.
				trackId = trackData.getMostRecentTrackId();
				if (trackId >= 0)
					Toast.makeText(Application.getInstance().getApplicationContext(), "Recording has resumed", Toast.LENGTH_LONG).show();
			}
			if (trackId < 0) {
				Toast.makeText(Application.getInstance().getApplicationContext(), "Recording has started", Toast.LENGTH_LONG).show();
				trackId = trackData.insertTrack(airportIdent);
			}
		}
		// Stop track if stopped
		else if (trackId >= 0 && smoothedSpeed < stopSpeed) {
			Toast.makeText(Application.getInstance().getApplicationContext(), "Track recording has stopped", Toast.LENGTH_LONG).show();
			// lastRecordTime is left unchanged here, so the 10-minute resume window counts from
			// the last stored point.
			trackId = -1;
		}

		// Insert point if recording a track
		if (trackId >= 0) {
			// The track id and ident are copied into the task now, so later changes do not affect
			// a point already queued.
			executor.execute(new TrackPointInserter(trackId, loc, airportIdent));
			// Updated only when a point is queued, so both the minSeconds throttle and the resume
			// window measure from the last recorded point.
			lastRecordTime = System.currentTimeMillis();
		}
	}
	
	public void setStartSpeed(float speedInKnots) {
		// Converts knots to metres per second and truncates. For example, 30 kt gives 15.43,
		// stored as 15, and 15 kt gives 7.72, stored as 7.
		startSpeed = (int)(speedInKnots * 0.514444444);
	}
	
	public void setStopSpeed(float speedInKnots) {
		stopSpeed = (int)(speedInKnots * 0.514444444);
	}
	
	private class TrackPointInserter implements Runnable {
		public int trackId;
		public Location location;
		public String airportIdent;
		
		public TrackPointInserter(int trackId, Location location, String airportIdent) {
			this.trackId = trackId;
			this.location = location;
			this.airportIdent = airportIdent;
		}

		@Override
		public void run() {
			try {
				// A failed insert is printed and that point is lost. The executor keeps running
				// later tasks.
				trackData.insertTrackPoint(trackId, location, airportIdent);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private class AirportIdentTask extends AsyncTask<Location, String, String>
	{
		@Override
		protected String doInBackground(Location... params) {
			try {
				// The lookup takes longitude first, then latitude.
				return new AirportData().getNearestAirportIdent(params[0].getLongitude(), params[0].getLatitude(), false);
			}
			catch (Exception ex) {
				Log.e("SkyNav", "UpdateIdentTask: " + ex.toString());
			}
			
			// On failure the result is "", and onPostExecute then replaces the current ident with
			// it.
			return "";
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
		}
		
		@Override
		protected void onPostExecute(String result) {
			airportIdent = result;
		}
	}
}
