/*
 * Airport record built on Waypoint, carrying many facility fields and a runway list, plus a static
 * helper that lets the user choose which runways go into the map's shared extendedRunways list.
 * The helper loads the airport's runways through AirportData and offers only those with both end
 * coordinates that are not marked closed. On a choice it replaces this airport's entries in
 * MapFragment.extendedRunways and saves the whole list as JSON in the default SharedPreferences
 * under "extendedRunways". getShortName prefers the ICAO id and falls back to the location id.
 */
package com.velterio.skynav.entities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.ui.map.MapFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Airport extends Waypoint implements Serializable {

	private static final long serialVersionUID = -5780444190946049396L;
	
	public Boolean is_open;
	public String city;
	public String state_name;
	public String country;
	public Integer country_id;
	public String location_id;
	public Integer elevation_ft_msl;
	public String unicom;
	public String fss_name;
	public String fss_phone_number_briefing;
	public String fss_phone_number_admin;
	public String alternate_fss_name;
	public String alternate_fss_phone_number_briefing;
	public String fsdo;
	public String type;
	public String ownership_type;
	public Boolean open_to_public;
	public String facility_owner;
	public String facility_owner_phone;
	public String facility_manager_name;
	public String facility_manager_phone;
	public String icao_id;
	public String facility_owner_address_line1;
	public String facility_owner_address_line2;
	public String facility_manager_address_line1;
	public String facility_manager_address_line2;
	public String responsible_artcc_name;
	public String fuel_types_avail;
	public String airframe_repair_services;
	public String engine_repair_services;
	public String other_apt_services;
	public String wind_indicator_type;
	public String operations_end_date;
	public String lighting_schedule;
	public String beacon_color;
	public String sectional_chart;
	public Boolean control_tower;
	public Boolean is_airport_of_entry;
	public Boolean is_landing_rights_airport;
	public String ctaf_frequency;
	public Integer traffic_pattern_alt_ft_agl;
	public String site_num;
	public String bulk_oxygen;
	public String bottled_oxygen;
	public Boolean notam_d;
	public String transient_storage_avail;
	public String effective_date;
	public Boolean pvt_acft_landing_fees;
	public Integer mag_var;
	public Integer distance_from_city_nm;
	public String direction_from_city;
	public Boolean used_for_medical;
	public Integer military_count;
	public Integer military_ops;
	public Integer commuter_annual_ops;
	public Integer air_taxi_annual_ops;
	public Integer commercial_annual_ops;
	public Integer ga_local_ops;
	public Integer ga_transient_ops;
	public Integer glider_count;
	public Integer ultralight_count;
	public Integer single_ga_count;
	public Integer multi_ga_count;
	public Integer jet_ga_count;
	public Integer heli_ga_count;
	public Boolean segmented_circle;
	
	public boolean drawable = true;
	/**
	 * Starts empty; showRunwayExtensionsDialog does not read this list, but fetches runways afresh
	 * from AirportData.
	 */
	public ArrayList<Runway> runways = new ArrayList<Runway>();
	
	public int size = 0;
	
	/**
	 * Builds and shows a single-choice list dialog; the click handler runs later on the UI thread,
	 * so the surrounding try only covers loading and building, not the handling of a choice.
	 */
	public static void showRunwayExtensionsDialog(final Context context, final Airport apt) {
		try {
			AirportData data = new AirportData();
			// Runways are looked up by both the ICAO id and the location id of the given airport.
			List<Runway> temp = data.getRunways(apt.icao_id, apt.location_id);
			final List<Runway> rwysForList = new ArrayList<Runway>();
			// add options to list
			final List<String> options = new ArrayList<String>();
			// The fixed entries take indexes 0 and 1, so runway i in rwysForList appears at option
			// index i + 2.
			options.add("NONE");
			options.add("ALL RUNWAYS");
			for (Runway r : temp) {
				// Only runways with both end coordinates can be offered, and a null closed flag
				// counts as open.
				if (r.baseEndCoordinates != null &&
						r.recipEndCoordinates != null &&
						(r.closed == null || !r.closed)) {
					rwysForList.add(r);
					options.add("RWY " + r.baseEndId + "/" + r.recipEndId);
				}
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Select a Runway")
				.setItems((String[])options.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This airport's old entries are always removed first, so each choice
						// replaces rather than adds, and choosing NONE (index 0) simply leaves
						// none.
						MapFragment.clearRunwaysForAirport(apt.icao_id, apt.location_id);
						if (which == 1) {
							for (Runway r : rwysForList) {
								MapFragment.extendedRunways.add(r);
							}
						} else if (which > 1) {
							// Undoes the +2 offset: picking option 3 adds rwysForList.get(1), the
							// second runway listed.
							MapFragment.extendedRunways.add(rwysForList.get(which - 2));
						}
						// The whole shared list is saved, including runways chosen earlier at
						// other airports.
						Gson gson = new Gson();
						String json = gson.toJson(MapFragment.extendedRunways);
						SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
						// commit writes synchronously and returns whether it succeeded; the result
						// is not checked.
						prefs.putString("extendedRunways", json).commit();
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			// On any failure while loading runways or building the dialog, the error is logged and
			// no dialog appears.
			Log.e("SkyNav", "Error getting runways: " + ex.toString());
		}
	}
	
	@Override
	public String getType() {
		return this.type;
	}
	
	@Override
	public String getShortName() {
		// An empty ICAO id selects location_id; any other value is returned as the label itself.
		String label = icao_id.compareTo("") == 0 ? 
				location_id : 
				icao_id;			
		return label;
	}
}
