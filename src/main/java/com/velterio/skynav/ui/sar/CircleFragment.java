/*
 * Builds a circular search pattern of user waypoints around the chosen initial waypoint and adds
 * it to the application's active route. processInput validates the radius and resolves the
 * waypoint through BaseFragment. It then calls generateRoute, opens MapActivity centred on that
 * waypoint and finally saves the radius.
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

public class CircleFragment extends BaseFragment {

    public static CircleFragment newInstance() {
        return new CircleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_circle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base call must come first because it binds the waypoint field that processInput
        // later reads. The radius is restored from preferences and shows 0.0 before any value has
        // been saved.
        super.onViewCreated(view, savedInstanceState);

        ((Button)view.findViewById(R.id.btnAddToRoute)).setOnClickListener(new CircleClickListener(this));
        ((EditText)view.findViewById(R.id.txtRadius)).setText("" + getFloatInput(R.id.txtRadius));
    }

    final void processInput() {
        float radiusF;

        try {
            radiusF =Float.parseFloat(((TextView)getView().findViewById(R.id.txtRadius)).getText().toString());

            // Accepted radii run from 2 to 30 nm inclusive; empty or non-numeric text throws and
            // lands in the catch.
            if (radiusF > 30f) {
                Toast.makeText(getActivity(), "Radius must be less than 30nm", Toast.LENGTH_SHORT).show();
                return;
            } else if (radiusF < 2f) {
                Toast.makeText(getActivity(), "Radius must be at least 2nm", Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Invalid radius", Toast.LENGTH_SHORT).show();
            return;
        }

        Waypoint initialWaypoint = getSelectedWaypoint();

        if (initialWaypoint == null) {
            Toast.makeText(getActivity(), "Invalid initial waypoint", Toast.LENGTH_SHORT).show();
            return;
        }

        // The radius is saved only after the route is built and the map is started, so a rejected
        // input never overwrites the stored value.
        generateRoute(initialWaypoint, radiusF);

        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("latitude", initialWaypoint.getCoordinates().y);
        intent.putExtra("longitude", initialWaypoint.getCoordinates().x);
        intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");

        startActivity(intent);

        saveInput(R.id.txtRadius, radiusF);
    }

    private void generateRoute(Waypoint initialWaypoint, float radiusF) {
        Waypoint waypoint;
        // Worked example: radius 10 gives 10 legs in 36 degree steps, and radius 15 or more gives
        // 20 legs in 18 degree steps. With 10 legs the loop places points at tracks 0, 36 and so
        // on up to 324.
        int numberOfLegs = radiusF < 15 ? 10 : 20;
        float initialDtk = 360f / numberOfLegs;
        float dtk = 0;

        Route route = Application.getInstance().getActiveRoute();

        // With the No option checked, the active route is emptied first; otherwise the circle is
        // appended to what is already there. The initial waypoint itself is never added.
        if (((RadioButton)getView().findViewById(R.id.rdoNo)).isChecked()) {
            route.clear();
        }

        int legNumber = 1;
        for (int i = 0; i < numberOfLegs; i++) {

            Coordinate coordinate = Utility.radialDistance(initialWaypoint.getCoordinates().y, initialWaypoint.getCoordinates().x, 360.0 - dtk, radiusF, false);
            waypoint = new UserWaypoint();
            waypoint.setCoordinates(coordinate);
            waypoint.setName("WPT #" + legNumber++);

            route.addWaypoint(waypoint);

            dtk += initialDtk;
        }

        // END repeats the track-0 point of the first iteration, closing the circle, so radius 10
        // yields 11 waypoints.
        Coordinate coordinate = Utility.radialDistance(initialWaypoint.getCoordinates().y, initialWaypoint.getCoordinates().x, 360.0, radiusF, false);
        waypoint = new UserWaypoint();
        waypoint.setCoordinates(coordinate);
        waypoint.setName("END");

        route.addWaypoint(waypoint);
    }}
