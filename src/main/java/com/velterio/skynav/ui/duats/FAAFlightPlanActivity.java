/*
 * Hosts the FAA flight plan form. It closes at once with a toast when there is no network
 * connection or the trial has expired. Otherwise it shows its layout and, on first creation only,
 * adds a FAAFlightPlanFragment built from the intent's useActiveRoute and flightPlanId extras.
 */
package com.velterio.skynav.ui.duats;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;

public class FAAFlightPlanActivity extends NaviatorBaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Application.getInstance().isNetworkConnected()) {
            Toast.makeText(this, "This feature requires an internet connection", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (new UserComponent().trialExpired()) {
            Toast.makeText(this, R.string.your_trial_period_has_expired, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.faa_flightplan_activity);

        // Only on first creation: after a recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // A missing flightPlanId gives -1, which the fragment treats as a plan with no saved
            // row yet.
            FAAFlightPlanFragment fragment = FAAFlightPlanFragment.newInstance(getIntent().getBooleanExtra("useActiveRoute", false),
                    getIntent().getIntExtra("flightPlanId", -1));
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            trans.add(R.id.placeholder, fragment);
            trans.commit();
        }
    }
}
