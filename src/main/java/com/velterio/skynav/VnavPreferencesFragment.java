/*
 * Shows and edits the active route's vertical navigation target. onCreateView inflates the layout,
 * builds the waypoint name list and wires the pick, set and clear buttons. onResume then copies
 * the route's stored altitude, offset, profile and MSL/AGL choice into the widgets, converting
 * units on the way. The waypoints array filled by getWaypointList is shared by getIndex, onResume
 * and the picker, so onCreateView must run before onResume reads it. A display runnable is posted
 * on resume and removed on pause.
 */
package com.velterio.skynav;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Waypoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vertical navigation profile display and manipulation screen.
 */
public class VnavPreferencesFragment extends Fragment
{
    private View view;
    private TextView txtDistanceUnits;
    private TextView txtWaypointElevation;

    /**
     * The widget and state fields from here on are package-private; this fragment passes itself to
     * the listener and updater helpers built in onCreateView.
     */
    EditText txtTargetAltitude;
    TextView txtVSR;
    TextView txtTime;
    /**
     * Set from the "units" preference on every onResume; it stays null until the first resume.
     */
    LocationData.SpeedUnits units;
    /**
     * Holds the route's waypoints plus the VNAV target appended at the end when the target is not
     * already on the route; rebuilt by getWaypointList.
     */
    Waypoint[] waypoints;
    EditText txtTargetOffset;
    EditText txtProfile;
    RadioGroup grpAGLMSL;
    RadioGroup grpBeforeAfter;

    /**
     * The runnable r is posted to this handler on resume and removed on pause, so it never stays
     * queued while the fragment is paused.
     */
    Handler handler = new Handler();
    private Runnable r = new VnavDisplayUpdater(this);

    public static Fragment newInstance()
    {
        Fragment frag = new VnavPreferencesFragment();
        return frag;
    }

    /**
     * Fills the elevation label for an Airport or Navaid and enables the AGL option only when an
     * elevation is known. Any other waypoint type gets the unknown fallback.
     */
    final void showElevationDisclaimer(Waypoint waypoint)
    {
        // Cleared first so the emptiness check below can tell that neither branch produced a known
        // elevation.
        txtWaypointElevation.setText("");

        if(waypoint instanceof Airport)
        {
            Airport airport = (Airport)waypoint;
            // A null elevation or the value -107506 leaves the label empty, so the fallback below
            // marks the elevation unknown.
            if(airport.elevation_ft_msl != null && airport.elevation_ft_msl != -107506)
            {
                txtWaypointElevation.setText(String.format("(%dft MSL)", airport.elevation_ft_msl));
                view.findViewById(R.id.rdoAGL).setEnabled(true);
            }

            airport.country_id.intValue();
        }
        else if(waypoint instanceof Navaid)
        {
            Navaid navaid = (Navaid)waypoint;
            if(navaid.elevation_ft_msl != null && navaid.elevation_ft_msl != -107506)
            {
                txtWaypointElevation.setText(String.format("(%dft MSL)", navaid.elevation_ft_msl));
                view.findViewById(R.id.rdoAGL).setEnabled(true);
            }

            navaid.country_id.intValue();
        }

        // Without a known elevation, AGL is disabled and MSL is forced on. This overrides any AGL
        // choice that onResume restored from the route.
        if(txtWaypointElevation.getText().length() == 0)
        {
            txtWaypointElevation.setText("(Elevation Unknown)");
            view.findViewById(R.id.rdoAGL).setEnabled(false);

            ((RadioButton)getView().findViewById(R.id.rdoMSL)).setChecked(true);
        }
    }

    /**
     * Returns the position of waypoint in the current waypoints array using equals, or -1 for null
     * or absent. onResume treats -1 as a cue to fall back to the last entry.
     */
    public int getIndex(Waypoint waypoint)
    {
        List<Waypoint> arrayList = Arrays.asList(waypoints);
        if(waypoint == null) return -1;
        return arrayList.indexOf(waypoint);
    }

    /**
     * Rebuilds waypoints from the active route and returns their short names, in the same order,
     * for the picker.
     */
    public String[] getWaypointList()
    {
        int save = Application.getInstance().getActiveRoute().getWaypoints().length;
        Waypoint vnavWPT = Application.getInstance().getActiveRoute().vnavTargetWaypoint;
        boolean found = false;

        // This is an identity comparison: the target counts as found only if the very same object
        // is on the route.
        for(int i = 0; i < Application.getInstance().getActiveRoute().getWaypoints().length; i++)
        {
            if(Application.getInstance().getActiveRoute().getWaypoints()[i] == vnavWPT)
            {
                found = true;
                break;
            }
        }

        // Example: a five-waypoint route whose non-null target is not on it gives save 6. copyOf
        // then pads index 5 with null, and the next step fills that slot with the target. A null
        // target leaves save at 5.
        if(!found && Application.getInstance().getActiveRoute().vnavTargetWaypoint != null) save++;

        waypoints = Arrays.copyOf(Application.getInstance().getActiveRoute().getWaypoints(), save);

        if(!found && Application.getInstance().getActiveRoute().vnavTargetWaypoint != null)
            waypoints[save-1] = vnavWPT;

        ArrayList<String> strings = new ArrayList<String>();
        for(Waypoint wpt : waypoints)
        {
            strings.add(wpt.getShortName());
        }

        return strings.toArray(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.vnav_fragment2, parent, false);

        txtTargetAltitude = (EditText)view.findViewById(R.id.txtTargetAltitude);
        txtTargetAltitude.setSelectAllOnFocus(true);

        txtTargetOffset = (EditText)view.findViewById(R.id.txtTargetOffset);
        txtTargetOffset.setSelectAllOnFocus(true);

        txtProfile = (EditText)view.findViewById(R.id.txtProfile);
        txtProfile.setSelectAllOnFocus(true);

        grpAGLMSL = (RadioGroup)view.findViewById(R.id.grpAGLMSL);
        grpBeforeAfter = (RadioGroup)view.findViewById(R.id.grpBeforeAfter);

        // This call must come before the waypoint button is wired, since the picker receives these
        // names. It also fills waypoints for onResume.
        String[] strWaypoints = getWaypointList();

        Button btnWaypoint = (Button)this.view.findViewById(R.id.btnWaypoint);
        btnWaypoint.setOnClickListener(new WaypointPickerClickListener(this, strWaypoints, btnWaypoint));

        Button btnSet = (Button)this.view.findViewById(R.id.btnSetProfile);
        btnSet.setOnClickListener(new VnavSaveClickListener(this, btnWaypoint));

        Button btnClear = (Button)this.view.findViewById(R.id.btnClearProfile);
        btnClear.setOnClickListener(new VnavClearClickListener(this));

        txtDistanceUnits = (TextView)view.findViewById(R.id.txtDistanceUnits);
        txtWaypointElevation = (TextView)view.findViewById(R.id.txtWaypointElevation);

        txtVSR = (TextView)view.findViewById(R.id.txtVSR);
        txtTime = (TextView)view.findViewById(R.id.txtTimeToVnav);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        handler.removeCallbacks(r);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Any stored value other than "kts" selects statute miles.
        if(PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getString("units", "kts").equals("kts"))
        {
            units = LocationData.SpeedUnits.KNOTS;
            txtDistanceUnits.setText("nm");
        }
        else
        {
            units = LocationData.SpeedUnits.MILES_PER_HOUR;
            txtDistanceUnits.setText("mi");
        }

        // meters per nautical mile or per statute mile
        float factor = units == LocationData.SpeedUnits.KNOTS ? 1852.0f : 1609.344f;

        // vnavOffset is stored in meters, and its sign holds before or after. Example: -3704 m in
        // knots mode gives -3704 / 1852 = -2, shown as 2.0 with Before checked.
        float offset = Application.getInstance().getActiveRoute().vnavOffset;
        offset /= factor;
        offset = Math.abs(offset);

        if(Application.getInstance().getActiveRoute().vnavMSL)
            ((RadioButton)getView().findViewById(R.id.rdoMSL)).setChecked(true);
        else
            ((RadioButton)getView().findViewById(R.id.rdoAGL)).setChecked(true);

        // An offset of zero counts as after.
        if(Application.getInstance().getActiveRoute().vnavOffset < 0)
            ((RadioButton)getView().findViewById(R.id.rdoBefore)).setChecked(true);
        else
            ((RadioButton)getView().findViewById(R.id.rdoAfter)).setChecked(true);

        // meters to feet
        txtTargetAltitude.setText(Integer.toString((int)(Application.getInstance().getActiveRoute().vnavTargetAltitude * 3.28084f)));
        // The altitude set just above is truncated to whole feet, e.g. 1000 m times 3.28084 is
        // 3280.84, shown as 3280.
        txtTargetOffset.setText(Float.toString(offset));
        txtProfile.setText(Integer.toString((int) Application.getInstance().getActiveRoute().vnavProfile));

        Waypoint wpt = Application.getInstance().getActiveRoute().vnavTargetWaypoint;
        int index = getIndex(wpt);

        Button button = (Button)this.view.findViewById(R.id.btnWaypoint);

        // A null target or one not in the list falls back to the last waypoint. An empty list with
        // no target leaves the button untouched.
        if(index < 0 && waypoints.length > 0) wpt = waypoints[waypoints.length-1];
        if(wpt != null)
        {
            button.setText(wpt.getShortName());
            button.setTag(wpt);
            showElevationDisclaimer(wpt);
        }

        // Removing r before posting it keeps repeated resumes from queueing it twice; the first
        // run comes 250 ms later.
        handler.removeCallbacks(r);
        handler.postDelayed(r, 250);
    }
}
