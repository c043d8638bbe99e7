/*
 * Lists entries near the location passed in the intent, each row showing a name, a distance in
 * nautical miles and a magnetic bearing, using the airports row layout. onCreate hides the window,
 * shows a progress dialog and runs AirspaceLoadTask. The task's onPostExecute treats a null result
 * as empty, sorts by distance from the intent location, installs AirspaceAdapter, dismisses the
 * dialog and shows the window. Tapping an Airport row starts AirportInfoActivity with that item
 * under the "airport" extra.
 */
package com.velterio.skynav.ui.map;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestAirspaceActivity extends ListActivity {

    private LocationData location;
    private ProgressDialog progressDialog;

    private class AirspaceAdapter extends ArrayAdapter<Airport> {

        private List<Airport> airspaces;

        public AirspaceAdapter(Context context, int textViewResourceId, List<Airport> objects) {
            super(context, textViewResourceId, objects);
            this.airspaces = objects;
        }

        /**
         * Takes the true bearing from Location.bearingTo and converts it to a magnetic track at
         * the origin's latitude, longitude and altitude.
         */
        private float magneticBearing(Location from, Location to) {
            float bearing = from.bearingTo(to);
            float magneticBearing = LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), bearing);
            return magneticBearing;
        }

        private String getLabel(Waypoint wh) {
            return "";
        }

        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            // Only a fresh row is inflated; a recycled one is simply refilled below.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.nearest_airports_row, null);
            }

            Waypoint wh = this.airspaces.get(position);
            if (wh != null) {
                // Distance and bearing in each row start from the app's last known location, not
                // from the intent's location.
                Location currentLoc = Application.getInstance().getLastLocation().location;
                Location location = new Location("");
                // Coordinates hold latitude in y and longitude in x.
                location.setLatitude(wh.getCoordinates().y);
                location.setLongitude(wh.getCoordinates().x);

                TextView lbl = (TextView) view.findViewById(R.id.lblName);
                lbl.setText(wh.getName());

                // Meters times 0.000539956803 gives nautical miles at 1852 m each; for example
                // 18,520 m shows as "10.0 nm".
                double nmDistance = currentLoc.distanceTo(location) * 0.000539956803;
                lbl = (TextView) view.findViewById(R.id.lblDistance);
                lbl.setText(String.format(Locale.US, "%.1f nm", nmDistance));

                // Truncated to whole degrees before the modulo, so 359.7 becomes 359.
                float magneticBearing = (int)magneticBearing(currentLoc, location) % 360;

                // Left-pads with zeros to three digits, so 45 shows as "045°".
                String paddedBearing = "" + (int)magneticBearing;
                while(paddedBearing.length() < 3) paddedBearing = "0" + paddedBearing;
                lbl = (TextView) view.findViewById(R.id.lblDirection);
                lbl.setText(paddedBearing + '\u00b0');

                lbl = (TextView) view.findViewById(R.id.lblType);
                lbl.setText(getLabel(wh));
            }

            return view;
        }
    }

    class AirspaceLoadTask extends AsyncTask<LocationData, Void, ArrayList<Airport>>
    {
        @Override
        protected ArrayList<Airport> doInBackground(LocationData... params) {
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Airport> result) {
            super.onPostExecute(result);
            if (result == null)
            {
                result = new ArrayList<Airport>();
            }

            // Sort airports based on distance to our location
            Location currentLoc = NearestAirspaceActivity.this.location.location;
            // Sorted in place before the adapter is built, so rows run from nearest to farthest.
            Collections.sort(result, new NearestAirspaceComparator(this, currentLoc));

            final AirspaceAdapter adapter = new AirspaceAdapter(NearestAirspaceActivity.this, R.layout.nearest_airports_row, result);
            setListAdapter(adapter);
            try {
                // An exception from dismiss, for instance when the dialog's window is gone, is
                // printed so the window is still shown below.
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            setVisible(true);

            // The empty text becomes visible only when no entries came back; onCreate hid it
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

        // The window and the empty text stay hidden until onPostExecute finishes.
        setVisible(false);
        findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        this.location = (LocationData) getIntent().getExtras().get("location");

        final AirspaceLoadTask task = new AirspaceLoadTask();
        // Indeterminate and not cancelable; the cancel listener is handed the task.
        progressDialog = ProgressDialog.show(this, "Please Wait", "Finding nearby airspace...", true, false, new NearestAirspaceCancelListener(this, task));
        task.execute(location);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nearest_waypoints, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Waypoint item = (Waypoint)l.getItemAtPosition(position);
        // Only Airport items open the info screen, and the item itself is passed as the extra.
        if(item instanceof Airport) {
            Intent intent = new Intent(this, AirportInfoActivity.class);
            intent.putExtra("airport", item);

            startActivity(intent);
        }
    }

}
