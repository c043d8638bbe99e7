/*
 * Lists flight service stations near the location passed in the intent, with distance in the
 * preferred unit, magnetic bearing, frequencies and, where one applies, the navaid to receive on.
 * onCreate reads the "units" preference and the "location" extra, hides the window, shows a
 * progress dialog and starts FssLoadTask. The task queries FlightServiceData off the UI thread,
 * and its onPostExecute sorts by distance, installs FssAdapter, dismisses the dialog and shows the
 * window. On Android 5.0 and later the rows are raised to cast a shadow.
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
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.data.FlightServiceData;
import com.velterio.skynav.entities.FlightServiceStation;
import com.velterio.skynav.entities.LocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestFSSActivity extends ListActivity {
    /**
     * Set from the intent extra in onCreate and used as the origin for every distance, bearing and
     * the sort.
     */
    private LocationData location;
    /**
     * KNOTS when the "units" preference is "kts", which is also the default, otherwise
     * MILES_PER_HOUR; it chooses the conversion and the "nm" or "mi" suffix.
     */
    private LocationData.SpeedUnits speedUnits;
    private ProgressDialog progressDialog;

    private class FssAdapter extends ArrayAdapter<FlightServiceStation>  {
        private final List<FlightServiceStation> stations;

        public FssAdapter(Context context, int textViewResourceId, List<FlightServiceStation> objects) {
            super(context, textViewResourceId, objects);
            this.stations = objects;
        }

        /**
         * Takes the true bearing from bearingTo and converts it to a magnetic track at the
         * origin's position and altitude.
         */
        private float magneticBearing(Location from, Location to) {
            float bearing = from.bearingTo(to);
            float magneticBearing = LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), bearing);
            return magneticBearing;
        }

        @TargetApi(21)
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating against the parent without attaching lets the row's root layout
                // parameters resolve for the list, while the adapter still returns the row
                // unattached.
                view = inflater.inflate(R.layout.nearest_fss_row, parent, false);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Elevate the cards in 5.0 to add a shadow
                    float elevationDp = 4;

                    // Converts 4 dp to pixels; at a density of 3.0 this gives 12 pixels.
                    float elevation = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            elevationDp,
                            getResources().getDisplayMetrics());

                    view.findViewById(R.id.wrapper).setElevation(elevation);
                }
            }

            FlightServiceStation station = this.stations.get(position);
            if (station != null) {
                Location location = new Location("");
                // Station coordinates keep latitude in y and longitude in x.
                location.setLatitude(station.coords.y);
                location.setLongitude(station.coords.x);

                // distanceTo gives meters, which are converted to the preferred unit and formatted
                // to one decimal with its suffix, for example "12.3 nm".
                double unitDistance = LocationData.metersToOtherUnit(NearestFSSActivity.this.location.location.distanceTo(location), speedUnits);
                String units = "nm";
                if(speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) {
                    units = "mi";
                }
                String distance = String.format(Locale.US, "%.1f %s", unitDistance, units);

                // Truncated to whole degrees before the modulo, so 359.7 becomes 359 and 360.0
                // becomes 0.
                float magneticBearing = (int)magneticBearing(NearestFSSActivity.this.location.location, location) % 360;
                // Left-padded with zeros to three digits, so 5 shows as "005°".
                String paddedBearing = "" + (int)magneticBearing;
                while(paddedBearing.length() < 3) paddedBearing = "0" + paddedBearing;
                String bearing = paddedBearing + '\u00b0';

                ((TextView) view.findViewById(R.id.lblName)).setText(station.radioCallsign);
                ((TextView) view.findViewById(R.id.lblDistance)).setText(distance);
                ((TextView) view.findViewById(R.id.lblDirection)).setText(bearing);

                // Tell user which frequencies to tune
                ((TextView) view.findViewById(R.id.lblFreqs)).setText(station.frequencies);

                // The receive line appears only when the frequencies text contains an "R" anywhere
                // and both the navaid name and frequency are non-empty; a name N and frequency F
                // give "RECEIVE ON F (N)".
                if(station.frequencies.contains("R") && !station.associatedNavaidName.equals("") && !station.associatedNavaidFrequency.equals("")) {
                    TextView receiveOn = (TextView) view.findViewById(R.id.lblReceiveOn);
                    receiveOn.setText("RECEIVE ON " + station.associatedNavaidFrequency + " (" + station.associatedNavaidName + ")");
                    // A recycled row may have hidden this label
                    receiveOn.setVisibility(View.VISIBLE);
                }
                else {
                    // Hiding the label here stops a recycled row from keeping the previous
                    // station's receive line.
                    view.findViewById(R.id.lblReceiveOn).setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    class FssLoadTask extends AsyncTask<LocationData, Void, List<FlightServiceStation>> {
        final NearestFSSActivity activity = NearestFSSActivity.this;

        @Override
        protected  List<FlightServiceStation> doInBackground(LocationData... params) {
            try {
                FlightServiceData data = new FlightServiceData();
                // Longitude is passed before latitude with a radius of 2.0; on any exception the
                // error is logged, a toast is posted to the UI thread and null is returned.
                return data.getStationsWithinRadius(params[0].longitude, params[0].latitude, 2.0);
            } catch (Exception e) {
                Log.e("SkyNav", "Error retrieving FSS locations");
                runOnUiThread(new ToastErrorRunnable(this, e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FlightServiceStation> result) {
            super.onPostExecute(result);
            // A failed query becomes an empty list so the sort, the adapter and the empty text
            // still run.
            if(result == null)
            {
                result = new ArrayList<>();
            }

            // Sort stations based on distance to our location
            Location currentLoc = NearestFSSActivity.this.location.location;
            // Sorted in place before the adapter receives the list, so rows run from nearest to
            // farthest.
            Collections.sort(result, new DistanceComparator(this, currentLoc));

            final FssAdapter adapter = new FssAdapter(NearestFSSActivity.this, R.layout.nearest_userwp_row, result);
            setListAdapter(adapter);
            try {
                // An exception from dismiss, such as a dialog whose window is no longer attached,
                // is printed so the window is still shown.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setVisible(true);

            if(result.size() <= 0)
            {
                // The empty text appears only when no stations were found; onCreate kept it
                // invisible during the load.
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_default);

        ListView lv = getListView();
        // A fully transparent divider hides the lines between rows.
        lv.setDivider(new ColorDrawable(0x00000000));

        TextView empty = (TextView) findViewById(android.R.id.empty);
        empty.setTextColor(Color.BLACK);
        empty.setText("No flight services found within 200nm");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String sUnits = preferences.getString("units", "kts");
        speedUnits = sUnits.equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;

        // The window and the empty text stay hidden until onPostExecute, so no "not found" text
        // flashes while loading.
        setVisible(false);
        findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        location = (LocationData)getIntent().getExtras().get("location");

        final FssLoadTask task = new FssLoadTask();
        // Indeterminate and not cancelable; the cancel listener is handed the task.
        progressDialog = ProgressDialog.show(this, "Please Wait", "Finding nearby flight services...", true, false, new NearestFSSCancelListener(this, task));
        task.execute(location);
    }
}
