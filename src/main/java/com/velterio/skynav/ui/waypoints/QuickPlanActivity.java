/*
 * Turns a typed flight plan into a route. The OK listener calls buildFlightPlan, which splits the
 * text and hands the tokens to a FlightPlanBuilder on a new thread. A list of waypoints can be
 * offered to the user through showSelectWaypointDialog, with the pick kept in selectedWaypoint.
 * The builder's result comes back to finishRouteBuild. insertAfter decides whether that result
 * becomes the active route or is spliced into it.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.NaviatorBaseActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class QuickPlanActivity extends NaviatorBaseActivity
{
	ProgressDialog progressDialog;
	CountDownLatch latch = null;
	boolean bendsOnly = true;
	/**
	 * -1 makes the result the new active route. A value of 0 or more is the index in the active
	 * route after which the built waypoints are inserted. Read from the insertAfter extra in
	 * onCreate.
	 */
	int insertAfter = -1;
	/**
	 * volatile so a value written on one thread is seen by another without extra locking.
	 */
	volatile Waypoint selectedWaypoint = null;
	
	void finishRouteBuild(Route route, boolean newRoute)
	{
		String msg = "";
		// A new route needs at least two waypoints, while an insertion needs only one. E.g.
		// insertAfter = -1 with one waypoint gives "Error building route", and insertAfter = 2
		// with zero waypoints gives "No waypoints found"; in both cases the activity stays open.
		if (route.getWaypointCount() < 2 && insertAfter == -1)
			// more than 1 wp means 1 geodesic line
			msg = "Error building route";			
		else if (insertAfter >= 0 && route.getWaypointCount() == 0)
	    	msg = "No waypoints found";
		
	    if (msg.length() > 0)
	    {
		    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	    }
	    else
	    {
            if (insertAfter == -1)
            {
            	Application.getInstance().setActiveRoute(route);
            	Waypoint wp = route.getWaypoints()[0];
            	if (newRoute) {
            		startActivity(new Intent(this, ActiveRouteActivity.class));
            	}
            }
            else
            {
            	ArrayList<Waypoint> wps = Application.getInstance().getActiveRoute().waypoints;
            	// With insertAfter = 2 and three new waypoints, they take indices 3 to 5, and the
            	// former index 3 moves to 6.
            	wps.addAll(insertAfter + 1, route.waypoints);
            }
	    	finish();
	    }
	}

	void showSelectWaypointDialog(String name, List<? extends Waypoint> waypoints)
	{
		List<String> choice = new ArrayList<String>();
		for (Waypoint wp : waypoints)
			choice.add(wp.getName() + " - " + wp.getType());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Select One (" + name + ")");
		builder.setItems(choice.toArray(new String[] { }), new WaypointSelectListener(this, waypoints)).create().show();
	}
		
	void buildFlightPlan(String plan, boolean newRoute)
	{
		String[] tokens = plan.split("\\s+");
		Route route = new Route();
		progressDialog = ProgressDialog.show(this, "Please Wait...", "Building flight plan", true, false);
		
		// A lone token for a new route is preceded by a USERWP at the last known position, so the
		// result can still meet the two-waypoint minimum checked in finishRouteBuild.
		if (tokens.length == 1 && insertAfter == -1)
		{
			// create a single dummy waypoint at the last known lat/lon
			LocationData loc = Application.getInstance().getLastLocation();
			Waypoint wp = new UserWaypoint();
			wp.setCoordinates(new Coordinate(loc.longitude, loc.latitude));
			wp.setName("USERWP");
			route.addWaypoint(wp);
		}
			
		// Building runs off the UI thread. finishRouteBuild shows toasts and finishes the
		// activity, so it has to be called back on the UI thread.
		new Thread(null, new FlightPlanBuilder(this, tokens, route, newRoute)).start();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_plan);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		boolean newRoute = getIntent().getBooleanExtra("fromMap", false);
		
		if (!Utility.checkDatabaseVersion())
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Database Update Available");
			b.setCancelable(true);
			b.setPositiveButton("OK", new OpenDownloadsDialogListener(this));
			b.setMessage("This version of Naviator requires a newer database than the one present on your device.\n\nPlease download the latest Naviator Database.");
			b.create().show();
		}
		
		EditText txt = (EditText) findViewById(R.id.txtFltPln);
		Button ok = (Button) findViewById(R.id.btnOK);
		ok.setOnClickListener(new ToggleInputClickListener(this, txt, newRoute));
		
		Button cancel = (Button) findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new FinishClickListener(this));
		
		TextView helpView = (TextView) findViewById(R.id.txtViewHelp);
		helpView.setOnClickListener(new OpenHelpClickListener(this));
		
		insertAfter = getIntent().getIntExtra("insertAfter", -1);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		bendsOnly = prefs.getBoolean("awyBendsOnly", true);
	}
}
