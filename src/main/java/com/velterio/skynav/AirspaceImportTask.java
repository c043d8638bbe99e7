package com.velterio.skynav;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.data.UserData;
import com.velterio.skynav.data.userimport.InputParser;
import com.velterio.skynav.data.userimport.ParseException;
import com.velterio.skynav.data.userimport.ParserFactory;
import com.velterio.skynav.entities.Airspace;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * An asynchronous task to parse and import a list of custom airspace from an input stream
 */

class AirspaceImportTask extends AsyncTask<InputStream, Void, List<Airspace>> {
    final CustomAirspaceActivity activity;
    final ProgressDialog dialog;
    private String errorMessage = "";

    /**
     * Ctor
     * @param activity  The activity
     * @param dialog    The progress dialog to display while importing
     */
    AirspaceImportTask(CustomAirspaceActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    protected List<Airspace> doInBackground(InputStream... params) {
        List<Airspace> airspaceList = null;
        InputParser parser = ParserFactory.getParser(ParserFactory.FileType.OPENAIR);
        try {
            airspaceList = parser.parse(params[0]);
        } catch (ParseException e) {
            // A parse failure leaves the list null, and onPostExecute shows this message.
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        // An empty result is not stored but is still reported as "Imported 0 airspaces".
        if(airspaceList != null && airspaceList.size() > 0) {
            try {
                new UserData().addAirspace(airspaceList);
            } catch (RuntimeException e) {
                // The store was rolled back, so report the error rather than the parsed count.
                errorMessage = e.getMessage();
                airspaceList = null;
            }
        }
        return airspaceList;
    }

    @Override
    protected void onPostExecute(List<Airspace> airspaceList) {
        dialog.dismiss();
        Toast toast;
        if(airspaceList == null) {
            toast = Toast.makeText(activity, "Error: " + errorMessage, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(activity, String.format(Locale.US, "Imported %d airspaces", airspaceList.size()), Toast.LENGTH_LONG);
        }
        toast.show();
        activity.refreshAirspaceList();
    }
}
