/*
 * Static helpers that route the active route along airways. showMoveWaypointDialog asks whether a
 * moved waypoint should follow an airway and hands the Yes and No answers to listener classes.
 * showSelectAirwayDialog removes the moved waypoint, looks up airways between its neighbours, and
 * either offers a chooser or adds the single match directly. showSelectAirwayDialogQuickInfo does
 * the same lookup without removing anything. addAirwayToRoute inserts the airway's points and
 * saves the route.
 */
package com.velterio.skynav.ui.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.AirwayData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;

import java.util.List;

public class AirwayUtility {

	/**
	 * Points are chained after startWp, each one after the previous. For example, start A, airway
	 * points X and Y, end B gives A X Y B.
	 */
	public static void addAirwayToRoute(Context context, String airwayIdent, Waypoint startWp, Waypoint endWp) {
		AirwayData airway_data = new AirwayData();
		Route active_route = Application.getInstance().getActiveRoute();
		
        List<Waypoint> airway_wps;
        
        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The "awyBendsOnly" preference defaults to true and is passed to the point lookup.
        boolean bends_only = shPrefs.getBoolean("awyBendsOnly", true);
        
		try {
			airway_wps = airway_data.getAirwayPoints(airwayIdent, startWp.getShortName(), endWp.getShortName(), bends_only);
			
			// A null point list skips the insertion, endWp included.
			if (airway_wps != null) {
				Waypoint last_wp = startWp;
				for(Waypoint wp : airway_wps) {
				    active_route.addWaypointAfter(last_wp, wp);
				    last_wp = wp;
				}
	            
				active_route.addWaypointAfter(last_wp, endWp);
			}
			
			// If the fix after endWp lies on the same airway, the points between them are inserted
			// after endWp, so the airway continues on past it.
			Waypoint fix3 = active_route.getWaypointAfter(endWp);  
			if (fix3 != null) {
				if (airway_data.isWaypointOnAirway(airwayIdent, fix3)) {
					airway_wps = airway_data.getAirwayPoints(airwayIdent, endWp.getShortName(), fix3.getShortName(), bends_only);					
					
					Waypoint last_wp = endWp;
					for(Waypoint wp : airway_wps) {
					    active_route.addWaypointAfter(last_wp, wp);
					    last_wp = wp;
					}
				}
			}
		} catch(Exception e) {
			Toast.makeText(context, "An error has occurred (2): " + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("SkyNav", e.toString());
		}
		
		// The route is saved even after a failure, because this call is outside the try.
		active_route.saveRouteToDisk();
	}
	
	public static void showMoveWaypointDialog(
	    Context context,
        Waypoint movedWaypoint, 
        Waypoint after) {

	    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle("Airway Routing");
        alertBuilder.setCancelable(true);
        alertBuilder.setPositiveButton("Yes", new AirwaySelectDialogListener(movedWaypoint, context, after));
        alertBuilder.setNegativeButton("No", new WaypointReplaceDialogListener(movedWaypoint, after));
        alertBuilder.setOnCancelListener(new EmptyCancelListener());
        alertBuilder.setMessage("Route via airway?");

        AlertDialog myDialog = alertBuilder.create();
        myDialog.show();		
	}
	
	public static void showSelectAirwayDialog(Context context, Waypoint movedWaypoint, Waypoint before, Waypoint after) {		                           
        AirwayData airway_data = new AirwayData();
        List<String> airways = null;
        Route active_route = Application.getInstance().getActiveRoute();
        
        // Remove the moved waypoint from the route.
        active_route.removeWaypoint(movedWaypoint);
        
        if ((before == null) || (after == null)) { 
            return;
        }
        
        try {
        	airways = airway_data.getAirwayIdents(before, after);
        } catch (Exception e) {
            Toast.makeText(context, "An error has occurred (1): " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("SkyNav", e.toString());
        }
        
        // The list is null here only when the lookup threw.
        if (airways == null) {
            return;
        }
        
        // Several airways need a chooser, exactly one is added directly, and none does nothing.
        if (airways.size() > 1) { 
            // Must show dialog to select an airway.
            String[] airway_strs = new String[airways.size()];
            airways.toArray(airway_strs);
            
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("Select an Airway");
            alertBuilder.setItems(airway_strs, new AirwayAddDialogListener(airways, context, before, after)).create().show();
            
        } else if (airways.size() == 1) {
        	addAirwayToRoute(context, airways.get(0), before, after);
        }
    }
	
	/**
	 * Unlike showSelectAirwayDialog, nothing is removed from the route first.
	 */
	public static void showSelectAirwayDialogQuickInfo(Activity activity, Waypoint startWp, Waypoint endWp) {
		AirwayData airway_data = new AirwayData();
		List<String> airways = null;
		
		if ((startWp == null) || (endWp == null)) { 
	        return;
	    }
		
		try {
        	airways = airway_data.getAirwayIdents(startWp, endWp);
        } catch (Exception e) {
            Toast.makeText(activity, "An error has occurred (1): " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("SkyNav", e.toString());
        }
		
		if (airways == null) {
			return;
		}
		
		if (airways.size() > 1) { 
            // Must show dialog to select an airway.
            String[] airway_strs = new String[airways.size()];
            airways.toArray(airway_strs);
            
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle("Select an Airway");
            alertBuilder.setItems(airway_strs, new AirwayRouteClickListener(airways, activity, startWp, endWp)).create().show();
            
        } else if (airways.size() == 1) {
        	addAirwayToRoute(activity, airways.get(0), startWp, endWp);
        }
	}
}
