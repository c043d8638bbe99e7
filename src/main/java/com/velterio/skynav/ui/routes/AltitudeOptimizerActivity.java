/*
 * Lets the user pick a cruise altitude for the active route from a table of winds-aloft levels.
 * runOptimization clamps and rounds the altitude band that was entered, saves it to preferences
 * and hands it in meters, with a UTC start time, to an OptimizerTask on a worker thread.
 * populateTable builds one row per winds level with time en route and fuel, then auto-selects the
 * row with the least headwind. selectRow shows the summary for a row and remembers it, and onPause
 * copies that choice into the active route together with speed, fuel rate and departure time.
 */
package com.velterio.skynav.ui.routes;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Typefaces;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.AircraftProfile;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.WindsAloft;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AltitudeOptimizerActivity extends NaviatorBaseFragmentActivity {
    /**
     * Departure hour and minute in UTC. Both start at -1 and are combined with today's UTC date,
     * or tomorrow's when startTomorrow is set, in runOptimization and onPause.
     */
    int startHour = -1;
    int startMinute = -1;
    boolean startTomorrow = false;
    /**
     * Winds level of the highlighted row; onPause writes to the route only when this is non-null.
     */
    private WindsAloft selectedWinds = null;
    /**
     * Levels shown in the table; populateTable skips null entries and reads the forecast run time
     * from the first entry.
     */
    List<WindsAloft> windsAloft = null;
    ArrayList<AircraftProfile> aircraftProfiles = new ArrayList<>();

    /**
     * Shared by every table row; each row's tag holds its WindsAloft.
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectRow((TableRow) v);
        }

    };
    /**
     * Same visibility toggle as toggleSection, fixed to the cruise parameters panel.
     */
    View.OnClickListener cruiseParamsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            View cruiseParameters = findViewById(R.id.llCruiseParameters);

            if (cruiseParameters.getVisibility() == View.VISIBLE)
                animateCollapse(cruiseParameters);
            else
                animateExpand(cruiseParameters);
        }

    };

    /**
     * Rounds up to the next multiple: roundUpTo(3200, 500) is ceil(6.4) * 500 = 3500, while an
     * exact multiple such as 3000 stays 3000.
     */
    private int roundUpTo(double value, int multiplier) {
        double increment = Double.valueOf(multiplier);
        return (int) (Math.ceil(value / increment) * increment);
    }

    /**
     * Picks the row with the smallest Headwind value, so the strongest tailwind wins. On a tie the
     * earlier row stays chosen, and an empty table selects nothing. Every child must be a TableRow
     * tagged with a WindsAloft, which populateTable ensures.
     */
    private void selectBestRow() {
        TableRow bestRow = null;
        TableLayout table = (TableLayout) findViewById(R.id.tblLayout);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (bestRow == null || ((WindsAloft) table.getChildAt(i).getTag()).Headwind < ((WindsAloft) bestRow
                    .getTag()).Headwind)
                bestRow = (TableRow) table.getChildAt(i);
        }
        if (bestRow != null) selectRow(bestRow);
    }

    /**
     * Starts a 500 ms CollapseAnimation from the view's current measured height.
     */
    private void animateCollapse(View target) {
        final int initialHeight = target.getMeasuredHeight();

        Animation anim = new CollapseAnimation(this, target, initialHeight);
        anim.setDuration(500);
        target.startAnimation(anim);
    }

    /**
     * Restripes every row by index parity before tinting the chosen row green, so only one row
     * stays highlighted. Odd rows are light blue and even rows white, both translucent.
     */
    final void selectRow(TableRow selRow) {
        WindsAloft winds = (WindsAloft) selRow.getTag();

        // Highlight the selected row
        TableLayout wa_table = (TableLayout) findViewById(R.id.tblLayout);
        for (int i = 0; i < wa_table.getChildCount(); i++) {
            if (i % 2 > 0) wa_table.getChildAt(i).setBackgroundColor(0x88DEEBFC);
            else wa_table.getChildAt(i).setBackgroundColor(0x88FFFFFF);
        }
        selRow.setBackgroundColor(0x8899FF9B);
        selectedWinds = winds;

        // Update the summary text
        int cruise_speed = Integer.parseInt(((EditText) findViewById(R.id.txtCruiseSpeed)).getText().toString());
        float gph = Utility.parseFloat(((EditText) findViewById(R.id.txtFuelRate)).getText().toString());
        // Route distance in meters converted to nautical miles.
        float distanceNm = (float) (Application.getInstance().getActiveRoute().getTotalDistance() * 0.000539957);
        // Headwind converted from meters per second to whole knots by truncation; a negative value
        // is a tailwind.
        int headwindKtInt = (int) (winds.Headwind * 1.94384F);
        // Minutes en route at a ground speed of cruise minus headwind: 120 NM at 120 kt into a 20
        // kt headwind gives 120 / 100 * 60 = 72 minutes.
        int timeMinutes = (int) (((float) distanceNm / ((float) cruise_speed - (float) headwindKtInt)) * 60f);
        String headwindDirection = headwindKtInt == 0 ? "" : (headwindKtInt > 0 ? " headwind" : " tailwind");
        ((TextView) findViewById(R.id.lblSelectedAltitude)).setText(String.format("%s'", NumberFormat.getNumberInstance(Locale.US).format(Math.round(winds.Altitude * 3.28084F))));
        // Continuing the example at 10 gph, the details read "20kt headwind 1h12 12.0gal"; a calm
        // level drops the direction word.
        DecimalFormat fuelFormat = new DecimalFormat("0.0gal");
        ((TextView) findViewById(R.id.lblSelectedAltitudeDetails)).setText(String.format("%dkt%s %dh%02d %s", Math.abs(headwindKtInt), headwindDirection, timeMinutes / 60, timeMinutes % 60, fuelFormat.format(((float) timeMinutes / 60.0f) * gph)));
    }

    /**
     * Collapses the section when it is shown, else expands it.
     */
    final void toggleSection(View target) {
        if (target.getVisibility() == View.VISIBLE)
            animateCollapse(target);
        else
            animateExpand(target);
    }

    final void animateExpand(View target) {
        // Measures the panel at its full content height first, because that height becomes the
        // animation's target.
        target.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = target.getMeasuredHeight();
        // The height is zeroed before the view becomes visible so it starts with no height, and
        // ExpandAnimation receives the measured height as its target.
        target.getLayoutParams().height = 0;
        target.setVisibility(View.VISIBLE);

        Animation anim = new ExpandAnimation(this, target, targetHeight);
        anim.setDuration(500);
        target.startAnimation(anim);
    }

    /**
     * True for the large and extra-large screen-size buckets; those rows keep the wind and
     * temperature columns and a worded headwind.
     */
    private boolean isTabletLayout() {
        return (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Rebuilds the table from windsAloft, computing time en route and fuel for each level with the
     * same formulas as selectRow, then selects the best row.
     */
    final void populateTable() {
        TableLayout wa_table = (TableLayout) findViewById(R.id.tblLayout);

        // Clearing first means every child is a tagged row from this pass, which selectBestRow and
        // selectRow rely on.
        wa_table.removeAllViews();

        int cruiseSpeed = Integer.parseInt(((EditText) findViewById(R.id.txtCruiseSpeed)).getText().toString());
        float fuelRate = Utility.parseFloat(((EditText) findViewById(R.id.txtFuelRate)).getText().toString());

        float distanceNm = (float) (Application.getInstance().getActiveRoute().getTotalDistance() * 0.000539957);

        int rowIndex = 0;
        for (WindsAloft winds : windsAloft) {
            if (winds == null) continue;

            TableRow wa_row = (TableRow)getLayoutInflater().inflate(R.layout.winds_aloft_row, null);
            ((TextView) wa_row.findViewById(R.id.lblAltitude)).setText(String.format("%s'", NumberFormat.getNumberInstance(Locale.US).format(Math.round(winds.Altitude * 3.28084F))));
            ((TextView) wa_row.findViewById(R.id.lblTemp)).setText(String.format("%d\u00B0C", (int) winds.Temperature));
            ((TextView) wa_row.findViewById(R.id.lblWind)).setText(String.format("%03d\u00B0 @ %dkt", (int) winds.WindDirection, (int) (winds.WindSpeed * 1.94384F)));
            // Phones hide the wind and temperature columns. On tablets a wind of 45° at 12 kt
            // reads "045° @ 12kt".
            if (!isTabletLayout()) {
                ((TextView) wa_row.findViewById(R.id.lblWind)).setVisibility(View.GONE);
                ((TextView) wa_row.findViewById(R.id.lblTemp)).setVisibility(View.GONE);
            }
            // The text color below follows the sign: red for headwind, green for tailwind, dark
            // blue for calm.
            int headwindKtInt = (int) (winds.Headwind * 1.94384F);
            ((TextView) wa_row.findViewById(R.id.lblHeadTailwind)).setVisibility(View.VISIBLE);

            // Tablets show "15kt headwind", "8kt tailwind" or "calm wind". Phones show the signed
            // compact form "+15kt" or "-8kt" and drop the left margin.
            if (isTabletLayout())
                ((TextView) wa_row.findViewById(R.id.lblHeadTailwind)).setText(
                        headwindKtInt == 0 ? "calm wind" : String.format("%dkt %s", Math.abs(headwindKtInt),
                                headwindKtInt > 0 ? "headwind" : "tailwind"));
            else {
                ((TextView) wa_row.findViewById(R.id.lblHeadTailwind)).setText(String.format("%+dkt", headwindKtInt));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((TextView) wa_row
                        .findViewById(R.id.lblHeadTailwind)).getLayoutParams();
                params.leftMargin = 0;
                ((TextView) wa_row.findViewById(R.id.lblHeadTailwind)).setLayoutParams(params);
            }
            ((TextView) wa_row.findViewById(R.id.lblHeadTailwind)).setTextColor(headwindKtInt > 0 ? 0xffff0000
                    : (headwindKtInt < 0 ? 0xff60c70c
                    : 0xff0000aa));
            int timeMinutes = (int) (((float) distanceNm / ((float) cruiseSpeed - (float) headwindKtInt)) * 60f);
            ((TextView) wa_row.findViewById(R.id.lblEte)).setVisibility(View.VISIBLE);
            ((TextView) wa_row.findViewById(R.id.lblEte)).setText(String.format("%dh%02d", timeMinutes / 60, timeMinutes % 60));
            DecimalFormat fuelFormat = new DecimalFormat("0.0gal");
            ((TextView) wa_row.findViewById(R.id.lblFuel)).setVisibility(View.VISIBLE);
            ((TextView) wa_row.findViewById(R.id.lblFuel)).setText(fuelFormat.format((float) (timeMinutes / 60.0f) * fuelRate));

            // rowIndex counts only rows actually added, so skipped null levels do not break the
            // alternating stripes.
            if (rowIndex++ % 2 > 0) wa_row.setBackgroundResource(R.drawable.Naviator_Color_BlueGray100);
            else wa_row.setBackgroundColor(Color.WHITE);

            // The tag carries the level to the click listener, selectRow and selectBestRow.
            wa_row.setTag(winds);
            wa_row.setOnClickListener(rowClickListener);
            wa_table.addView(wa_row);
        }
        // Auto-selects the level with the least headwind, which also fills the summary and sets
        // selectedWinds.
        selectBestRow();

        // The label shows the first level's model run time as month, day and hour in US English,
        // followed by Z for UTC.
        if (windsAloft != null && windsAloft.size() > 0) {
            findViewById(R.id.lblUpdateDate).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.lblUpdateDate)).setText(String.format("(Forecast updated %sZ)",
                    windsAloft.get(0).ModelRunTime.toString("MMMM dd HH", Locale.US)));
        }
    }

    /**
     * Shows an indeterminate progress dialog and passes it to OptimizerTask, which runs on a new
     * thread rather than the UI thread.
     */
    final void runOptimization() {
        final ProgressDialog m_dlgProgress = ProgressDialog.show(this, "Running Optimization Algorithm", "Please wait...", true);

        DateTime dtNow = new DateTime(DateTimeZone.UTC).plusDays(startTomorrow ? 1 : 0);
        // The start time is the picked UTC date (today or tomorrow) at the chosen hour and minute.
        DateTime dtStart = new DateTime(dtNow.getYear(), dtNow.getMonthOfYear(), dtNow.getDayOfMonth(), startHour, startMinute, 0, 0, DateTimeZone.UTC);
        // Both altitude fields must hold integers, as parseInt throws on anything else.
        int minAltFt = Integer.parseInt(((EditText) findViewById(R.id.txtMinAlt)).getText().toString());
        int maxAltFt = Integer.parseInt(((EditText) findViewById(R.id.txtMaxAlt)).getText().toString());

        // Check for VFR cruise set
        boolean isVfrFlight = ((RadioButton) findViewById(R.id.rdoVFR)).isChecked();

        // Save the user-specified values
        minAltFt = Math.max(minAltFt, 1000);
        maxAltFt = Math.min(maxAltFt, 54500);
        // The band is first clamped to 1,000 to 54,500 ft. A band under 1,000 ft wide is then
        // widened to 2,000 ft above the minimum, so 8,000 to 8,500 becomes 8,000 to 10,000.
        if (maxAltFt - minAltFt < 1000) maxAltFt = minAltFt + 2000;
        // Preferences keep the clamped values, taken before the VFR rounding and the 250 ft
        // extension below; commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("minCruiseAlt", minAltFt)
                .putInt("maxCruiseAlt", maxAltFt).commit();
        // The value here is still in feet. VFR rounds up to 500 ft and IFR to 1,000 ft, so 3,200
        // becomes 3,500 for VFR and 4,000 for IFR.
        int minAltMeters = isVfrFlight ? roundUpTo(minAltFt, 500) : roundUpTo(minAltFt, 1000);
        // A VFR whole thousand moves up 500 ft, so 3,000 becomes 3,500 and every VFR minimum ends
        // in 500.
        if (isVfrFlight && minAltMeters % 1000 == 0) minAltMeters += 500;

        // Extend the upper bound by 250 ft
        maxAltFt += 250;

        // Convert to meters
        float minAltMeters2 = (float) minAltMeters * 0.3048F;
        float maxAltMeters2 = (float) maxAltFt * 0.3048F;

        OptimizerTask optimizer = new OptimizerTask(this, minAltMeters2, maxAltMeters2, dtStart, m_dlgProgress);

        new Thread(optimizer).start();
    }

    /**
     * The activity shows a toast and finishes before any layout is set when there is no working
     * internet connection or the active route has fewer than two waypoints.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Application.getInstance().isNetworkConnected() && Application.getInstance().isInternetReachable()) {
            // requestWindowFeature has to come before setContentView, because Android rejects
            // window features once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            Route route = Application.getInstance().getActiveRoute();
            if (route.getWaypointCount() < 2) {
                Toast.makeText(this, "Two or more waypoints required", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Load aircraft profiles
            new Thread(new AircraftLoader(this)).start();

            setContentView(R.layout.altitude_optimizer);

            findViewById(R.id.lblCruiseParameters).setOnClickListener(cruiseParamsClickListener);
            findViewById(R.id.lblWindsAloftTitle).setOnClickListener(new OptimizeClickListener(this));

            // Load the altitude limits from the preferences, or else use some defaults
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            ((EditText) findViewById(R.id.txtMinAlt)).setText("" + prefs.getInt("minCruiseAlt", 3000));
            ((EditText) findViewById(R.id.txtMaxAlt)).setText("" + prefs.getInt("maxCruiseAlt", 10500));

            findViewById(R.id.llSelected).setOnClickListener(new CancelClickListener(this));

            ((Button) findViewById(R.id.btnPickTime)).setTypeface(Typefaces.getFontAwesome(this));
            ((Button) findViewById(R.id.btnPickTime)).setOnClickListener(new TimePickerClickListener(this));
        } else {
            Toast.makeText(this, "No internet connection is available", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Runs on every pause, so leaving the screen commits the chosen level. The departure time is
     * rebuilt from the UTC date at pause time plus the chosen hour and minute.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (selectedWinds != null) {
            DateTime dtNow = new DateTime(DateTimeZone.UTC).plusDays(startTomorrow ? 1 : 0);
            DateTime dtLaunch = new DateTime(dtNow.getYear(), dtNow.getMonthOfYear(), dtNow.getDayOfMonth(), startHour, startMinute, 0, 0, DateTimeZone.UTC);
            Route route = Application.getInstance().getActiveRoute();
            // Altitude and headwind are stored in the same units as WindsAloft, not the feet and
            // knots shown on screen. Cruise speed is turned from knots into meters per second.
            route.cruiseAltitude = selectedWinds.Altitude;
            route.cruiseSpeed = Utility.parseFloat(((EditText) findViewById(R.id.txtCruiseSpeed)).getText().toString()) * 0.5144445F;
            route.fuelRateGph = Utility.parseFloat(((EditText) findViewById(R.id.txtFuelRate)).getText().toString());
            route.estimatedHeadwind = selectedWinds.Headwind;
            route.departureTime = dtLaunch.getMillis();
        }
    }

}
