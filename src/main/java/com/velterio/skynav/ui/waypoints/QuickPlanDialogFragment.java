/*
 * Dialog form of the quick-plan entry. OK passes the typed text to parseFlightPlan, which
 * tokenizes it and runs a QuickPlanRunnable on a new thread; results come back through
 * parseFlightPlanCompleted. A list of candidate waypoints can be put to the user with
 * showSelectWaypointDialog. A successful result updates the active route held by Application,
 * notifies the OnRouteChangedListener and dismisses the dialog. The Import button can also bring a
 * file back through onActivityResult into a RouteImportTask.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Typefaces;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class QuickPlanDialogFragment extends DialogFragment
{
	ProgressDialog progress;
	CountDownLatch latch = null;
	boolean bendsOnly = true;
	/**
	 * -1 builds a new active route; 0 or more inserts the parsed waypoints after that index of the
	 * active route. Set through setInsertAfter before OK is pressed.
	 */
	int insertAfter = -1;
	OnRouteChangedListener mListener = null;
	
	private final int REQUEST_IMPORT_GPX = 99993;
	
	public QuickPlanDialogFragment()
	{
	}
	
	public static interface OnRouteChangedListener
	{
		void onRouteChanged();
	}

	public void setOnRouteChangedListener(OnRouteChangedListener listener)
	{
		this.mListener = listener;
	}

	final void parseFlightPlan(String plan, boolean newRoute)
	{
		String[] tokens = plan.split("\\s+");
		Route route = new Route();
		progress = ProgressDialog.show(this.getActivity(), "Please Wait...", "Building flight plan", true, false);
		
		// A single token for a new route gets a USERWP at the last known location first, so the
		// result can reach the two waypoints parseFlightPlanCompleted requires.
		if (tokens.length == 1 && insertAfter == -1)
		{
			// create a single dummy waypoint at the last known lat/lon
			LocationData loc = Application.getInstance().getLastLocation();
			Waypoint wp = new UserWaypoint();
			wp.setCoordinates(new Coordinate(loc.longitude, loc.latitude));
			wp.setName("USERWP");
			route.addWaypoint(wp);
		}
			
		// Parsing runs off the UI thread. parseFlightPlanCompleted shows toasts and dismisses the
		// dialog, so it has to be invoked on the UI thread.
		new Thread(null, new QuickPlanRunnable(this, tokens, route, newRoute)).start();
	}
	
	/**
	 * volatile so a choice written on one thread is visible to another thread reading it.
	 */
	volatile Waypoint selectedWaypoint = null;
		
	final void parseFlightPlanCompleted(Route route, boolean newRoute)
	{
		String msg = "";
		// E.g. insertAfter = -1 with one waypoint fails with "Error building route", and
		// insertAfter = 4 with zero waypoints fails with "No waypoints found". insertAfter = 4
		// with two waypoints puts them at indices 5 and 6.
		if (route.getWaypointCount() < 2 && insertAfter == -1)
			// more than 1 wp means 1 geodesic line
			msg = "Error building route";			
		else if (insertAfter >= 0 && route.getWaypointCount() == 0)
				msg = "No waypoints found";
		
	    // On error the dialog stays open and the listener is not called, so the plan can be
	    // corrected and resubmitted.
	    if (msg.length() > 0)
	    {
		    Toast.makeText(this.getActivity(), msg, Toast.LENGTH_LONG).show();
	    }
	    else
	    {
	    		if (insertAfter == -1)
            {
            		Application.getInstance().setActiveRoute(route);
            		Waypoint wp = route.getWaypoints()[0];
            		if (newRoute)
            		{
            			Log.e("FO", "parseFlightPlanCompleted: Not Implemented");
            		}
            }
            else
            {
            		ArrayList<Waypoint> wps = Application.getInstance().getActiveRoute().waypoints;
            		wps.addAll(insertAfter + 1, route.waypoints);
            }
	    	
	    	// The listener fires only after the active route has been replaced or extended, and
	    	// before the dialog goes away.
	    	if (mListener != null) {
	    		mListener.onRouteChanged();
	    	}
	    	
	    	dismiss();
	    }
	}

	final void showSelectWaypointDialog(String name, List<? extends Waypoint> waypoints)
	{
		List<String> choice = new ArrayList<String>();
		for (Waypoint wp : waypoints)
			choice.add(wp.getName() + " - " + wp.getType());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Select One (" + name + ")");
		builder.setItems(choice.toArray(new String[] { }), new WaypointChoiceListener(this, waypoints)).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMPORT_GPX && resultCode == Activity.RESULT_OK)
		{
			// This local dialog shadows the progress field. Once the task starts, the dialog is
			// handed to RouteImportTask; it is dismissed here only if opening the stream or
			// starting the task throws.
			ProgressDialog progress = ProgressDialog.show(getActivity(), "Please Wait", "Importing GPX data...", true, false);
			try
			{
				InputStream input = getActivity().getContentResolver().openInputStream(data.getData());
				RouteImportTask t = new RouteImportTask(this, progress);
				t.execute(input);					
			}
			catch (Exception e)
			{
				e.printStackTrace();
				progress.dismiss();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The dialog style must be set before the dialog is created, which is why it is applied in
		// onCreate.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Naviator_Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Typeface fa = Typefaces.getFontAwesome(getActivity());
		View dialogView = inflater.inflate(R.layout.dialog_quick_plan, null);
		
		EditText txt = (EditText) dialogView.findViewById(R.id.txtFltPln);
		Button ok = (Button) dialogView.findViewById(R.id.btnOK);
		ok.setTypeface(fa);
		ok.setOnClickListener(new ParseFlightPlanClickListener(this, txt));
		
		Button cancel = (Button) dialogView.findViewById(R.id.btnCancel);
		cancel.setTypeface(fa);
		cancel.setOnClickListener(new DismissClickListener(this));

		Button helpButton = (Button) dialogView.findViewById(R.id.btnHelp);
		helpButton.setTypeface(fa);
		helpButton.setOnClickListener(new ShowHelpClickListener(this));
		
		Button importButton = (Button) dialogView.findViewById(R.id.btnImport);
		importButton.setTypeface(fa);
		importButton.setOnClickListener(new ImportMenuClickListener(this));
		
		// Reread every time the view is built, so a changed preference takes effect the next time
		// the dialog opens.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		bendsOnly = prefs.getBoolean("awyBendsOnly", true);
		
		return dialogView;
	}
	
	public void setInsertAfter(int pos)
	{
		this.insertAfter = pos;
	}
}
