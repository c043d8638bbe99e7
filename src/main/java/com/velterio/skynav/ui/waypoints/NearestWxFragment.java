/*
 * Lists weather broadcast frequencies near a location as the WX tab of the nearest-waypoints
 * pager. onViewCreated reads the unit setting and, when a location is set, starts WxLoadTask,
 * which queries frequencies off the UI thread, sorts them by distance and binds them through
 * WxFrequencyAdapter. Each row shows identifier and facility name, distance, magnetic bearing and
 * the labelled frequency. Without a location nothing loads, and the empty message stays hidden.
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
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.AirportData.WxCommFrequency;
import com.velterio.skynav.entities.LocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearestWxFragment extends NearestWaypointsFragment.TabFragment {

    private LocationData mLocation;
    private LocationData.SpeedUnits units;
    private NearestWaypointsFragment.TabFragment.OnDirectToListener mListener;

    public static NearestWxFragment newInstance(LocationData location, NearestWaypointsFragment.TabFragment.OnDirectToListener listener) {
        NearestWxFragment f = new NearestWxFragment();
        f.mLocation = location;
        f.mListener = listener;
        return f;
    }

    @Override
    public String getTabTitle() {
        // Always the plain title; unlike the VOR tab, no count is shown.
        return "WX";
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
        emptyView.setText("No weather broadcasts found within 100nm");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String unitsSetting = sharedPref.getString("units", "kts");
        // Any value other than "kts" means miles per hour; it is set before the load starts, so
        // rows drawn later see it.
        units = (unitsSetting.equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR);

        getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

        // With no location there is nothing to measure from, so no task runs and the empty message
        // stays hidden.
        if (mLocation == null) {
            return;
        }

        new WxLoadTask().execute(mLocation);
    }

    class WxLoadTask extends AsyncTask<LocationData, Void, List<WxCommFrequency>> {
        final NearestWxFragment fragment = NearestWxFragment.this;
        private WxLoadTask() {}

        @Override
        protected List<WxCommFrequency> doInBackground(LocationData... params) {
            try {
                final double radiusDeg = 1.666666;  // roughly 100nm in degrees of latitude
                return new AirportData().getWxFrequenciesWithinRadius(params[0].longitude, params[0].latitude, radiusDeg);
            } catch (Exception ex) {
                Log.e("SkyNav", "Error retrieving wx stations locations");
                // Posts the toast to the UI thread and returns null, which onPostExecute turns
                // into an empty list.
                getActivity().runOnUiThread(new ShowErrorToastRunnable(this, ex));
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AirportData.WxCommFrequency> frequencies) {
            super.onPostExecute(frequencies);

            if (frequencies == null) {
                frequencies = new ArrayList<AirportData.WxCommFrequency>();
            }

            Location thisLocation = mLocation == null ? null : mLocation.location;
            // Sorted nearest first before the attachment check; a null location goes to the
            // comparator unchanged.
            Collections.sort(frequencies, new DistanceComparator(this, thisLocation));

            // After detachment getActivity() and getView() are no longer usable, so the result is
            // dropped.
            if (!isAdded()) {
                return;
            }

            final WxFrequencyAdapter adapter = new WxFrequencyAdapter(getActivity(), R.layout.nearest_userwp_row, frequencies);
            // The fragment can be added while it has no view, so binding is skipped in that case.
            if (NearestWxFragment.this.getView() != null) {
                final ListView listView = ((ListView)NearestWxFragment.this.getView().findViewById(android.R.id.list));
                listView.setAdapter(adapter);

                // Unlike the VOR tab, the list is not hidden here; only the empty message is made
                // visible.
                if (frequencies.size() <= 0) {
                    NearestWxFragment.this.getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class WxFrequencyAdapter extends ArrayAdapter<WxCommFrequency> {

        /**
         * The same list handed to the superclass, indexed directly in getView.
         */
        private List<WxCommFrequency> frequencies;

        public WxFrequencyAdapter(Context context, int textViewResourceId, List<WxCommFrequency> frequencies) {
            super(context, textViewResourceId, frequencies);
            this.frequencies = frequencies;
        }

        // Estimate the heading in degrees magnetic
        private float getMagneticBearing(Location location, Location target) {
            // Initial true bearing from the observer, passed with the observer's position to
            // getMagneticTrack.
            final float trueBearing = location.bearingTo(target);
            final float magneticBearing = LocationData.getMagneticTrack(location.getLatitude(), location.getLongitude(), location.getAltitude(), trueBearing);
            return magneticBearing;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Only new rows are inflated and raised by 4 dp on Lollipop and later; recycled rows
            // just get their text refreshed.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.nearest_wx_row, parent, false);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    final float nToDp = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                    final View frame = v.findViewById(R.id.wrapper);
                    frame.setElevation(nToDp);
                }
            }

            WxCommFrequency frequency = frequencies.get(position);

            if (frequency != null) {
                Location itemLocation = new Location("");
                itemLocation.setLatitude(frequency.coordinates.y);
                // x holds longitude and y latitude.
                itemLocation.setLongitude(frequency.coordinates.x);

                // Needs mLocation.location to be non-null; "%.1f" rounds to one decimal, so 12.34
                // in the chosen unit prints as "12.3 nm" or "12.3 mi".
                final float distanceMeters = mLocation.location.distanceTo(itemLocation);
                final double distanceDisplay = LocationData.metersToOtherUnit(distanceMeters, units);
                final String distanceDisplayUnits = (units == LocationData.SpeedUnits.MILES_PER_HOUR ? "mi" : "nm");
                String distance = String.format(Locale.US, "%.1f %s", distanceDisplay, distanceDisplayUnits);

                // Truncated to whole degrees and left-padded to three digits, so 9.6 gives "009°"
                // and 87 gives "087°".
                final int bearingMagnetic = ((int) getMagneticBearing(mLocation.location, itemLocation)) % 360;
                String direction = "";
                direction += bearingMagnetic;
                while(direction.length() < 3)
                    direction = "0"+direction;
                direction += "\u00b0"; // degree symbol

                TextView lblName = (TextView) v.findViewById(R.id.lblName);
                lblName.setText(frequency.identifier + " - " + frequency.facilityName);

                TextView lblDistance = (TextView) v.findViewById(R.id.lblDistance);
                lblDistance.setText(distance);

                TextView lblDirection = (TextView) v.findViewById(R.id.lblDirection);
                lblDirection.setText(direction);

                TextView lblFrequency = (TextView) v.findViewById(R.id.lblFreqs);
                // Shows the frequency as "label: frequency".
                lblFrequency.setText(frequency.label + ": " + frequency.frequency);
            }

            return v;
        }
    }
}
