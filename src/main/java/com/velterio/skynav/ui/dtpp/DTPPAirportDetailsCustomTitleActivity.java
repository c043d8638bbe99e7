/*
 * Adds a "Download All" menu action to the airport chart list. The action downloads every chart of
 * the airport, and skips "FG " charts when the user has no flight guide.
 */
package com.velterio.skynav.ui.dtpp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;

public class DTPPAirportDetailsCustomTitleActivity extends DTPPAirportDetailsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_default);
    }


    @SuppressLint({"NewApi"})
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add("Download All");
        if (Utility.isHoneycomb()) {
            menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Each time the menu is created, showMenuTip is stored as false in the "dttp" preferences.
        SharedPreferences.Editor editor = getSharedPreferences("dttp", 0).edit();
        editor.putBoolean("showMenuTip", false);
        editor.commit();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item the superclass leaves unhandled starts the download; "Download All" is the only
        // item added here. The method returns true either way, so the event is always consumed.
        if (!super.onOptionsItemSelected(item)) {
            // Quotes are doubled so the identifier stays inside the SQL literal
            String ident = String.valueOf(this.faaIdent).replace("'", "''");
            String sql = "SELECT airport_name, chart_name, pdf_name, chart_code FROM dtpp WHERE faa_ident = '" + ident + "'";
            if (!new UserComponent().hasFlightGuide()) {
                sql = "SELECT airport_name, chart_name, pdf_name, chart_code FROM dtpp WHERE faa_ident = '" + ident + "' AND (chart_name NOT LIKE 'FG %')";
            }
            new DownloadPdfComponent(this).downloadFiles(sql, null);
        }
        return true;
    }
}
