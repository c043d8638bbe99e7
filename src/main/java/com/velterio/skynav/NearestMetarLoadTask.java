/*
 * Loads the nearest METARs for the last known location in the background. It keeps only those with
 * a usable altimeter reading observed in the last two hours, then fills the dialog's list with
 * them on the UI thread. It passes itself to the item listener, which reads its dialog and
 * preferences.
 */
package com.velterio.skynav;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ListView;

import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Metar;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

final class NearestMetarLoadTask extends AsyncTask<Void, Void, List<Metar>> {
    final Dialog dialog;
    final Context context;
    final SharedPreferences preferences;

    NearestMetarLoadTask(Dialog dlg, Context ctx, SharedPreferences prefs) {
        dialog = dlg;
        context = ctx;
        preferences = prefs;
    }

    @Override
    protected List<Metar> doInBackground(Void... voids) {
        // 7200000 ms is two hours; observations earlier than this cutoff are dropped below.
        DateTime now = new DateTime(System.currentTimeMillis() - 7200000, DateTimeZone.UTC);
        List<Metar> metars = new ArrayList<>();
        LocationData location = Application.getInstance().getLastLocation();
        // Any fetch failure, including a null last location, leaves the empty list, so the dialog
        // shows no rows.
        try {
            metars = WxData.getInstance().getNearestMetars(location.latitude, location.longitude, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (metars != null && metars.size() > 0) {
            // Walking backwards lets remove(i) run without shifting entries that are still to be
            // checked.
            for (int i = metars.size()-1; i >= 0; i--) {
                // An entry is dropped if its altimeter is null or NaN, or if it was observed
                // before the cutoff.
                if (metars.get(i).altimeter == null || metars.get(i).altimeter.isNaN() || metars.get(i).observationTime.isBefore(now)) {
                    metars.remove(i);
                }
            }
        }
        return metars;
    }

    @Override
    protected void onPostExecute(List<Metar> metars) {
        ListView listAirports = (ListView) dialog.findViewById(R.id.lvNearest);
        listAirports.setAdapter(new Utility.MetarAdapter(context, metars));
        listAirports.setOnItemClickListener(new MetarAltimeterItemClickListener(this));
    }
}
