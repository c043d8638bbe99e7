/*
 * Imports OpenAir airspace definitions from a stream on a background thread, stores them as user
 * data, then reports the outcome and opens the map. doInBackground parses and saves, and records
 * any failure text in errorMessage. onPostExecute then runs on the UI thread: it dismisses the
 * progress dialog, shows a toast with either the count or the error, starts the map and finishes
 * the calling activity. errorMessage is written in the background step and read only afterwards,
 * which AsyncTask's ordering of the two methods guarantees.
 */
package com.velterio.skynav;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.data.UserData;
import com.velterio.skynav.data.userimport.InputParser;
import com.velterio.skynav.data.userimport.ParseException;
import com.velterio.skynav.data.userimport.ParserFactory;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.ui.map.MapActivity;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

class AirspaceImportTask2 extends AsyncTask<InputStream, Void, List<Airspace>> {

    final MainActivity activity;
    final ProgressDialog dialog;
    /**
     * Stays empty unless parsing or storing fails; it is shown after "Error: " in the toast.
     */
    private String errorMessage = "";

    AirspaceImportTask2(MainActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    protected List<Airspace> doInBackground(InputStream... params) {
        final InputParser parser = ParserFactory.getParser(ParserFactory.FileType.OPENAIR);
        List<Airspace> airspaces = null;
        try {
            // Only the first stream is read; a ParseException leaves airspaces null, which sends
            // onPostExecute to the error branch.
            airspaces = parser.parse(params[0]);
        } catch (ParseException e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        // A null or empty list skips the store; an empty list still arrives as non-null, so the
        // toast reads "Imported 0 airspaces".
        if (airspaces != null && airspaces.size() > 0) {
            final UserData userData = new UserData();
            try {
                userData.addAirspace(airspaces);
            } catch (RuntimeException e) {
                // The store was rolled back, so report the error rather than the parsed count.
                errorMessage = e.getMessage();
                // Nulling the list is what makes onPostExecute report the error.
                airspaces = null;
            }
        }

        return airspaces;
    }

    @Override
    protected void onPostExecute(List<Airspace> result) {
        dialog.dismiss();

        Toast toast;
        if (result != null) {
            toast = Toast.makeText(activity, String.format(Locale.US,
                    "Imported %d airspaces", result.size()), Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(activity, "Error: " + errorMessage, Toast.LENGTH_LONG);
        }
        toast.show();

        // The map opens whether the import succeeded or failed.
        activity.startActivity(new Intent(activity, MapActivity.class));
        activity.finish();
    }
}
