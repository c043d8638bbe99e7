/*
 * Shows the details of one navaid and offers add-to-route, direct-to and show-on-map actions.
 * newInstance stores the launching Intent; onCreateView inflates the layout. onActivityCreated
 * then takes the navaid from the intent's "vor" extra, or looks it up by name, ident and facility
 * type. It fills the labels and wires the three buttons to listener objects that hold this
 * fragment. Inside MapActivity the name goes into an in-layout label; any other host gets it as
 * its title and is finished when the navaid can't be loaded. directTo rebuilds the active route
 * from the last known position to this navaid.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.MorseCode;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapActivity;

import java.util.Locale;

public class VORInfoFragment extends Fragment {

    /**
     * The intent must carry either a "vor" Navaid extra or the "ident", "facilityType" and "name"
     * strings, and getExtras() must be non-null, or onActivityCreated fails.
     */
    public Intent intent;
    private View rootView;
    /**
     * Stays null until onActivityCreated resolves it; initLabels and directTo dereference it, so
     * they may run only after a successful load.
     */
    Navaid vor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView was assigned in onCreateView, which runs before onActivityCreated, so it is
        // non-null here; it was made focusable in touch mode so this request can take focus.
        rootView.requestFocus();

        // A host other than the map shows the name in its title bar instead, so the in-layout name
        // label is hidden.
        if (!(getActivity() instanceof MapActivity)) {
            rootView.findViewById(R.id.txtName).setVisibility(View.GONE);
        }

        // After recreation by the system the field is empty, so take the intent from the arguments.
        if (this.intent == null && getArguments() != null) {
            this.intent = getArguments().getParcelable("intent");
        }

        // Get the selected navaid from the intent.
        vor = (Navaid) this.intent.getExtras().get("vor");

        // If it wasn't passed as an object, look it up by its identifiers.
        if (vor == null) {
            // Any of these is null if it is absent from the extras; the lookup gets them as they
            // are.
            String ident = this.intent.getExtras().getString("ident");
            String facilityType = this.intent.getExtras().getString("facilityType");
            String name = this.intent.getExtras().getString("name");

            // Look up the navaid.
            try {
                NavaidData navaidData = new NavaidData();
                // A not-found result is null and is handled by the check below; only an exception
                // ends setup here with an error toast.
                vor = navaidData.lookupNavaid(name, ident, facilityType);
            } catch (Exception e) {
                Log.e("SkyNav", "Error: " + e.getMessage());
                Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                // Only a standalone host activity is closed. In MapActivity the fragment stays in
                // place, with its labels not filled and its buttons not wired.
                if (!(getActivity() instanceof MapActivity)) {
                    getActivity().finish();
                }
                return;
            }
        }

        // Stop if the navaid couldn't be found.
        if (vor == null) {
            Toast.makeText(getActivity(), "Error: Waypoint not found", Toast.LENGTH_LONG).show();
            if (!(getActivity() instanceof MapActivity)) {
                getActivity().finish();
            }
            return;
        }

        // Both branches build the same text, e.g. name "Alpha ", type "VOR" and ident "ABC" give
        // "Alpha VOR (ABC)", after trimming name and type.
        if (!(getActivity() instanceof MapActivity)) {
            // Add the name to the title bar.
            getActivity().setTitle(vor.getName().trim() + " " + vor.facility_type.trim() + " (" + vor.ident + ")");
        } else {
            ((TextView)rootView.findViewById(R.id.txtName)).setText(vor.getName().trim() + " " + vor.facility_type.trim() + " (" + vor.ident + ")");
        }

        // initLabels runs only once vor is known to be non-null, and before the buttons become
        // usable.
        initLabels();

        Button btnAddToRoute = (Button)(rootView.findViewById(R.id.btnAddToRoute));
        // Each listener is given this fragment rather than the navaid itself.
        btnAddToRoute.setOnClickListener(new VorAddToRouteListener(this));

        Button btnDirectTo = (Button)(rootView.findViewById(R.id.btnDirectTo));
        btnDirectTo.setOnClickListener(new VorDirectToListener(this));

        Button btnGoTo = (Button)rootView.findViewById(R.id.btnGoTo);
        btnGoTo.setOnClickListener(new VorShowOnMapListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout params are not resolved against
        // a container; the fragment framework attaches the returned view.
        rootView = inflater.inflate(R.layout.vor_info_fragment, null);
        rootView.setFocusableInTouchMode(true);
        return rootView;
    }

    /**
     * Changes the application's shared active route in place. The route is emptied, gets a start
     * point at the last known location, then this navaid, which becomes the next waypoint. It
     * needs a loaded vor and a non-null last location.
     */
    final void directTo() {
        // Clear the active route and set a new one.
        Route route = Application.getInstance().getActiveRoute();
        route.clear();

        // Add a bogus waypoint to serve as the starting point.
        LocationData lastLocation = Application.getInstance().getLastLocation();
        Waypoint start = new UserWaypoint();
        // Coordinate takes longitude first and latitude second, matching x and y as read through
        // getCoordinates() elsewhere.
        start.setCoordinates(new Coordinate(lastLocation.longitude,lastLocation.latitude));
        start.setName("USERWP");
        route.addWaypoint(start);

        // Add the selected waypoint.
        route.addWaypoint(vor);
        // The navaid, not the start point, is set as the next waypoint, so guidance heads straight
        // to it.
        route.setNextWaypoint(vor);
    }

    /**
     * Initializes the labels with the chosen navaid's information.
     */
    private void initLabels() {
        // Set the effective date.
        TextView txtEffectiveDate = ((TextView)rootView.findViewById(R.id.txtEffectiveDate));
        // An empty effective date marks the data as unofficial, shown as a red warning;
        // effective_date must not be null.
        if (vor.effective_date.length() == 0) {
            txtEffectiveDate.setText("*** Unofficial Data ***\n*** Not For Navigation ***");
            txtEffectiveDate.setTextColor(Color.RED);
        } else {
            txtEffectiveDate.setText("FAA Data Effective " + vor.effective_date);
        }

        ((TextView)rootView.findViewById(R.id.txtLat)).setText(Utility.dd2dms(vor.getCoordinates().y, true));
        ((TextView)rootView.findViewById(R.id.txtLon)).setText(Utility.dd2dms(vor.getCoordinates().x, false));

        // Each optional field below follows one pattern: a null or empty value hides its whole
        // table row instead of leaving a blank label.
        if (vor.navaid_channel != null && vor.navaid_channel.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtFrequency)).setText(vor.navaid_channel + " MHz");
        } else {
            rootView.findViewById(R.id.trFreq).setVisibility(View.GONE);
        }

        if (vor.tacan_channel != null && vor.tacan_channel.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtTacan)).setText(vor.tacan_channel);
        } else {
            rootView.findViewById(R.id.trTacan).setVisibility(View.GONE);
        }

        if (vor.navaid_status != null && vor.navaid_status.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtStatus)).setText(vor.navaid_status);
        } else {
            rootView.findViewById(R.id.trStatus).setVisibility(View.GONE);
        }

        // If Morse conversion throws, the label is blanked and the remaining fields are still
        // filled; each single space in the result is widened to four.
        try {
            ((TextView)rootView.findViewById(R.id.txtMorseId)).setText(MorseCode.toMorseCode(vor.ident).replace(" ", "    "));
        } catch (Exception ex) {
            ((TextView)rootView.findViewById(R.id.txtMorseId)).setText("");
        }

        if (vor.protected_freq_altitude != null && vor.protected_freq_altitude.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtAltCode)).setText(vor.protected_freq_altitude);
        } else {
            rootView.findViewById(R.id.trAltCode).setVisibility(View.GONE);
        }

        // Example: an elevation of 1234 shows as "1234' MSL".
        if (vor.elevation_ft_msl != null) {
            ((TextView)rootView.findViewById(R.id.txtElevation)).setText(String.format(Locale.US, "%d' MSL", vor.elevation_ft_msl));
        } else {
            rootView.findViewById(R.id.trElevation).setVisibility(View.GONE);
        }

        // The sign gives the direction and the magnitude is padded to two digits, e.g. 7 shows
        // "07°E" and -12 shows "12°W".
        if (vor.magnetic_variation != null) {
            ((TextView)rootView.findViewById(R.id.txtMagVar)).setText(String.format(Locale.US, "%02d°%s", Math.abs(vor.magnetic_variation.intValue()), vor.magnetic_variation.intValue() > 0 ? "E" : "W"));
        } else {
            rootView.findViewById(R.id.trMagVar).setVisibility(View.GONE);
        }

        if (vor.hours_of_operation != null && vor.hours_of_operation.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtHoursOfOperation)).setText(vor.hours_of_operation);
        } else {
            rootView.findViewById(R.id.trHours).setVisibility(View.GONE);
        }

        if (vor.navaid_class != null && vor.navaid_class.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtClass)).setText(vor.navaid_class);
        } else {
            rootView.findViewById(R.id.trClass).setVisibility(View.GONE);
        }

        if (vor.power_output_watts != null) {
            ((TextView)rootView.findViewById(R.id.txtWatts)).setText(vor.power_output_watts + " Watts");
        } else {
            rootView.findViewById(R.id.trPower).setVisibility(View.GONE);
        }

        // Boolean fields show YES or NO, and a null value hides the row.
        if (vor.auto_voice_ident != null) {
            ((TextView)rootView.findViewById(R.id.txtAutoVoiceIdent)).setText(vor.auto_voice_ident ? "YES" : "NO");
        } else {
            rootView.findViewById(R.id.trAutoVoiceIdent).setVisibility(View.GONE);
        }

        if (vor.simultaneous_voice != null) {
            ((TextView)rootView.findViewById(R.id.txtSimultaneousVoice)).setText(vor.simultaneous_voice ? "YES" : "NO");
        } else {
            rootView.findViewById(R.id.trSimultaneousVoice).setVisibility(View.GONE);
        }

        if (vor.rdo_voice_call != null && vor.rdo_voice_call.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtVoiceCall)).setText(vor.rdo_voice_call);
        } else {
            rootView.findViewById(R.id.trVoiceCall).setVisibility(View.GONE);
        }

        if (vor.fss_name != null && vor.fss_name.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtFssName)).setText(vor.fss_name);
        } else {
            rootView.findViewById(R.id.trFssName).setVisibility(View.GONE);
        }

        if (vor.fss_hours != null && vor.fss_hours.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtFssHours)).setText(vor.fss_hours);
        } else {
            rootView.findViewById(R.id.trFssHours).setVisibility(View.GONE);
        }

        if (vor.public_use != null) {
            ((TextView)rootView.findViewById(R.id.txtPublic)).setText(vor.public_use ? "YES" : "NO");
        } else {
            rootView.findViewById(R.id.trPublic).setVisibility(View.GONE);
        }

        if (vor.owner_name != null && vor.owner_name.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtOwner)).setText(vor.owner_name);
        } else {
            rootView.findViewById(R.id.trOwner).setVisibility(View.GONE);
        }

        if (vor.operator_name != null && vor.operator_name.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtOperator)).setText(vor.operator_name);
        } else {
            rootView.findViewById(R.id.trOperator).setVisibility(View.GONE);
        }

        // Each remark is followed by a newline, so a non-empty list ends with one and an empty
        // list gives an empty label; remarks must not be null.
        String remarks = "";
        for (String remark : vor.remarks) {
            remarks += remark + "\n";
        }

        ((TextView)rootView.findViewById(R.id.txtRemarks)).setText(remarks);
    }

    /**
     * The intent is kept in a field that onActivityCreated reads, and in the arguments so that it
     * survives recreation; it must be set before the fragment is attached.
     */
    public static Fragment newInstance(Intent intent) {
        VORInfoFragment f = new VORInfoFragment();
        f.intent = intent;
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        f.setArguments(args);
        return f;
    }
}
