/*
 * Quick-info dialog for one traffic target, showing a clock-position headline and a table of
 * callsign, altitude, speed and magnetic track. The target comes from newInstance; when it is
 * null, as after system recreation, the fragment closes itself. updateView clears and rebuilds the
 * whole table. It runs once when the view is created, and a TrafficQuickInfoUpdater is posted on
 * the view 500 ms later, removed in onPause and posted again in onResume.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.traffic.TrafficTarget;

import java.util.Locale;

public class TrafficQuickInfoFragment extends QuickInfoBaseFragment
{
    // --------------------------------------------------------------------
    // Members

    TrafficTarget mTarget = null;

    /**
     * One instance is kept so removeCallbacks can cancel exactly the runnable that was posted.
     */
    private Runnable mUpdateRunnable = new TrafficQuickInfoUpdater(this);

    // --------------------------------------------------------------------
    // Methods

    public static TrafficQuickInfoFragment newInstance(TrafficTarget target)
    {
        TrafficQuickInfoFragment frag = new TrafficQuickInfoFragment();
        frag.mTarget = target;
        return frag;
    }

    final void updateView()
    {
        // Returns without doing anything when the fragment is detached or has no view, so an
        // update that arrives after the dialog closes has no effect.
        if (!isAdded() || getView() == null)
        {
            return;
        }

        ((ViewGroup)getView().findViewById(R.id.parent)).removeAllViews();

        // --------------------------------------------------------------------
        // Traffic-specific information

        LocationData ld = Application.getInstance().getLastLocation();
        // The own aircraft's magnetic variation is true track minus magnetic track. For example,
        // 100° true and 97° magnetic gives 3.
        float magDev = ld.trueTrack - ld.magTrack;

        // For bearing 30, magDev 3 and true track 100 the result is -67, because Java's % keeps
        // the sign of the dividend. getClockBearing receives that value unchanged.
        float relative = (mTarget.bearing + magDev - ld.trueTrack) % 360f;
        int ra = mTarget.relativeAltitude;
        // A relative altitude above 100 reads as high and below -100 as low. Anything from -100 to
        // 100 inclusive counts as same altitude.
        String ravs = (ra > 100 ? "high" : (ra < -100 ? "low" : "same altitude"));
        ((TextView)getView().findViewById(R.id.lblTitle)).setText(String.format(Locale.US, "%d o'clock %s, %.1f miles",  TrafficManager.getClockBearing(relative), ravs, mTarget.rangeMiles));


        // --------------------------------------------------------------------
        // Other target information

        ContentTableBuilder cb = new ContentTableBuilder(getActivity(), (ViewGroup)getView().findViewById(R.id.parent), 50);
        float indicatedAlt = mTarget.altitude;
        ContentTableBuilder.ContentTableSection sec = cb.addSection("");
        sec.addRow("Callsign", (mTarget.callsign != null && !mTarget.callsign.equals("") ? mTarget.callsign : "unknown"));
        sec.addRow("Altitude", String.format(Locale.US, "%,d ft%s", (int)(indicatedAlt), (mTarget.isPressureAltitude ? " (pressure alt)" : " msl")));
        // 1.94384 is the metres-per-second to knots factor, and the result is truncated, so 10 m/s
        // shows as 19 kts.
        sec.addRow("Speed", String.format(Locale.US, "%d kts", (int)(mTarget.speed * 1.94384f)));
        // Subtracting magDev converts the track to magnetic, and the double modulo wraps it into 0
        // to 359. For example, 2 - 3 = -1 gives (-1 % 360 + 360) % 360 = 359, shown as 359°M.
        sec.addRow("Track", String.format(Locale.US, "%03d°M", (((int)(mTarget.track - magDev)) % 360 + 360) % 360));
    }

    // --------------------------------------------------------------------
    // Starting points

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Android requires window features to be requested before content is set, so this happens
        // here, before onCreateView supplies the layout.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Recreated by the system (process restore), the fragment has no target: it closes.
        if (mTarget == null) return closeRecreatedWithoutData();
        getDialog().setTitle("TRAFFIC - " + (mTarget.callsign != null && !mTarget.callsign.equals("") ? mTarget.callsign : "NO CALLSIGN"));
        return inflater.inflate(R.layout.fragment_quick_info_traffic, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getView().removeCallbacks(mUpdateRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restart the periodic refresh, dropping any pending one so it is scheduled only once.
        getView().removeCallbacks(mUpdateRunnable);
        getView().postDelayed(mUpdateRunnable, 500);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getView().findViewById(R.id.btnMute).setOnClickListener(new MuteClickListener(this));

        updateView();

        // onResume runs after this, removes this post and posts the runnable again, so only one
        // update stays pending.
        getView().postDelayed(mUpdateRunnable, 500);
    }
}
