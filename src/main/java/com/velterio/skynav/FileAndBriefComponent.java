/*
 * Client for the flight-plan web service and the local flight plan database. Two methods work on
 * flightplans.db under the app's external directory, and each opens and closes its own connection
 * per call. All the others send the stored uid and password, with any id placed first, to a
 * WebService rooted at serviceUrl plus /FlightPlan/, and decode the JSON reply with Gson: a
 * boolean for create, update and delete, a string for DUATS filing and briefings, and profile
 * objects or lists for reads. An empty reply string is treated as failure or as no data.
 */
package com.velterio.skynav;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velterio.skynav.entities.AircraftProfile;
import com.velterio.skynav.entities.Pilot;
import com.velterio.skynav.webservices.DuatsBriefingRequest;
import com.velterio.skynav.webservices.FileFaaRequest;
import com.velterio.skynav.webservices.JsonDateDeserializer;
import com.velterio.skynav.webservices.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FileAndBriefComponent {	
	/**
	 * Each call below names an endpoint relative to this base, such as Aircraft/Create.
	 */
	private WebService webService = new WebService(Application.getInstance().serviceUrl + "/FlightPlan/");

	/**
	 * Returns true only when a flight_plan row with this id exists and its duats_response column
	 * is not null; a missing row gives false. The database is opened read-only.
	 */
	public boolean alreadyFiled(int flightPlanID) {
		SQLiteDatabase database = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READONLY);
		SQLiteCursor cursor = (SQLiteCursor)database.rawQuery("SELECT duats_response FROM flight_plan WHERE _id = " + flightPlanID, null);
		boolean alreadyFiled = false;
		if (cursor.moveToFirst()) {
			// Column 0 is the single selected column, duats_response.
			alreadyFiled = !cursor.isNull(0);
		}
		cursor.close();
		database.close();
		return alreadyFiled;
	}
	
	/**
	 * Inserts a new flight_plan row holding the listed columns of the row with this id; _id and
	 * duats_response are not in the list, so the copy does not take over the original's filing
	 * response. If no row has this id, the SELECT yields nothing and no row is inserted.
	 */
	public void copyFlightPlan(int oldFlightPlanId) {
		SQLiteDatabase database = SQLiteDatabase.openDatabase(Application.getInstance().externalDir + "/flightplans.db", null, SQLiteDatabase.OPEN_READWRITE);
		database.execSQL("INSERT INTO flight_plan (pilot_id, pilot_name, departure_time, "
				+ "flight_rules, tail_number, number_of_aircraft, aircraft_type_code, "
				+ "equipment_code, tas, departure_point, destination_point, altitude, route, "
				+ "ete, fuel, alternate, home_base_ident, souls_on_board, remarks, dest_contact, "
				+ "dest_phone) SELECT pilot_id, pilot_name, departure_time, "
				+ "flight_rules, tail_number, number_of_aircraft, aircraft_type_code, "
				+ "equipment_code, tas, departure_point, destination_point, altitude, route, "
				+ "ete, fuel, alternate, home_base_ident, souls_on_board, remarks, dest_contact, "
				+ "dest_phone FROM flight_plan WHERE _id = " + oldFlightPlanId);
		database.close();
	}
	
	/**
	 * Posts the profile to Aircraft/Create with uid and password as arguments. Any exception from
	 * the post is logged and gives false, a non-empty reply is read as a JSON boolean, and an
	 * empty reply gives false.
	 */
	public boolean createAircraft(AircraftProfile profile) {
		boolean returnVal = false;
		String json;
		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(Application.getInstance().uid);
			args.add(Application.getInstance().password);
			json = webService.webPost("Aircraft/Create", args, profile);
		} catch(Exception e) {
			Log.e("SkyNav", "Error creating aircraft profile: " + e.toString());
			return false;
		}
		if(json.compareTo("") != 0) {
			Gson gson = new Gson();
			returnVal = gson.fromJson(json, Boolean.class);
		}
		return returnVal;
	}
	
	/**
	 * Same flow as createAircraft, against Pilot/Create.
	 */
	public boolean createPilot(Pilot pilot) {
		boolean returnVal = false;
		String json;
		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(Application.getInstance().uid);
			args.add(Application.getInstance().password);
			json = webService.webPost("Pilot/Create", args, pilot);
		} catch(Exception e) {
			Log.e("SkyNav", "Error creating pilot profile: " + e.toString());
			return false;
		}
		if(json.compareTo("") != 0) {
			Gson gson = new Gson();
			returnVal = gson.fromJson(json, Boolean.class);
		}
		return returnVal;
	}
	
	/**
	 * Sends the id first, then uid and password, to Aircraft/Delete by GET; the reply is handled
	 * as in createAircraft.
	 */
	public boolean deleteAircraft(String id) {
		boolean returnVal = false;
		String json;
		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(id);
			args.add(Application.getInstance().uid);
			args.add(Application.getInstance().password);
			json = webService.webGet("Aircraft/Delete", args);
		} catch(Exception e) {
			Log.e("SkyNav", "Error deleting aircraft profile: " + e.toString());
			return false;
		}
		if(json.compareTo("") != 0) {
			Gson gson = new Gson();
			returnVal = gson.fromJson(json, Boolean.class);
		}
		return returnVal;
	}
	
	/**
	 * Pilot counterpart of deleteAircraft, using Pilot/Delete.
	 */
	public boolean deletePilot(String id) {
		boolean returnVal = false;
		String json;
		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(id);
			args.add(Application.getInstance().uid);
			args.add(Application.getInstance().password);
			json = webService.webGet("Pilot/Delete", args);
		} catch(Exception e) {
			Log.e("SkyNav", "Error deleting pilot profile: " + e.toString());
			return false;
		}
		if(json.compareTo("") != 0) {
			Gson gson = new Gson();
			returnVal = gson.fromJson(json, Boolean.class);
		}
		return returnVal;
	}
	
	/**
	 * On a failed post returns a message starting with "Error:" that carries the exception
	 * message, and on an empty reply one ending in ERR: UNKNOWN; otherwise the reply is decoded as
	 * a JSON string and returned as the server sent it.
	 */
	public String fileFaaFlightPlan(FileFaaRequest request) {
		String json = "";
		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(Application.getInstance().uid);
			args.add(Application.getInstance().password);
			json = webService.webPost("DUATS/FileFAA", args, request);
		} catch(Exception e) {
			Log.e("SkyNav", "Error filing FAA flight plan: " + e.toString());
			return "Error: Unable to file FAA flight plan (ERR: " + e.getMessage() + ")";
		}
		if(json.compareTo("") != 0) {
			Gson gson = new Gson();
			return gson.fromJson(json, String.class);
		}
		return "Error: Unable to file FAA flight plan (ERR: UNKNOWN)";
	}

	/**
	 * Fetches one profile by id, parsing Date fields with JsonDateDeserializer. An empty reply
	 * gives null, and unlike the post methods, exceptions from webGet are not caught here but
	 * reach the caller.
	 */
	public AircraftProfile getAircraft(String id) {
		AircraftProfile profile = null;
		ArrayList<String> args = new ArrayList<String>();
		args.add(id);
		args.add(Application.getInstance().uid);
		args.add(Application.getInstance().password);
		String json = webService.webGet("Aircraft", args);
		if(json.compareTo("") != 0) {	
			GsonBuilder gsonb = new GsonBuilder();
			gsonb.registerTypeAdapter(Date.class, new JsonDateDeserializer());
			Gson gson = gsonb.create();
			profile = gson.fromJson(json, AircraftProfile.class);
		}
		return profile;
	}
	
	/**
	 * Returns a mutable list that is empty rather than null when the reply is empty or decodes to
	 * null, as the JSON text null does.
	 */
	public ArrayList<AircraftProfile> getAircraft() {
		ArrayList<String> args = new ArrayList<String>();
		args.add(Application.getInstance().uid);
		args.add(Application.getInstance().password);
		String json = webService.webGet("Aircraft/List", args);
		if(json.compareTo("") != 0) {	
			GsonBuilder gsonb = new GsonBuilder();
			gsonb.registerTypeAdapter(Date.class, new JsonDateDeserializer());
			Gson gson = gsonb.create();
			AircraftProfile[] profileArray = gson.fromJson(json, AircraftProfile[].class);
			if (profileArray != null) {
				// Arrays.asList is fixed-size, so it is copied into an ArrayList that callers can
				// add to.
				return new ArrayList<AircraftProfile>(Arrays.asList(profileArray));
			}
		}
		return new ArrayList<AircraftProfile>();
	}

	/**
	 * Same result rules as fileFaaFlightPlan, for DUATS/Briefing.
	 */
	public String getBriefing(DuatsBriefingRequest request) {
		String json = "";
		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(Application.getInstance().uid);
			args.add(Application.getInstance().password);
			json = webService.webPost("DUATS/Briefing", args, request);
		} catch(Exception e) {
			Log.e("SkyNav", "Error retrieving DUATS briefing: " + e.toString());
			return "Error: Unable to retrieve DUATS briefing (ERR: " + e.getMessage() + ")";
		}
		if(json.compareTo("") != 0) {
			Gson gson = new Gson();
			return gson.fromJson(json, String.class);
		}
		return "Error: Unable to retrieve DUATS briefing (ERR: UNKNOWN)";
	}
	
	/**
	 * Pilot counterpart of getAircraft(String): null on an empty reply, and webGet exceptions are
	 * not caught.
	 */
	public Pilot getPilot(String id) {
		Pilot pilot = null;
		ArrayList<String> args = new ArrayList<String>();
		args.add(id);
		args.add(Application.getInstance().uid);
		args.add(Application.getInstance().password);
		String json = webService.webGet("Pilot", args);
		if(json.compareTo("") != 0) {	
			GsonBuilder gsonb = new GsonBuilder();
			gsonb.registerTypeAdapter(Date.class, new JsonDateDeserializer());
			Gson gson = gsonb.create();
			pilot = gson.fromJson(json, Pilot.class);
		}
		return pilot;
	}
	
	/**
	 * Like getAircraft(), returns an empty list on an empty or null reply.
	 */
	public ArrayList<Pilot> getPilots() {
		ArrayList<String> args = new ArrayList<String>();
		args.add(Application.getInstance().uid);
		args.add(Application.getInstance().password);
		String json = webService.webGet("Pilot/List", args);
		if(json.compareTo("") != 0) {	
			GsonBuilder gsonb = new GsonBuilder();
			gsonb.registerTypeAdapter(Date.class, new JsonDateDeserializer());
			Gson gson = gsonb.create();
			Pilot[] pilotArray = gson.fromJson(json, Pilot[].class);
			if (pilotArray != null) {
				return new ArrayList<Pilot>(Arrays.asList(pilotArray));
			}
		}
		return new ArrayList<Pilot>();
	}
	
	/**
	 * Posts to Aircraft/Update; the reply is handled as in createAircraft.
	 */
	public boolean updateAircraft(AircraftProfile profile) {
		boolean returnVal = false;
		String json;
		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(Application.getInstance().uid);
			args.add(Application.getInstance().password);
			json = webService.webPost("Aircraft/Update", args, profile);
		} catch(Exception e) {
			Log.e("SkyNav", "Error updating aircraft profile: " + e.toString());
			return false;
		}
		if(json.compareTo("") != 0) {
			Gson gson = new Gson();
			returnVal = gson.fromJson(json, Boolean.class);
		}
		return returnVal;
	}
	
	/**
	 * Posts to Pilot/Update; the reply is handled as in createAircraft.
	 */
	public boolean updatePilot(Pilot pilot) {
		boolean returnVal = false;
		String json;
		try {
			ArrayList<String> args = new ArrayList<String>();
			args.add(Application.getInstance().uid);
			args.add(Application.getInstance().password);
			json = webService.webPost("Pilot/Update", args, pilot);
		} catch(Exception e) {
			Log.e("SkyNav", "Error updating pilot profile: " + e.toString());
			return false;
		}
		if(json.compareTo("") != 0) {
			Gson gson = new Gson();
			returnVal = gson.fromJson(json, Boolean.class);
		}
		return returnVal;
	}
}
