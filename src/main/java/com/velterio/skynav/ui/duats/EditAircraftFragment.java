/*
 * Edits an aircraft profile through a form. When the view is ready, populateForm copies an
 * existing profile into the fields. gatherData reads the fields back into the shared aircraft
 * object and creates one if there is none. validate inspects only that object and not the views,
 * so it reflects what was typed only after gatherData has run. The spinners show color titles from
 * acft_colors, while the profile stores codes from acft_color_codes, and the two arrays are
 * matched by index. The Save and Cancel buttons get listeners that hold this fragment.
 */
package com.velterio.skynav.ui.duats;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.AircraftProfile;

import java.util.Arrays;
import java.util.List;

public class EditAircraftFragment extends Fragment {
	/**
	 * Shared by populateForm, gatherData and validate; null means a new profile, which gatherData
	 * creates. It is not put in the arguments, so the activity sets it again after recreation.
	 */
	AircraftProfile aircraft;
	
	public static EditAircraftFragment newInstance(AircraftProfile aircraft) {
		EditAircraftFragment gearFragment = new EditAircraftFragment();
		gearFragment.aircraft = aircraft;
		return gearFragment;
	}
	
	/**
	 * Built once for each fragment instance and attached to Save in onCreateView.
	 */
	View.OnClickListener submitForm = new EditAircraftSaveListener(this);
	
	/**
	 * Needs an existing view and a non-null aircraft, which onActivityCreated checks first.
	 * Numbers are written through string concatenation, so a zero value appears as text, such as
	 * "0", instead of a blank field.
	 */
	private void populateForm() {
		View view = getView();
		
		((EditText)view.findViewById(R.id.txtAtcCode)).setText(aircraft.AtcDesignator);
		((EditText)view.findViewById(R.id.txtClimbRate)).setText(""+aircraft.ClimbRateFpm);
		((EditText)view.findViewById(R.id.txtDescentRate)).setText(""+aircraft.DescentRateFpm);
		((EditText)view.findViewById(R.id.txtFaaEquipCode)).setText(aircraft.FaaEquipmentCode);
		((EditText)view.findViewById(R.id.txtFuelCapacity)).setText(""+aircraft.FuelCapacityGals);
		((EditText)view.findViewById(R.id.txtFuelRateClimb)).setText(""+aircraft.FuelRateClimb);
		((EditText)view.findViewById(R.id.txtFuelRateCruise)).setText(""+aircraft.FuelRateCruise);
		((EditText)view.findViewById(R.id.txtFuelRateDescent)).setText(""+aircraft.FuelRateDescent);
		((EditText)view.findViewById(R.id.txtHomeBase)).setText(aircraft.HomeBaseIdent);
		((EditText)view.findViewById(R.id.txtIcaoEquipCode)).setText(aircraft.IcaoEquipmentCode);
		((EditText)view.findViewById(R.id.txtManufacturer)).setText(aircraft.Manufacturer);
		((EditText)view.findViewById(R.id.txtModel)).setText(aircraft.Model);
		((EditText)view.findViewById(R.id.txtModelYear)).setText(""+aircraft.ModelYear);
		((EditText)view.findViewById(R.id.txtTailNumber)).setText(aircraft.TailNumber);
		((EditText)view.findViewById(R.id.txtTasClimb)).setText(""+aircraft.TASClimb);
		((EditText)view.findViewById(R.id.txtTasCruise)).setText(""+aircraft.TASCruise);
		((EditText)view.findViewById(R.id.txtTasDescent)).setText(""+aircraft.TASDescent);
		((CheckBox)view.findViewById(R.id.chkIsHeavy)).setChecked(aircraft.IsHeavy);

		// Fuel type 0 is AvGas, 1 is Jet-A.
		((RadioButton)view.findViewById(R.id.rdoAvGas)).setChecked(aircraft.FuelTypeId == 0);
		((RadioButton)view.findViewById(R.id.rdoJetA)).setChecked(aircraft.FuelTypeId == 1);
		
		// indexOf on the code list gives the spinner position, which assumes the spinner items
		// follow the order of acft_color_codes; a code missing from the list yields -1.
		List<String> colorCodes = Arrays.asList(getActivity().getResources().getStringArray(R.array.acft_color_codes));
		Spinner spnPrimaryColor = (Spinner)view.findViewById(R.id.spnPrimaryColor);
		Spinner spnSecondaryColor = (Spinner)view.findViewById(R.id.spnSecondaryColor);
		spnPrimaryColor.setSelection( colorCodes.indexOf(aircraft.PrimaryColor) );
		// An empty secondary color means none, so the spinner keeps its default item; gatherData
		// writes "" when position 0 is chosen.
		if( !aircraft.SecondaryColor.equals("") )
			spnSecondaryColor.setSelection( colorCodes.indexOf(aircraft.SecondaryColor) );
	}
	
	/**
	 * Runs the checks in a fixed order and reports only the first failure in a short toast; for
	 * example, a blank manufacturer and a blank model produce just "Enter a manufacturer". Any
	 * number equal to zero counts as not entered, so 0 gallons is rejected. Climb and descent
	 * rates, the ICAO code and the secondary color are not checked.
	 */
	final boolean validate() {
		// Check the required fields.
		String message = "";
		
		if( aircraft.Manufacturer.equals("") ) message = "Enter a manufacturer";
		else if( aircraft.Model.equals("") ) message = "Enter a model";
		else if( aircraft.ModelYear == 0 ) message = "Enter a model year";
		else if( aircraft.TailNumber.equals("") ) message = "Enter a tail number";
		else if( aircraft.HomeBaseIdent.equals("") ) message = "Enter a home base";
		else if( aircraft.AtcDesignator.equals("") ) message = "Enter an ATC designator";
		else if( aircraft.FaaEquipmentCode.equals("") ) message = "Enter an FAA equipment code";
		else if( aircraft.FaaEquipmentCode.length() > 1 ) message = "FAA equipment code must be a single letter only";
		else if( aircraft.FuelCapacityGals == 0f ) message = "Enter a fuel capacity";
		else if( aircraft.TASClimb == 0 ) message = "Enter a climb airspeed";
		else if( aircraft.TASCruise == 0 ) message = "Enter a cruise airspeed";
		else if( aircraft.TASDescent == 0 ) message = "Enter a descent airspeed";
		else if( aircraft.FuelRateClimb == 0 ) message = "Enter a climb fuel rate";
		else if( aircraft.FuelRateCruise == 0 ) message = "Enter a cruise fuel rate";
		else if( aircraft.FuelRateDescent == 0 ) message = "Enter a descent fuel rate";
		else if( aircraft.PrimaryColor.equals("") ) message = "Select an aircraft color";

		// An empty message means every check passed.
		if( message.equals("") == false ) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			return false;
		}

		
		return true;
	}
	
	/**
	 * Returns false after a toast when any numeric field is empty, leaving the profile's values
	 * untouched. Otherwise it copies every field into aircraft and returns true. Only emptiness is
	 * tested here; the values themselves are judged later by validate.
	 */
	final boolean gatherData() {
		// Lets the form create a new profile when the activity supplied none.
		if( aircraft == null )
			aircraft = new AircraftProfile();
		
		View view = getView();
		
		// Ensure all required fields have been filled out.
		if(
			((EditText)view.findViewById(R.id.txtClimbRate)).getText().length() == 0 ||
			((EditText)view.findViewById(R.id.txtDescentRate)).getText().length() == 0 ||
			((EditText)view.findViewById(R.id.txtFuelCapacity)).getText().length() == 0 ||
			((EditText)view.findViewById(R.id.txtFuelRateClimb)).getText().length() == 0 ||
			((EditText)view.findViewById(R.id.txtFuelRateCruise)).getText().length() == 0 ||
			((EditText)view.findViewById(R.id.txtFuelRateDescent)).getText().length() == 0 ||
			((EditText)view.findViewById(R.id.txtModelYear)).getText().length() == 0 ||
			((EditText)view.findViewById(R.id.txtTasClimb)).getText().length() == 0 ||
			((EditText)view.findViewById(R.id.txtTasCruise)).getText().length() == 0 ||		
			((EditText)view.findViewById(R.id.txtTasDescent)).getText().length() == 0
		) {
			// Only the ten fields parsed as numbers are tested, because an empty string cannot be
			// parsed; blank text fields are left for validate.
			Toast.makeText(getActivity(), "Fill in the form completely to continue", Toast.LENGTH_SHORT).show();
			return false;
		}

		aircraft.AtcDesignator = ((EditText)view.findViewById(R.id.txtAtcCode)).getText().toString();
		// Rates, model year and true airspeeds are parsed as integers, while fuel figures go
		// through Utility.parseFloat.
		aircraft.ClimbRateFpm = Integer.parseInt( ((EditText)view.findViewById(R.id.txtClimbRate)).getText().toString() );
		aircraft.DescentRateFpm = Integer.parseInt( ((EditText)view.findViewById(R.id.txtDescentRate)).getText().toString() );
		aircraft.FaaEquipmentCode = ((EditText)view.findViewById(R.id.txtFaaEquipCode)).getText().toString();
		aircraft.FuelCapacityGals = Utility.parseFloat( ((EditText)view.findViewById(R.id.txtFuelCapacity)).getText().toString() );
		aircraft.FuelRateClimb = Utility.parseFloat( ((EditText)view.findViewById(R.id.txtFuelRateClimb)).getText().toString() );
		aircraft.FuelRateCruise = Utility.parseFloat( ((EditText)view.findViewById(R.id.txtFuelRateCruise)).getText().toString() );
		aircraft.FuelRateDescent = Utility.parseFloat( ((EditText)view.findViewById(R.id.txtFuelRateDescent)).getText().toString() );
		aircraft.HomeBaseIdent = ((EditText)view.findViewById(R.id.txtHomeBase)).getText().toString();
		aircraft.IcaoEquipmentCode = ((EditText)view.findViewById(R.id.txtIcaoEquipCode)).getText().toString();
		aircraft.Manufacturer = ((EditText)view.findViewById(R.id.txtManufacturer)).getText().toString();
		aircraft.Model = ((EditText)view.findViewById(R.id.txtModel)).getText().toString();
		aircraft.ModelYear = Integer.parseInt( ((EditText)view.findViewById(R.id.txtModelYear)).getText().toString() );
		aircraft.TailNumber = ((EditText)view.findViewById(R.id.txtTailNumber)).getText().toString();
		aircraft.TASClimb = Integer.parseInt( ((EditText)view.findViewById(R.id.txtTasClimb)).getText().toString() );
		aircraft.TASCruise = Integer.parseInt( ((EditText)view.findViewById(R.id.txtTasCruise)).getText().toString() );
		aircraft.TASDescent = Integer.parseInt( ((EditText)view.findViewById(R.id.txtTasDescent)).getText().toString() );
		// The owner is set from the uid held by the Application instance, which overwrites any
		// earlier value.
		aircraft.UserId = Application.getInstance().uid;
		aircraft.IsHeavy = ((CheckBox)view.findViewById(R.id.chkIsHeavy)).isChecked();

		// Each spinner holds display titles, so the selected title is looked up in acft_colors and
		// its index picks the code from acft_color_codes. For example, a title at index 3 stores
		// the code at index 3.
		List<String> colorTitles = Arrays.asList(getActivity().getResources().getStringArray(R.array.acft_colors));
		String[] colorCodes = getActivity().getResources().getStringArray(R.array.acft_color_codes);
		Spinner spnPrimaryColor = (Spinner)view.findViewById(R.id.spnPrimaryColor);
		Spinner spnSecondaryColor = (Spinner)view.findViewById(R.id.spnSecondaryColor);
		aircraft.PrimaryColor = colorCodes[colorTitles.indexOf((String)spnPrimaryColor.getSelectedItem())];
		// Position 0 of the secondary spinner means no second color and stores an empty code,
		// which populateForm skips when restoring.
		if( spnSecondaryColor.getSelectedItemPosition() > 0 )
			aircraft.SecondaryColor = colorCodes[colorTitles.indexOf((String)spnSecondaryColor.getSelectedItem())];
		else
			aircraft.SecondaryColor = "";

		// Any state other than AvGas checked counts as Jet-A, which matches the 0 and 1 values
		// read by populateForm.
		if( ((RadioButton)view.findViewById(R.id.rdoAvGas)).isChecked() )
			aircraft.FuelTypeId = 0;
		else
			aircraft.FuelTypeId = 1;
		
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A null aircraft leaves the form blank for a new profile.
		if(aircraft != null) populateForm();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_aircraft, null);
		view.findViewById(R.id.btnSave).setOnClickListener(submitForm);
		view.findViewById(R.id.btnCancel).setOnClickListener(new EditAircraftCloseListener(this));
		return view;
	}
}
