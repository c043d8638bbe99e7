/*
 * Shows a navaid as a dialog. newInstance stores the navaid and also hands it to the base class
 * through setWaypoint. A fragment recreated by the system has no navaid and closes in
 * onCreateView. Once the view exists, the navaid is reloaded by id, the add-to-route and direct-to
 * buttons get listeners that receive the fragment itself, and a table shows frequency, channel,
 * elevation, power and Morse identifier, each only when present.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.MorseCode;
import com.velterio.skynav.R;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.Navaid;

/**
 * Quick Info popup fragment for displaying basic information about navaids.
 */
public class NavaidQuickInfoFragment extends QuickInfoBaseFragment {

    private NavaidData mNavData = new NavaidData();
    Navaid mNavaid = null;

    /**
     * Needs getView() to be non-null, so it may only run from onViewCreated or later. It builds
     * one unlabeled section and skips any field that is null or empty.
     */
    private void initNavaidData(Navaid navaid) {

        if (navaid != null) {

            ContentTableBuilder tb = new ContentTableBuilder(getActivity(),
                    (ViewGroup)getView().findViewById(R.id.parent), 50);

            ContentTableBuilder.ContentTableSection section = tb.addSection("");

            if (navaid.navaid_channel != null && !navaid.navaid_channel.equals("")) {

                String frequencyString = navaid.navaid_channel;

                if (navaid.facility_type.contains("NDB")) {
                    // There is no space before the unit here, so an NDB on channel "365" shows as
                    // "365kHz".
                    frequencyString += "kHz";
                } else {
                    frequencyString += "MHz";
                }

                section.addRow("Frequency", frequencyString);
            }

            if (navaid.tacan_channel != null && !navaid.tacan_channel.equals("")) {

                section.addRow("Channel", navaid.tacan_channel);
            }

            if (navaid.elevation_ft_msl != null) {

                section.addRow("Elevation", navaid.elevation_ft_msl + " feet MSL");
            }

            if (navaid.power_output_watts != null) {

                section.addRow("Power", navaid.power_output_watts + " watts");
            }

            try {

                // Spaces between Morse letters are widened to two. If conversion throws, the error
                // is logged and the Morse row is left out.
                section.addRow("Morse Code", MorseCode.toMorseCode(navaid.ident).replace(" ", "  "));

            } catch (Exception e) {
                Log.e("SkyNav", e.getMessage());
            }
        }
    }

    public static NavaidQuickInfoFragment newInstance(Navaid navaid) {

        NavaidQuickInfoFragment fragment = new NavaidQuickInfoFragment();
        // The navaid is kept only in a field and not in arguments, so it does not survive
        // recreation by the system.
        fragment.mNavaid = navaid;
        fragment.setWaypoint(navaid);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recreated by the system (process restore), the fragment has no navaid: it closes.
        if (mNavaid == null) return closeRecreatedWithoutData();

        String dialogTitle = mNavaid.getType() + " - " + mNavaid.getShortName() + " - " + mNavaid.getName();
        getDialog().setTitle(dialogTitle);

        return inflater.inflate(R.layout.fragment_quick_info_navaid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // If the lookup throws, mNavaid keeps the object passed to newInstance.
            mNavaid = mNavData.getNavaidById(mNavaid.getId());
        } catch (Exception e) {
            Log.e("SkyNav", e.getMessage());
        }

        // Both listeners take the fragment rather than a navaid, so they see mNavaid as it is at
        // click time.
        final Button addButton = (Button)getView().findViewById(R.id.btnAddToRoute);
        addButton.setOnClickListener(new NavaidAirwayRouteClickListener(this));

        final Button gotoButton = (Button)getView().findViewById(R.id.btnDirectTo);
        gotoButton.setOnClickListener(new NavaidDirectToClickListener(this));

        TextView txtTitle = (TextView)getView().findViewById(R.id.txtTitle);
        txtTitle.setText(mNavaid.getType() + " - " + mNavaid.getShortName() + " - " + mNavaid.getName());

        initNavaidData(mNavaid);
    }
}
