/*
 * Shows one AIRMET or SIGMET as a dialog fragment. newInstance hands over the object, and
 * onCreateView writes a title chosen by its type. onViewCreated then reloads the object by id from
 * the shared weather data and fills a table with the validity times, description and code. The
 * object lives only in a field, not in fragment arguments, so an instance recreated by the system
 * closes itself in onCreateView.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.AirSigmet;

import java.util.Locale;

public class AirSigmetQuickInfoFragment extends QuickInfoBaseFragment {

    /**
     * Only newInstance sets this. When the system recreates the dialog it is null, and
     * onCreateView closes the dialog.
     */
    private AirSigmet mAirSigmet = null;

    public static AirSigmetQuickInfoFragment newInstance(AirSigmet airSigmet) {

        AirSigmetQuickInfoFragment fragment = new AirSigmetQuickInfoFragment();
        fragment.mAirSigmet = airSigmet;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before the window gets content; with the built-in title bar
        // removed, lblTitle in the layout acts as the heading.
        dialog.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Recreated by the system (process restore), the fragment has no AIRMET/SIGMET: it closes.
        if (mAirSigmet == null) return closeRecreatedWithoutData();

        String title = "";
        switch(mAirSigmet.type)
        {
            case SIERRA:
                title = "SIERRA AIRMET (IFR)";
                break;
            case TANGO:
                title = "TANGO AIRMET (TURBULENCE)";
                break;
            case ZULU:
                title = "ZULU AIRMET (ICING)";
                break;
            case SIGMET:
                title = "SIGNIFICANT WEATHER";
                break;
            // Unlisted types leave the title empty, but unlike an early return the layout is still
            // inflated and shown.
            default:
                break;
        }

        View v = inflater.inflate(R.layout.fragment_quick_info_air_sigmet, container, false);

        TextView lblTitle = v.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        getDialog().setTitle(title);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AirSigmet airSigmet = null;
        try {
            // The field is replaced by the lookup result even when that result is null, which
            // skips the table below; an exception instead leaves the object from newInstance in
            // place.
            airSigmet = WxData.getInstance().getAirSigmetById(mAirSigmet.id);
            mAirSigmet = airSigmet;
        }
        catch(Exception e) {
            Log.e("SkyNav", "Error getting AIRMET/SIGMET data: " + e.toString());
        }

        if(mAirSigmet != null)
        {
            // Rows go into the view with id parent inside this fragment's own layout, so the view
            // must already exist, which onViewCreated guarantees.
            ContentTableBuilder tb = new ContentTableBuilder(getActivity(),
                    getView().findViewById(R.id.parent), 50);

            ContentTableBuilder.ContentTableSection section = tb.addSection("");
            section.addRow("Valid", mAirSigmet.issueDate.toString("M/dd/yyyy hh:mm", Locale.US));
            section.addRow("Expires", mAirSigmet.expireDate.toString("M/dd/yyyy hh:mm", Locale.US));
            // The description gets a full-width row only when it is non-empty; the code row is
            // always added, after it.
            if(mAirSigmet.description.length() > 0) {
                section.addFullWidthRow(null, mAirSigmet.description);
            }
            section.addFullWidthRow(null, mAirSigmet.code);
        }
    }
}
