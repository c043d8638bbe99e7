/*
 * Shows the application's shared active route as an editable waypoint list, with the magnetic
 * course, leg distance and UTC ETA for each leg. RouteWaypointAdapter is bound to the route's own
 * waypoints list, so edits made through Application's active route appear once the adapter is
 * notified or rebuilt. Tapping a row opens a context menu whose choices change the route and then
 * serialize the whole route to route.obj in the external directory. The options menu handles
 * route-level actions such as new, load, database save, reverse, GPX import and export, and
 * filing. While resumed, the handler runs a summary updater, and the drag-drop and remove
 * listeners are attached once the activity exists.
 */
package com.velterio.skynav.ui.routes;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.TouchListView;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.duats.FileAndBriefActivity;
import com.velterio.skynav.ui.lmfss.WebActivity;
import com.velterio.skynav.ui.map.IntersectionQuickInfoFragment;
import com.velterio.skynav.ui.map.MapActivity;
import com.velterio.skynav.ui.map.NavaidQuickInfoFragment;
import com.velterio.skynav.ui.map.UserWaypointQuickInfoFragment;
import com.velterio.skynav.ui.routes.aopa.AOPARoutesActivity;
import com.velterio.skynav.ui.waypoints.AirportInfoActivity;
import com.velterio.skynav.ui.waypoints.QuickPlanActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActiveRouteFragmentV2 extends ListFragment {
    /**
     * Created on the thread that constructs the fragment; it is used only to post updateRunnable
     * in onResume and to remove it in onPause.
     */
    Handler handler = new Handler();

    /**
     * Request code given to the file picker in onOptionsItemSelected and checked again in
     * onActivityResult.
     */
    private final int REQUEST_IMPORT_GPX = 99993;

    /**
     * Read from the "units" preference in onActivityCreated: exactly "kts" selects knots, and any
     * other value selects miles per hour. Rows use it when converting leg distances.
     */
    LocationData.SpeedUnits units;
    /**
     * Built with this fragment as its argument; onResume posts it and onPause removes any pending
     * callbacks for it.
     */
    private Runnable updateRunnable = new RouteSummaryUpdater(this);

    /**
     * Builds a direct-to leg from the current position. Earlier placeholders and draw flags are
     * cleared first, so only one "USERWP" placeholder exists at a time. The new placeholder sits
     * at the last known location, is inserted before the target, and the target becomes the next
     * waypoint. The waypoint the route then reports as previous is hidden from drawing. It needs
     * getLastLocation() to be non-null, because its fields are read directly. Coordinate receives
     * longitude before latitude.
     */
    private void directTo(Waypoint waypoint) {
        Route activeRoute = Application.getInstance().getActiveRoute();
        activeRoute.resetDrawFlags();
        activeRoute.deletePlaceholders();

        LocationData ld = Application.getInstance().getLastLocation();
        Waypoint tmpWPT = new UserWaypoint();
        tmpWPT.setCoordinates(new Coordinate(ld.longitude, ld.latitude));
        tmpWPT.setName("USERWP");
        tmpWPT.setIsPlaceholder(true);
        activeRoute.addWaypointBefore(waypoint, tmpWPT);
        activeRoute.setNextWaypoint(waypoint);
        activeRoute.getPreviousWaypoint().setDrawWaypoint(false);
    }

    /**
     * The route is not changed here; QuickPlanActivity receives the list position in the
     * "insertAfter" extra.
     */
    private void insertWaypointAfter(int index) {
        Intent i = new Intent(getActivity(), QuickPlanActivity.class);
        i.putExtra("insertAfter", index);
        startActivity(i);
    }

    public static Fragment newInstance() {
        Fragment frag = new ActiveRouteFragmentV2();
        return frag;
    }
    /**
     * A negative routeId marks a route not yet stored, so it is inserted; any other id updates the
     * existing record. The finally block closes the database whether the write succeeds or throws,
     * and a failure is reported in a long toast.
     */
    private void saveRoute() {
        RouteData rd = new RouteData();

        rd.openDatabase();
        try {
            if (Application.getInstance().getActiveRoute().routeId < 0) {
                rd.insertRoute(Application.getInstance().getActiveRoute());
            } else {
                rd.updateRoute(Application.getInstance().getActiveRoute());
            }
            Toast.makeText(getActivity(), "Route Saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("SkyNav", e.toString());
            e.printStackTrace();
            Toast.makeText(getActivity(), "An error has occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            rd.close();
        }
    }

    /**
     * Airports open a full info screen. Inside MapActivity, the map is re-launched with
     * ACTION_SHOW_FRAGMENT and the fragment class name so it can host the info itself. Otherwise
     * AirportInfoActivity is started. Navaids, intersections and user waypoints get a quick-info
     * dialog tagged "quick_info". Any other type, including a null item, returns without showing
     * anything.
     */
    private void showWaypointDetails(int position) {
        Waypoint wpt = (Waypoint) getListView().getItemAtPosition(position);

        boolean isMapActivity = getActivity() instanceof MapActivity;

        if (wpt instanceof Airport) {
            Airport a = (Airport) wpt;
            Intent i;

            if (isMapActivity) {
                i = new Intent(getActivity(), MapActivity.class);
                i.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
                i.putExtra("airport", a);
                i.putExtra("className", "com.velterio.skynav.ui.waypoints.AirportInfoFragment");
            } else {
                i = new Intent(getActivity(), AirportInfoActivity.class);
                i.putExtra("airport", a);
            }
            startActivity(i);
        } else {
            FragmentManager fm;
            DialogFragment dialog;
            if (wpt instanceof Navaid) {
                fm = getFragmentManager();
                dialog = NavaidQuickInfoFragment.newInstance((Navaid) wpt);
            } else if (wpt instanceof Intersection) {
                fm = getFragmentManager();
                dialog = IntersectionQuickInfoFragment.newInstance((Intersection) wpt);
            } else if (wpt instanceof UserWaypoint) {
                fm = getFragmentManager();
                dialog = UserWaypointQuickInfoFragment.newInstance((UserWaypoint) wpt);
            } else
                return;

            dialog.show(fm, "quick_info");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout's list must be a TouchListView, otherwise this cast fails; drag reordering
        // and swipe removal both depend on these listeners.
        TouchListView l = (TouchListView) getListView();
        l.setDropListener(new WaypointDropListener(this));
        l.setRemoveListener(new WaypointRemoveListener(this));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        String units = prefs.getString("units", "kts");
        this.units = (units.equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR);

        RouteWaypointAdapter adapter;
        // The adapter wraps the route's live waypoints list rather than a copy, so route edits
        // show after notifyDataSetChanged. getView inflates its own row layout, so the resource id
        // passed here does not shape the rows.
        adapter = new RouteWaypointAdapter(getActivity(), R.layout.active_route_row, Application.getInstance().getActiveRoute().waypoints);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);
        // Registering the list makes both long-press and the tap in onListItemClick open
        // onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ProgressDialog progressDialog;
        // Only a successful pick for the GPX request is handled. The stream is opened here and
        // handed with the progress dialog to RouteImportTask. If opening the stream throws, the
        // dialog is dismissed here so it does not stay on screen.
        if (requestCode == REQUEST_IMPORT_GPX && resultCode == Activity.RESULT_OK) {
            progressDialog = ProgressDialog.show(getActivity(), "Please Wait", "Importing GPX data...", true, false);
            try {
                InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
                RouteImportTask task = new RouteImportTask(this, progressDialog);
                task.execute(is);
            } catch (Exception ex) {
                ex.printStackTrace();
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // In MapActivity, every fragment receives context-item callbacks. currentFragment, set in
        // onCreateContextMenu, marks the fragment that opened the menu, and returning false for
        // any other fragment lets the selection reach the right owner.
        if (getActivity() instanceof MapActivity && ((MapActivity)getActivity()).currentFragment != this)
        {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Waypoint wpt = (Waypoint) getListAdapter().getItem(info.position);
        boolean handled = false;

        // The ids match those added in onCreateContextMenu: 0 details, 2 activate leg, 3 insert
        // after, 4 delete, 5 direct to, 6 runway extensions. Id 6 is offered only for airports,
        // which keeps the Airport cast valid.
        switch (item.getItemId()) {
            case 0:
                showWaypointDetails(info.position);
                handled = true;
                break;
            case 2:
                // Activating a leg also clears any direct-to placeholder and resets draw flags
                // left by an earlier directTo call.
                Application.getInstance().getActiveRoute().setNextWaypoint(wpt);
                Application.getInstance().getActiveRoute().deletePlaceholders();
                Application.getInstance().getActiveRoute().resetDrawFlags();

                handled = true;
                break;
            case 3:
                this.insertWaypointAfter(info.position);
                handled = true;
                break;
            case 4:
                Application.getInstance().getActiveRoute().removeWaypoint(wpt);
                handled = true;
                break;
            case 5:
                this.directTo(wpt);
                handled = true;
                break;
            case 6:
                Airport.showRunwayExtensionsDialog(getActivity(), (Airport) wpt);
                handled = true;
                break;
        }

        ((RouteWaypointAdapter) getListAdapter()).notifyDataSetChanged();
        // The route is written with Java serialization after every menu choice that reaches this
        // point, handled or not. A failed write is only logged.
        try {
            ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(Application.getInstance().externalDir + "/route.obj"));
            outStream.writeObject(Application.getInstance().getActiveRoute());
            outStream.close();
        } catch (Exception ex) {
            Log.e("SkyNav", ex.toString());
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Records this fragment as the menu owner for the check at the top of
        // onContextItemSelected.
        if (getActivity() instanceof MapActivity)
            ((MapActivity)getActivity()).currentFragment = this;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Waypoint wpt = (Waypoint) getListView().getItemAtPosition(info.position);

        // The header shows "ERROR" if the row has no waypoint; the menu is still built in that
        // case.
        String text = "Waypoint Options (" + (wpt == null ? "ERROR" : wpt.getShortName()) + ")";
        menu.setHeaderTitle(text);

        menu.add(Menu.NONE, 0, 0, "View Details");

        // The first row has no leg leading into it, so "Activate Leg" is offered only from
        // position 1 onward.
        if (info.position > 0)
            menu.add(Menu.NONE, 2, 2, "Activate Leg");

        // The order argument, not the item id, sets the display order, so "Direct To" (id 5)
        // appears before "Insert" (id 3).
        menu.add(Menu.NONE, 5, 3, "Direct To");
        menu.add(Menu.NONE, 3, 4, "Insert Waypoint(s) After");
        menu.add(Menu.NONE, 4, 5, "Delete Waypoint");

        if (wpt instanceof Airport) {
            menu.add(Menu.NONE, 6, 6, "Runway Extensions");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.active_route, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.active_route_fragment_v2, null);

        Button btnViewMap = (Button) v.findViewById(R.id.btnViewMap);
        btnViewMap.setOnClickListener(new OpenMapClickListener(this));
        // Inside MapActivity the map is already showing, so the button that opens it is hidden.
        if (getActivity() instanceof MapActivity) {
            btnViewMap.setVisibility(Button.GONE);
        }

        ((Button) v.findViewById(R.id.btnQuickPlan)).setOnClickListener(new QuickPlanClickListener(this));
        ((Button) v.findViewById(R.id.btnAltOptimizer)).setOnClickListener(new OptimizerClickListener(this));
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // A single tap opens the same context menu as a long-press.
        getActivity().openContextMenu(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.mnuNewRoute:
                // This replaces the route object rather than clearing it. The adapter rebuild at
                // the end of this method is what moves the list onto the new waypoints.
                Application.getInstance().setActiveRoute(new Route());
                handled = true;
                break;
            case R.id.mnuLoadRoute:
                Intent i = new Intent(getActivity(), ListRoutesTabActivity.class);
                startActivity(i);
                handled = true;
                break;
            case R.id.mnuSaveRoute:
                saveRoute();
                handled = true;
                break;
            case R.id.mnuAddWaypoint:
                getActivity().onSearchRequested();
                handled = true;
                break;
            case R.id.mnuReverseRoute:
                Application.getInstance().getActiveRoute().reverse();
                handled = true;
                break;
            case R.id.mnuImportGpx:
                Intent selectFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                selectFileIntent.setType("*/*");
                // The picker accepts any MIME type; the selected content is received in
                // onActivityResult under REQUEST_IMPORT_GPX.
                startActivityForResult(selectFileIntent, REQUEST_IMPORT_GPX);
                handled = false;
                break;
            case R.id.mnuExport:
                try {
                    String path = Application.getInstance().getActiveRoute().exportToGpx();
                    Toast.makeText(getActivity(), "File saved to " + path, Toast.LENGTH_LONG).show();
                } catch (IOException ioException) {
                    Toast.makeText(getActivity(), "An error occurred", Toast.LENGTH_LONG).show();
                    ioException.printStackTrace();
                }
                handled = true;
                break;
            case R.id.mnuFile:
                i = new Intent(getActivity(), FileAndBriefActivity.class);
                i.putExtra("useActiveRoute", true);
                getActivity().startActivity(i);
                handled = true;
                break;
            case R.id.mnuFileAFSS:
                i = new Intent(getActivity(), WebActivity.class);
                // With fewer than two waypoints, WebActivity is started without the
                // "useActiveRoute" extra.
                if (Application.getInstance().getActiveRoute().getWaypointCount() >= 2) {
                    i.putExtra("useActiveRoute", true);
                    getActivity().startActivity(i);
                } else {
                    getActivity().startActivity(i);
                }
                handled = true;
                break;
            case R.id.mnuImportAOPA:
                startActivity(new Intent(getActivity(), AOPARoutesActivity.class));
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        // Rebuilt after every option because some actions replace the active route object, and the
        // old adapter would still point at the previous waypoints list.
        RouteWaypointAdapter adapter;
        adapter = new RouteWaypointAdapter(getActivity(), R.layout.active_route_row, Application.getInstance().getActiveRoute().waypoints);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any pending summary update while the fragment is not visible.
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        RouteWaypointAdapter adapter;
        // Rebinding on resume picks up a route that was replaced while away, for example one
        // loaded from ListRoutesTabActivity or QuickPlanActivity.
        adapter = new RouteWaypointAdapter(getActivity(), R.layout.active_route_row_v2, Application.getInstance().getActiveRoute().waypoints);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);
        handler.post(updateRunnable);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewTreeObserver vto = view.getViewTreeObserver();
        // The listener gets both the fragment and its root view and runs on global layout passes,
        // after the view has been measured.
        vto.addOnGlobalLayoutListener(new ColumnWidthLayoutListener(this, view));
    }

    /**
     * Renders one row per waypoint. Each row holds the leg from the previous row's waypoint to its
     * own, so row 0 never has course, distance or ETA.
     */
    class RouteWaypointAdapter extends ArrayAdapter<Waypoint> {

        public RouteWaypointAdapter(Context context, int textViewResourceId, List<Waypoint> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Location.bearingTo returns the initial true bearing in degrees.
         * LocationData.getMagneticTrack then converts it using the start point's latitude,
         * longitude and altitude.
         */
        private float getMagneticTrackBetween(Location startLoc, Location endLoc) {
            float bearing = startLoc.bearingTo(endLoc); // true track
            // magnetic track
            bearing = LocationData.getMagneticTrack(startLoc.getLatitude(), startLoc.getLongitude(), startLoc.getAltitude(), bearing);

            return bearing;
        }

        /**
         * Airports show their ICAO id, falling back to location_id when the ICAO id is empty.
         * Navaids show their ident, and every other waypoint shows getName().
         */
        private String getDisplayName(Waypoint wpt) {
            // set the name
            String name;
            if (wpt instanceof Airport) {
                name = ((Airport)wpt).icao_id;
                if (name.compareTo("") == 0) {
                    name = ((Airport)wpt).location_id;
                }
            } else if (wpt instanceof Navaid) {
                name = ((Navaid)wpt).ident;
            } else {
                name = wpt.getName();
            }

            return name;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated only when none is supplied.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.active_route_row_v2, null);
            }

            Waypoint waypoint = getItem(position);
            TextView labelDesc = (TextView) convertView.findViewById(R.id.lblWaypoint);
            TextView labelCourse = (TextView) convertView.findViewById(R.id.lblCourse);
            TextView labelEta = (TextView) convertView.findViewById(R.id.lblEta);
            TextView labelDistance = (TextView) convertView.findViewById(R.id.lblDistance);

            // Defaults are reset on every call because rows are recycled. Without this, a row
            // whose leg is skipped (position 0) or fails would keep another waypoint's values.
            labelDesc.setText("ERROR");
            labelCourse.setText("---");
            labelEta.setText("--:--");
            labelDistance.setText("---.-");

            ImageView v1 = (ImageView) convertView.findViewById(R.id.img1);
            // Compares by reference, so only the exact object the route holds as next waypoint
            // gets the active marker.
            if (waypoint == Application.getInstance().getActiveRoute().getNextWaypoint()) {
                v1.setVisibility(ImageView.VISIBLE);
                v1.setImageResource(R.drawable.active_waypoint);
            } else {
                v1.setVisibility(ImageView.INVISIBLE);
            }

            // Reserves 64dp and splits the rest into four equal columns. For example, a 1080 px
            // list at density 3 gives padding 192 px and (1080 - 192) * 0.25 = 222 px per label.
            float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, ActiveRouteFragmentV2.this.getResources().getDisplayMetrics());
            int width = (int)((ActiveRouteFragmentV2.this.getListView().getWidth() - padding) * 0.25f);
            labelDesc.setWidth(width);
            labelCourse.setWidth(width);
            labelEta.setWidth(width);
            labelDistance.setWidth(width);

            if (waypoint != null) {
                labelDesc.setText(getDisplayName(waypoint));
                LocationData.SpeedUnits units = ActiveRouteFragmentV2.this.units;

                // Legs need a previous waypoint, so row 0 keeps its placeholders.
                if (position > 0) {
                    try {
                        if (getItem(position - 1) != null) {
                            Location startLoc = getItem(position - 1).getLocation();
                            Location endLoc = waypoint.getLocation();
                            float bearing = getMagneticTrackBetween(startLoc, endLoc);

                            // The bearing is truncated, not rounded, and zero-padded: 87.9 becomes
                            // "087".
                            labelCourse.setText(String.format(Locale.US, "%03d", (int) bearing));

                            // distanceFrom is converted from meters into the current units and
                            // shown with one decimal.
                            float dist = LocationData.metersToOtherUnit(waypoint.distanceFrom(getItem(position - 1)), units);
                            labelDistance.setText(String.format(Locale.US, "%.1f", dist));

                            long eta = Application.getInstance().getActiveRoute().getEte(waypoint);
                            // Long.MAX_VALUE from getEte means no estimate is available. Otherwise
                            // the value is read as seconds ahead of now, so an ETE of 5400 s at
                            // 14:10Z displays "15:40" in UTC.
                            if (eta == Long.MAX_VALUE) {
                                labelEta.setText("--:--");
                            } else {
                                Date date = new Date((eta * 1000) + System.currentTimeMillis());

                                SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
                                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                                labelEta.setText(fmt.format(date));
                            }
                        }
                    } catch (Exception e) {
                        // A failure part-way through the calculation leaves the labels not yet set
                        // at their placeholder text.
                        e.printStackTrace();
                    }
                }
            }

            return convertView;
        }
    }
}
