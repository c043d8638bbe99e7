/*
 * Shows one AIRMET or SIGMET on its own screen. The id from the launching intent is looked up in
 * the shared weather data. The entry's code, description, validity times and data-source logo are
 * written into the layout, and then the title is set from its type. An id that is missing from the
 * intent or below zero closes the activity at once. A failed or null lookup leaves the layout
 * unfilled.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.xm.XMManager;

import java.util.Locale;

public class AirSigmetQuickInfoActivity extends QuickInfoBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.air_sigmet_quick_info);

        int id = getIntent().getIntExtra("id", -1); //it's -1 by default

        // The intent extra defaults to -1, so a missing id also lands here; returning after finish
        // keeps the rest of onCreate from running.
        if(id < 0)
        {
            this.finish();
            return;
        }

        AirSigmet airSigmet = null;
        try {
            // Any exception from the lookup is only logged and leaves airSigmet null, so none of
            // the views below are filled.
            airSigmet = WxData.getInstance().getAirSigmetById(id);
        }
        catch(Exception e) {
            Log.e("SkyNav", "Error getting AIRMET/SIGMET data: " + e.toString());
        }

        if(airSigmet != null)
        {
            TextView txt = null;
            txt = findViewById(R.id.txtCode);
            txt.setText(airSigmet.code);

            txt = findViewById(R.id.txtDescription);
            txt.setText(airSigmet.description);

            // The empty description is still set first and then hidden, so no blank line is left
            // in the layout.
            if(airSigmet.description.length() == 0) {
                txt.setVisibility(View.GONE);
            }

            txt = findViewById(R.id.txtIssuedExpires);
            // The pattern's hh gives 12-hour values with no AM/PM marker, for both the issue and
            // the expiry time.
            txt.setText(String.format(Locale.US, "Valid from %s to %s",
                    airSigmet.issueDate.toString("M/dd/yyyy hh:mm", Locale.US),
                    airSigmet.expireDate.toString("M/dd/yyyy hh:mm", Locale.US)));

            ImageView img = findViewById(R.id.imgBaronLogo);
            // The logo is filled only for XM entries, and only when the bitmap exists and is not
            // recycled; other sources hide the image entirely.
            if(airSigmet.dataSource.equals("XM")) {
                Bitmap logo = XMManager.getInstance().getPoweredByBaronLogo();
                if(logo != null && !logo.isRecycled()) {
                    img.setImageBitmap(logo);
                }
            }
            else {
                img.setVisibility(View.GONE);
            }

            String title = "";
            switch(airSigmet.type)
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
                    title = "SIGMET";
                    break;
                // An unlisted type returns before setTitle, so the activity keeps its default
                // title.
                default:
                    return;
            }

            this.setTitle(title);
        }

    }
}
