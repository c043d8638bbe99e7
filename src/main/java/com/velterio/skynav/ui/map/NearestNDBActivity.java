/*
 * Lists NDB navaids within about 40 nm of a position handed over in the launching intent. onCreate
 * reads the unit preference, hides the window and the empty text, shows a blocking progress dialog
 * and runs NavaidLoadTask. The task fetches NDBs from NavaidData on a worker thread. On the UI
 * thread it orders them with NdbDistanceComparator, wraps them in NavaidAdapter and reveals the
 * window. Rows give name, facility type, ident, distance, magnetic bearing and channel in kHz, and
 * a tapped row opens a navaid quick-info dialog.
 */
package com.velterio.skynav.ui.map;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestNDBActivity extends ListActivity {
    /**
     * Reference position for the query, the sort and each row's distance and bearing; set once in
     * onCreate.
     */
    private LocationData locationData;
    /**
     * Shown before the task starts and dismissed when it finishes.
     */
    private ProgressDialog loadingDialog;
    private LocationData.SpeedUnits speedUnits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_default);

        // Set divider color to transparent
        ListView list = getListView();
        Drawable draw = new ColorDrawable(0x00000000);
        list.setDivider(draw);

        TextView emptyText = (TextView)findViewById(android.R.id.empty);
        emptyText.setTextColor(0xFF000000);
        emptyText.setText("No waypoints found within 40nm");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Knots only when the stored "units" value is exactly "kts", the default; anything else
        // means miles per hour and rows labelled "mi".
        speedUnits = prefs.getString("units", "kts").equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;

        // Keeps both the window and the empty message hidden while loading; onPostExecute shows
        // them again.
        this.setVisible(false);
        this.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        // Requires a LocationData extra named "location"; an intent with no extras makes
        // getExtras() return null and this line throw.
        locationData = (LocationData) intent.getExtras().get("location");

        NavaidLoadTask task = new NavaidLoadTask();

        // The user cannot dismiss this indeterminate dialog; the cancel listener is built with
        // this activity and the task.
        loadingDialog = ProgressDialog.show(this, "Please Wait", "Finding nearby NDBs...", true, false, new NearestNDBCancelListener(this, task));

        task.execute(locationData);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Waypoint waypoint = (Waypoint)listView.getItemAtPosition(position);
        // The instanceof test lets a null or non-Navaid item pass without opening a dialog.
        if (waypoint instanceof Navaid) {
            FragmentManager fm = getFragmentManager();
            NavaidQuickInfoFragment.newInstance((Navaid)waypoint).show(fm, "quick_info");
        }
    }

    class NavaidAdapter extends ArrayAdapter<Navaid> {
        final NearestNDBActivity activity = NearestNDBActivity.this;

        private List<Navaid> navaids;

        public NavaidAdapter(Context context, int textViewResourceId, List<Navaid> objects) {
            super(context, textViewResourceId, objects);
            // Same list object as given to super, so getView indexes the sorted results directly.
            this.navaids = objects;
        }

        /**
         * Takes the true bearing from bearingTo, in degrees from -180 to 180, and has LocationData
         * convert it to a magnetic track at the origin's position and altitude.
         */
        private float getMagneticTrackTo(Location from, Location to) {
            float bearingTo = from.bearingTo(to);

            return LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), bearingTo);
        }

        @TargetApi(21)
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // Inflation and elevation happen only for a new row; recycled views keep both.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.nearest_ndb_row, null);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    int elevation = 4; // dp
                    // 4 dp in pixels for the current display, e.g. 12 px at density 3.0;
                    // setElevation needs API 21.
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevation, getResources().getDisplayMetrics());
                    v.findViewById(R.id.wrapper).setElevation(px);
                }
            }

            Navaid navaid = navaids.get(i);
            if (navaid != null) {
                LocationData lastLocation = Application.getInstance().getLastLocation();
                Location myLocation = lastLocation.location;

                // The navaid's coordinates, with y as latitude and x as longitude, serve as the
                // target for distance and bearing.
                Location navaidLocation = new Location("");
                navaidLocation.setLatitude(navaid.getCoordinates().y);
                navaidLocation.setLongitude(navaid.getCoordinates().x);

                TextView name = (TextView)v.findViewById(R.id.lblName);
                // Label is the name, facility type and ident in parentheses, separated by spaces.
                name.setText(navaid.getName() + " " + navaid.facility_type + " (" + navaid.ident + ")");

                // Measured from the intent's position, not from the application's last location;
                // meters are converted to the preferred unit.
                double distance = LocationData.metersToOtherUnit(locationData.location.distanceTo(navaidLocation), speedUnits);
                String unit = speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR ? "mi" : "nm";

                TextView distanceText = (TextView)v.findViewById(R.id.lblDistance);
                // Locale.US forces a '.' decimal separator; e.g. 3.06 prints "3.1 nm".
                distanceText.setText(String.format(Locale.US, "%.1f %s", distance, unit));

                // Truncation happens before the modulo, so 359.9 gives 359 and 360.3 gives 0.
                int direction = (int)getMagneticTrackTo(locationData.location, navaidLocation) % 360;
                TextView directionText = (TextView)v.findViewById(R.id.lblDirection);
                String dirString = direction + "";
                // Pads to three digits, so 5 shows as "005".
                while (dirString.length() < 3) {
                    dirString = "0" + dirString;
                }
                directionText.setText(dirString + "\u00b0");

                TextView freqText = (TextView)v.findViewById(R.id.lblFrequency);
                // navaid_channel is shown as is, followed by " kHz".
                freqText.setText(navaid.navaid_channel + " kHz");

                Button button = (Button)v.findViewById(R.id.btnDirectTo);
                // Rebinding sets both tag and listener, so a recycled button always refers to this
                // row's navaid.
                button.setTag(navaid);
                button.setOnClickListener(new DirectToButtonListener(this));
            }
            return v;
        }
    }

    class NavaidLoadTask extends AsyncTask<LocationData, Void, ArrayList<Navaid>> {
        final NearestNDBActivity activity = NearestNDBActivity.this;

        private NavaidLoadTask() {}

        @Override
        protected ArrayList<Navaid> doInBackground(LocationData... params) {
            try {
                NavaidData data = new NavaidData();
                // About 0.667 degrees at 60 nm per degree of latitude is roughly 40 nm.
                double radiusInDegrees = 0.66666666664; // ~40 NM
                ArrayList<Navaid> navaids = data.getNDBsWithinRadius(params[0].longitude, params[0].latitude,
                        radiusInDegrees);
                return navaids;
            } catch (Exception ex) {
                Log.e("SkyNav", "Error retrieving NDBs");
                // doInBackground runs off the UI thread, so the error report is posted through
                // runOnUiThread; returning null marks the failure.
                runOnUiThread(new NdbLoadErrorToast(this, ex));
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Navaid> navaids) {
            super.onPostExecute(navaids);

            // Null from a failed load becomes an empty list, so sorting and binding proceed and
            // the empty message appears.
            if (navaids == null) {
                navaids = new ArrayList<>();
            }

            final Location location = locationData.location;
            // Sort the results
            Collections.sort(navaids, new NdbDistanceComparator(this, location));

            NavaidAdapter adapter = new NavaidAdapter(NearestNDBActivity.this,
                    R.layout.nearest_ndb_row, navaids);
            setListAdapter(adapter);

            // A failing dismiss is only printed, so the window still becomes visible.
            try {
                loadingDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            setVisible(true);

            // Shows the empty text hidden in onCreate when no NDBs came back.
            if (navaids.size() <= 0) {
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }
    }
}
