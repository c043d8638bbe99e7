/*
 * Builds a creeping-line search pattern, parallel legs joined by short perpendicular steps
 * starting from the chosen initial waypoint, and adds it to the application's active route.
 * processInput validates five form fields and resolves the initial waypoint through BaseFragment.
 * It then calls generateRoute, opens MapActivity centred on that waypoint and only then saves the
 * inputs. The left or right choice is stored as a single boolean under the rdoRight id.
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

public class CreepingLineFragment extends BaseFragment {

    public static CreepingLineFragment newInstance() {
        return new CreepingLineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_creeping_line, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Restores the saved fields. rdoLeft is set to the opposite of rdoRight so exactly one is
        // checked, and left is the default when nothing is saved.
        super.onViewCreated(view, savedInstanceState);

        ((Button)view.findViewById(R.id.btnAddToRoute)).setOnClickListener(new CreepingLineClickListener(this));
        ((EditText)view.findViewById(R.id.txtInitialDtk)).setText("" + getIntInput(R.id.txtInitialDtk));
        ((EditText)view.findViewById(R.id.txtLegLength)).setText("" + getFloatInput(R.id.txtLegLength));
        ((EditText)view.findViewById(R.id.txtSpacing)).setText("" + getFloatInput(R.id.txtSpacing));
        ((EditText)view.findViewById(R.id.txtNumLegs)).setText("" + getIntInput(R.id.txtNumLegs));
        ((RadioButton)view.findViewById(R.id.rdoRight)).setChecked(getBooleanInput(R.id.rdoRight));
        ((RadioButton)view.findViewById(R.id.rdoLeft)).setChecked(!getBooleanInput(R.id.rdoRight));
    }

    final void processInput() {
        float initialDtkF;

        try {
            initialDtkF = Float.parseFloat(((TextView)getView().findViewById(R.id.txtInitialDtk)).getText().toString());

            // Tracks from 0 to 360 inclusive are accepted. The value is parsed as a float but
            // saved truncated to an int, so 45.7 comes back as 45.
            if (initialDtkF > 360 || initialDtkF < 0) {
                Toast.makeText(getActivity(), "Invalid initial DTK", Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid initial DTK", Toast.LENGTH_SHORT).show();
            return;
        }

        // Right maps to +1 and left to -1; generateRoute turns this into a +90 or -90 degree
        // offset for the spacing steps.
        int legSignedInt = ((RadioButton)getView().findViewById(R.id.rdoRight)).isChecked() ? 1 : -1;

        float legLengthF;

        try {
            legLengthF = Float.parseFloat(((TextView)getView().findViewById(R.id.txtLegLength)).getText().toString());

            if (legLengthF > 199.9f) {
                Toast.makeText(getActivity(), "Leg length must be less than 200nm", Toast.LENGTH_SHORT).show();
                return;
            } else if (legLengthF < 1f) {
                Toast.makeText(getActivity(), "Leg length must be at least 1nm", Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid leg length", Toast.LENGTH_SHORT).show();
            return;
        }

        float spacingF;

        try {
            spacingF = Float.parseFloat(((TextView)getView().findViewById(R.id.txtSpacing)).getText().toString());

            if (spacingF > 19.9f) {
                Toast.makeText(getActivity(), "Leg spacing must be less than 20nm", Toast.LENGTH_SHORT).show();
                return;
            } else if (spacingF < 0.5f) {
                Toast.makeText(getActivity(), "Leg spacing must be at least 0.5nm", Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid leg spacing", Toast.LENGTH_SHORT).show();
            return;
        }

        int numberLegsI;

        try {
            numberLegsI = Integer.parseInt(((TextView)getView().findViewById(R.id.txtNumLegs)).getText().toString());

            if (numberLegsI > 40) {
                Toast.makeText(getActivity(), "The number of legs must be less than 40", Toast.LENGTH_SHORT).show();
                return;
            } else if (numberLegsI < 2) {
                Toast.makeText(getActivity(), "The number of legs must be greater than 2", Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid number of legs", Toast.LENGTH_SHORT).show();
            return;
        }

        // Every field is validated before the waypoint is resolved, so a bad field returns before
        // parseInput saves the waypoint text.
        Waypoint initialWaypoint = getSelectedWaypoint();

        if (initialWaypoint == null) {
            Toast.makeText(getActivity(), "Invalid initial waypoint", Toast.LENGTH_SHORT).show();
            return;
        }

        generateRoute(initialWaypoint, initialDtkF, legLengthF, spacingF, legSignedInt, numberLegsI);

        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("latitude", initialWaypoint.getCoordinates().y);
        intent.putExtra("longitude", initialWaypoint.getCoordinates().x);
        intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");

        startActivity(intent);

        saveInput(R.id.txtInitialDtk, (int)initialDtkF);
        saveInput(R.id.txtSpacing, spacingF);
        saveInput(R.id.txtLegLength, legLengthF);
        saveInput(R.id.rdoRight, legSignedInt == 1);
        saveInput(R.id.txtNumLegs, numberLegsI);
    }

    private void generateRoute(Waypoint initialWaypoint, float initialDtk, float legLength, float spacing, int legSign, int numberLegs) {
        Waypoint waypoint;
        Coordinate coordinate;
        Route route = Application.getInstance().getActiveRoute();

        Coordinate from = initialWaypoint.getCoordinates();

        int legSigned = legSign > 0 ? 90 : -90;

        if (((RadioButton) getView().findViewById(R.id.rdoNo)).isChecked()) {
            route.clear();
        }

        // Unlike the circle pattern, the initial waypoint itself is the first point added, after
        // the optional clear.
        route.addWaypoint(initialWaypoint);

        // The first leg is only half a leg long; the full-length legs that follow start from its
        // spacing point.
        coordinate = Utility.radialDistance(from.y, from.x, 360.0 - initialDtk, legLength / 2.0, false);
        waypoint = new UserWaypoint();
        waypoint.setCoordinates(coordinate);
        waypoint.setName("WPT #" + 1);

        route.addWaypoint(waypoint);

        // The first spacing step turns 90 degrees right or left of the initial track before the
        // first reverse leg.
        coordinate = Utility.radialDistance(coordinate.y, coordinate.x, 360.0 - (initialDtk + legSigned), spacing, false);
        waypoint = new UserWaypoint();
        waypoint.setCoordinates(coordinate);
        waypoint.setName("WPT #" + 2);

        route.addWaypoint(waypoint);

        int wayPointNumber = 3;
        String wayPointName;

        // Flipping the sign together with reversing the bearing keeps every spacing step on the
        // same side. With right and track 90 the step runs along 180, and on the reciprocal 270
        // the flipped -90 gives 180 again.
        legSigned *= -1;

        // Reciprocal of the initial track, wrapped into the range 0 to 360; both 0 and 360 give
        // 180.
        float bearing = initialDtk - 180;
        if (bearing < 0) bearing += 360;

        // Worked example: track 90, right, leg 10, spacing 2 and three legs give WPT #1 5 nm along
        // 90, WPT #2 2 nm along 180, WPT #3 10 nm along 270, WPT #4 2 nm along 180 and WPT #5 10
        // nm along 90. The loop adds numberLegs - 1 full legs and numberLegs - 2 spacing steps, so
        // 2 × numberLegs - 1 user waypoints follow the initial one.
        for (int wayPointCount = 1; wayPointCount < numberLegs; wayPointCount++) {

            coordinate = Utility.radialDistance(coordinate.y, coordinate.x, 360.0 - bearing, legLength, false);
            waypoint = new UserWaypoint();
            waypoint.setCoordinates(coordinate);
            wayPointName = "WPT #" + (wayPointNumber++);
            waypoint.setName(wayPointName);

            route.addWaypoint(waypoint);

            // The last leg ends the pattern without a trailing spacing step.
            if (wayPointCount < numberLegs - 1) {
                coordinate = Utility.radialDistance(coordinate.y, coordinate.x, 360.0 - (bearing + legSigned), spacing, false);
                waypoint = new UserWaypoint();
                waypoint.setCoordinates(coordinate);
                wayPointName = "WPT #" + (wayPointNumber++);
                waypoint.setName(wayPointName);

                route.addWaypoint(waypoint);
            }

            legSigned *= -1;
            bearing -= 180;
            if (bearing < 0) bearing += 360;
        }
    }

}
