/*
 * Lists VOR navaids near the location given in the launching intent, nearest first. Each row shows
 * name, distance, magnetic bearing and frequency or TACAN channel. onCreate reads the units
 * preference and the location, hides the window, shows a progress dialog and starts
 * NavaidLoadTask. The task queries NavaidData on a worker thread, then on the UI thread sorts the
 * results, installs NavaidAdapter, dismisses the dialog and reveals the window. Tapping a navaid
 * row opens a quick-info dialog fragment for it.
 */
package com.velterio.skynav.ui.map;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestVORActivity extends ListActivity {

    /**
     * Set once in onCreate. Any "units" value other than "kts" selects statute miles, and rows are
     * then labelled "mi".
     */
    private LocationData.SpeedUnits speedUnits;

    /**
     * Kept as a field so onPostExecute can dismiss the dialog once loading ends.
     */
    private ProgressDialog progressDialog;

    /**
     * The search origin: the worker task, the distance sort and every row's distance and bearing
     * are measured from here.
     */
    private LocationData location;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_activity_default);

        ListView listView = (ListView) this.getListView();
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));

        TextView textView = (TextView) findViewById(android.R.id.empty);
        textView.setText("No waypoints found within 40nm");

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(NearestVORActivity.this);

        String unitsPreference = prefs.getString("units", "kts");
        speedUnits = (unitsPreference.equals("kts")) ? LocationData.SpeedUnits.KNOTS
                : LocationData.SpeedUnits.MILES_PER_HOUR;

        // The window stays hidden until onPostExecute calls setVisible(true), so only the progress
        // dialog is seen while loading.
        this.setVisible(false);

        // The empty-list text is kept hidden during loading and is shown only if the finished
        // result is empty.
        this.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        Bundle dataBundle = intent.getExtras();

        // The launching intent must carry a LocationData extra under "location". getExtras()
        // returns null when the intent has no extras at all.
        location = (LocationData) dataBundle.get("location");

        NavaidLoadTask task = new NavaidLoadTask();

        // The dialog's cancel listener is given the task so that cancelling can stop the query.
        progressDialog = ProgressDialog.show(NearestVORActivity.this, "Please Wait", "Finding nearby VORs...", true, false, new VorTaskCancelListener(NearestVORActivity.this, task));

        // The location becomes locParams[0] in doInBackground.
        task.execute(location);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Rows hold the adapter's Navaid items. The dialog fragment is shown under tag
        // "quick_info".
        Waypoint selectedItem = (Waypoint)l.getItemAtPosition(position);
        if(selectedItem instanceof Navaid) {
            FragmentManager fragmentManager = getFragmentManager();
            NavaidQuickInfoFragment newFragment = NavaidQuickInfoFragment.newInstance((Navaid) selectedItem);
            newFragment.show(fragmentManager, "quick_info");

        }
    }

    /**
     * Runs the VOR radius query off the UI thread. It returns null on failure, and onPostExecute
     * treats null as an empty list.
     */
    class NavaidLoadTask extends AsyncTask<LocationData, Void, ArrayList<Navaid>> {
        final NearestVORActivity activity = NearestVORActivity.this;

        private NavaidLoadTask() {
        }

        @Override
        protected ArrayList<Navaid> doInBackground(LocationData... locParams) {
            ArrayList<Navaid> returnValue;

            try {
                // 40 nm search radius, in degrees of latitude
                double radiusLatLon = 0.66666666664;

                NavaidData navaidData = new NavaidData();
                // Longitude is passed before latitude. The radius is in degrees, not distance
                // units.
                returnValue = navaidData.getVORsWithinRadius(locParams[0].longitude, locParams[0].latitude, radiusLatLon);
            }
            catch (Exception e) {
                Log.e("SkyNav", "Error retrieving VORs");
                returnValue = null;
                NearestVORActivity.this.runOnUiThread(new VorErrorToastRunnable(this, e));
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(ArrayList<Navaid> result) {
            super.onPostExecute(result);

            // Replacing null keeps the sort, the adapter and the empty-list check working after a
            // failed query.
            if (result == null)
                result = new ArrayList<Navaid>();

            Location location = NearestVORActivity.this.location.location;

            // Sorts in place, ascending by distance from the search origin.
            Collections.sort(result, new VorDistanceComparator(this, location));

            NavaidAdapter adapter = new NavaidAdapter(NearestVORActivity.this, R.layout.nearest_vor_row, result);

            setListAdapter(adapter);
            // dismiss can throw if the dialog's window is no longer attached. The error is only
            // printed, so the list still appears.
            try
            {
                progressDialog.dismiss();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            NearestVORActivity.this.setVisible(true);

            // A size can't be negative, so this is an emptiness test.
            if (result.size() <= 0)
                NearestVORActivity.this.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

        }

    }

    /**
     * Binds each Navaid to a nearest_vor_row view and keeps its own reference to the same list it
     * hands to ArrayAdapter.
     */
    class NavaidAdapter extends ArrayAdapter<Navaid> {
        final NearestVORActivity activity = NearestVORActivity.this;

        private List<Navaid> navaids;

        public NavaidAdapter(Context context, int textViewResourceId, List<Navaid> navaids) {
            super(context, textViewResourceId, navaids);

            this.navaids = navaids;

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View snView, ViewGroup parent) {
            View v = snView;

            // Recycled rows are reused as they are. New rows are inflated and, on API 21 and
            // later, get a 4 dp elevation on their wrapper (8 px at a display density of 2.0).
            if (v == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.nearest_vor_row, null);
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    float elevationdp = 4; //TODO: move to resources
                    float elevationpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevationdp, getResources().getDisplayMetrics());
                    View vrl = v.findViewById(R.id.wrapper);
                    vrl.setElevation(elevationpx);
                }
            }

            Navaid navaid = navaids.get(position);

            if (navaid != null) {

                // The provider name is empty because this Location only holds coordinates.
                // Coordinates store longitude in x and latitude in y.
                Location airportLoc = new Location("");
                airportLoc.setLatitude(navaid.getCoordinates().y);
                airportLoc.setLongitude(navaid.getCoordinates().x);

                TextView lblName = (TextView)v.findViewById(R.id.lblName);

                lblName.setText(navaid.getName() + " " + navaid.facility_type + " (" + navaid.ident + ")");

                // distanceTo returns meters, which are then converted to nm or mi.
                float distance = NearestVORActivity.this.location.location.distanceTo(airportLoc);

                double distanceConverted = LocationData.metersToOtherUnit(distance, speedUnits);

                TextView lblDistance = (TextView)v.findViewById(R.id.lblDistance);
                String unit = (speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) ? "mi" : "nm";
                // Locale.US forces a decimal point; 12.34 becomes "12.3 nm".
                lblDistance.setText(String.format(Locale.US, "%.1f %s", distanceConverted, unit));

                float bearingToHeading = (float) computeMagneticBearing(NearestVORActivity.this.location.location, airportLoc);
                // The cast truncates rather than rounds, so 7.9° becomes 7.
                int hdgRnd = ((int)bearingToHeading) % 360;
                String bearing = hdgRnd + "";
                // Left-pads to three digits, so 7 becomes "007" and 45 becomes "045".
                while (bearing.length() < 3){
                    bearing = "0" + bearing;
                }

                ((TextView)v.findViewById(R.id.lblDirection)).setText(bearing + "°");

                TextView lblFrequency = (TextView) v.findViewById(R.id.lblFrequency);

                // compareTo("") != 0 means the field is non-empty. A VOR frequency is preferred
                // over a TACAN channel.
                if (navaid.navaid_channel.compareTo("") != 0)
                    lblFrequency.setText(navaid.navaid_channel + " MHz");
                else if (navaid.tacan_channel.compareTo("") != 0)
                    lblFrequency.setText("Channel " + navaid.tacan_channel);

                Button buttonDirectTo = (Button) v.findViewById(R.id.btnDirectTo);

                // The Direct To click listener reads the navaid back from the button's tag.
                buttonDirectTo.setTag(navaid);
                buttonDirectTo.setOnClickListener(new NearestVorDirectToClickListener(this));
            }

            return v;
        }

        /**
         * Turns the true bearing from Location.bearingTo into a magnetic one, using the start
         * point's latitude, longitude and altitude.
         */
        private float computeMagneticBearing(Location startLocation, Location endLocation) {

            float trueBearingToHeading = startLocation.bearingTo(endLocation);

            float magBearing = LocationData.getMagneticTrack(startLocation.getLatitude(), startLocation.getLongitude(), startLocation.getAltitude(), trueBearingToHeading);

            return magBearing;
        }

    }

}
