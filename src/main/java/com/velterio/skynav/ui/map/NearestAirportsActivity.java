/*
 * Lists airports near a location passed in the intent, each row showing distance, magnetic
 * bearing, a type label and a button that sets a direct route. onCreate reads the unit preference
 * and the "location" extra, hides the window, shows a progress dialog and starts AirportLoadTask.
 * The task queries AirportData off the UI thread, then in onPostExecute sorts the results by
 * distance, installs AirportAdapter, dismisses the dialog and shows the window. Tapping an airport
 * row opens a quick-info dialog fragment for it.
 */
package com.velterio.skynav.ui.map;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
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
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestAirportsActivity extends ListActivity {

    /**
     * Set from the intent extra in onCreate and used by both the adapter and the task as the
     * origin for every distance and bearing.
     */
    private LocationData location;
    /**
     * KNOTS when the "units" preference is "kts", which is also the default, otherwise
     * MILES_PER_HOUR; it picks both the conversion and the "nm" or "mi" suffix.
     */
    private LocationData.SpeedUnits speedUnits;
    private ProgressDialog progressDialog;

    class AirportAdapter extends ArrayAdapter<Airport> {
        final NearestAirportsActivity activity = NearestAirportsActivity.this;

        private List<Airport> airports;

        public AirportAdapter(Context context, int textViewResourceId, List<Airport> objects) {
            super(context, textViewResourceId, objects);
            this.airports = objects;
        }

        /**
         * Takes the true bearing from Location.bearingTo and turns it into a magnetic track using
         * the origin's latitude, longitude and altitude.
         */
        private float magneticBearing(Location from, Location to) {
            float bearing = from.bearingTo(to);
            float magneticBearing = LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), bearing);
            return magneticBearing;
        }

        /**
         * Falls back to location_id when icao_id is empty; for example icao_id "", location_id
         * "A1" and type "T" give "A1 - T". The cast requires every item to be an Airport.
         */
        private String getLabel(Waypoint wp) {
            Airport airport = (Airport)wp;
            String label = new StringBuilder()
                    .append((airport.icao_id.compareTo("") == 0 ? airport.location_id : airport.icao_id))
                    .append(" - ")
                    .append(airport.type)
                    .toString();
            return label;
        }

        @TargetApi(21)
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            // Only a new row is inflated and elevated; a recycled row already has both, so only
            // its text and tag are refreshed below.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.nearest_airports_row, null);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Elevate the cards in 5.0 to add a shadow
                    float elevationDp = 4;

                    // Converts 4 dp to pixels for this screen; at a density of 2.0 this gives 8
                    // pixels.
                    float elevation = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            elevationDp,
                            getResources().getDisplayMetrics());

                    view.findViewById(R.id.wrapper).setElevation(elevation);
                }
            }

            Waypoint wp = this.airports.get(position);
            if (wp != null) {
                Location location = new Location("");
                // Coordinates hold longitude in x and latitude in y.
                location.setLatitude(wp.getCoordinates().y);
                location.setLongitude(wp.getCoordinates().x);

                TextView lbl = (TextView) view.findViewById(R.id.lblName);
                lbl.setText(wp.getName());

                String units = "nm";
                if(speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) {
                    units = "mi";
                }

                // distanceTo returns meters, which are converted to the unit chosen in onCreate
                // and shown with one decimal.
                double unitDistance = LocationData.metersToOtherUnit(NearestAirportsActivity.this.location.location.distanceTo(location), speedUnits);
                lbl = (TextView) view.findViewById(R.id.lblDistance);
                lbl.setText(String.format(Locale.US, "%.1f %s", unitDistance, units));

                // The bearing is truncated to whole degrees before the modulo, so 359.7 becomes
                // 359 and 360.0 becomes 0.
                float magneticBearing = (int)magneticBearing(NearestAirportsActivity.this.location.location, location) % 360;

                String paddedBearing = "" + (int)magneticBearing;
                while(paddedBearing.length() < 3) paddedBearing = "0" + paddedBearing;
                lbl = (TextView) view.findViewById(R.id.lblDirection);
                lbl.setText(paddedBearing + '\u00b0');

                lbl = (TextView) view.findViewById(R.id.lblType);
                lbl.setText(getLabel(wp));

                final Button directTo = (Button) view.findViewById(R.id.btnDirectTo);
                // The tag carries the waypoint so the shared click listener can tell which row's
                // button was pressed.
                directTo.setTag(wp);
                directTo.setOnClickListener(new NearestAirportClickListener(this));
            }

            return view;
        }
    }

    class AirportLoadTask extends AsyncTask<LocationData, Void, ArrayList<Airport>>
    {
        final NearestAirportsActivity activity = NearestAirportsActivity.this;

        @Override
        protected ArrayList<Airport> doInBackground(LocationData... params) {
            try {
                AirportData data = new AirportData();
                // Longitude is passed before latitude; on any exception the error is logged, a
                // toast is posted to the UI thread and null is returned.
                return data.getAirportsWithinRadius(params[0].longitude, params[0].latitude, 0.66666666664);
            } catch (Exception e) {
                Log.e("SkyNav", "Error retrieving waypoints");
                runOnUiThread(new ErrorToastRunnable(this, e));
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Airport> result) {
            super.onPostExecute(result);
            // A failed query becomes an empty list, so sorting, the adapter and the empty text
            // still work.
            if (result == null)
            {
                result = new ArrayList<Airport>();
            }

            // Sort airports based on distance to our location
            Location currentLoc = NearestAirportsActivity.this.location.location;
            // Sorted in place before the adapter receives the list, so rows run from nearest to
            // farthest.
            Collections.sort(result, new NearestAirportComparator(this, currentLoc));

            final AirportAdapter adapter = new AirportAdapter(NearestAirportsActivity.this, R.layout.nearest_airports_row, result);
            setListAdapter(adapter);
            // An exception from dismiss, such as when the dialog's window is no longer attached,
            // is printed so the remaining steps still run.
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            setVisible(true);

            // The empty text appears only when nothing was found; onCreate kept it invisible
            // during the load.
            if (result.size() <= 0)
            {
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_default);

        final ListView lv = getListView();
        lv.setDivider(new ColorDrawable(0x00000000));

        final TextView empty = (TextView) findViewById(android.R.id.empty);
        empty.setTextColor(Color.BLACK);
        empty.setText("No waypoints found within 40nm");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String sUnits = preferences.getString("units", "kts");
        speedUnits = sUnits.equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;

        // The window stays hidden and the empty text invisible until onPostExecute, so no "not
        // found" message shows while loading.
        setVisible(false);
        findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        this.location = (LocationData)getIntent().getExtras().get("location");

        final AirportLoadTask task = new AirportLoadTask();
        // Indeterminate and not cancelable; the cancel listener is handed the task.
        progressDialog = ProgressDialog.show(this, "Please Wait", "Finding nearby airports...", true, false, new NearestAirportsCancelListener(this, task));
        task.execute(location);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Waypoint item = (Waypoint)l.getItemAtPosition(position);
        // Only Airport items open the quick-info fragment; other waypoint kinds are ignored.
        if(item instanceof Airport) {
            AirportQuickInfoFragment fragment = AirportQuickInfoFragment.newInstance((Airport)item);
            fragment.show(getFragmentManager(), "quick_info");
        }
    }
}
