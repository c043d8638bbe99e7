/*
 * Builds a sector search around a selected target waypoint and adds it to the application's active
 * route. The pattern is three triangles: each leaves the target, runs two legs of legLength and
 * returns to the target. The add button gets a SectorSearchClickListener, and processInput parses
 * and range-checks the track, turn side and leg length, stopping with a toast at the first bad
 * value. Valid values go to generateRoute, which places six turn points with
 * Utility.radialDistance and three target passes. The map activity is then started at the target,
 * and the inputs are saved under the ids that onViewCreated reads back.
 */
package com.velterio.skynav.ui.sar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;

public class SectorSearchFragment extends BaseFragment {

    @Override
    public void onViewCreated(View container, Bundle savedInstanceState) {
        super.onViewCreated(container, savedInstanceState);

        Button btnAddToRoute = (Button) container.findViewById(R.id.btnAddToRoute);
        btnAddToRoute.setOnClickListener(new SectorSearchClickListener(this));

        EditText txtInitialDtk = (EditText) container.findViewById(R.id.txtInitialDtk);
        // Fields are refilled from the values that processInput saved under their own ids.
        txtInitialDtk.setText("" + getIntInput(R.id.txtInitialDtk));

        EditText txtLegLength = (EditText) container.findViewById(R.id.txtLegLength);
        txtLegLength.setText("" + getFloatInput(R.id.txtLegLength));

        RadioButton rdoRight = (RadioButton) container.findViewById(R.id.rdoRight);
        rdoRight.setChecked(getBooleanInput(R.id.rdoRight));

        RadioButton rdoLeft = (RadioButton) container.findViewById(R.id.rdoLeft);
        // Left is the opposite of the stored right flag, so only one turn button starts checked.
        rdoLeft.setChecked(!getBooleanInput(R.id.rdoRight));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sector_search, container, false);
    }

    /**
     * All fields are read through getView(), so the view must exist. Parse failures, including
     * empty text, are caught and end with a toast.
     */
    final void processInput() {
        float initialDtk;
        int turnFactor; // -1 = left, 1 = right

        try {
            initialDtk = Float.parseFloat(
                    ((TextView)getView().findViewById(R.id.txtInitialDtk)).getText().toString());

            // Both 0 and 360 pass; anything outside that range is rejected.
            if (initialDtk > 360 || initialDtk < 0) {
                Toast.makeText(getActivity(), "Invalid initial DTK", Toast.LENGTH_SHORT).show();
                return;
           }
       } catch(Exception e) {
            Toast.makeText(getActivity(), "Invalid initial DTK", Toast.LENGTH_SHORT).show();
            return;
       }

        // If the right button is not checked, the pattern is a left one.
        if (((RadioButton) getView().findViewById(R.id.rdoRight)).isChecked()) {
            turnFactor = 1;
        } else {
            turnFactor = -1;
        }

        float legLength;

        try {
            legLength = Float.parseFloat(((TextView)getView().findViewById(R.id.txtLegLength)).getText().toString());

            // Accepted legs run from 1 to 9.9 nm inclusive, so 9.95 fails here.
            if (legLength > 9.9f) {
                Toast.makeText(getActivity(), "Leg length must be less than 10nm", Toast.LENGTH_SHORT).show();
                return;
            } else if (legLength < 1) {
                Toast.makeText(getActivity(), "Leg length must be at least 1nm", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch(Exception e) {
            Toast.makeText(getActivity(), "Invalid leg length", Toast.LENGTH_SHORT).show();
            return;
        }

        // Null means there is no target, and the route stays as it was.
        Waypoint waypoint = getSelectedWaypoint();

        if (waypoint == null) {
            Toast.makeText(getActivity(), "Invalid initial waypoint", Toast.LENGTH_SHORT).show();
            return;
        }

        // Inputs are saved only after this call and the map launch, so an early return above never
        // stores rejected values.
        generateRoute(waypoint, initialDtk, legLength, turnFactor);

        // The map intent carries the target's y as latitude and its x as longitude.
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("latitude", waypoint.getCoordinates().y);
        intent.putExtra("longitude", waypoint.getCoordinates().x);
        intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");
        startActivity(intent);

        // Remember the user input for when the view is re-created
        saveInput(R.id.txtInitialDtk, (int) initialDtk);
        // The track was stored truncated to an int above, so 45.7 is refilled as 45.
        saveInput(R.id.rdoRight, turnFactor == 1);
        saveInput(R.id.txtLegLength, legLength);
    }

    /**
     * Each triangle starts at the target on the current track and turns by the delta for its
     * second leg, and a target pass closes it. The route gets the selected waypoint plus nine new
     * points. turnDtk rises by the delta after every turn point except the last, so the outbound
     * radials are initialDtk, +240 and +480 for a right pattern: from track 0 that is 0, 240 and
     * 120 modulo 360.
     */
    private void generateRoute(Waypoint waypoint, float initialDtk, float legLength, int turnFactor) {
        Route route = Application.getInstance().getActiveRoute();
        Coordinate targetCoordinate = waypoint.getCoordinates();
        Coordinate waypointCoordinate;

        float turnDtkDelta;

        // With 120 degrees per turn, the three triangles' outbound legs are spaced 120 degrees
        // apart around the target; left patterns step by -120 instead.
        if (turnFactor > 0) {
            turnDtkDelta = 120;
        } else {
            turnDtkDelta = -120;
        }

        float turnDtk = initialDtk;

        // With rdoNo checked, the active route is cleared so the pattern replaces it; otherwise
        // the pattern is appended.
        if (((RadioButton)getView().findViewById(R.id.rdoNo)).isChecked()) {
            route.clear();
        }

        route.addWaypoint(waypoint);

        // TURN #1
        waypointCoordinate = Utility.radialDistance(
                targetCoordinate.y, targetCoordinate.x,
                360.0 - turnDtk, legLength, false);

        Waypoint legWaypoint = new UserWaypoint();

        legWaypoint.setCoordinates(waypointCoordinate);
        legWaypoint.setName("TURN #1");
        route.addWaypoint(legWaypoint);
        // The second leg of each triangle starts at the turn point just added, not at the target,
        // and uses the turned track.
        turnDtk += turnDtkDelta;

        // TURN #2
        waypointCoordinate = Utility.radialDistance(
                waypointCoordinate.y, waypointCoordinate.x,
                360.0 - turnDtk, legLength, false);

        legWaypoint = new UserWaypoint();
        legWaypoint.setCoordinates(waypointCoordinate);
        legWaypoint.setName("TURN #2");
        route.addWaypoint(legWaypoint);
        turnDtk += turnDtkDelta;

        // TARGET PASS #1
        waypoint = new UserWaypoint();
        // Target passes are new UserWaypoint objects that share the target's Coordinate instance,
        // rather than the selected waypoint added again, so each pass gets its own name.
        waypoint.setCoordinates(targetCoordinate);
        waypoint.setName("TARGET PASS #1");
        route.addWaypoint(waypoint);

        // TURN #3
        waypointCoordinate = Utility.radialDistance(
                targetCoordinate.y, targetCoordinate.x,
                360.0 - turnDtk, legLength, false);

        // TURN #3 is measured from the target coordinate, not from TURN #2, on initialDtk plus
        // twice the delta.
        legWaypoint = new UserWaypoint();
        legWaypoint.setCoordinates(waypointCoordinate);
        legWaypoint.setName("TURN #3");
        route.addWaypoint(legWaypoint);
        turnDtk += turnDtkDelta;

        // TURN #4
        waypointCoordinate = Utility.radialDistance(
                waypointCoordinate.y, waypointCoordinate.x,
                360.0 - turnDtk, legLength, false);

        legWaypoint = new UserWaypoint();
        legWaypoint.setCoordinates(waypointCoordinate);
        legWaypoint.setName("TURN #4");
        route.addWaypoint(legWaypoint);
        turnDtk += turnDtkDelta;

        // TARGET PASS #2
        waypoint = new UserWaypoint();
        waypoint.setCoordinates(targetCoordinate);
        waypoint.setName("TARGET PASS #2");
        route.addWaypoint(waypoint);

        //
        // TURN #5
        //

        waypointCoordinate = Utility.radialDistance(
                targetCoordinate.y, targetCoordinate.x,
                360.0 - turnDtk, legLength, false);

        legWaypoint = new UserWaypoint();
        legWaypoint.setCoordinates(waypointCoordinate);
        legWaypoint.setName("TURN #5");
        route.addWaypoint(legWaypoint);
        turnDtk += turnDtkDelta;

        // TURN #6
        waypointCoordinate = Utility.radialDistance(
                waypointCoordinate.y, waypointCoordinate.x,
                360.0 - turnDtk, legLength, false);
        legWaypoint = new UserWaypoint();
        legWaypoint.setCoordinates(waypointCoordinate);
        legWaypoint.setName("TURN #6");
        // Unlike the earlier turns, no delta is added after TURN #6, because the closing target
        // pass needs no track.
        route.addWaypoint(legWaypoint);

        // TARGET PASS #3
        waypoint = new UserWaypoint();
        waypoint.setCoordinates(targetCoordinate);
        waypoint.setName("TARGET PASS #3");
        route.addWaypoint(waypoint);
    }

    /**
     * Returns a plain instance with no arguments set.
     */
    public static SectorSearchFragment newInstance() {
        SectorSearchFragment frag = new SectorSearchFragment();
        return frag;
    }
}
