/*
 * Chart viewer screen. onCreate takes a chart id from the launching intent, looks up its record
 * and the current cycle, loads the matching image into the DTPPFragment, and turns geo-referencing
 * on or off according to the user's components. The options menu offers a geo-referencing info
 * dialog and a toggle that either locks the screen to its present orientation or returns control
 * to the sensor. The display stays on while this activity is shown.
 */
package com.velterio.skynav.ui.dtpp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.CustomTitleFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DTPPData;

public class ViewDTPPActivity extends CustomTitleFragmentActivity {

	private DTPPFragment fragment;
	/**
	 * Filled from the chart record in onCreate and left empty if no chart loads.
	 */
	private String airportName = "";
	private String stateName = "";
	
	/**
	 * Not assigned by the code shown here.
	 */
	private SubMenu optionsSubMenu = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dtpp_activity);
				
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent intent = getIntent();
		if (intent != null) {
			
			// the "id" property identifies the chart in the database
			int id = intent.getIntExtra("id", -1);
			
			// A missing id reads as -1, so a missing or negative id shows a toast and closes the
			// screen.
			if (id < 0) {
				Toast.makeText(this, "Unable to load the chart!", Toast.LENGTH_LONG).show();
				finish();
			} else {
				
				String cycle = DTPPData.getInstance().getCycle();
				DTPPData.DtppRecord d = DTPPData.getInstance().getRecordById(id);
				
				// stateName holds the record's chartCode, not a state.
				airportName = d.faaIdent;
				stateName = d.chartCode;
				
				// Image path is dataDir/dtpp/<cycle>/ plus the pdf name with ".PDF" swapped for
				// ".png", e.g. "X.PDF" becomes ".../dtpp/<cycle>/X.png", as the downloads store it.
				// Only the upper-case extension is replaced.
				String chartPath = Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + d.pdfName.replace(".PDF", ".png");
								
				this.setTitle(d.cityName + " - " + d.chartName);
				
				// The fragment comes from the dtpp_activity layout, so setContentView must have
				// run first.
				fragment = (DTPPFragment)this.getFragmentManager().findFragmentById(R.id.dtppFragment);
				fragment.setBitmap(chartPath);
				
				boolean geoRefEnabled = true;
				
				UserComponent comp = new UserComponent();
				
				// Charts whose chartName starts with "FG " need the flight-guide component, and all
				// others need geo-referenced plates. Without the matching component,
				// geo-referencing stays off.
				if (d.chartName.startsWith("FG ") && !comp.hasFlightGuide())
					geoRefEnabled = false;
				else if (!d.chartName.startsWith("FG ") && !comp.hasGeoRefPlates())
					geoRefEnabled = false;
				
				fragment.setGeoRefEnabled(geoRefEnabled);
				fragment.setDtppMetadata(d);			
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
				
		getMenuInflater().inflate(R.menu.view_dtpp_activity, menu);
		
		MenuItem rotateScreen = menu.findItem(R.id.mnuRotateScreen);
		// The title names the action a tap will take: while orientation follows the sensor, it
		// offers locking.
		boolean unlocked = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		rotateScreen.setTitle(unlocked ? "Lock Screen" : "Unlock Screen"); 
		
		boolean hasGeoRef = new UserComponent().hasGeoRefPlates();
		// The info item is hidden for users who already have geo-referenced plates.
		if (hasGeoRef)
			menu.findItem(R.id.mnuGeoRef).setVisible(false);
				   
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Items the base activity consumes are not handled again here.
		if (super.onOptionsItemSelected(item))
			return true;
		
		int itemId = item.getItemId();
			
		if (itemId == 300) {
			fragment.temp();
		} else if (itemId == R.id.mnuGeoRef) {
			new ConfirmDialogFragment().setTitle("Geo-Referencing Info")
									   .setMessage(getString(R.string.georef_desc))
				 					   .setOnDialogResultListener(new GeoRefDialogListener(this))
					 				   .setIsCancelable(false)
					 				   .show(getFragmentManager(), null);
			return true;
		} else if (itemId == R.id.mnuRotateScreen) {
			int screenOrientation = getRequestedOrientation();
			
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			int rotation = display.getOrientation();
			int naturalOrientation = Utility.getNaturalScreenOrientation(this);
			
			int value;
			
			// map the current display rotation to a fixed orientation, depending on the device's natural orientation
			if (rotation == Surface.ROTATION_0) {
				// Example: at ROTATION_0 with a natural orientation of 1, the lock is portrait,
				// and with any other natural value it is landscape.
				if (naturalOrientation == 1)
					value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else
					value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (rotation == Surface.ROTATION_90) {
				if (naturalOrientation != 1)
					value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				else
					value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else if (rotation == Surface.ROTATION_180) {
				if (naturalOrientation == 1)
					value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				else
					value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else if (rotation == Surface.ROTATION_270) {
				if (naturalOrientation != 1)
					value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else
					value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				// Any rotation outside the four constants is used as the orientation value
				// unchanged.
				value = rotation;
			}
			
			int newValue = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			boolean unlocked = screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			
			// When the sensor is in control, the screen locks to the computed value. When it is
			// locked, newValue stays SCREEN_ORIENTATION_SENSOR, which unlocks it. In both cases
			// the title flips to the opposite action.
			if (unlocked) {
				item.setTitle("Unlock Screen"); 
				newValue = value;
			} else {
				item.setTitle("Lock Screen");
			}
			
			setRequestedOrientation(newValue);
			
			return true;
		}
		
		// Item 300 also returns false here after calling fragment.temp().
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
