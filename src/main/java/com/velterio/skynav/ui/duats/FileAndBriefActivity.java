package com.velterio.skynav.ui.duats;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;

/**
 * Entry screen for File & Brief. It closes itself with a toast when there is no network connection
 * or the trial has expired.
 */
public class FileAndBriefActivity extends NaviatorBaseFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Are we connected to the internet?
        boolean connected = Application.getInstance().isNetworkConnected();

        // finish() does not end onCreate, so the layout setup sits in the else branch to keep it
        // off a closing activity.
        if(!connected)
        {
            // Notify the user and bail out
            Toast.makeText(this, "File & Brief functionality requires an internet connection", Toast.LENGTH_LONG).show();
            finish();
        }
		else if(new UserComponent().trialExpired())
        {
            // Notify the user and bail out
            Toast.makeText(this, R.string.your_trial_period_has_expired, Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            setContentView(R.layout.file_and_brief);

            // Show a form for the active route if requested, or else show a blank screen
            boolean showForm = getIntent().getBooleanExtra("useActiveRoute", false);
            // Only the large-screen layout has the flightPlanForm container, so finding it selects
            // two-pane mode.
            boolean largeScreen = findViewById(R.id.flightPlanForm) != null;

            if(largeScreen && showForm)
            {
                // A recreated activity already has the restored form fragment in the container.
                if(savedInstanceState == null)
                {
                    // -1 is the same no-flight-plan key that showFlightPlanForm passes for a new plan.
                    FAAFlightPlanFragment plan = FAAFlightPlanFragment.newInstance(true, -1);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.add(R.id.flightPlanForm, plan, "flightPlanForm");
                    transaction.commit();
                }

            }
            else if (showForm)
            {
                Intent activity = new Intent(this, FAAFlightPlanActivity.class);
                activity.putExtra("useActiveRoute", true);
                startActivity(activity);
                // On small screens this activity only forwards to the form, so it finishes to stay
                // off the back stack.
                finish();
            }
        }
	}

    /**
     * Refreshes the flight plan list
     */
    public void refreshFlightPlans()
    {
        // The layout must host a ListFlightPlansFragment at flightPlanList, or the cast fails.
        ListFlightPlansFragment frag = (ListFlightPlansFragment) getFragmentManager().findFragmentById(R.id.flightPlanList);
        frag.refresh();
    }
}
