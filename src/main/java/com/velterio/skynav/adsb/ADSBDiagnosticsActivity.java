/*
 * Shows ADS-B link health as four coloured indicators plus a ground-station count. Each refresh
 * reads timestamps and counts from the ADSBDataManager singleton and compares them with the
 * current UTC time. Each view is then painted green, orange or red. DiagnosticsRefreshRunnable
 * calls refreshStatus and reposts itself every 500 ms on the handler, onResume starts that loop,
 * and onStop removes it.
 */
package com.velterio.skynav.adsb;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.velterio.skynav.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class ADSBDiagnosticsActivity extends Activity {
	// warning status color
	private static final int ORANGE = 0xFFFF7F00;

	/**
	 * Created with the activity on the main thread, so the posted refreshes run on the UI thread
	 * and can touch views.
	 */
	Handler handler = new Handler();
	Runnable refresher = new DiagnosticsRefreshRunnable(this);
	
	/**
	 * Every indicator starts red and turns green or orange only when its data are recent enough.
	 */
	final void refreshStatus() {
		DateTime now = new DateTime(DateTimeZone.UTC);
		DateTime lastHeartbeat = ADSBDataManager.getInstance().getHeartbeatTimestamp();
		DateTime lastOwnship = ADSBDataManager.getInstance().getLastOwnshipMessageTimestamp();
		DateTime lastGpsFix = ADSBDataManager.getInstance().getLastValidGpsFixTimestamp();
		DateTime lastUplink = ADSBDataManager.getInstance().getLastUplinkMessageTimestamp();
		
		int bluetoothColor = ADSBDataManager.getInstance().isConnected() ? Color.GREEN : Color.RED;
		int gpsColor = Color.RED;
		if (lastOwnship != null) {
			// GPS is green when the last valid fix is under 5 s old. It is orange when the fix is
			// older or absent but an ownship message arrived within 5 s. Without any ownship
			// message it stays red, even with a fix. For example, ownship 2 s ago and fix 8 s ago
			// gives orange.
			int secondsSinceLastOwnship = Seconds.secondsBetween(lastOwnship, now).getSeconds();
			
			if (lastGpsFix != null) {
				int secondsSinceLastGpsFix = Seconds.secondsBetween(lastGpsFix, now).getSeconds();
				
				if (secondsSinceLastGpsFix < 5)
					gpsColor = Color.GREEN;
				else if (secondsSinceLastOwnship < 5)
					gpsColor = ORANGE;
			} else if (secondsSinceLastOwnship < 5) {
				gpsColor = ORANGE;
			}
		}
		
		int heartbeatColor = Color.RED;
		if (lastHeartbeat != null) {
			// The heartbeat is green only under 5 s old.
			int secondsSinceLastHeartbeat = Seconds.secondsBetween(lastHeartbeat, now).getSeconds();
			
			if (secondsSinceLastHeartbeat < 5)
				heartbeatColor = Color.GREEN;
		}
		
		int uplinkColor = Color.RED;
		if (lastUplink != null) {
			// minutesBetween counts whole minutes, so a gap of up to just under 3 minutes still
			// passes the check.
			int minutesSinceLastUplink = Minutes.minutesBetween(lastUplink, now).getMinutes();
			
			if (minutesSinceLastUplink <= 2) {
				// A recent uplink is green at a rate of 30 or less, orange up to 90, and red above
				// that.
				float rate = ADSBDataManager.getInstance().getUplinkRate();
				
				if (rate <= 30f)
					uplinkColor = Color.GREEN;
				else if (rate <= 90f)
					uplinkColor = ORANGE;
			}
		}
		
		int groundStations = ADSBDataManager.getInstance().groundStationCount();
		
		findViewById(R.id.vBluetooth).setBackgroundColor(bluetoothColor);
		findViewById(R.id.vGps).setBackgroundColor(gpsColor);
		findViewById(R.id.vUplink).setBackgroundColor(uplinkColor);
		findViewById(R.id.vHeartbeat).setBackgroundColor(heartbeatColor);
		
		TextView lblStations = (TextView)findViewById(R.id.txtGroundStations);
		// Pluralises the label: 1 gives "(1 active ground station)", while 0 or 3 give "stations".
		lblStations.setText(String.format("(%d active ground station%s)", groundStations, groundStations != 1 ? "s" : ""));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.adsb_diagnostics);
		
		// Shows red before the first refresh runs.
		findViewById(R.id.vBluetooth).setBackgroundColor(Color.RED);
		findViewById(R.id.vGps).setBackgroundColor(Color.RED);
		findViewById(R.id.vUplink).setBackgroundColor(Color.RED);
		findViewById(R.id.vHeartbeat).setBackgroundColor(Color.RED);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Removing first leaves a single pending refresher if onResume runs again while one is
		// still queued.
		handler.removeCallbacks(refresher);
		handler.post(refresher);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Polling stops whenever the activity is no longer visible.
		handler.removeCallbacks(refresher);
	}
	
}
