/*
 * Builds a parallel track search from a selected start waypoint and adds it to the application's
 * active route. The pattern uses long legs of one length on alternating opposite tracks, joined by
 * short crossover legs. The add button gets a ParallelClickListener, and processInput parses and
 * range-checks the track, turn side, leg length, spacing and leg count, stopping with a toast at
 * the first bad value. Valid values go to generateRoute, which chains Utility.radialDistance calls
 * from point to point. The map activity is then launched at the start waypoint, and the inputs are
 * saved under the ids that onViewCreated reads back.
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

public class ParallelFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View container, Bundle savedInstanceState) {
        super.onViewCreated(container, savedInstanceState);

        Button btnAddToRoute = (Button) container.findViewById(R.id.btnAddToRoute);
        btnAddToRoute.setOnClickListener(new ParallelClickListener(this));

        EditText txtInitialDtk = (EditText) container.findViewById(R.id.txtInitialDtk);
        // Each field is refilled from the value saved under its own id, so these ids must match
        // the ones processInput saves to.
        txtInitialDtk.setText("" + getIntInput(R.id.txtInitialDtk));

        EditText txtLegLength = (EditText) container.findViewById(R.id.txtLegLength);
        txtLegLength.setText("" + getFloatInput(R.id.txtLegLength));

        EditText txtSpacing = (EditText) container.findViewById(R.id.txtSpacing);
        txtSpacing.setText("" + getFloatInput(R.id.txtSpacing));

        EditText txtNumLegs = (EditText) container.findViewById(R.id.txtNumLegs);
        txtNumLegs.setText("" + getIntInput(R.id.txtNumLegs));

        RadioButton rdoRight = (RadioButton) container.findViewById(R.id.rdoRight);
        rdoRight.setChecked(getBooleanInput(R.id.rdoRight));

        RadioButton rdoLeft = (RadioButton) container.findViewById(R.id.rdoLeft);
        // Left gets the opposite of the stored right flag, so only one turn button starts checked.
        rdoLeft.setChecked(!getBooleanInput(R.id.rdoRight));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parallel, container, false);
    }

    /**
     * Every field is read through getView(), so this only works while the view exists. A parse
     * failure, including empty text, reaches that field's catch and ends with a toast.
     */
    final void processInput() {
        float initialDtk;
        int turnFactor; // -1 = left, 1 = right

        try {
            initialDtk = Float.parseFloat(
                    ((TextView)getView().findViewById(R.id.txtInitialDtk)).getText().toString());

            // 0 and 360 are both accepted; values outside that range are rejected.
            if (initialDtk > 360 || initialDtk < 0) {
                Toast.makeText(getActivity(), "Invalid initial DTK", Toast.LENGTH_SHORT).show();
                return;
           }
       } catch(Exception e) {
            Toast.makeText(getActivity(), "Invalid initial DTK", Toast.LENGTH_SHORT).show();
            return;
       }

        // If the right button is not checked, the pattern turns left.
        if (((RadioButton)getView().findViewById(R.id.rdoRight)).isChecked()) {
            turnFactor = 1;
        } else {
            turnFactor = -1;
        }

        float legLength;
        float spacing;

        try {
            legLength = Float.parseFloat(((TextView)getView().findViewById(R.id.txtLegLength)).getText().toString());

            // Accepted legs run from 1 to 199.9 nm inclusive, so 199.95 fails here.
            if (legLength > 199.9f) {
                Toast.makeText(getActivity(), "Leg length must be less than 200nm", Toast.LENGTH_SHORT).show();
                return;
            } else if (legLength < 1) {
                Toast.makeText(getActivity(), "Leg length must be at least 1nm", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch(Exception e) {
            Toast.makeText(getActivity(), "Invalid leg length", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            spacing = Float.parseFloat(((TextView)getView().findViewById(R.id.txtSpacing)).getText().toString());

            // Spacing is accepted from 0.5 to 19.9 nm inclusive.
            if (spacing > 19.9f) {
                Toast.makeText(getActivity(), "Leg spacing must be less than 20nm", Toast.LENGTH_SHORT).show();
                return;
            } else if (spacing < 0.5f) {
                Toast.makeText(getActivity(), "Leg spacing must be at least 0.5nm", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch(Exception e) {
            Toast.makeText(getActivity(), "Invalid leg spacing", Toast.LENGTH_SHORT).show();
            return;
        }

        int numLegs;

        try {
            numLegs = Integer.parseInt(((TextView)getView().findViewById(R.id.txtNumLegs)).getText().toString());

            // Whole numbers from 2 to 40 pass; a decimal such as 3.0 fails parseInt and reaches
            // the catch.
            if (numLegs > 40) {
                Toast.makeText(getActivity(), "The number of legs must be less than 40", Toast.LENGTH_SHORT).show();
                return;
            } else if (numLegs < 2) {
                Toast.makeText(getActivity(), "The number of legs must be greater than 2", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch(Exception e) {
            Toast.makeText(getActivity(), "Invalid number of legs", Toast.LENGTH_SHORT).show();
            return;
        }

        // Null means there is no start waypoint, and the route is left untouched.
        Waypoint waypoint = getSelectedWaypoint();

        if (waypoint == null) {
            Toast.makeText(getActivity(), "Invalid initial waypoint", Toast.LENGTH_SHORT).show();
            return;
        }

        // Saving comes after route generation and the map launch, so any early return above leaves
        // the stored inputs unchanged.
        generateRoute(waypoint, initialDtk, legLength, spacing, turnFactor, numLegs);

        // The start waypoint's y is sent as latitude and its x as longitude.
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("latitude", waypoint.getCoordinates().y);
        intent.putExtra("longitude", waypoint.getCoordinates().x);
        intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");
        startActivity(intent);

        // Remember the user input for when the view is re-created
        saveInput(R.id.txtInitialDtk, (int) initialDtk);
        // The track was stored truncated to an int just above, so 45.7 comes back as 45.
        saveInput(R.id.txtSpacing, spacing);
        saveInput(R.id.txtLegLength, legLength);
        saveInput(R.id.rdoRight, turnFactor == 1);
        saveInput(R.id.txtNumLegs, numLegs);
    }

    /**
     * For each of numLegs long legs, adds the point at the end of that leg. Except after the last
     * leg, it also adds a crossover point, spacing away at a right angle to the leg. The long
     * track then reverses by 180 and the crossover turn changes side, so the route gets the start
     * waypoint plus 2 * numLegs - 1 new points.
     */
    private void generateRoute(Waypoint waypoint, float initialDtk, float legLength, float spacing, int turnFactor, int numLegs) {
        Route route = Application.getInstance().getActiveRoute();
        Coordinate waypointCoordinate = waypoint.getCoordinates();

        float turnDtkDelta;
        if (turnFactor > 0) {
            turnDtkDelta = 90;
        } else {
            turnDtkDelta = -90;
        }

        float turnDtk = initialDtk;

        // With rdoNo checked, the active route is cleared so the pattern replaces it; otherwise
        // the pattern is appended.
        if (((RadioButton)getView().findViewById(R.id.rdoNo)).isChecked()) {
            route.clear();
        }

        route.addWaypoint(waypoint);

        // Trace for track 90, right turns, length 10, spacing 2 and 3 legs: WPT #1 is 10 nm on 90,
        // #2 is 2 nm on 180, #3 is 10 nm on 270, #4 is 2 nm on 180, and #5 is 10 nm on 90.
        for (int x = 0; x < numLegs; x++) {
            Waypoint legWaypoint;

            // Each point is computed from the previous one, passing 360 minus the track as the
            // angle, so track 090 becomes 270.
            waypointCoordinate = Utility.radialDistance(
                    waypointCoordinate.y, waypointCoordinate.x,
                    360.0 - turnDtk, legLength, false);

            legWaypoint = new UserWaypoint();
            legWaypoint.setCoordinates(waypointCoordinate);
            // Long-leg ends get odd numbers (x * 2 + 1) and crossover points get even numbers (x *
            // 2 + 2), which keeps the names in route order.
            legWaypoint.setName("WPT #" + (x * 2 + 1));

            route.addWaypoint(legWaypoint);

            // Because the crossover is skipped after the final leg, the pattern ends at the end of
            // a long leg.
            if (x < numLegs - 1) {
                waypointCoordinate = Utility.radialDistance(
                        waypointCoordinate.y, waypointCoordinate.x,
                        360.0 - (turnDtk + turnDtkDelta), spacing, false);

                legWaypoint = new UserWaypoint();
                legWaypoint.setCoordinates(waypointCoordinate);
                legWaypoint.setName("WPT #" + (x * 2 + 2));

                route.addWaypoint(legWaypoint);
            }

            // The delta flips because the track has reversed, which keeps every crossover on the
            // same side: right off 090 gives 180, and the flipped left turn off 270 also gives
            // 180.
            turnDtkDelta *= -1;
            // Subtracting 180, then adding 360 when the result is negative, keeps the long track
            // between 0 and 360, so 90 becomes -90 and then 270.
            turnDtk -= 180;

            if (turnDtk < 0) {
                turnDtk += 360;
            }
        }
    }

    /**
     * Returns a plain instance with no arguments set.
     */
    public static ParallelFragment newInstance() {
        ParallelFragment frag = new ParallelFragment();

        return frag;
    }
}
