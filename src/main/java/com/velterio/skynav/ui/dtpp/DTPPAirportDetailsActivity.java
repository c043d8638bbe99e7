/*
 * Lists one airport's charts from the dtpp table, matched on faa_ident and sorted by chart_seq.
 * Each row is tinted by whether its PDF or PNG is already on disk. A tap opens the PDF in an
 * external viewer, else the PNG in ViewDTPPActivity, else starts a download. The cycle read in
 * onCreate is the directory for every path the adapter, tap and delete code build, and the
 * database opened there is closed in onDestroy.
 */
package com.velterio.skynav.ui.dtpp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DTPPData;

import java.io.File;

/**
 * Lists one airport's terminal procedure charts. A chart is stored under <dataDir>/dtpp/<cycle>/
 * either as the PDF named in pdf_name or as a PNG with ".PDF" replaced by ".png".
 */
public class DTPPAirportDetailsActivity extends ListActivity {
    /**
     * Row acted on by the delete action in onContextItemSelected; it must point at the chosen
     * chart before that action runs.
     */
    Cursor cursor;
    private String cycle = "";
    private Cursor chartCursor = null;
    protected String faaIdent;
    protected String airportName;
    private SQLiteDatabase database;
    private DTPPData dtppData = DTPPData.getInstance();

    /**
     * Builds each row by hand from cursor columns 0 (_id), 4 (chart_code), 5 (chart_name) and 6
     * (pdf_name) instead of using SimpleCursorAdapter's from/to binding.
     */
    class ChartListAdapter extends SimpleCursorAdapter {
        final DTPPAirportDetailsActivity activity = DTPPAirportDetailsActivity.this;

        public ChartListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            Cursor model;
            LayoutInflater inflater = (LayoutInflater) DTPPAirportDetailsActivity.this.getSystemService("layout_inflater");
            // A fresh row is inflated on every call and the recycled view is ignored, so listeners
            // and colours never carry over from another row.
            v = inflater.inflate(R.layout.dtpp_row, null);
            // getItem on a cursor adapter moves the shared cursor to this position and returns it,
            // so the reads below come from this row.
            model = (Cursor) DTPPAirportDetailsActivity.this.getListAdapter().getItem(position);
            File file = new File(new StringBuilder(String.valueOf(((String.valueOf(String.valueOf(Application.getInstance().dataDir)) + "/dtpp/") + DTPPAirportDetailsActivity.this.cycle) + "/").length() + String.valueOf(model.getString(6)).length()).append(Application.getInstance().dataDir).append("/dtpp/").append(DTPPAirportDetailsActivity.this.cycle).append("/").append(model.getString(6)).toString());
            // file2 is the PNG form of the name: "ABC.PDF" becomes "ABC.png". The replace is
            // case-sensitive, so a lower-case ".pdf" stays as it is.
            File file2 = new File(new StringBuilder(String.valueOf(((model.getString(6).replace(".PDF", ".png") + "/dtpp/") + DTPPAirportDetailsActivity.this.cycle) + "/").length() + String.valueOf(model.getString(6)).length()).append(Application.getInstance().dataDir).append("/dtpp/").append(DTPPAirportDetailsActivity.this.cycle).append("/").append(model.getString(6).replace(".PDF", ".png")).toString());
            TextView name = (TextView) v.findViewById(R.id.txtName);
            TextView code = (TextView) v.findViewById(R.id.txtType);

            name.setText(model.getString(5));
            code.setText(model.getString(4));

            name.setTextColor(-16777216);
            code.setTextColor(-16777216);
            CheckBox chkSelect = (CheckBox) v.findViewById(R.id.checkBox1);
            chkSelect.setOnCreateContextMenuListener(new CacheEntryContextMenuListener(this, model));
            String file2Name = model.getString(6);
            // Copied into a final int so the listener keeps this row's _id after the shared cursor
            // moves to other rows.
            final int recordId = model.getInt(0);
            // The box is checked only for the chart whose _id equals the application-wide selected
            // chart id, Application.altitudeSource, which the map's plate button also opens.
            chkSelect.setChecked(Application.getInstance().altitudeSource == model.getInt(0));
            chkSelect.setOnCheckedChangeListener(new PositionCheckedChangeListener(this, recordId));
            // One background is used when either the PDF or the PNG exists on disk, and the other
            // when neither does.
            v.setBackgroundColor(file2.exists() || file.exists() ? -2002583655 : -1996503475);
            return v;
        }
    }

    /**
     * Opens ViewDTPPActivity for a chart, passing its dtpp _id as the "id" extra.
     */
    final void openChart(int chartId, String filename, String airport, String chartName) {
        Intent intent = new Intent(this, ViewDTPPActivity.class);
        intent.putExtra("id", chartId);
        startActivity(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item 0 deletes both the PDF and the PNG form of the chart in this.cursor.
        // File.delete just returns false for a form that is absent, and the adapter refresh
        // recolours the row.
        if (item.getItemId() == 0) {
            File file = new File(new StringBuilder(String.valueOf(((String.valueOf(String.valueOf(Application.getInstance().dataDir)) + "/dtpp/") + this.cycle) + "/").length() + String.valueOf(this.cursor.getString(6)).length()).append(Application.getInstance().dataDir).append("/dtpp/").append(this.cycle).append("/").append(this.cursor.getString(6)).toString());
            File file2 = new File(new StringBuilder(String.valueOf(((this.cursor.getString(6).replace(".PDF", ".png") + "/dtpp/") + this.cycle) + "/").length() + String.valueOf(this.cursor.getString(6)).length()).append(Application.getInstance().dataDir).append("/dtpp/").append(this.cycle).append("/").append(this.cursor.getString(6).replace(".PDF", ".png")).toString());
            file.delete();
            file2.delete();
            ((ChartListAdapter) getListAdapter()).notifyDataSetChanged();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty view set next reads "No Data". It shows when the airport has no charts, and
        // also when the query below fails, because the catch leaves the list without an adapter.
        setContentView(R.layout.list_activity_default);
        ((TextView) findViewById(android.R.id.empty)).setText("No Data");
        // getExtras() must be non-null; the launching intent has to carry both airportName and
        // faaIdent.
        this.airportName = getIntent().getExtras().getString("airportName");
        this.faaIdent = getIntent().getExtras().getString("faaIdent");
        setTitle(new StringBuilder(25 + String.valueOf(this.airportName).length()).append("FAA Terminal Procedures\n").append(this.airportName).toString());
        // An expired trial closes the screen before any database is opened, so onDestroy finds
        // database null and skips the close.
        if (new UserComponent().trialExpired()) {
            Toast.makeText(this, R.string.your_trial_period_has_expired, 1).show();
            finish();
            return;
        }
        try {
            this.cycle = this.dtppData.getCycle();
            this.database = DTPPData.getReadableDatabase();
            String query = "SELECT _id, airport_name, state_code, faa_ident, chart_code, chart_name, pdf_name FROM dtpp WHERE faa_ident = ? ORDER BY chart_seq";
            // Without the flight guide, rows whose chart_name starts with "FG " are left out.
            if (!new UserComponent().hasFlightGuide()) {
                query = "SELECT _id, airport_name, state_code, faa_ident, chart_code, chart_name, pdf_name FROM dtpp WHERE faa_ident = ? AND (chart_name NOT LIKE 'FG %') ORDER BY chart_seq";
            }
            this.chartCursor = this.database.rawQuery(query, new String[]{this.faaIdent});
            // startManagingCursor ties the cursor to the activity lifecycle, so it is closed along
            // with the activity.
            startManagingCursor(this.chartCursor);
            ChartListAdapter adapter = new ChartListAdapter(this, R.layout.dtpp_row, this.chartCursor, new String[]{"chart_name", "chart_code"}, new int[]{R.id.txtName, R.id.txtType});
            setListAdapter(adapter);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.database != null) {
            this.database.close();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor air = (Cursor) getListAdapter().getItem(position);
        File file = new File(new StringBuilder(String.valueOf(((String.valueOf(String.valueOf(Application.getInstance().dataDir)) + "/dtpp/") + this.cycle) + "/").length() + String.valueOf(air.getString(6)).length()).append(Application.getInstance().dataDir).append("/dtpp/").append(this.cycle).append("/").append(air.getString(6)).toString());
        File file2 = new File(new StringBuilder(String.valueOf(((air.getString(6).replace(".PDF", ".png") + "/dtpp/") + this.cycle) + "/").length() + String.valueOf(air.getString(6)).length()).append(Application.getInstance().dataDir).append("/dtpp/").append(this.cycle).append("/").append(air.getString(6).replace(".PDF", ".png")).toString());
        String airport = air.getString(1);
        String chart_name = air.getString(5);
        // Values are copied out before any async work, since the shared cursor can move as the
        // list redraws.
        int id2 = air.getInt(0);
        if (file.exists()) {
            Utility.launchPdfIntent(this, file);
        } else if (file2.exists()) {
            openChart(id2, file2.getAbsolutePath(), airport, chart_name);
        } else {
            // The download selects just this chart by _id; the callback gets the same _id, airport
            // and chart name to open it afterwards.
            new DownloadPdfComponent(this).downloadFiles(new StringBuilder(String.valueOf("SELECT airport_name, chart_name, pdf_name, chart_code FROM dtpp WHERE _id = ")).append(air.getLong(0)).toString(), new DtppDetailsDownloadCallback(this, id2, airport, chart_name));
        }
    }
}
