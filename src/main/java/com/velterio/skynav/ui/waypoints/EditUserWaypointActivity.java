/*
 * Lets the user create or edit a stored user waypoint through a form of name, notes and
 * latitude/longitude, each split into whole degrees, decimal minutes and a hemisphere radio pair.
 * The intent's "mode" extra picks the path: 0 loads the waypoint by its "id" and offers a delete
 * menu item, any other value starts a new one, optionally prefilled from "lat"/"lon".
 * populateFields turns a stored waypoint into form text, and readFieldsIntoWaypoint turns the form
 * back into the waypoint before saveNewWaypoint or updateWaypoint writes it through
 * UserWaypointData.
 */
package com.velterio.skynav.ui.waypoints;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.UserWaypoint;

import java.util.Locale;

public class EditUserWaypointActivity extends
		CustomTitleActivity {

	@SuppressWarnings("unused")
	private int waypointId = -1;
	int mode;
	EditText nameEdit;
	private EditText notesEdit;
	private EditText latDegEdit;
	private EditText latMinEdit;
	private EditText lonDegEdit;
	private EditText lonMinEdit;
	private RadioButton northRadio;
	private RadioButton southRadio;
	private RadioButton eastRadio;
	private RadioButton westRadio;
	UserWaypoint waypoint = null;
	
    /**
     * Always builds a fresh waypoint from the form, so a waypoint prefilled from the intent only
     * served to fill the fields. A parse failure arrives here as an exception and nothing is
     * inserted.
     */
    final void saveNewWaypoint() {
    	waypoint = new UserWaypoint();
    	waypoint.setCoordinates(new Coordinate());
    	try {
    		readFieldsIntoWaypoint();
        	UserWaypointData uwData = new UserWaypointData();                	
        	uwData.insertUserWaypoint(waypoint);
        	Toast.makeText(this, "Added Waypoint", Toast.LENGTH_SHORT).show();
    	} catch (Exception ex) {
    		Log.e("SkyNav", ex.toString());
    		Toast.makeText(this, "An error occured while adding the waypoint", Toast.LENGTH_LONG).show();
    	}
    }
    
    private void populateFields() {
    	// populate the text boxes
    	nameEdit.setText(waypoint.getName());
    	notesEdit.setText(waypoint.getNotes());
    	
    	// Latitude is kept in y and longitude in x as signed decimal degrees; the sign goes to the
    	// radio buttons and the magnitude is split, e.g. -33.5 becomes 33 degrees, "30.00" minutes
    	// and South.
    	double val = Math.abs(waypoint.getCoordinates().y);
    	int deg = (int)val;
    	double min = (val - deg) * 60;
    	latDegEdit.setText("" + deg);
    	// Locale.US keeps a period as the decimal separator, so Double.parseDouble can read the
    	// minutes back when saving.
    	latMinEdit.setText(String.format(Locale.US,"%.2f", min));
    	northRadio.setChecked(waypoint.getCoordinates().y >= 0);
    	southRadio.setChecked(waypoint.getCoordinates().y < 0);
    	
    	val = Math.abs(waypoint.getCoordinates().x);
    	deg = (int)val;
    	min = (val - deg) * 60;
    	lonDegEdit.setText("" + deg);
    	lonMinEdit.setText(String.format(Locale.US,"%.2f", min));
    	eastRadio.setChecked(waypoint.getCoordinates().x >= 0);
    	westRadio.setChecked(waypoint.getCoordinates().x < 0);
    }
    
    /**
     * Overwrites the loaded waypoint; if loading failed and waypoint is null, the read throws and
     * lands in the catch below, so the user sees only the error toast.
     */
    final void updateWaypoint() {
    	try {
    		readFieldsIntoWaypoint();
        	UserWaypointData uwData = new UserWaypointData();                	
        	uwData.updateUserWaypoint(waypoint);
        	Toast.makeText(this, "Waypoint Updated", Toast.LENGTH_SHORT).show();
    	} catch (Exception ex) {
    		Log.e("SkyNav", ex.toString());
    		Toast.makeText(this, "An error occured while updating the waypoint", Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Name and notes are copied before the numbers are parsed, so they change on the object even
     * when parsing then fails.
     */
    private void readFieldsIntoWaypoint() {
    	waypoint.setName(nameEdit.getText().toString());
    	waypoint.setNotes(notesEdit.getText().toString());
    	
    	try {
	    	double val = 0.0;
	    	// An empty field counts as zero, so 12 degrees with blank minutes gives 12.0.
	    	double deg = (latDegEdit.getText().length() == 0) ? 0 : Double.parseDouble(latDegEdit.getText().toString());
	    	double min = (latMinEdit.getText().length() == 0) ? 0 : Double.parseDouble(latMinEdit.getText().toString());
	    	
			// Rebuilds decimal degrees, e.g. 33 degrees and 30 minutes give 33.5, negated to -33.5
			// when South is checked.
			val = deg + (min / 60);
	    	if (southRadio.isChecked()) val *= -1;
	    	
	    	waypoint.getCoordinates().y = val;
	    	
	    	deg = (lonDegEdit.getText().length() == 0) ? 0 : Double.parseDouble(lonDegEdit.getText().toString());
	    	min = (lonMinEdit.getText().length() == 0) ? 0 : Double.parseDouble(lonMinEdit.getText().toString());
	    	
			val = deg + (min / 60);
	    	if (westRadio.isChecked()) val *= -1;
	    	
	    	waypoint.getCoordinates().x = val;
    	} catch (Exception ex) {
    		Log.e("SkyNav", ex.toString());
    		Toast.makeText(this, "An error has occured", Toast.LENGTH_SHORT).show();
    		// Rethrown so the caller skips the database write; the caller then shows its own toast
    		// as well.
    		throw new IllegalArgumentException(ex);
    	}
    }
    
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_waypoint);

    	nameEdit = ((EditText)findViewById(R.id.txtName));
    	notesEdit = ((EditText)findViewById(R.id.txtDesc));
    	latDegEdit = ((EditText)findViewById(R.id.txtLatDeg));
    	latMinEdit = ((EditText)findViewById(R.id.txtLatMin));
    	lonDegEdit = ((EditText)findViewById(R.id.txtLonDeg));
    	lonMinEdit = ((EditText)findViewById(R.id.txtLonMin));
    	northRadio = ((RadioButton)findViewById(R.id.rdoNorth));
    	southRadio = ((RadioButton)findViewById(R.id.rdoSouth));
    	eastRadio = ((RadioButton)findViewById(R.id.rdoEast));
    	westRadio = ((RadioButton)findViewById(R.id.rdoWest));
    	
    	// A missing "mode" entry reads as 0, which takes the edit path.
    	mode = getIntent().getExtras().getInt("mode");
    	
    	if (mode == 0) {
    		waypointId = getIntent().getExtras().getInt("id");
    		setTitle("Edit User Waypoint");
    		
    		// load the waypoint to edit
    		try {
    			UserWaypointData uwData = new UserWaypointData();                	
    			// A lookup failure is only logged; waypoint stays null and the form is left blank.
    			waypoint = uwData.getUserWaypointById(waypointId);
    		} catch (Exception ex) {
    			Log.e("SkyNav", ex.toString());
    		}
    		
    		if (waypoint != null) populateFields();
    		
    	} else {
    		setTitle("New User Waypoint");
    		
    		double lat = getIntent().getExtras().getDouble("lat");
    		double lng = getIntent().getExtras().getDouble("lon");
    		// A prefilled waypoint is created only when both extras are nonzero; otherwise
    		// waypoint stays null and the form starts empty.
    		if ((lat != 0) && (lng != 0)) {
    			waypoint = new UserWaypoint();
    			waypoint.setCoordinates(new Coordinate(lng, lat));
    			populateFields();
    		}
    		
    	}
    	
    	// add the button listeners
    	Button btn = (Button)findViewById(R.id.btnCancel);
    	btn.setOnClickListener(new FinishEditClickListener(this));
    	btn = (Button)findViewById(R.id.btnSave);
    	btn.setOnClickListener(new SaveWaypointClickListener(this));
    	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete item uses id 0, which onOptionsItemSelected matches below; new waypoints get
		// no delete option.
		if (mode == 0) menu.add(0, 0, 0, "Delete Waypoint");
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0: // delete waypoint
            	ConfirmDialogFragment dlg = new ConfirmDialogFragment();
            	// Deletion waits for the confirmation dialog, whose listener is given this
            	// activity.
            	dlg.setTitle("Are You Sure?")
            		.setMessage("Are you sure you want to delete this user waypoint?")
            		.setOnDialogResultListener(new DeleteWaypointDialogListener(this))
            		.setIsCancelable(true).show(getFragmentManager(), null);
            	return true;
        }

        return super.onOptionsItemSelected(item);
        
	}
	
}
