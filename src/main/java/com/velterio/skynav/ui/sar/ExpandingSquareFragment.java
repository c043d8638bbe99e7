/*
 * Builds an expanding square search pattern from a selected start waypoint and adds it to the
 * application's active route. The add button gets an ExpandingSquareClickListener, and
 * processInput reads and range-checks the track, turn side, leg spacing and leg count, showing a
 * toast and stopping at the first bad value. Valid input goes to generateRoute, which places each
 * turn point relative to the previous one with Utility.radialDistance. The map activity is then
 * started at the start waypoint, and the inputs are stored with saveInput under the same view ids
 * that onViewCreated reads back.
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

public class ExpandingSquareFragment extends BaseFragment {

    @Override
    public void onViewCreated(View container, Bundle savedInstanceState) {
        super.onViewCreated(container, savedInstanceState);

        Button btnAddToRoute = (Button) container.findViewById(R.id.btnAddToRoute);
        btnAddToRoute.setOnClickListener(new ExpandingSquareClickListener(this));

        EditText txtDtk = (EditText) container.findViewById(R.id.txtInitialDtk);
        // Each field is refilled from the value stored under its own view id, so these ids must
        // match the ones processInput passes to saveInput.
        txtDtk.setText("" + getIntInput(R.id.txtInitialDtk));

        EditText txtLegSpacing = (EditText) container.findViewById(R.id.txtSpacing);
        txtLegSpacing.setText("" + getFloatInput(R.id.txtSpacing));

        EditText txtNumLegs = (EditText) container.findViewById(R.id.txtNumLegs);
        txtNumLegs.setText("" + getIntInput(R.id.txtNumLegs));

        RadioButton rdoRight = (RadioButton) container.findViewById(R.id.rdoRight);
        rdoRight.setChecked(getBooleanInput(R.id.rdoRight));

        RadioButton rdoLeft = (RadioButton) container.findViewById(R.id.rdoLeft);
        // Left is set to the opposite of the stored right flag, so only one turn button starts
        // checked.
        rdoLeft.setChecked(!getBooleanInput(R.id.rdoRight));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expanding_square, container, false);
    }

    /**
     * Every field is read through getView(), so this only works while the view exists. A parse
     * failure, including empty text, lands in that field's catch and shows a toast instead of
     * throwing.
     */
    final void processInput() {
        float initialDtk;
        int turnFactor; // -1 = left, 1 = right

        try {
            initialDtk = Float.parseFloat(
                    ((TextView) getView().findViewById(R.id.txtInitialDtk)).getText().toString());

            // Both ends are allowed, so 0 and 360 pass, while 360.5 and -1 are rejected.
            if (initialDtk > 360 || initialDtk < 0) {
                Toast.makeText(getActivity(), "Invalid initial DTK", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch(Exception e) {
            Toast.makeText(getActivity(), "Invalid initial DTK", Toast.LENGTH_SHORT).show();
            return;
        }

        // Any state other than the right button being checked counts as a left turn.
        turnFactor = ((RadioButton) getView().findViewById(R.id.rdoRight)).isChecked() ? 1 : -1;

        float spacing;

        try {
            spacing = Float.parseFloat(
                    ((TextView) getView().findViewById(R.id.txtSpacing)).getText().toString());

            // Accepted spacing runs from 0.5 to 9.9 nm inclusive, so 9.95 fails this first test.
            if (spacing > 9.9f) {
                Toast.makeText(
                        getActivity(), "Leg spacing must be less than 10nm", Toast.LENGTH_SHORT).show();
                return;
            } else if (spacing < 0.5f) {
                Toast.makeText(
                        getActivity(), "Leg spacing must be at least 0.5nm", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch(Exception e) {
            Toast.makeText(
                    getActivity(), "Invalid leg spacing", Toast.LENGTH_SHORT).show();
            return;
        }

        int numLegs;

        try {
            // Integer.parseInt rejects decimals such as 4.0, which reach the catch as an invalid
            // count; whole numbers from 2 to 60 pass.
            numLegs = Integer.parseInt(
                    ((TextView) getView().findViewById(R.id.txtNumLegs)).getText().toString());

            if (numLegs > 60) {
                Toast.makeText(
                        getActivity(), "The number of legs must be less than 60", Toast.LENGTH_SHORT).show();
                return;
            } else if (numLegs < 2) {
                Toast.makeText(
                        getActivity(), "The number of legs must be greater than 2", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch(Exception e) {
            Toast.makeText(getActivity(), "Invalid number of legs", Toast.LENGTH_SHORT).show();
            return;
        }

        // Null here means there is no start waypoint, and nothing is added to the route.
        Waypoint waypoint = getSelectedWaypoint();

        if (waypoint == null) {
            Toast.makeText(getActivity(), "Invalid initial waypoint", Toast.LENGTH_SHORT).show();
            return;
        }

        // Inputs are saved only after generation and the map launch, so any early return above
        // leaves the stored values unchanged.
        generateRoute(waypoint, initialDtk, spacing, turnFactor, numLegs);

        // The start waypoint's y goes out as latitude and its x as longitude, along with the
        // move-to action.
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("latitude", waypoint.getCoordinates().y);
        intent.putExtra("longitude", waypoint.getCoordinates().x);
        intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");
        startActivity(intent);

        // Remember the user input for when the view is re-created
        saveInput(R.id.txtInitialDtk, (int) initialDtk);
        // The track was stored as an int on the line above, so 45.7 is saved and refilled as 45,
        // while spacing keeps its fraction.
        saveInput(R.id.txtSpacing, spacing);
        saveInput(R.id.rdoRight, turnFactor == 1);
        saveInput(R.id.txtNumLegs, numLegs);
    }

    /**
     * Adds the start waypoint, then two turn points per loop pass, each one offset from the
     * previous point. The leg length grows by spacing after every second leg, giving lengths s, s,
     * 2s, 2s, 3s, 3s and so on.
     */
    private void generateRoute(Waypoint waypoint, float initialDtk, float spacing, int turnFactor, int numLegs) {
        Route route = Application.getInstance().getActiveRoute();
        Coordinate waypointCoordinate = waypoint.getCoordinates();
        float legDtk = initialDtk;
        float dtkDelta;
        float legDistance = spacing;

        // processInput only passes 1 or -1, so a right pattern turns +90 per leg and a left
        // pattern turns -90.
        if (turnFactor > 0) {
            dtkDelta = 90;
        } else {
            dtkDelta = -90;
        }

        int waypointCount = 1;

        // With rdoNo checked, the active route is emptied first so the pattern replaces it;
        // otherwise the pattern is appended after the existing waypoints.
        if (((RadioButton) getView().findViewById(R.id.rdoNo)).isChecked()) {
            route.clear();
        }

        route.addWaypoint(waypoint);

        // x counts legs and steps by two because each pass adds two legs: 4 legs gives passes at x
        // = 0 and 2, and 5 legs gives passes at 0, 2 and 4.
        for (int x = 0; x < numLegs; x += 2) {
            Waypoint legWaypoint = new UserWaypoint();

            // The angle passed is 360 minus the track, so track 090 becomes 270. The result
            // replaces waypointCoordinate, so the next leg starts where this one ended.
            waypointCoordinate = Utility.radialDistance(
                    waypointCoordinate.y, waypointCoordinate.x,
                    360.0 - legDtk, legDistance, false);
            legWaypoint.setCoordinates(waypointCoordinate);
            // waypointCount starts at 1, so the names run WPT #1, WPT #2 and so on, in route
            // order.
            legWaypoint.setName("WPT #" + (waypointCount++));
            route.addWaypoint(legWaypoint);
            // Java's % keeps the sign of the left operand, so a left turn from 0 gives (0 - 90) %
            // 360 = -90, which the check below lifts to 270.
            legDtk = (legDtk + dtkDelta) % 360;

            if (legDtk < 0) {
                legDtk += 360;
            }

            waypointCoordinate = Utility.radialDistance(
                    waypointCoordinate.y, waypointCoordinate.x,
                    360.0 - legDtk, legDistance, false);
            legWaypoint = new UserWaypoint();
            legWaypoint.setCoordinates(waypointCoordinate);
            legWaypoint.setName("WPT #" + (waypointCount++));
            route.addWaypoint(legWaypoint);
            legDtk = (legDtk + dtkDelta) % 360;

            if (legDtk < 0) {
                legDtk += 360;
            }

            // Trace for track 0, right turns, spacing 1 and 4 legs: WPT #1 is 1 nm on track 0 and
            // WPT #2 is 1 nm on 90. The distance then becomes 2, so WPT #3 is 2 nm on 180 and WPT
            // #4 is 2 nm on 270.
            legDistance += spacing;
        }
    }

    /**
     * Returns a plain instance with no arguments set.
     */
    public static ExpandingSquareFragment newInstance() {
        ExpandingSquareFragment frag = new ExpandingSquareFragment();
        return frag;
    }
}
