/*
 * Lists intersections within about 40 nm of a position passed in the launching intent. onCreate
 * reads the distance-unit preference, hides the window and the empty-list text, shows a blocking
 * progress dialog and starts IntersectionLoadTask with that position. The task queries NavaidData
 * on a worker thread. Back on the UI thread it sorts the results with WaypointDistanceComparator,
 * binds them through IntersectionAdapter, dismisses the dialog and shows the window. Each row
 * shows name, type, distance and magnetic bearing from the passed position, plus a direct-to
 * button, and tapping a row opens a quick-info dialog.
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
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestINTActivity extends ListActivity {
    /**
     * Position the list is measured from: read once from the intent and used for the query, the
     * sort and every row's distance and bearing.
     */
    private LocationData locationData;
    /**
     * Created in onCreate before the task starts, so onPostExecute can always dismiss it.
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
        // Only the exact value "kts", which is also the default when unset, selects knots. Any
        // other stored value gives miles per hour, and rows then show "mi" instead of "nm".
        speedUnits = prefs.getString("units", "kts").equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;

        // The window stays hidden until onPostExecute calls setVisible(true), and the empty text
        // is hidden so it cannot appear while results are loading.
        this.setVisible(false);
        this.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        // The launching intent must carry a LocationData under "location". With no extras at all,
        // getExtras() returns null and this line throws.
        locationData = (LocationData) intent.getExtras().get("location");

        IntersectionLoadTask task = new IntersectionLoadTask();

        // Indeterminate and not cancelable by the user; the cancel listener receives this activity
        // and the task it belongs to.
        loadingDialog = ProgressDialog.show(this, "Please Wait", "Finding nearby intersections...", true, false, new CancelFinishListener(this, task));

        task.execute(locationData);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // getItemAtPosition returns the adapter's element, and the instanceof check also skips a
        // null item.
        Waypoint waypoint = (Waypoint)listView.getItemAtPosition(position);
        if (waypoint instanceof Intersection) {
            FragmentManager fm = getFragmentManager();
            IntersectionQuickInfoFragment.newInstance((Intersection)waypoint).show(fm, "quick_info");
        }
    }

    class IntersectionAdapter extends ArrayAdapter<Intersection> {
        private List<Intersection> intersections;

        public IntersectionAdapter(Context context, int textViewResourceId, List<Intersection> objects) {
            super(context, textViewResourceId, objects);
            // Keeps the same list handed to super, so getView reads the already sorted items by
            // position.
            this.intersections = objects;
        }

        /**
         * Location.bearingTo gives degrees east of true north in the range -180..180; LocationData
         * turns that into a magnetic track using the origin's latitude, longitude and altitude.
         */
        private float getMagneticTrackTo(Location from, Location to) {
            float bearingTo = from.bearingTo(to);

            return LocationData.getMagneticTrack(from.getLatitude(), from.getLongitude(), from.getAltitude(), bearingTo);
        }

        @TargetApi(21)
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // Only a freshly inflated row gets its elevation; a recycled view keeps what it was
            // given.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.nearest_int_row, null);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    int elevation = 4; // dp
                    // Converts 4 dp to pixels for this screen, e.g. 8 px at density 2.0; elevation
                    // exists only from API 21, hence the version check.
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevation, getResources().getDisplayMetrics());
                    v.findViewById(R.id.wrapper).setElevation(px);
                }
            }

            Intersection intersection = intersections.get(i);
            if (intersection != null) {
                // Built from the item's coordinates, with y as latitude and x as longitude; it
                // serves only as the target for distance and bearing.
                Location myLocation = new Location("");
                myLocation.setLatitude(intersection.getCoordinates().y);
                myLocation.setLongitude(intersection.getCoordinates().x);

                TextView name = (TextView)v.findViewById(R.id.lblName);
                name.setText(intersection.getName());

                TextView type = (TextView)v.findViewById(R.id.lblType);
                type.setText("(" + intersection.type + ")");

                String unit = speedUnits == LocationData.SpeedUnits.MILES_PER_HOUR ? "mi" : "nm";

                // distanceTo gives meters, which LocationData converts to the unit chosen in
                // onCreate.
                double distance = LocationData.metersToOtherUnit(locationData.location.distanceTo(myLocation), speedUnits);
                TextView distanceText = (TextView)v.findViewById(R.id.lblDistance);

                // Locale.US keeps '.' as the decimal separator whatever the device locale; one
                // decimal place, so 12.34 prints "12.3 nm".
                distanceText.setText(String.format(Locale.US, "%.1f %s", distance, unit));

                // The cast truncates before the modulo, so 359.8 becomes 359 and 360.2 becomes 360
                // and then 0.
                int direction = (int)getMagneticTrackTo(locationData.location, myLocation) % 360;
                TextView directionText = (TextView)v.findViewById(R.id.lblDirection);
                String dirString = direction + "";
                // Left-pads to three digits, e.g. 7 becomes "007" and 45 becomes "045".
                while (dirString.length() < 3) {
                    dirString = "0" + dirString;
                }
                directionText.setText(dirString + "\u00b0");

                Button button = (Button)v.findViewById(R.id.btnDirectTo);
                // Tag and listener are reset on every bind, so a recycled row's button refers to
                // the item now shown.
                button.setTag(intersection);
                button.setOnClickListener(new DirectToMapListener(this));
            }
            return v;
        }
    }

    class IntersectionLoadTask extends AsyncTask<LocationData, Void, ArrayList<Intersection>> {
        final NearestINTActivity outer = NearestINTActivity.this;

        private IntersectionLoadTask() {}

        @Override
        protected ArrayList<Intersection> doInBackground(LocationData... params) {
            try {
                NavaidData data = new NavaidData();
                // About 0.667 degrees times 60 nm per degree of latitude gives roughly 40 nm.
                double radiusInDegrees = 0.66666666664; // ~40 NM
                return data.getIntersectionsWithinRadius(params[0].longitude, params[0].latitude,
                        radiusInDegrees);
            } catch (Exception ex) {
                Log.e("SkyNav", "Error retrieving IXNs");
                runOnUiThread(new IntersectionErrorToastRunnable(this, ex));

                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Intersection> intersections) {
            super.onPostExecute(intersections);

            // A failed query arrives as null; an empty list lets the steps below run unchanged and
            // leads to the empty message.
            if (intersections == null) {
                intersections = new ArrayList<>();
            }

            final Location location = locationData.location;
            // Sorts in place before the adapter is built, so list positions follow the
            // comparator's order.
            Collections.sort(intersections, new WaypointDistanceComparator(this, location));

            IntersectionAdapter adapter = new IntersectionAdapter(NearestINTActivity.this,
                    R.layout.nearest_int_row, intersections);
            setListAdapter(adapter);

            // An exception from dismiss is only printed, so the window is still made visible
            // below.
            try {
                loadingDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            setVisible(true);

            // Restores the empty text hidden in onCreate when nothing was found or the query
            // failed.
            if (intersections.size() <= 0) {
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }
    }
}
