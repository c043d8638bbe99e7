package com.velterio.skynav.ui.gpstracks;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.velterio.skynav.R;

/**
 * Represents the callback that is invoked when the user wants to play the track
 * in Google Earth.
 */
class PlayClickListener implements View.OnClickListener
{
    /** The activity hosting the view. */
    final GoogleEarthOptions activity;

    /**
     * CTOR.
     * @param activity The activity hosting the view.
     */
    PlayClickListener(GoogleEarthOptions activity)
    {
        this.activity = activity;
    }

    /**
     * Options are read on the UI thread, then handed to a background thread for the export.
     */
    @Override
    public void onClick(View view)
    {
        // id falls back to -1 when the intent lacks "id" and is passed to the exporter unchanged.
        try
        {
            // Display a progress dialog while the track is being exported
            final ProgressDialog dialog = ProgressDialog.show(activity, "Exporting Track Data", "Please wait...", true);

            // Get the selected track ID
            int id = activity.getIntent().getIntExtra("id", -1);

            // Export to KML if the play button is tapped
            boolean showFlightPath = ((CheckBox)activity.findViewById(R.id.chkShowFlightPath)).isChecked();
            // Any state other than first person checked produces a third-person tour.
            boolean firstPerson = ((RadioButton)activity.findViewById(R.id.rbFirstPerson)).isChecked();

            // Determine the playback speed
            int playbackSpeed = 1;
            RadioGroup playbackSpeedGroup = (RadioGroup)activity.findViewById(R.id.rdgrpPlaybackSpeed);
            // Speed stays 1 for the 1x button and for no selection (-1). rb2x gives 2, rb4x gives
            // 4 and rb8x gives 8.
            int checkedId = playbackSpeedGroup.getCheckedRadioButtonId();
            if (checkedId == R.id.rb2x)
                playbackSpeed = 2;
            else if (checkedId == R.id.rb4x)
                playbackSpeed = 4;
            else if (checkedId == R.id.rb8x)
                playbackSpeed = 8;

            // Export the track on a background thread
            new Thread(new KmlExportRunnable(this, firstPerson, id, playbackSpeed, showFlightPath, dialog)).start();
        }
        catch (Exception e)
        {
            Toast.makeText(activity, "An error has occurred", Toast.LENGTH_LONG).show();
            Log.e("SkyNav", e.toString());
        }
    }
}
