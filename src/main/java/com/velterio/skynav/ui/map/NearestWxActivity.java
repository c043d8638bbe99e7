/*
 * Lists weather broadcast frequencies near the location given in the launching intent, nearest
 * first. Each row shows identifier and facility name, distance, magnetic bearing, and label with
 * frequency. onCreate reads the units preference and the location, hides the window, shows a
 * progress dialog and starts WxFrequencyLoadTask. The task queries AirportData within one degree
 * on a worker thread, then on the UI thread sorts the results, installs WxFrequencyAdapter,
 * dismisses the dialog and reveals the window, showing the empty text when nothing was found.
 */
package com.velterio.skynav.ui.map;

import android.annotation.TargetApi;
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
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.LocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestWxActivity extends ListActivity {

    /**
     * Set once in onCreate. Any "units" value other than "kts" selects statute miles and "mi"
     * labels.
     */
    private LocationData.SpeedUnits speedUnits;

    private ProgressDialog progressDialog;

    /**
     * The origin for the query, the distance sort and each row's distance and bearing. It comes
     * from the "location" extra.
     */
    private LocationData location;

    /**
     * Binds each WxCommFrequency to a row view. It keeps its own reference to the list it hands to
     * ArrayAdapter.
     */
    private class WxFrequencyAdapter extends ArrayAdapter<AirportData.WxCommFrequency> {

        private List<AirportData.WxCommFrequency> frequencies;

        public WxFrequencyAdapter(Context context, int textViewResourceId, List<AirportData.WxCommFrequency> frequencies) {
            super(context, textViewResourceId, frequencies);

            this.frequencies = frequencies;

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // New rows are inflated from nearest_wx_row and, on API 21 and later, get a 4 dp
            // elevation on their wrapper. Recycled rows are reused as they are.
            if (v == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Passing the parent with attachToRoot false lets the row's root layout parameters
                // apply while the list itself adds the view.
                v = vi.inflate(R.layout.nearest_wx_row, parent, false);
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    float elevationdp = 4; //TODO: move to resources
                    float elevationpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevationdp, getResources().getDisplayMetrics());
                    View vrl = v.findViewById(R.id.wrapper);
                    vrl.setElevation(elevationpx);
                }
            }

            AirportData.WxCommFrequency wxf = frequencies.get(position);

            if (wxf != null) {

                // Coordinates store longitude in x and latitude in y. The empty provider name
                // marks a Location used only as a coordinate holder.
                Location sourceLoc = new Location("");
                sourceLoc.setLatitude(wxf.coordinates.y);
                sourceLoc.setLongitude(wxf.coordinates.x);

                // Meters, converted next to nm or mi.
                float distance = NearestWxActivity.this.location.location.distanceTo(sourceLoc);

                double distanceConverted = LocationData.metersToOtherUnit(distance, speedUnits);

                String unit = (speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR) ? "mi" : "nm";

                // Locale.US forces a decimal point, so 5.06 becomes "5.1 nm".
                String distanceString = String.format(Locale.US, "%.1f %s", distanceConverted, unit);

                float bearingToHeading = (float) computeMagneticBearing(NearestWxActivity.this.location.location, sourceLoc);
                // Truncates toward zero and then left-pads, so 45.8° becomes "045".
                int hdgRnd = ((int)bearingToHeading) % 360;
                String bearing = hdgRnd + "";
                while (bearing.length() < 3){
                    bearing = "0" + bearing;
                }

                bearing += "°";

                TextView lblName = (TextView)v.findViewById(R.id.lblName);
                lblName.setText(wxf.identifier + " - " + wxf.facilityName);
                ((TextView)v.findViewById(R.id.lblDistance)).setText(distanceString);
                ((TextView)v.findViewById(R.id.lblDirection)).setText(bearing);
                ((TextView)v.findViewById(R.id.lblFreqs)).setText(wxf.label + ": " + wxf.frequency);

            }

            return v;
        }

        /**
         * Turns the true bearing from Location.bearingTo into a magnetic one at the start point's
         * latitude, longitude and altitude.
         */
        private float computeMagneticBearing(Location startLocation, Location endLocation) {

            float trueBearingToHeading = startLocation.bearingTo(endLocation);

            float magBearing = LocationData.getMagneticTrack(startLocation.getLatitude(), startLocation.getLongitude(), startLocation.getAltitude(), trueBearingToHeading);

            return magBearing;
        }

    }



    /**
     * Runs the weather frequency radius query off the UI thread. It returns null on failure, and
     * onPostExecute treats null as an empty list.
     */
    class WxFrequencyLoadTask extends AsyncTask<LocationData, Void, List<AirportData.WxCommFrequency>> {
        final NearestWxActivity activity = NearestWxActivity.this;

        private WxFrequencyLoadTask() {
        }

        @Override
        protected List<AirportData.WxCommFrequency> doInBackground(LocationData... locParams) {
            List<AirportData.WxCommFrequency> returnValue;

            try {

                AirportData airportData = new AirportData();

                // Search radius in degrees
                double radiusLatLon = 1.0;

                // Longitude goes before latitude, and the radius is one degree.
                returnValue = airportData.getWxFrequenciesWithinRadius(locParams[0].longitude, locParams[0].latitude, radiusLatLon);
            }
            catch (Exception e) {
                // Any exception yields null plus an error toast posted to the UI thread, since
                // this code runs on the worker thread.
                Log.e("SkyNav", "Error retrieving wx stations locations");
                returnValue = null;
                NearestWxActivity.this.runOnUiThread(new WxErrorToastRunnable(this, e));
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(List<AirportData.WxCommFrequency> result) {
            super.onPostExecute(result);

            // An empty list stands in for a failed query, so the sort, the adapter and the empty
            // check still run.
            if (result == null)
                result = new ArrayList<AirportData.WxCommFrequency>();

            Location loc = NearestWxActivity.this.location.location;

            // Sorts in place, ascending by distance from the search origin.
            Collections.sort(result, new WxFrequencyDistanceComparator(this, loc));

            WxFrequencyAdapter adapter = new WxFrequencyAdapter(NearestWxActivity.this, R.layout.nearest_userwp_row, result);

            setListAdapter(adapter);
            try
            {
                // dismiss can throw if the dialog's window is gone. The error is only printed, so
                // the list is still shown.
                progressDialog.dismiss();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            NearestWxActivity.this.setVisible(true);

            // Shows the empty-list message only when no frequencies came back.
            if (result.size() <= 0)
                NearestWxActivity.this.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

        }

    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_activity_default);

        ListView listView = (ListView) this.getListView();
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));

        TextView textView = (TextView) findViewById(android.R.id.empty);
        textView.setTextColor(Color.BLACK);
        textView.setText("No weather broadcasts found within 100nm");

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(NearestWxActivity.this);

        String unitsPreference = prefs.getString("units", "kts");
        speedUnits = (unitsPreference.equals("kts")) ? LocationData.SpeedUnits.KNOTS
                : LocationData.SpeedUnits.MILES_PER_HOUR;

        // The window stays hidden until onPostExecute reveals it, so only the progress dialog
        // shows during the query.
        this.setVisible(false);

        // The empty text stays hidden while loading, even though the list has no adapter yet.
        this.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        Bundle dataBundle = intent.getExtras();

        // The launching intent must carry a LocationData extra under "location".
        location = (LocationData) dataBundle.get("location");

        WxFrequencyLoadTask task = new WxFrequencyLoadTask();

        // The cancel listener gets the task so that cancelling the dialog can stop the query.
        progressDialog = ProgressDialog.show(NearestWxActivity.this, "Please Wait", "Finding nearby weather broadcasts...", true, false, new CancelWxTaskListener(NearestWxActivity.this, task));

        task.execute(location);

    }

}
