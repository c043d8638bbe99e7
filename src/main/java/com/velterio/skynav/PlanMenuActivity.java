/*
 * Builds the planning menu from an XML preference screen and attaches a click listener to each
 * entry. If the download service exists and reports running, onCreate holds off that wiring. It
 * shows a dialog instead and passes it a listener that receives the user's choice. Otherwise the
 * listeners are attached at once. isTrialExpired gives listeners a trial check.
 */
package com.velterio.skynav;

import android.os.Bundle;
import android.preference.Preference;

import com.velterio.skynav.ui.downloads.DownloadService;

public class PlanMenuActivity extends CustomTitlePreferenceActivity {

	private final int mode = 0;

	/**
	 * Each key must exist in plan_menu, because findPreference returns null for an unknown key and
	 * the setter call would then throw.
	 */
	final void setupMenuClicks() {
		final Preference quickPlan = findPreference("quickPlan");
		quickPlan.setOnPreferenceClickListener(new QuickPlanMenuListener(this));

		final Preference routes = findPreference("routes");
		routes.setOnPreferenceClickListener(new ListRoutesClickListener(this));

		final Preference myWaypoints = findPreference("userwp");
		myWaypoints.setOnPreferenceClickListener(new PlanMenuWaypointsClickListener(this));

		final Preference returnToSkyNav = findPreference("airspace");
		returnToSkyNav.setOnPreferenceClickListener(new PlanMenuAirspaceClickListener(this));

		final Preference search = findPreference("search");
		search.setOnPreferenceClickListener(new PlanMenuSearchClickListener(this));

		final Preference fileAndBrief = findPreference("fileAndBrief");
		fileAndBrief.setOnPreferenceClickListener(new FileAndBriefPreferenceListener(this));
		
		final Preference fileWithLm = findPreference("fileAndBriefLM");
		fileWithLm.setOnPreferenceClickListener(new WebPreferenceListener(this));
		
		final Preference pilots = findPreference("pilots");
		pilots.setOnPreferenceClickListener(new PlanMenuPilotsClickListener(this));
		
		final Preference aircraft = findPreference("aircraft");
		aircraft.setOnPreferenceClickListener(new AircraftListClickListener(this));
	}
	
	final boolean isTrialExpired() {
		return new UserComponent().trialExpired();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.plan_menu);
		// A zero cache colour hint stops the list from drawing a solid background over a custom
		// background while scrolling.
		getListView().setCacheColorHint(0);

		// If an update is running, let the user decide whether to cancel it first
		if (DownloadService.getService() != null && DownloadService.isServiceRunning()) {
			Utility.showCancelUpdateDialog(this, new PlanUpdateResultListener(this));
		} else {
			setupMenuClicks();
		}
	}

}
