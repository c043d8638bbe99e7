/*
 * Fills in the airport quick-info activity once its data is ready: details, progress dialog,
 * distance/bearing text and the action buttons. It also starts the activity's one-second refresh
 * loop. Each button listener gets this updater, and RunwayExtensionsClickListener reaches the
 * activity through it.
 */
package com.velterio.skynav.ui.map;

import android.widget.Button;
import android.widget.TextView;

import com.velterio.skynav.R;

class AirportQuickInfoUpdater implements Runnable {
	final AirportQuickInfoActivity activity;
	
	AirportQuickInfoUpdater(AirportQuickInfoActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Show airport details
		activity.showAirportDetails(activity.airport);
		// The dismiss is wrapped so that an exception here is printed and the rest of the setup
		// still runs.
		try {
			activity.progressDialog.dismiss();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
			
		TextView txtDistBearing = (TextView)activity.findViewById(R.id.txtDistBearing);
		txtDistBearing.setText(activity.getDistBearingString(activity.airport));
		// Removing any pending refresh before posting keeps exactly one refreshRunnable queued,
		// even if run is called more than once.
		activity.handler.removeCallbacks(activity.refreshRunnable);
		activity.handler.postDelayed(activity.refreshRunnable, 1000);
		
		Button btnAdd = (Button)activity.findViewById(R.id.btnAddToRoute);
		btnAdd.setOnClickListener(new ActivityAddAirportToRouteListener(this));
		
		// Button to perform direct-to
		Button btnDirectTo = (Button)activity.findViewById(R.id.btnDirectTo);
		// The direct-to button gets AirportActionClickListener, not DirectToAirportClickListener,
		// which works on the fragment.
		btnDirectTo.setOnClickListener(new AirportActionClickListener(this));
		
		Button btnTpp = (Button)activity.findViewById(R.id.btnTpp);
		btnTpp.setOnClickListener(new AirportProceduresClickListener(this));
		
		Button btnInfo = (Button)activity.findViewById(R.id.btnMoreDetails);
		btnInfo.setOnClickListener(new ActivityAirportDetailsClickListener(this));
		
		Button btnWinds = (Button)activity.findViewById(R.id.btnWindsAloft);
		btnWinds.setOnClickListener(new WindsAloftClickListener(this));
		
		Button btnRwyExtensions = (Button)activity.findViewById(R.id.btnRwyExtensions);
		btnRwyExtensions.setOnClickListener(new RunwayExtensionsClickListener(this));
	}
}
