/*
 * Edits a pilot's contact and DUATS account details. populateForm fills the fields from the pilot
 * once the view is ready. gatherData copies the fields back into the same object and creates a
 * Pilot if there is none. validate then checks that object, so it must follow gatherData to see
 * what was typed. Save, Cancel and focus changes on the phone field go to listeners that hold this
 * fragment.
 */
package com.velterio.skynav.ui.duats;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.velterio.skynav.R;
import com.velterio.skynav.entities.Pilot;

public class EditPilotFragment extends Fragment {
	/**
	 * Null means a new pilot. It is not kept in the arguments, so the activity sets it again after
	 * recreation.
	 */
	Pilot pilot;
	
	public static EditPilotFragment newInstance(Pilot pilot) {
		EditPilotFragment pilotFragment = new EditPilotFragment();
		pilotFragment.pilot = pilot;
		return pilotFragment;
	}
	
	View.OnClickListener submitForm = new EditPilotSaveListener(this);
	
	/**
	 * Called only from onActivityCreated, after the view exists and pilot has been checked for
	 * null.
	 */
	private void populateForm() {
		View view = getView();
		( (EditText)view.findViewById(R.id.txtFirstName) ).setText(pilot.FirstName);
		( (EditText)view.findViewById(R.id.txtLastName) ).setText(pilot.LastName);
		( (EditText)view.findViewById(R.id.txtPhone) ).setText(pilot.PhoneNumber);
		( (EditText)view.findViewById(R.id.txtAddress) ).setText(pilot.Address);
		( (EditText)view.findViewById(R.id.txtEmail) ).setText(pilot.ConfirmationEmailAddress);
		( (EditText)view.findViewById(R.id.txtDuatsId) ).setText(pilot.DuatsUserId);
		( (EditText)view.findViewById(R.id.txtDuatsPass) ).setText(pilot.DuatsPassword);
		( (EditText)view.findViewById(R.id.txtLmfssId) ).setText(pilot.LMFSSUserId);
		( (CheckBox)view.findViewById(R.id.chkDefault) ).setChecked( pilot.IsDefault );
	}
	
	/**
	 * Validates whether all required fields have been filled out. The only fields that are required
	 * are: 1) First name, 2) Last name, 3) Phone number, and 4) Address.
	 * @return True if all required fields are filled out.
	 */
	final boolean validate() {
		// Starts false, so any failing check leaves it false. Only the first missing field is
		// reported; for example, blank first and last names produce just "Enter a first name".
		boolean validated = false;
		String message = "";
		if( pilot.FirstName.equals("") == true ) {
			message = "Enter a first name";
		}
		else if( pilot.LastName.equals("") == true ) {
			message = "Enter a last name";
		}
		else if( pilot.PhoneNumber.equals("") == true ) {
			message = "Enter a phone number";
		}
		else if( pilot.Address.equals("") == true ) {
			message = "Enter an address";
		}
		else {
			validated = true;
		}
		if( validated == false ) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
		return validated;
	}

	/**
	 * Unlike the aircraft form, this does no emptiness check and cannot fail, because every field
	 * is stored as text.
	 */
	final void gatherData() {
		// Gather data into pilot object.
		if( pilot == null ) {
			pilot = new Pilot();
		}
		View view = getView();
		pilot.FirstName = ( (EditText)view.findViewById(R.id.txtFirstName) ).getText().toString();
		pilot.LastName = ( (EditText)view.findViewById(R.id.txtLastName) ).getText().toString();
		pilot.PhoneNumber = ( (EditText)view.findViewById(R.id.txtPhone) ).getText().toString();
		pilot.Address = ( (EditText)view.findViewById(R.id.txtAddress) ).getText().toString();
		pilot.ConfirmationEmailAddress = ( (EditText)view.findViewById(R.id.txtEmail) ).getText().toString();
		// Only the DUATS user id is trimmed; the password and the other fields keep any
		// surrounding spaces as typed.
		pilot.DuatsUserId = ( (EditText)view.findViewById(R.id.txtDuatsId) ).getText().toString().trim();
		pilot.DuatsPassword = ( (EditText)view.findViewById(R.id.txtDuatsPass) ).getText().toString();
		pilot.LMFSSUserId = ( (EditText)view.findViewById(R.id.txtLmfssId) ).getText().toString();
		pilot.IsDefault = ( (CheckBox)view.findViewById(R.id.chkDefault) ).isChecked();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no pilot the form stays blank.
		if(pilot != null) populateForm();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_pilot, null);
		view.findViewById(R.id.btnSave).setOnClickListener(submitForm);
		view.findViewById(R.id.btnCancel).setOnClickListener(new EditPilotCloseListener(this));
		((EditText)view.findViewById(R.id.txtPhone)).setOnFocusChangeListener(new PilotPhoneFocusListener(this));
		return view;
	}
}
