/*
 * Lists the user's own waypoints within about 40 nm of a position passed in the launching intent.
 * onCreate picks the distance unit from preferences, hides the window and the empty text, shows a
 * blocking progress dialog and starts UserWaypointLoadTask. The task reads UserWaypointData on a
 * worker thread. On the UI thread it sorts with UserWaypointDistanceComparator, binds through
 * UserWaypointAdapter, dismisses the dialog and shows the window. Rows give name, distance,
 * magnetic bearing and a direct-to button, and tapping a row opens a user-waypoint quick-info
 * dialog.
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

import com.velterio.skynav.R;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestUserWPActivity extends ListActivity {
    /**
     * Origin for the lookup, the ordering and every row's distance and bearing; set once from the
     * intent.
     */
    private LocationData locationData;
    /**
     * Exists from onCreate onward, so onPostExecute can dismiss it.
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
        emptyText.setText("No user waypoints found within 40nm");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "kts", which is also the default, selects knots; any other stored string selects miles
        // per hour and the "mi" label.
        speedUnits = prefs.getString("units", "kts").equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;

        // Hidden until loading completes, so neither an empty list nor its message shows while the
        // query runs.
        this.setVisible(false);
        this.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        // A LocationData extra named "location" is required; without extras getExtras() returns
        // null and this throws.
        locationData = (LocationData) intent.getExtras().get("location");

        UserWaypointLoadTask task = new UserWaypointLoadTask();

        // Indeterminate and not user-cancelable; the cancel listener is given this activity and
        // the task.
        loadingDialog = ProgressDialog.show(this, "Please Wait", "Finding nearby user waypoints...", true, false, new NearestUserWPCancelListener(this, task));

        task.execute(locationData);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Waypoint waypoint = (Waypoint)listView.getItemAtPosition(position);
        // Only a UserWaypoint opens the dialog; a null item fails the instanceof check.
        if (waypoint instanceof UserWaypoint) {
            FragmentManager fm = getFragmentManager();
            UserWaypointQuickInfoFragment.newInstance((UserWaypoint)waypoint).show(fm, "quick_info");
        }
    }

    class UserWaypointAdapter extends ArrayAdapter<UserWaypoint> {
        final NearestUserWPActivity activity = NearestUserWPActivity.this;

        private List<UserWaypoint> userWaypoints;

        public UserWaypointAdapter(Context context, int textViewResourceId, List<UserWaypoint> objects) {
            super(context, textViewResourceId, objects);
            // Holds the very list passed to super, so position i in getView matches the sorted
            // order.
            this.userWaypoints = objects;
        }

        /**
         * Converts bearingTo's true bearing, -180 to 180 degrees, to a magnetic track through
         * LocationData at the origin's coordinates and altitude.
         */
        private float getMagneticTrackTo(Location from, Location to) {
            float bearingTo = from.bearingTo(to);

            return LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), bearingTo);
        }

        @TargetApi(21)
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // Only new rows are inflated and raised; recycled views already carry their elevation.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.nearest_userwp_row, null);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    int elevation = 4; // dp
                    // 4 dp as pixels for this display, e.g. 4 px at density 1.0; elevation exists
                    // only on API 21 and later.
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevation, getResources().getDisplayMetrics());
                    v.findViewById(R.id.wrapper).setElevation(px);
                }
            }

            Waypoint userWaypoint = userWaypoints.get(i);
            if (userWaypoint != null) {
                // Target location from the waypoint's coordinates, y as latitude and x as
                // longitude, used only for distance and bearing.
                Location myLocation = new Location("");
                myLocation.setLatitude(userWaypoint.getCoordinates().y);
                myLocation.setLongitude(userWaypoint.getCoordinates().x);

                TextView name = (TextView)v.findViewById(R.id.lblName);
                name.setText(userWaypoint.getName());

                // Meters from the intent's position, converted to the unit chosen in onCreate.
                double distance = LocationData.metersToOtherUnit(locationData.location.distanceTo(myLocation), speedUnits);
                String unit = speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR ? "mi" : "nm";

                TextView distanceText = (TextView)v.findViewById(R.id.lblDistance);
                // Locale.US keeps a '.' separator; one decimal, e.g. 25.06 prints "25.1 nm".
                distanceText.setText(String.format(Locale.US, "%.1f %s", distance, unit));

                // The cast truncates first, then the modulo folds 360 to 0; e.g. 360.4 gives 0 and
                // 12.9 gives 12.
                int direction = (int)getMagneticTrackTo(locationData.location, myLocation) % 360;
                TextView directionText = (TextView)v.findViewById(R.id.lblDirection);
                String dirString = direction + "";
                // Pads with leading zeros to three characters, so 12 becomes "012".
                while (dirString.length() < 3) {
                    dirString = "0" + dirString;
                }
                directionText.setText(dirString + "\u00b0");

                Button button = (Button)v.findViewById(R.id.btnDirectTo);
                // Tag and listener are set on every bind, so a recycled row's button points at the
                // waypoint it now shows.
                button.setTag(userWaypoint);
                button.setOnClickListener(new DirectToMapClickListener(this));
            }
            return v;
        }
    }

    class UserWaypointLoadTask extends AsyncTask<LocationData, Void, ArrayList<UserWaypoint>> {
        final NearestUserWPActivity activity = NearestUserWPActivity.this;

        private UserWaypointLoadTask() {}

        @Override
        protected ArrayList<UserWaypoint> doInBackground(LocationData... params) {
            try {
                UserWaypointData data = new UserWaypointData();
                // About 0.667 degrees times 60 nm per degree of latitude gives roughly 40 nm.
                double radiusInDegrees = 0.66666666664; // ~40 NM
                return data.getUserWaypointsWithinRadius(params[0].longitude, params[0].latitude,
                        radiusInDegrees);
            } catch (Exception ex) {
                Log.e("SkyNav", "Error retrieving user waypoints");
                // The error goes to the UI thread through runOnUiThread, since this runs on a
                // worker thread; null signals the failure.
                runOnUiThread(new UserWaypointErrorToastRunnable(this, ex));

                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<UserWaypoint> userWaypoints) {
            super.onPostExecute(userWaypoints);

            // Turns a failed load into an empty list so the code below still runs and the empty
            // message shows.
            if (userWaypoints == null) {
                userWaypoints = new ArrayList<>();
            }

            final Location location = locationData.location;
            // In-place sort before building the adapter, so list order is the comparator's order.
            Collections.sort(userWaypoints, new UserWaypointDistanceComparator(this, location));

            UserWaypointAdapter adapter = new UserWaypointAdapter(NearestUserWPActivity.this,
                    R.layout.nearest_userwp_row, userWaypoints);
            setListAdapter(adapter);

            try {
                // An exception from dismiss is printed and does not stop the window from
                // appearing.
                loadingDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            setVisible(true);

            if (userWaypoints.size() <= 0) {
                // Re-shows the empty text hidden in onCreate when the result is empty or the load
                // failed.
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }
    }
}
