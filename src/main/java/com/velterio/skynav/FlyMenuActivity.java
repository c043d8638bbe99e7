package com.velterio.skynav;

import android.graphics.Color;
import android.os.Bundle;

import com.velterio.skynav.ui.downloads.DownloadService;

/**
 * Activity to display the fly menu
 */
public class FlyMenuActivity extends CustomTitlePreferenceActivity {
	private final int defaultValue = 0;
	
	@SuppressWarnings("deprecation")
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fly_menu);
        // A transparent cache colour hint keeps the list from drawing a solid background while
        // scrolling.
        this.getListView().setCacheColorHint(Color.TRANSPARENT);
        
        // If a download is in progress, prompt the user to cancel it
        if (DownloadService.getService() != null  && DownloadService.isServiceRunning() == true) { 
	    	// While a download runs, the menu listeners are not attached here; only the
	    	// cancel-update dialog is shown.
	    	Utility.showCancelUpdateDialog(this, new FlyMenuCancelUpdateListener(this));          
        }
        else {	        
	        addMenuListeners(); 
        }
    }
	
	/**
	 * Adds the listeners for the menu option click events
	 */
	final void addMenuListeners() {
        findPreference("activeRoute").setOnPreferenceClickListener(new ActiveRouteClickListener(this));
        findPreference("routes").setOnPreferenceClickListener(new ListRoutesClickListener(this));
        findPreference("tpp").setOnPreferenceClickListener(new DtppMenuClickListener(this));
        findPreference("search").setOnPreferenceClickListener(new FlyMenuSearchClickListener(this));
	}
	
	/**
	 * Check to see if trial period has expired 
	 * @return	true if trial period has expired
	 */
	final boolean isTrialExpired() {
		// Checks with UserComponent on every call rather than caching the result.
		return new UserComponent().trialExpired();
	}
}
