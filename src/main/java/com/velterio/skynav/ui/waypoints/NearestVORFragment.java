/*
 * Lists VOR navaids near a location as one tab of the nearest-waypoints pager. Given only a
 * location, onViewCreated starts NavaidLoadTask, which queries VORs off the UI thread, sorts them
 * by distance and hands them to bindData; given a ready list, bindData runs directly.
 * NavaidAdapter fills each row with name, distance in the user's unit setting, magnetic bearing,
 * frequency and a direct-to button. The units field is set in onViewCreated before any row is
 * drawn, and mLocation must be non-null once rows are drawn, because getView measures from it.
 */
package com.velterio.skynav.ui.waypoints;

import android.annotation.TargetApi;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestVORFragment extends NearestWaypointsFragment.TabFragment {
    /**
     * Null means this tab loads VORs itself; non-null means a caller supplied the list and no
     * query runs. The tab title and the empty text both switch on this.
     */
    private List<Navaid> mNavaids;
    private LocationData mLocation;
    private LocationData.SpeedUnits units;
    /**
     * Left package-visible rather than private, so other classes in this package can reach it.
     */
    NearestWaypointsFragment.TabFragment.OnDirectToListener mListener;

    public static NearestVORFragment newInstance(LocationData location, NearestWaypointsFragment.TabFragment.OnDirectToListener listener) {
        NearestVORFragment f = new NearestVORFragment();
        f.mLocation = location;
        f.mListener = listener;
        return f;
    }

    /**
     * Used when the caller already has the VORs; the list is bound as given, so its order is kept
     * and no distance sort runs.
     */
    public static NearestVORFragment newInstance(List<Navaid> navaids, LocationData location, NearestWaypointsFragment.TabFragment.OnDirectToListener listener) {
        NearestVORFragment f = new NearestVORFragment();
        f.mLocation = location;
        f.mListener = listener;
        f.mNavaids = navaids;
        return f;
    }

    @Override
    public String getTabTitle() {
        // With a supplied list the title carries its size, so three VORs give "VOR (3)"; the
        // self-loading tab shows plain "VOR".
        return mNavaids == null ? "VOR" : "VOR (" + mNavaids.size() + ")";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_activity_default, container, false);
        final ListView listView = ((ListView)view.findViewById(android.R.id.list));

        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));

        final TextView emptyView = ((TextView)view.findViewById(android.R.id.empty));
        emptyView.setTextColor(Color.BLACK);
        // The self-loading case searches a fixed radius, so its message names that radius; a
        // supplied empty list gets a generic message.
        emptyView.setText(mNavaids == null ? "No VORs found within 120nm" : "No results found");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = ((ListView)getView().findViewById(android.R.id.list));

        listView.setOnItemClickListener(new VorItemClickListener(this));

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String unitsSetting = sharedPref.getString("units", "kts");
        // Any stored value other than "kts" falls back to miles per hour; this runs before
        // bindData because the adapter reads units for every row.
        units = (unitsSetting.equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR);

        // Hidden while loading so the empty message doesn't show before results arrive; bindData
        // makes it visible again only for an empty list.
        getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        if (mNavaids == null) {
            new NavaidLoadTask().execute(mLocation);
        } else {
            bindData(mNavaids);
        }
    }

    /**
     * Builds a fresh adapter over the given list on each call; with no items it hides the list
     * entirely and shows the empty message instead.
     */
    private void bindData(List<Navaid> navaids) {
        final ListView listView = ((ListView)getView().findViewById(android.R.id.list));

        final NavaidAdapter adapter = new NavaidAdapter(getActivity(), R.layout.nearest_vor_row, navaids);
        listView.setAdapter(adapter);

        if (navaids.size() <= 0) {
            getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            getView().findViewById(android.R.id.list).setVisibility(View.GONE);
        }
    }

    // Helper class to load data asynchronously
    class NavaidLoadTask extends AsyncTask<LocationData, Void, ArrayList<Navaid>> {
        /**
         * Gives classes that hold this task a way to reach the fragment.
         */
        final NearestVORFragment fragment = NearestVORFragment.this;
        private NavaidLoadTask() {}

        @Override
        protected ArrayList<Navaid> doInBackground(LocationData... params) {
            try {
                // The radius is in degrees; at about 60 nm per degree of latitude, 2.0 covers the
                // 120 nm named in the empty text.
                return new NavaidData().getVORsWithinRadius(params[0].longitude, params[0].latitude, 2.0);
            } catch (Exception ex) {
                Log.e("SkyNav", "Error retrieving VORs");
                // Toasts must be shown on the UI thread, so the error is posted there and null is
                // returned, which onPostExecute treats as an empty list.
                getActivity().runOnUiThread(new NearestVorErrorRunnable(this, ex));
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Navaid> navaids) {
            super.onPostExecute(navaids);

            // Failure and no result both become an empty list, so bindData shows the empty message
            // instead of failing on null.
            if (navaids == null) {
                navaids = new ArrayList<Navaid>();
            }

            // Sort the list before binding
            final Location thisLocation = mLocation == null ? null : mLocation.location;
            // Orders the list nearest first; a null location is passed through to the comparator
            // unchanged.
            Collections.sort(navaids, new LocationDistanceComparator(this,thisLocation));

            // Check if the fragment was destroyed before the task completed
            if (!isAdded()) {
                // Binding needs getView() and getActivity(), which are no longer usable once the
                // fragment is detached, so the result is dropped.
                return;
            }

            NearestVORFragment.this.bindData(navaids);
        }
    }

    class NavaidAdapter extends ArrayAdapter<Navaid> {
        final NearestVORFragment fragment = NearestVORFragment.this;

    /**
     * The same list handed to the superclass, indexed directly in getView.
     */
    private List<Navaid> navaids;

    public NavaidAdapter(Context context, int textViewResourceId, List<Navaid> navaids) {
        super(context, textViewResourceId, navaids);
        this.navaids = navaids;
    }

    // Estimate the heading in degrees magnetic
    private float getMagneticBearing(Location location, Location target) {
        // bearingTo gives the initial bearing in degrees from true north; that value is passed
        // with the observer's position to getMagneticTrack.
        final float trueBearing = location.bearingTo(target);
        final float magneticBearing = LocationData.getMagneticTrack(location.getLatitude(), location.getLongitude(), location.getAltitude(), trueBearing);
        return magneticBearing;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Rows are recycled: inflation and the 4 dp elevation happen only for new views, while the
        // text below is refreshed on every call.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.nearest_vor_row, parent, false);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                final float nToDp = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                final View frame = v.findViewById(R.id.wrapper);
                frame.setElevation(nToDp);
            }
        }

        Navaid navaid = navaids.get(position);

        if (navaid != null) {
            Location itemLocation = new Location("");
            // Coordinates keep longitude in x and latitude in y.
            itemLocation.setLatitude(navaid.getCoordinates().y);
            itemLocation.setLongitude(navaid.getCoordinates().x);

            TextView lblName = (TextView) v.findViewById(R.id.lblName);
            lblName.setText(navaid.getName() + " " + navaid.facility_type + " (" + navaid.ident + ")");

            // Requires mLocation and its location to be non-null; the distance in meters is
            // converted to the chosen unit and "%.1f" rounds it, so 12.34 prints as "12.3 nm" in
            // knots mode.
            final float distanceMeters = mLocation.location.distanceTo(itemLocation);
            final double distanceDisplay = LocationData.metersToOtherUnit(distanceMeters, units);
            final String distanceDisplayUnits = (units == LocationData.SpeedUnits.MILES_PER_HOUR ? "mi" : "nm");
            TextView lblDistance = (TextView) v.findViewById(R.id.lblDistance);
            lblDistance.setText(String.format(Locale.US, "%.1f %s", distanceDisplay, distanceDisplayUnits));

            // The bearing is truncated to whole degrees and then left-padded with zeros to three
            // digits, so 7.9 becomes 7 and shows as "007°", while 245 shows as "245°".
            final int bearingMagnetic = ((int) getMagneticBearing(mLocation.location, itemLocation)) % 360;
            String direction = "";
            direction += bearingMagnetic;
            while(direction.length() < 3)
                direction = "0"+direction;
            direction += "\u00b0"; // degree symbol

            TextView lblDirection = (TextView) v.findViewById(R.id.lblDirection);
            lblDirection.setText(direction);

            TextView lblFrequency = (TextView) v.findViewById(R.id.lblFrequency);
            // The VOR frequency takes priority; the TACAN channel is shown only when no navaid
            // channel is set.
            if (navaid.navaid_channel.compareTo("") != 0) {
               lblFrequency.setText(navaid.navaid_channel + " MHz");
            } else if (navaid.tacan_channel.compareTo("") != 0) {
               lblFrequency.setText("Channel " + navaid.tacan_channel);
            }

            Button directToButton = (Button) v.findViewById(R.id.btnDirectTo);
            // The navaid rides on the button's tag so the click listener can tell which row was
            // tapped.
            directToButton.setTag(navaid);
            directToButton.setOnClickListener(new VorDirectToClickListener(NavaidAdapter.this));
        }

        return v;
        }
    }
}
