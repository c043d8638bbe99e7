/*
 * Edits one FAA flight plan form and keeps it as a row of the flight_plan table in flightplans.db
 * under the app's external directory. onCreateView wires each button to its listener class and
 * seeds the time fields. onActivityCreated can copy the active route into the form. onResume fills
 * the pilot and aircraft spinners and, for a saved plan, reloads its row, and onPause saves the
 * form again. flightPlanId, selectedPilot and selectedAircraft are the shared state that saving,
 * validation and the two request builders read. Filing runs validateFile, then saveFlightPlan,
 * then shows a stored result or asks for confirmation.
 */
package com.velterio.skynav.ui.duats;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.FileAndBriefComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.AircraftProfile;
import com.velterio.skynav.entities.Pilot;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.webservices.DuatsBriefingRequest;
import com.velterio.skynav.webservices.FileFaaRequest;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FAAFlightPlanFragment extends Fragment {
    /**
     * Row _id in flight_plan. -1 means no row yet, so saveFlightPlan inserts and onResume loads
     * nothing. A successful insert replaces it with the new row id.
     */
    int flightPlanId = -1;
	/**
	 * When true, onActivityCreated copies the application's active route into the departure, route
	 * and destination fields.
	 */
	boolean useActiveRoute = false;
	/**
	 * Null until a pilot is chosen. While it is null, getValues returns null so nothing is saved,
	 * and validateFile refuses to file.
	 */
	Pilot selectedPilot = null;
	/**
	 * Null until an aircraft is chosen, with the same effect on saving and filing as
	 * selectedPilot. onResume re-selects it by TailNumber.
	 */
	AircraftProfile selectedAircraft = null;
	
	/**
	 * Values go straight into fields rather than an arguments bundle. onSaveInstanceState keeps
	 * them for a fragment rebuilt through the empty constructor.
	 */
	public static FAAFlightPlanFragment newInstance(boolean useActiveRoute, int flightPlanId) {
		FAAFlightPlanFragment f = new FAAFlightPlanFragment();

		f.flightPlanId = flightPlanId;
		f.useActiveRoute = useActiveRoute;
		
		return f;
	}
	
	public FAAFlightPlanFragment() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved values win and the current fields are only fallbacks, so a fresh fragment keeps
		// what newInstance set.
		if (savedInstanceState != null) {
			flightPlanId = savedInstanceState.getInt("flightPlanId", flightPlanId);
			useActiveRoute = savedInstanceState.getBoolean("useActiveRoute", useActiveRoute);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keys must match the ones onCreate reads back.
		outState.putInt("flightPlanId", flightPlanId);
		outState.putBoolean("useActiveRoute", useActiveRoute);
	}
	
	/**
	 * Builds the form and wires the buttons. It seeds the departure time to now plus 30 minutes in
	 * UTC, so 14:50Z shows 15:20. ETE and fuel start at 00:00. All three use the HH:mm form that
	 * the save and request code strips the colon from.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faa_flightplan_form, null);
		
		// Each listener holds this fragment. The three time listeners also get the view, so they
		// can reach the form's fields.
		view.findViewById(R.id.btnSetDepartureTime).setOnClickListener(new DepartureTimeClickListener(this, view));
		view.findViewById(R.id.btnSetEte).setOnClickListener(new EteTimeClickListener(this, view));
		view.findViewById(R.id.btnSetFuelTime).setOnClickListener(new FuelTimeClickListener(this, view));
		view.findViewById(R.id.btnCreatePilot).setOnClickListener(new EditPilotClickListener(this));
		view.findViewById(R.id.btnCreateAircraft).setOnClickListener(new EditAircraftClickListener(this));
		view.findViewById(R.id.btnBrief).setOnClickListener(new DuatsBriefingClickListener(this));
		view.findViewById(R.id.btnFile).setOnClickListener(new FaaFlightPlanClickListener(this));
		view.findViewById(R.id.btnClone).setOnClickListener(new CopyFlightPlanClickListener(this));
		
		((TextView)view.findViewById(R.id.txtDepartureTime)).setText(new DateTime(DateTimeZone.UTC).plusMinutes(30).toString("HH:mm", Locale.US));
		
		((TextView)view.findViewById(R.id.txtEte)).setText("00:00");
		((TextView)view.findViewById(R.id.txtFuelTime)).setText("00:00");
		
		((EditText)view.findViewById(R.id.txtDestPhone)).setOnFocusChangeListener(new DestPhoneFocusListener(this));
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so getView() is non-null here. The endpoints go to departure
		// and destination, and only the inner waypoints go to the route. Each point is written as
		// its short name or, for a UserWaypoint, as a lat/lon string.
		if (useActiveRoute) {
			Waypoint[] waypoints = Application.getInstance().getActiveRoute().getWaypoints();
			EditText route = (EditText)getView().findViewById(R.id.txtRoute);
			
			// With fewer than two waypoints all fields stay as they are.
			if (waypoints.length >= 2) {
				// With exactly two waypoints there is nothing between the endpoints, so the route
				// field is left untouched.
				if (waypoints.length > 2) { 
					// Each inner point is appended as a space plus its text, so with waypoints A B
					// C D the field becomes " B C".
					for (int idx = 1; idx < waypoints.length-1; idx++) {
						if (!(waypoints[idx] instanceof UserWaypoint))
							route.setText(route.getText() + " " + waypoints[idx].getShortName());
						else {
							route.setText(route.getText() + " " + getLatLonString(waypoints[idx]));
						}
					}
					
					// Drops the first character, which is the leading space when the field started
					// empty: " B C" becomes "B C".
					route.setText(route.getText().toString().substring(1));
				}
				
				if (!(waypoints[0] instanceof UserWaypoint))
					((EditText)getView().findViewById(R.id.txtDepartFrom)).setText(waypoints[0].getShortName());
				else
					((EditText)getView().findViewById(R.id.txtDepartFrom)).setText(getLatLonString(waypoints[0]));
				
				if (!(waypoints[waypoints.length - 1] instanceof UserWaypoint))
					((EditText)getView().findViewById(R.id.txtDestination)).setText(waypoints[waypoints.length-1].getShortName());
				else
					((EditText)getView().findViewById(R.id.txtDestination)).setText(getLatLonString(waypoints[waypoints.length-1]));
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        // The pilot and aircraft lists are reloaded on each resume.
        FileAndBriefComponent faaManager = new FileAndBriefComponent();
        ArrayList<Pilot> pilots = new ArrayList<Pilot>();
        ArrayList<AircraftProfile> aircraft = new ArrayList<AircraftProfile>();
        // If either call throws, any list not yet assigned stays empty, so its spinner shows no
        // items.
        try {
            pilots = faaManager.getPilots();
            aircraft = faaManager.getAircraft();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ArrayAdapter<Pilot> pilotAdapter = new ArrayAdapter<Pilot>(getActivity(),
                android.R.layout.simple_spinner_item, pilots);
        pilotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spn = (Spinner) getView().findViewById(R.id.spnPilot);
        spn.setAdapter(pilotAdapter);
        spn.setOnItemSelectedListener(new PilotSelectedListener(this));

        ArrayAdapter<AircraftProfile> acftAdapter = new ArrayAdapter<AircraftProfile>(getActivity(),
                android.R.layout.simple_spinner_item, aircraft);
        acftAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner acftSpn = (Spinner) getView().findViewById(R.id.spnAircraft);
        acftSpn.setAdapter(acftAdapter);
        acftSpn.setOnItemSelectedListener(new AircraftSelectedListener(this));

        // With no pilot chosen yet, the first pilot marked IsDefault is preselected. Otherwise the
        // earlier choice is found again by PilotId, not by object identity.
        if (selectedPilot == null) {
            for (int idx = 0; idx < pilots.size(); idx++) {
                if (pilots.get(idx).IsDefault) {
                    spn.setSelection(idx);
                    break;
                }
            }
        } else {
            for (int idx = 0; idx < pilots.size(); idx++) {
                if (selectedPilot.PilotId.equals(pilots.get(idx).PilotId)) {
                    spn.setSelection(idx);
                    break;
                }
            }
        }

        // Aircraft have no default. A previous choice is matched by TailNumber; if there is none,
        // the spinner keeps its initial selection.
        if (selectedAircraft != null) {
            for (int idx = 0; idx < aircraft.size(); idx++) {
                if (selectedAircraft.TailNumber.equals(aircraft.get(idx).TailNumber)) {
                    acftSpn.setSelection(idx);
                    break;
                }
            }
        }

        // Must run after the adapters are set, because loadFormData selects the pilot and aircraft
        // by scanning the spinner items. Since onPause saves first, the reload brings back the
        // values saved at the last pause.
        if (flightPlanId >= 0) loadFormData();
    }

	@Override
	public void onPause() {
		super.onPause();
		
		// Saves on every pause.
		saveFlightPlan();
	}
	
	/**
	 * Update when a row exists, else insert. Both skip silently if the pilot or aircraft is unset
	 * or a required field is empty.
	 */
	final void saveFlightPlan() {
		// flightPlanId stays -1 until an insert succeeds; after that, each later save updates that
		// row.
		if (flightPlanId >= 0) 
			updateFlightPlan();
		else
			insertFlightPlan();
	}
	
	/**
	 * Checks the fields in a fixed order and toasts only the first problem found. Returns true
	 * only when every check passes.
	 */
	final boolean validateFile() {
		int crAlt = 0;
		
		// An empty or non-numeric altitude leaves crAlt at 0. For a non-empty field this trips the
		// under-600 check: "085" parses to 85 and is rejected, while 8500 passes.
		try { crAlt = Integer.parseInt(((EditText)getView().findViewById(R.id.txtCruiseAlt)).getText().toString()); } catch (Exception ex) { }
		
		String errMessage = "";
		if (!((RadioButton)getView().findViewById(R.id.rdoVfr)).isChecked() 
				&& !((RadioButton)getView().findViewById(R.id.rdoIfr)).isChecked())
			errMessage = "Select VFR or IFR";
		else if (selectedPilot == null)
			errMessage = "Select a pilot to continue";
		else if (selectedAircraft == null)
			errMessage = "Select an aircraft to continue";
		else if (((EditText)getView().findViewById(R.id.txtDepartFrom)).getText().length() == 0)
			errMessage = "Enter the departure location";
		else if (((EditText)getView().findViewById(R.id.txtCruiseAlt)).getText().length() == 0)
			errMessage = "Enter a cruise altitude";
		else if (crAlt < 600)
			errMessage = "Cruise altitude should be entered in FEET.\n** Do not use flight level format **";
		else if (((EditText)getView().findViewById(R.id.txtDestination)).getText().length() == 0)
			errMessage = "Enter a destination";
		else if (((EditText)getView().findViewById(R.id.txtSoulsOnBoard)).getText().length() == 0)
			errMessage = "Enter the number of people on board";
		else if (((EditText)getView().findViewById(R.id.txtNumAircraft)).getText().length() == 0)
			errMessage = "Enter the number of aircraft";
		
		if (!errMessage.equals("")) {
			Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads selectedPilot and selectedAircraft directly and parses the altitude, so both must be
	 * set and the altitude must be a plain integer. Altitude goes out in feet as typed, and times
	 * lose the colon, so 15:20 becomes "1520".
	 */
	final DuatsBriefingRequest getDuatsBriefingRequest() {
		DuatsBriefingRequest req = new DuatsBriefingRequest();
		req.PilotId = selectedPilot.PilotId;
		req.AlternateDestination = ((EditText)getView().findViewById(R.id.txtAlternate)).getText().toString();
		req.Altitude = Integer.parseInt(((EditText)getView().findViewById(R.id.txtCruiseAlt)).getText().toString());
		req.DeparturePoint = ((EditText)getView().findViewById(R.id.txtDepartFrom)).getText().toString();
		req.DepartureTime = ((TextView)getView().findViewById(R.id.txtDepartureTime)).getText().toString().replace(":", "");
		req.DestinationPoint = ((EditText)getView().findViewById(R.id.txtDestination)).getText().toString();
		req.ETE = ((TextView)getView().findViewById(R.id.txtEte)).getText().toString().replace(":", "");
		req.Route = ((EditText)getView().findViewById(R.id.txtRoute)).getText().toString();
		req.TailNumber = selectedAircraft.TailNumber;
		req.PlainLanguage = false;
		req.TimeZone = "";
		// Email confirmation is requested only when the pilot has a non-empty confirmation
		// address.
		req.SendEmailConfirmation = !selectedPilot.ConfirmationEmailAddress.equals("");
		req.WeatherWidth = 100;
		req.WindsWidth = 150;
		
		return req;
	}
	
	/**
	 * Builds one flight_plan row from the form. Times are stored without the colon (01:45 as
	 * "0145") and numbers as the text typed. Returns null when the pilot or aircraft is missing,
	 * which both save paths treat as nothing to do.
	 */
	private ContentValues getValues() {
		ContentValues values = new ContentValues();
		
		if (selectedPilot == null || selectedAircraft == null) return null;
		
		values.put("pilot_id", selectedPilot != null ? selectedPilot.PilotId : "");
		values.put("pilot_name", selectedPilot != null ? selectedPilot.FirstName + " " + selectedPilot.LastName : "");
		values.put("departure_time", ((TextView)getView().findViewById(R.id.txtDepartureTime)).getText().toString().replace(":", ""));
		// "I" is stored whenever VFR is not checked, including when neither button is checked.
		values.put("flight_rules", ((RadioButton)getView().findViewById(R.id.rdoVfr)).isChecked() ? "V" : "I");
		values.put("tail_number", selectedAircraft.TailNumber);
		values.put("number_of_aircraft", ((EditText)getView().findViewById(R.id.txtNumAircraft)).getText().toString());
		values.put("aircraft_type_code", selectedAircraft.AtcDesignator);
		values.put("equipment_code", selectedAircraft.FaaEquipmentCode);
		values.put("tas", "" + selectedAircraft.TASCruise);
		values.put("departure_point", ((EditText)getView().findViewById(R.id.txtDepartFrom)).getText().toString());
		values.put("destination_point", ((EditText)getView().findViewById(R.id.txtDestination)).getText().toString());
		values.put("altitude", ((EditText)getView().findViewById(R.id.txtCruiseAlt)).getText().toString());
		values.put("route", ((EditText)getView().findViewById(R.id.txtRoute)).getText().toString());
		values.put("ete", ((TextView)getView().findViewById(R.id.txtEte)).getText().toString().replace(":", ""));
		values.put("fuel", ((TextView)getView().findViewById(R.id.txtFuelTime)).getText().toString().replace(":", ""));
		values.put("alternate", ((EditText)getView().findViewById(R.id.txtAlternate)).getText().toString());
		values.put("home_base_ident", selectedAircraft.HomeBaseIdent);
		values.put("souls_on_board", ((EditText)getView().findViewById(R.id.txtSoulsOnBoard)).getText().toString());
		values.put("remarks", ((EditText)getView().findViewById(R.id.txtRemarks)).getText().toString());
		values.put("dest_contact", ((EditText)getView().findViewById(R.id.txtDestContactName)).getText().toString());
		values.put("dest_phone", ((EditText)getView().findViewById(R.id.txtDestPhone)).getText().toString());
		
		return values;
	}
	
	/**
	 * Sends the altitude in hundreds of feet, zero-padded to three digits: 8500 gives "085" and
	 * 12000 gives "120". Integer division drops the remainder, so 8550 also gives "085". Altitude,
	 * aircraft count and souls on board must parse as integers, or parseInt throws.
	 */
	private FileFaaRequest getFileFaaRequest() {
		FileFaaRequest req = new FileFaaRequest();
        int alt = Integer.parseInt(((EditText)getView().findViewById(R.id.txtCruiseAlt)).getText().toString()) / 100;

		req.PilotId = selectedPilot.PilotId;
		req.Alternate = ((EditText)getView().findViewById(R.id.txtAlternate)).getText().toString();
		req.Altitude = (alt >= 100 ? "" : "0") + alt;
		req.DeparturePoint =  ((EditText)getView().findViewById(R.id.txtDepartFrom)).getText().toString();
		req.DepartureTime = ((TextView)getView().findViewById(R.id.txtDepartureTime)).getText().toString().replace(":", "");
		req.DestinationPoint = ((EditText)getView().findViewById(R.id.txtDestination)).getText().toString();
		req.ETE = ((TextView)getView().findViewById(R.id.txtEte)).getText().toString().replace(":", "");
		req.Route = ((EditText)getView().findViewById(R.id.txtRoute)).getText().toString();
		req.TailNumber = selectedAircraft.TailNumber;
		req.FlightRules = ((RadioButton)getView().findViewById(R.id.rdoVfr)).isChecked() ? "V" : "I";
		req.NumberOfAircraft = Integer.parseInt(((EditText)getView().findViewById(R.id.txtNumAircraft)).getText().toString());
		req.AircraftTypeCode = selectedAircraft.AtcDesignator;
		req.EquipmentCode = selectedAircraft.FaaEquipmentCode;
		req.TrueAirspeed = selectedAircraft.TASCruise;
		req.FuelOnBoard = ((TextView)getView().findViewById(R.id.txtFuelTime)).getText().toString().replace(":", "");
		req.HomeBaseIdent = selectedAircraft.HomeBaseIdent;
		req.SoulsOnBoard = Integer.parseInt(((EditText)getView().findViewById(R.id.txtSoulsOnBoard)).getText().toString());
		req.Remarks = ((EditText)getView().findViewById(R.id.txtRemarks)).getText().toString();
		req.DestinationContactName = ((EditText)getView().findViewById(R.id.txtDestContactName)).getText().toString();
		req.DestinationPhoneNumber = ((EditText)getView().findViewById(R.id.txtDestPhone)).getText().toString();
		req.Color = selectedAircraft.PrimaryColor;
		// Color is the primary color, with "/" and the secondary color appended only when a
		// secondary color is set, e.g. "White/Blue".
		if (!selectedAircraft.SecondaryColor.equals("")) req.Color += "/" + selectedAircraft.SecondaryColor;
		req.Heavy = selectedAircraft.IsHeavy;
		req.ConfirmationEmail = selectedPilot.ConfirmationEmailAddress;
		
		return req;
		
	}
	
	/**
	 * Pushes the saved row back into the form and selects its pilot and aircraft in the spinners.
	 * Stored times get their colon back from the first four characters: "1520" becomes 15:20.
	 * Departure time, ETE and fuel must each be at least four characters, or substring throws.
	 */
	private void loadFormData() {
		String databaseFilename = Application.getInstance().externalDir + "/flightplans.db";
		SQLiteDatabase db  = SQLiteDatabase.openDatabase(databaseFilename, null, SQLiteDatabase.OPEN_READONLY);
        // The getString indexes below depend on this column order: 0 pilot_id, 2 departure_time, 3
        // flight_rules, 4 tail_number, and so on. Inserting or reordering columns shifts every
        // later index.
        String sql = "SELECT pilot_id, pilot_name, departure_time, flight_rules, tail_number, number_of_aircraft," +
                " aircraft_type_code, equipment_code, tas, departure_point, destination_point, altitude, route," +
                " ete, fuel, alternate, souls_on_board, home_base_ident, remarks, dest_contact, dest_phone" +
                " FROM flight_plan WHERE _id = " + flightPlanId;
        SQLiteCursor cursor = (SQLiteCursor)db.rawQuery(sql, null);
        
        // When no row matches, the form is left as it is.
        if (cursor.moveToFirst()) {
        	Spinner spn = (Spinner)getView().findViewById(R.id.spnPilot);
        	// Finds the pilot by PilotId among the adapter's items. If the id is no longer listed,
        	// the current selection stays.
        	for (int idx = 0; idx < spn.getAdapter().getCount(); idx++) {
        		if (((Pilot)spn.getItemAtPosition(idx)).PilotId.equals(cursor.getString(0))) {
        			spn.setSelection(idx);
        			break;
        		}
        	}
        	
        	spn = (Spinner)getView().findViewById(R.id.spnAircraft);
        	for (int idx = 0; idx < spn.getAdapter().getCount(); idx++) {
        		if (((AircraftProfile)spn.getItemAtPosition(idx)).TailNumber.equals(cursor.getString(4))) {
        			spn.setSelection(idx);
        			break;
        		}
        	}
        	
        	((TextView)getView().findViewById(R.id.txtDepartureTime)).setText(cursor.getString(2).substring(0, 2) + ":" 
        		+ cursor.getString(2).substring(2, 4));
        	((RadioButton)getView().findViewById(R.id.rdoVfr)).setChecked(cursor.getString(3).equals("V"));
        	((RadioButton)getView().findViewById(R.id.rdoIfr)).setChecked(cursor.getString(3).equals("I"));
        	((EditText)getView().findViewById(R.id.txtNumAircraft)).setText(cursor.getString(5));
        	((EditText)getView().findViewById(R.id.txtDepartFrom)).setText(cursor.getString(9));
        	((EditText)getView().findViewById(R.id.txtDestination)).setText(cursor.getString(10));
        	((EditText)getView().findViewById(R.id.txtCruiseAlt)).setText(cursor.getString(11));
        	((EditText)getView().findViewById(R.id.txtRoute)).setText(cursor.getString(12));
        	((TextView)getView().findViewById(R.id.txtEte)).setText(cursor.getString(13).substring(0, 2) + ":" + cursor.getString(13).substring(2, 4));
        	((TextView)getView().findViewById(R.id.txtFuelTime)).setText(cursor.getString(14).substring(0, 2) + ":" + cursor.getString(14).substring(2, 4));
        	((EditText)getView().findViewById(R.id.txtAlternate)).setText(cursor.getString(15));
        	((EditText)getView().findViewById(R.id.txtSoulsOnBoard)).setText(cursor.getString(16));
        	((EditText)getView().findViewById(R.id.txtRemarks)).setText(cursor.getString(18));
        	((EditText)getView().findViewById(R.id.txtDestContactName)).setText(cursor.getString(19));
        	((EditText)getView().findViewById(R.id.txtDestPhone)).setText(cursor.getString(20));
        }
        
        // The cursor is closed before the database it came from.
        cursor.close();
        db.close();
	}
	
	private void insertFlightPlan() {
		// A null result means the pilot or aircraft is unset, and nothing is written.
		ContentValues values = getValues();
		
		if (values == null)
			return;
		
		String databaseFilename = Application.getInstance().externalDir + "/flightplans.db";
		SQLiteDatabase db  = SQLiteDatabase.openDatabase(databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		
		// Seconds since the epoch: 1700000000000 ms is stored as 1700000000.
		values.put("filed_date", System.currentTimeMillis() / 1000);
		
		// A row is written only when pilot name, tail number, departure, destination and altitude
		// are all non-empty.
		if (values.getAsString("pilot_name").equals("") || values.getAsString("tail_number").equals("") 
				|| values.getAsString("departure_point").equals("") || values.getAsString("destination_point").equals("") 
				|| values.getAsString("altitude").equals("")) {
			// don't do anything
		} else {
			// db.insert returns the new row id, or -1 on failure. On failure flightPlanId stays
			// -1, so the next save tries another insert.
			flightPlanId = (int)db.insert("flight_plan", null, values);
		}
		
		db.close();		
	}
	
	/**
	 * Uses the same emptiness check as insertFlightPlan but does not set filed_date, so the value
	 * stamped at insert is kept.
	 */
	private void updateFlightPlan() {
		ContentValues values = getValues();
		
		if (values == null)
			return;
		
		String databaseFilename = Application.getInstance().externalDir + "/flightplans.db";
		SQLiteDatabase db  = SQLiteDatabase.openDatabase(databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		
		if (values.getAsString("pilot_name").equals("") || values.getAsString("tail_number").equals("") 
				|| values.getAsString("departure_point").equals("") || values.getAsString("destination_point").equals("") 
				|| values.getAsString("altitude").equals("")) {
			// don't do anything
		} else {
			// Matches the single row by its _id.
			db.update("flight_plan", values, "_id = " + flightPlanId, null);
		}
		
		db.close();
	}
	
	/**
	 * Builds the filing request from the current form and hands it, with flightPlanId, either to a
	 * FileFaaFragment in this layout or to FileFaaActivity. getFileFaaRequest parses the form's
	 * numbers, so they must be valid integers by now.
	 */
	final void showFlightPlanResult() {
		FileFaaRequest req = getFileFaaRequest();
		
		// replace the form in place if it is part of this layout, else open the result in its own activity
		if (getFragmentManager().findFragmentById(R.id.flightPlanForm) != null) {
			FileFaaFragment fragment = FileFaaFragment.newInstance(flightPlanId, req);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.flightPlanForm, fragment, "flightPlanForm");
			// The back stack entry lets Back return from the result to the form.
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			Intent intent = new Intent(getActivity(), FileFaaActivity.class);
			intent.putExtra("flightPlanId", flightPlanId);
			intent.putExtra("request", req);
			startActivity(intent);
		}
	}
	
	/**
	 * A plan whose row is already marked as filed goes straight to the result. Anything else asks
	 * for confirmation first.
	 */
	final void fileFlightPlan() {
		// Validation runs first, so the request builders see a pilot, an aircraft and a non-empty
		// altitude.
		if (!validateFile()) return;
		
		// Saved first, so that a new plan has its row for the response to be stored with.
		saveFlightPlan();
		
		FileAndBriefComponent manager = new FileAndBriefComponent();
		// flightPlanId is checked first, so alreadyFiled is only asked about a saved row. If the
		// save skipped, the id stays -1 and the confirmation path runs.
		if (flightPlanId >= 0 && manager.alreadyFiled(flightPlanId)) {
			showFlightPlanResult();
		} else {
			// The dialog's answer goes to a FlightPlanConfirmListener built on this fragment.
			new ConfirmDialogFragment()
					.setTitle("Are you sure?")
					.setMessage("Are you sure you want to file this flight plan with the FAA?")
					.setOnDialogResultListener(new FlightPlanConfirmListener(this)).show(getFragmentManager(), null); 
		}
	}
	
	/**
	 * Walks the view tree depth-first and disables input widgets. The class test is exact, so
	 * subclasses of EditText, RadioButton or Spinner stay enabled, while every ViewGroup is
	 * entered.
	 */
	private void recursiveReadOnly(ViewGroup parent) {
		for (int idx = 0; idx < parent.getChildCount(); idx++) {
			View child = parent.getChildAt(idx);
			
			if (child.getClass() == EditText.class || child.getClass() == RadioButton.class || child.getClass() == Spinner.class) 
				child.setEnabled(false);
			
			if (child instanceof ViewGroup) recursiveReadOnly((ViewGroup)child);
		}
	}
	
	/**
	 * Formats latitude from y, then longitude from x, as whole degrees and whole minutes with the
	 * sign dropped: y 37.5 and x -122.25 give "3730/12215". Fractions of a minute are truncated,
	 * not rounded.
	 */
	private String getLatLonString(Waypoint waypoint) {
        return String.format("%02d%02d/%03d%02d",
                (int)Math.abs(waypoint.getCoordinates().y),
                (int)((Math.abs(waypoint.getCoordinates().y) - (int)Math.abs(waypoint.getCoordinates().y)) * 60.0d),
                (int)Math.abs(waypoint.getCoordinates().x),
                (int)((Math.abs(waypoint.getCoordinates().x) - (int)Math.abs(waypoint.getCoordinates().x)) * 60.0d));
    }
}
