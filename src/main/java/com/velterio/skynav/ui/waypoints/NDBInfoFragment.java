/*
 * Shows the details of one NDB navaid, with buttons to add it to the route, fly direct to it, or
 * move to it. onCreateView inflates rootView, and onActivityCreated then resolves the navaid from
 * the intent: either a Navaid extra "ndb", or a NavaidData lookup by name, ident and facility
 * type. It then fills labels through initLabels and attaches the button listeners. Each optional
 * attribute shows in its table row only when present; null or empty values hide the row. directTo
 * replaces the shared active route with the current position followed by this NDB.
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
import com.velterio.skynav.ui.map.MapActivity;

import java.util.Locale;

public class NDBInfoFragment extends Fragment {

    /**
     * Set in onActivityCreated; it stays null if both the extra and the lookup fail, in which case
     * labels and buttons are not set up.
     */
    Navaid ndb;
    /**
     * Public so that NDBInfoActivity can assign it straight after its layout is inflated.
     */
    public Intent intent;
    private View rootView;

    /**
     * Clears the application's shared active route, then adds a waypoint named USERWP at the last
     * known position, followed by the NDB, and marks the NDB as next. The order gives one leg from
     * the current position to the NDB. getLastLocation must return non-null, or the field access
     * throws.
     */
    final void directTo() {
        Application app = Application.getInstance();
        Route route = app.getActiveRoute();
        route.clear();

        LocationData ld = app.getLastLocation();

        UserWaypoint uwp = new UserWaypoint();
        // Coordinate takes longitude first, matching the x-is-longitude use of getCoordinates()
        // elsewhere.
        uwp.setCoordinates(new Coordinate(ld.longitude, ld.latitude));
        uwp.setName("USERWP");
        route.addWaypoint(uwp);
        route.addWaypoint(ndb);
        route.setNextWaypoint(ndb);
    }

    private void initLabels() {
        TextView txtEffectiveDate = (TextView)rootView.findViewById(R.id.txtEffectiveDate);
        // effective_date must be non-null. An empty date marks the data as unofficial, in red.
        if (ndb.effective_date.length() == 0) {
            txtEffectiveDate.setText("*** Unofficial Data ***\n*** Not For Navigation ***");
            txtEffectiveDate.setTextColor(Color.RED);
        }
        else {
            txtEffectiveDate.setText("FAA Data Effective " + ndb.effective_date);
        }

        ((TextView)rootView.findViewById(R.id.txtLat)).setText(Utility.dd2dms(ndb.getCoordinates().y, true));
        ((TextView)rootView.findViewById(R.id.txtLon)).setText(Utility.dd2dms(ndb.getCoordinates().x, false));

        // compareTo("") != 0 means non-empty. A missing value hides the whole trFreq row rather
        // than leaving a blank label; every row below follows the same pattern.
        if (ndb.navaid_channel != null && ndb.navaid_channel.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtFrequency)).setText(ndb.navaid_channel + " kHz");
        } else {
            View view = rootView.findViewById(R.id.trFreq);
            view.setVisibility(View.GONE);
        }

        if (ndb.navaid_status != null && ndb.navaid_status.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtStatus)).setText(ndb.navaid_status);
        } else {
            View view = rootView.findViewById(R.id.trStatus);
            view.setVisibility(View.GONE);
        }

        // Gaps between Morse symbols are widened to four spaces for legibility. Any exception
        // during conversion leaves the field blank.
        String morseCode = "";
        try {
            morseCode = MorseCode.toMorseCode(ndb.ident);
            ((TextView)rootView.findViewById(R.id.txtMorseId)).setText(morseCode.replace(" ", "    "));
        } catch (Exception e) {
            ((TextView)rootView.findViewById(R.id.txtMorseId)).setText("");
        }

        if (ndb.protected_freq_altitude != null && ndb.protected_freq_altitude.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtAltCode)).setText(ndb.protected_freq_altitude);
        } else {
            View view = rootView.findViewById(R.id.trAltCode);
            view.setVisibility(View.GONE);
        }

        // %d needs an integer value; for example, 1250 shows as "1250' MSL".
        if (ndb.elevation_ft_msl != null) {
            ((TextView)rootView.findViewById(R.id.txtElevation)).setText(String.format(Locale.US, "%d' MSL", ndb.elevation_ft_msl));
        } else {
            View view = rootView.findViewById(R.id.trElevation);
            view.setVisibility(View.GONE);
        }

        // Only a positive value counts as east: 12 shows "12°E", -7 shows "07°W", and 0 shows
        // "00°W".
        if (ndb.magnetic_variation != null) {
            ((TextView)rootView.findViewById(R.id.txtMagVar)).setText(String.format(Locale.US, "%02d°%s", Math.abs(ndb.magnetic_variation), (ndb.magnetic_variation > 0) ? "E" : "W"));
        } else {
            View view = rootView.findViewById(R.id.trMagVar);
            view.setVisibility(View.GONE);
        }

        if (ndb.hours_of_operation != null && ndb.hours_of_operation.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtHoursOfOperation)).setText(ndb.hours_of_operation);
        } else {
            View view = rootView.findViewById(R.id.trHours);
            view.setVisibility(View.GONE);
        }

        if (ndb.navaid_class != null && ndb.navaid_class.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtClass)).setText(ndb.navaid_class);
        } else {
            View view = rootView.findViewById(R.id.trClass);
            view.setVisibility(View.GONE);
        }

        if (ndb.power_output_watts != null) {
            ((TextView)rootView.findViewById(R.id.txtWatts)).setText(ndb.power_output_watts + " Watts");
        } else {
            View view = rootView.findViewById(R.id.trPower);
            view.setVisibility(View.GONE);
        }

        // The Boolean flags show YES or NO, and null hides the row.
        if (ndb.auto_voice_ident != null) {
            ((TextView)rootView.findViewById(R.id.txtAutoVoiceIdent)).setText(ndb.auto_voice_ident ? "YES" : "NO");
        } else {
            View view = rootView.findViewById(R.id.trAutoVoiceIdent);
            view.setVisibility(View.GONE);
        }

        if (ndb.simultaneous_voice != null) {
            ((TextView)rootView.findViewById(R.id.txtSimultaneousVoice)).setText(ndb.simultaneous_voice ? "YES" : "NO");
        } else {
            View view = rootView.findViewById(R.id.trSimultaneousVoice);
            view.setVisibility(View.GONE);
        }

        if (ndb.rdo_voice_call != null && ndb.rdo_voice_call.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtVoiceCall)).setText(ndb.rdo_voice_call);
        } else {
            View view = rootView.findViewById(R.id.trVoiceCall);
            view.setVisibility(View.GONE);
        }

        if (ndb.fss_name != null && ndb.fss_name.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtFssName)).setText(ndb.fss_name);
        } else {
            View view = rootView.findViewById(R.id.trFssName);
            view.setVisibility(View.GONE);
        }

        if (ndb.fss_hours != null && ndb.fss_hours.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtFssHours)).setText(ndb.fss_hours);
        } else {
            View view = rootView.findViewById(R.id.trFssHours);
            view.setVisibility(View.GONE);
        }

        if (ndb.public_use != null) {
            ((TextView)rootView.findViewById(R.id.txtPublic)).setText(ndb.public_use ? "YES" : "NO");
        } else {
            View view = rootView.findViewById(R.id.trPublic);
            view.setVisibility(View.GONE);
        }

        if (ndb.owner_name != null && ndb.owner_name.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtOwner)).setText(ndb.owner_name);
        } else {
            View view = rootView.findViewById(R.id.trOwner);
            view.setVisibility(View.GONE);
        }

        if (ndb.operator_name != null && ndb.operator_name.compareTo("") != 0) {
            ((TextView)rootView.findViewById(R.id.txtOperator)).setText(ndb.operator_name);
        } else {
            View view = rootView.findViewById(R.id.trOperator);
            view.setVisibility(View.GONE);
        }

        // Each remark ends with a newline. remarks must be non-null, and an empty list gives empty
        // text.
        String remarks = "";
        for(String s : ndb.remarks) {
            remarks += s + "\n";
        }
        ((TextView)rootView.findViewById(R.id.txtRemarks)).setText(remarks);
    }

    /**
     * Used when the fragment is built in code rather than from a layout. The intent goes into the
     * field for immediate use and into the arguments under "intent".
     */
    public static Fragment newInstance(Intent intent) {
        NDBInfoFragment fragment = new NDBInfoFragment();
        fragment.intent = intent;
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This works together with setFocusableInTouchMode in onCreateView, so the root view can
        // take focus in touch mode.
        rootView.requestFocus();

        // The txtName label is used only inside MapActivity; elsewhere the activity title carries
        // the name instead.
        if (!(getActivity() instanceof MapActivity)) {
            rootView.findViewById(R.id.txtName).setVisibility(View.GONE);
        }

        // After recreation by the system the field is empty, so take the intent from the arguments.
        if (intent == null && getArguments() != null) {
            intent = getArguments().getParcelable("intent");
        }

        // Extras must be present. A supplied Navaid skips the database lookup.
        ndb = (Navaid)intent.getExtras().get("ndb");
        if (ndb == null) {
            String ident = intent.getExtras().getString("ident");
            String facilityType = intent.getExtras().getString("facilityType");
            String name = intent.getExtras().getString("name");
            try {
                // If the lookup throws, the error is logged and toasted, the activity is finished
                // unless it is the map, and the method returns before labels or buttons are set.
                ndb = (new NavaidData()).lookupNavaid(name, ident, facilityType);
            } catch (Exception e) {
                Log.e("SkyNav", "Error: " + e.getMessage());
                Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                if (!(getActivity() instanceof MapActivity)) {
                    getActivity().finish();
                }
                return;
            }
        }

        // This catches a lookup that returned null.
        if (ndb == null) {
            Toast.makeText(getActivity(), "Error: Waypoint not found", Toast.LENGTH_LONG).show();
            if (!(getActivity() instanceof MapActivity)) {
                getActivity().finish();
            }
            return;
        }

        // For example, name "TOWN", facility "NDB" and ident "XY" give "TOWN NDB (XY)".
        if (!(getActivity() instanceof MapActivity)) {
            getActivity().setTitle(ndb.getName().trim() + " " + ndb.facility_type.trim() + " (" + ndb.ident + ")");
        } else {
            ((TextView)rootView.findViewById(R.id.txtName)).setText(ndb.getName().trim() + " " + ndb.facility_type.trim() + " (" + ndb.ident + ")");
        }

        initLabels();

        Button btnAddToRoute = (Button)rootView.findViewById(R.id.btnAddToRoute);
        // Listeners are attached only after ndb is resolved, so any early return above leaves all
        // three buttons without handlers.
        btnAddToRoute.setOnClickListener(new NdbRouteClickListener(this));

        Button btnDirectTo = (Button)rootView.findViewById(R.id.btnDirectTo);
        btnDirectTo.setOnClickListener(new NdbInfoDirectToListener(this));

        Button btnGoTo = (Button)rootView.findViewById(R.id.btnGoTo);
        btnGoTo.setOnClickListener(new MoveToClickListener(this));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.ndb_info_fragment, null);
        // Needed so that requestFocus in onActivityCreated can take effect while in touch mode.
        rootView.setFocusableInTouchMode(true);
        return rootView;
    }
}
