/*
 * Resolves the text of the shared waypoint field into one Waypoint and persists each subclass's
 * form inputs in the default SharedPreferences. onViewCreated must run first: it binds
 * mTxtWaypoint, restores the last saved text and attaches the suggestion adapter.
 * getSelectedWaypoint then parses the text as a coordinate, or else runs search over airports,
 * NDBs, VORs, intersections and user waypoints and takes the first hit. It caches the result in
 * mSelectedWaypoint until clearSelectedWaypoint resets it. Inputs are keyed by the runtime
 * subclass name and a view id.
 */
package com.velterio.skynav.ui.sar;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a base fragment which containing common functionality for use by
 * the individual fragments for query type. For example, inputting the
 * initial waypoint as name or coordinate. Persisting information between
 * application sessions.
 */
public class BaseFragment extends Fragment {

    /**
     * Bound in onViewCreated; parseInput reads it, so getSelectedWaypoint must not be called
     * before the view exists.
     */
    AutoCompleteTextView mTxtWaypoint = null;

    AsyncTask<String, Void, List<Waypoint>> mSearchTask = null;
    /**
     * Cached result of the last parse; while it is null, each getSelectedWaypoint call parses the
     * field again, and a parse with no match leaves it null.
     */
    Waypoint mSelectedWaypoint = null;

    protected void clearSelectedWaypoint() { mSelectedWaypoint = null; }

    /**
     * May still return null when the text is neither a coordinate nor a search match, so callers
     * must check the result.
     */
    protected Waypoint getSelectedWaypoint() {

        if (mSelectedWaypoint == null) {
            parseInput();
        } else {
            Log.e("SkyNav", "Initial waypoint is " + mSelectedWaypoint.getName());
        }

        return mSelectedWaypoint;
    }

    private void parseInput() {

        String text = mTxtWaypoint.getText().toString();

        // A coordinate takes precedence: text that Utility.parseLatLon accepts becomes a new
        // UserWaypoint named INITIAL, and no search runs.
        Coordinate latLon = Utility.parseLatLon(text);

        if (latLon != null) {

            mSelectedWaypoint = new UserWaypoint();
            mSelectedWaypoint.setName("INITIAL");
            mSelectedWaypoint.setCoordinates(latLon);

            Log.e("SkyNav", "Initial waypoint is coordinate: " + mSelectedWaypoint.getCoordinates().toLongString());
        } else {

            List<Waypoint> res = search(text);

            // The first hit wins, so search order decides: an airport matching the text beats an
            // NDB, VOR, intersection or user waypoint. An empty list leaves the selection null.
            mSelectedWaypoint = res.size() > 0 ? res.get(0) : null;

            Log.e("SkyNav", "Auto-selected initial waypoint " + (mSelectedWaypoint == null ? "NULL" : mSelectedWaypoint.getName()));
        }

        // The raw text is saved in either branch, even when nothing matched, and onViewCreated
        // restores it next time.
        saveInput(R.id.txtWaypoint, text);
    }

    public static class SearchAdapter extends BaseAdapter implements Filterable {

        private Context context;
        List<Waypoint> waypoints;

        public SearchAdapter(Context context, List<Waypoint> list) {
            waypoints = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return waypoints.size();
        }

        @Override
        public Object getItem(int pos) {
            return waypoints.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return waypoints.get(pos).hashCode();
        }

        //get view specifies how each list item looks
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated from the platform's two-line layout
            // without being attached to parent.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            Waypoint waypoint = (Waypoint)getItem(pos);
            TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
            textView1.setText(waypoint.getShortName());

            TextView textView2 = (TextView) convertView.findViewById(android.R.id.text2);

            if (waypoint instanceof Airport) {
                textView2.setText(waypoint.getName() + " - " + ((Airport) waypoint).country);
            } else if (waypoint instanceof Navaid) {
                textView1.setText(waypoint.getShortName() + " - " + waypoint.getType());
                textView2.setText(waypoint.getName() + " - " + ((Navaid) waypoint).country);
            } else if (waypoint instanceof Intersection) {
                textView2.setText(waypoint.getName() + " - " + ((Intersection) waypoint).country_name);
            } else if (waypoint instanceof UserWaypoint) {
                textView2.setText("USER WAYPOINT");
            } else {
                return convertView;
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new WaypointSearchFilter(this);
        }
    }

    /**
     * Runs every query on the calling thread and joins the results in the order airports, NDBs,
     * VORs, intersections, user waypoints. Each query has its own try block, so a failing source
     * is logged and skipped while the rest still contribute; if all fail, the list is empty, not
     * null.
     */
    final List<Waypoint> search(String constraint) {

        List<Waypoint> list = new ArrayList<>();

        try {

            list.addAll(new AirportData().searchAirports(constraint));

        } catch (Exception e) {
            Log.e("SkyNav", "Error searching airports: " + e.toString());
            e.printStackTrace();
        }

        NavaidData navaidData = new NavaidData();

        try {
            list.addAll(navaidData.searchNDBs(constraint));
        } catch (Exception e) {
            Log.e("SkyNav", "Error searching ndbs: " + e.toString());
            e.printStackTrace();
        }

        try {
            list.addAll(navaidData.searchVORs(constraint));
        } catch (Exception e) {
            Log.e("SkyNav", "Error searching vors: " + e.toString());
            e.printStackTrace();
        }

        try {
            list.addAll(navaidData.searchIntersections(constraint));
        } catch (Exception e) {
            Log.e("SkyNav", "Error searching intersections: " + e.toString());
            e.printStackTrace();
        }

        try {
            list.addAll(new UserWaypointData().searchUserWaypoints(constraint));
        } catch (Exception e) {
            Log.e("SkyNav", "Error searching user waypoints: " + e.toString());
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mTxtWaypoint = (AutoCompleteTextView)view.findViewById(R.id.txtWaypoint);
        mTxtWaypoint.setText(getStringInput(R.id.txtWaypoint));
        // The dropdown opens only once at least three characters are typed.
        mTxtWaypoint.setThreshold(3);
        mTxtWaypoint.setAdapter(new SearchAdapter(getActivity(), new ArrayList<Waypoint>()));
        mTxtWaypoint.setOnItemClickListener(new WaypointItemClickListener(this));
        mTxtWaypoint.addTextChangedListener(new WaypointTextWatcher(this));
    }

    /**
     * Keys are the runtime class name, an underscore and the field id, so each subclass keeps its
     * own value for the same id. Missing keys give false here, and 0f, 0 or an empty string in the
     * getters below. A key must be read with the type it was saved with, or SharedPreferences
     * throws ClassCastException.
     */
    protected boolean getBooleanInput(int fieldId) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPrefs.getBoolean(getClass().getName() + "_" + fieldId, false);
    }

    protected float getFloatInput(int fieldId) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPrefs.getFloat(getClass().getName() + "_" + fieldId, 0f);
    }

    protected int getIntInput(int fieldId) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPrefs.getInt(getClass().getName() + "_" + fieldId, 0);
    }

    protected String getStringInput(int fieldId) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPrefs.getString(getClass().getName() + "_" + fieldId, "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously.
     */
    protected void saveInput(int fieldId, int value) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt(getClass().getName() + "_" + fieldId, value);
        editor.apply();
    }

    protected void saveInput(int fieldId, float value) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putFloat(getClass().getName() + "_" + fieldId, value);
        editor.apply();
    }

    protected void saveInput(int fieldId, String value) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(getClass().getName() + "_" + fieldId, value);
        editor.apply();
    }

    protected void saveInput(int fieldId, boolean value) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean(getClass().getName() + "_" + fieldId, value);
        editor.apply();
    }
}
