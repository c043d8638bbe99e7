/*
 * Shows one METAR as a dialog: a table of decoded weather fields, the raw report and, when one can
 * be found, the station's TAF. onCreateView sets the title. onViewCreated then reloads the METAR
 * from WxData by id, looks for a TAF in local data and builds the rows with ContentTableBuilder.
 * If no local TAF exists and the network is up, TafLoadTask fetches the latest TAF in the
 * background. When the task finishes, it adds the TAF section only if the fragment still has a
 * view and an activity.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.WxComponent;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Taf;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class MetarQuickInfoFragment extends QuickInfoBaseFragment {

    private Metar mMetar = null;
    /**
     * Raw TAF text found in local data. Null means no TAF section is built synchronously. The
     * background task does not set this field.
     */
    private String mTafCode = null;

    /**
     * The METAR is kept only in a field. When the system recreates the dialog it is null, and
     * onCreateView closes the dialog.
     */
    public static MetarQuickInfoFragment newInstance(Metar metar) {
        MetarQuickInfoFragment fragment = new MetarQuickInfoFragment();
        fragment.mMetar = metar;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before the dialog's content is set, so this happens
        // in onCreateDialog and not later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recreated by the system (process restore), the fragment has no METAR: it closes.
        if (mMetar == null) return closeRecreatedWithoutData();

        // The station name is added only when it is non-empty. For example, a station with no name
        // gives "METAR - KXYZ".
        String dialogTitle = "METAR - " + mMetar.stationCode + (mMetar.stationName.length() > 0 ? " - " + mMetar.stationName : "");
        getDialog().setTitle(dialogTitle);

        return inflater.inflate(R.layout.fragment_quick_info_metar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reload the METAR by its id
        try {
            // If the lookup throws, mMetar keeps the object passed to newInstance. If the lookup
            // returns null, the branch below shows a toast and dismisses the dialog.
            mMetar = WxData.getInstance().getMetarById(mMetar.id);
        } catch (Exception e) {
            Log.e("SkyNav", "Error loading METAR: " + e.toString());
        }

        if (mMetar == null) {
            Toast.makeText(getActivity(), "Unable to load METAR. Please try again.",
                    Toast.LENGTH_SHORT).show();
            dismiss();
        } else {
            try {
                Taf taf = WxData.getInstance().getTafByIdent(mMetar.stationCode);
                // Three outcomes: a local TAF is used directly; no TAF with a connection starts
                // the async fetch; no TAF while offline shows no forecast section.
                if (taf == null && Application.getInstance().isNetworkConnected()) {
                    TafLoadTask task = new TafLoadTask();
                    task.execute(mMetar.stationCode);
                } else if (taf != null) {
                    mTafCode = taf.rawText;
                }
            } catch (Exception e) {
                Log.e("SkyNav", "Error loading TAF: " + e.toString());
                mTafCode = null;
            }

            ContentTableBuilder tb = new ContentTableBuilder(getActivity(),
                    (ViewGroup)getView().findViewById(R.id.parent), 50);

            TextView txtTitle = (TextView)getView().findViewById(R.id.lblTitle);
            txtTitle.setText("METAR - " + mMetar.stationCode);

            ContentTableBuilder.ContentTableSection section = tb.addSection("");

            // The age is measured against the current UTC time. Integer division by 60 drops
            // partial minutes, so 150 seconds shows as "2 min. old".
            Duration duration = new Duration(mMetar.observationTime, new DateTime(DateTimeZone.UTC));
            section.addRow("Observed", mMetar.observationTime.toString("M/dd/yyyy HH:mm", Locale.US)
                    + " UTC (" + duration.getStandardSeconds() / 60 + " min. old)");

            section.addRow("Flight Conditions", mMetar.getFlightCondition().equals("") ? "Unknown" :
                    mMetar.getFlightCondition());

            if (mMetar.windDir != null && mMetar.windSpeed != null) {

                String windComponent = "";
                // Direction 0 with speed 0 is shown as calm. Otherwise %03d pads the direction:
                // direction 90, speed 12, gust 20 gives "090°@12G20 kts".
                if (mMetar.windDir == 0 && mMetar.windSpeed == 0) {
                    windComponent = "Calm";
                } else {
                    windComponent = String.format(Locale.US, "%03d\u00b0@%d", mMetar.windDir, mMetar.windSpeed);

                    if (mMetar.windGust != null) {
                        windComponent += "G" + mMetar.windGust;
                    }

                    windComponent += " kts";
                }

                section.addRow("Wind", windComponent);
            }

            if (mMetar.visibility != null) {

                section.addRow("Visibility", mMetar.visibility + " miles");
            }

            if (mMetar.temp != null) {

                // The dewpoint row sits inside the temperature check, so a dewpoint is never shown
                // without a temperature.
                section.addRow("Temperature", String.format(Locale.US, "%.1f\u00b0C", mMetar.temp));

                if(mMetar.dewpoint != null) {

                    section.addRow("Dewpoint", String.format(Locale.US, "%.1f\u00b0C", mMetar.dewpoint));
                }
            }

            if (mMetar.altimeter != null) {

                section.addRow("Altimeter", String.format(Locale.US, "%.2f", mMetar.altimeter));
            }

            // skyCondition is dereferenced without a null check. Its comma-separated layers are
            // each put on their own line.
            if (!mMetar.skyCondition.equals("")) {

                section.addRow("Sky Condition", mMetar.skyCondition.replace(",", "\n"));
            }

            if (mMetar.remarks!= null && !mMetar.remarks.equals("")) {

                section.addFullWidthRow("Remarks", mMetar.remarks);
            }

            // The raw report is shown full width with no label.
            section.addFullWidthRow(null, mMetar.code);

            if (mTafCode != null) {

                ContentTableBuilder.ContentTableSection tafSection = tb.addSection("Terminal Area Forecast");
                // All tabs and newlines are stripped first, then a tab-newline break is put before
                // each TEMPO, FM, BECMG and RMK. For example, "... 1200Z FM1500 ..." becomes "...
                // 1200Z \t\nFM1500 ...". The last replace turns a doubled break into a single one.
                tafSection.addFullWidthRow(null, mTafCode.replace("\t", "").replace("\n", "")
                        .replace("TEMPO", "\t\nTEMPO").replace("FM", "\t\nFM")
                        .replace("BECMG", "\t\nBECMG").replace("RMK", "\t\nRMK")
                        .replace("\n\t\n", "\t\n"));
            }

            ImageView legendImage = (ImageView)getView().findViewById(R.id.imgLegend);
        }
    }

    /**
     * Fetches the TAF off the main thread and adds it to the dialog once it arrives.
     */
    private class TafLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected String doInBackground(String... params) {

            // The method returns null when the service has no TAF or any exception occurs, and
            // onPostExecute then adds nothing.
            String taf_text = null;

            try {

                // Load remote Taf
                WxComponent wxComponent = new WxComponent();
                // params[0] is the station code passed to execute.
                com.velterio.skynav.webservices.Taf taf = wxComponent.getLatestTaf(params[0]);

                if (taf != null) {
                    taf_text = taf.RawText;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            return taf_text;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPostExecute(String result) {

            // Show Taf information if available

            if (result != null && getView() != null && getActivity() != null) {

                // A fresh builder on the same parent container adds the TAF section next to the
                // rows already built in onViewCreated.
                ContentTableBuilder tb = new ContentTableBuilder(getActivity(),
                        (ViewGroup)getView().findViewById(R.id.parent), 50);

                ContentTableBuilder.ContentTableSection tafSection = tb.addSection("Terminal Area Forecast");
                tafSection.addFullWidthRow(null, result.replace("\t", "").replace("\n", "")
                        .replace("TEMPO", "\t\nTEMPO").replace("FM", "\t\nFM")
                        .replace("BECMG", "\t\nBECMG").replace("RMK", "\t\nRMK")
                        .replace("\n\t\n", "\t\n"));
            }
        }
    }
}
