/*
 * Hosts two tabs that each embed ListRoutesActivity, passing viewMode 0 for all routes and 1 for
 * recently used ones, and handles the options menu for importing routes. GPX import is a round
 * trip: the menu starts a content picker with importRequestCode, and onActivityResult opens the
 * picked content as a stream and hands it to GpxImportTask along with a progress dialog. AOPA
 * import opens its own activity and closes this one. If the trial has expired, onCreate finishes
 * before building any tabs.
 */
package com.velterio.skynav.ui.routes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.velterio.skynav.CustomTitleActivityGroup;
import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.routes.aopa.AOPARoutesActivity;

import java.io.InputStream;

public class ListRoutesTabActivity extends CustomTitleActivityGroup {
	
	/**
	 * Request code for picking a GPX file to import.
	 */
	private final int importRequestCode = 99993;
	
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_routes_tabs);
        
        UserComponent userComp = new UserComponent();
        // Returning right after finish keeps the tab host from being set up for an activity that
        // is closing.
        if (userComp.trialExpired()) {
			Toast.makeText(ListRoutesTabActivity.this, R.string.your_trial_period_has_expired, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
        
        TabHost tabs = (TabHost)this.findViewById(R.id.tabhost);
        // The tab host needs the group's local activity manager because each tab's content is a
        // full activity started from an Intent.
        tabs.setup(this.getLocalActivityManager());
        
        // Create a tab with a list of all routes
        Intent allIntent = new Intent().setClass(this, ListRoutesActivity.class);
        Bundle allIntentData = new Bundle();
        allIntentData.putInt("viewMode", 0);
        allIntent.putExtras(allIntentData);
        
        TabSpec allSpec = tabs.newTabSpec("alphabetical")
        		.setIndicator(Utility.createTabView(tabs.getContext(), "ALL ROUTES"))
        		.setContent(allIntent);
        
        tabs.addTab(allSpec);
        
        // Create a tab with a list of the most recently used routes
        Intent recentIntent = new Intent().setClass(this, ListRoutesActivity.class);
        Bundle recentIntentData = new Bundle();
        recentIntentData.putInt("viewMode", 1);
        recentIntent.putExtras(recentIntentData);
        
        TabSpec recentSpec = tabs.newTabSpec("recent")
        		.setIndicator(Utility.createTabView(tabs.getContext(), "RECENTLY USED"))
        		.setContent(recentIntent);
        tabs.addTab(recentSpec);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Other request codes and cancelled picks are ignored, so only a successful result from
		// the GPX picker starts an import.
		if (requestCode == importRequestCode && resultCode == Activity.RESULT_OK) {
			// The dialog is indeterminate and cannot be cancelled; it is passed to GpxImportTask,
			// and it is dismissed here only if opening the stream or starting the task throws.
			final ProgressDialog dialog = ProgressDialog.show(this, "Please Wait", "Importing GPX data...", true, false);
			try {
				InputStream inputStream = this.getContentResolver().openInputStream(data.getData());
				new GpxImportTask(this, dialog).execute(inputStream);
			} catch (Exception ex) {
				ex.printStackTrace();
				dialog.dismiss();
			}
		}
	}

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_routes_activity, menu);
        return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.mnuImportGpx:
        	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Accepting any MIME type lets the user pick a GPX file whatever type its content
            // provider reports for it.
            intent.setType("*/*");
            this.startActivityForResult(intent, importRequestCode);
            break;
        case R.id.mnuImportAOPA:
        	startActivity(new Intent(this, AOPARoutesActivity.class));
        	finish();
        	break;
        }
        return true;
    }
}
