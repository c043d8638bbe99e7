/*
 * Shows the main menu as a preference screen, sending users who are not logged in to the login
 * screen and otherwise wiring each menu entry to a click listener. For logged-in users it attaches
 * a billing service to this activity and registers a billing observer with the response handler,
 * re-registering it in onStart and unregistering it in onStop. Background threads check
 * subscription status and data updates and write their results into preference entries. Purchase
 * and restart results come back through onActivityResult, and the active route is serialized to
 * external storage when the activity finishes.
 */
package com.velterio.skynav;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.velterio.skynav.billing.BillingService;
import com.velterio.skynav.billing.ResponseHandler;
import com.velterio.skynav.ui.usermanagement.LoginActivity;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Months;

public class MainMenuActivity extends CustomTitlePreferenceActivity {
    /**
     * Created only on the logged-in path of onCreate, so it stays null when the user was sent to
     * login; onDestroy checks for that.
     */
    BillingService billingService;
    private BillingObserver billingObserver;
    private Handler handler;
    private final int flags = 0;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
	    	case 0: // request in-app purchase
	    		// Only RESULT_OK continues the purchase; a cancelled picker does nothing.
	    		if (resultCode == RESULT_OK) {
		            // Expects the returned intent to be non-null and to carry a productId extra.
		            String product_id = data.getExtras().getString("productId");
		            boolean success = false;
		            // Any exception from requestPurchase leaves success false, so it is reported
		            // through the same dialog as a refused request.
		            try {
		            	success = billingService.requestPurchase(product_id);
		            } catch (Exception ex) {
		            	// it's ok, we'll just deal with it
		            }
		            if (!success) {
		            	// show an error to the user
		        		new AlertDialog.Builder(this)
		        			.setIcon(android.R.drawable.ic_dialog_alert)
		        			.setTitle("An Error Occurred")
		        			.setMessage(
		        					"An error occurred while communicating with the Play Store. Please contact " +
		        					"support@company.example for assistance.\n\n" +
		        					"We apologize for the inconvenience.")
		        			.setNeutralButton("Close", new NoOpDialogClickListener())
		        			.show();
		            }
	    		}
	    		break;
	    	case 54:
	    		// This request code triggers a restart only when the result code is also 54; any
	    		// other result is ignored.
	    		if (resultCode == 54) {
	    			// user requested a restart
	    			Log.i("SkyNav", "Restarting...");
	    			
	    			// finish closes this screen first, then System.exit(0) ends the whole process
	    			// so the next launch starts from scratch.
	    			finish();
		            System.exit(0);
	    		}
	    		break;
	    }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.initialize(this);
        
        addPreferencesFromResource(R.xml.mainmenu);
        
        // The login check runs before any billing setup, so a logged-out user never binds to
        // billing.
        if (!Application.getInstance().isLoggedIn()) {
			// user isn't logged in, go to login activity
			startActivity(new Intent(this,
					LoginActivity.class));
			finish();
			
        } else {
	        
	        // A Handler created here is tied to the UI thread's looper, letting the observer post
	        // billing results back onto the main thread.
	        handler = new Handler();
	        billingObserver = new BillingObserver(this, handler);
	        billingService = new BillingService();
	        // Makes this activity the base context of the service object, so it can bind to the
	        // Market without the system starting it.
	        billingService.attachToContext(this);
	        
	        // attach billing observer to response handler
	        ResponseHandler.register(billingObserver);
	        
	        {
	        	// A cache color hint of 0 (fully transparent) keeps the list from drawing an
	        	// opaque background while scrolling.
	        	getListView().setCacheColorHint(0);
	        	findPreference("prefs").setOnPreferenceClickListener(
	        			new PrefsClickListener(this));
	
	        	
	        	findPreference("downloads").setOnPreferenceClickListener(
	        			new DownloadsClickListener(this));
	        	
	        	findPreference("shop2").setOnPreferenceClickListener(
	        			new Shop2ClickListener(this));
	        	
	        	Preference pref = findPreference("shop");
	        	{
	        		// Placeholder summary is set before the check thread starts, so the task's
	        		// result always replaces it rather than being overwritten.
	        		pref.setSummary("Checking subscription status...");
	        	}
	        	Runnable task = new SubscriptionCheckTask(this, pref);
	        	
	        	findPreference("gpsTracks").setOnPreferenceClickListener(
	        			new GpsTracksClickListener(this));
	        	
				// The subscription check runs off the UI thread and updates the same preference
				// shown to the user.
				new Thread(null, task, "thread2").start();
				
				pref.setOnPreferenceClickListener(
						new ShopClickListener(this, pref));
			}
	        
	    	// possibly show rate prompt
	    	{
		    	DateTime latest_dt = new DateTime();
				DataDateHelper helper = new DataDateHelper();
				Date latest = helper.getLatestDataDate(false);
		    	
		    	DateTime latest_data_dt = new DateTime(latest.getTime());
		    	
		    	// Counts whole months from now to the newest data date; data dated ten months
		    	// ahead gives 10 and passes the check below, while past data gives a negative
		    	// count.
		    	Months months = Months.monthsBetween(latest_dt, latest_data_dt);
		    	
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    	boolean ratepromptshown = prefs.getBoolean("ratePromptShown", false);
		    	
		    	if (Application.getInstance().isNetworkConnected() &&
		    	    !ratepromptshown &&
		    		months.getMonths() > 9)
		    	{
		    		Random r = new Random();
		        	// nextInt(50) returns 0 to 49, so matching one value gives a one-in-fifty
		        	// chance on each qualifying onCreate.
		        	if (r.nextInt(50) == 29) {
			    		new AlertDialog.Builder(this)
		    			.setIcon(android.R.drawable.ic_dialog_info)
		    			.setTitle("We'd like to know what you think!")
		    			.setMessage("If you enjoy using Naviator, please take a moment to rate it. " +
		    					"We truly appreciate your feedback!")
		    			.setNegativeButton("Don't show again",
		    					new DontShowAgainListener(this, prefs))
		    			.setPositiveButton("OK",
		    					new RatePositiveListener(this, prefs))
		    			.setNeutralButton("Ask me later",
		    					new NoOpDialogClickListener())
		    			.show();
			    	}
		    	}
	    	}
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainscreen, menu);
        return true;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Null when onCreate took the login path, so unbinding is skipped then.
    	if (billingService != null) {
    		billingService.unbindMarketService();
    	}
        
        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // route is written only when the screen is really going away.
        if (isFinishing()) {
        	try {
	        	// save the route data
	        	FileOutputStream fos = new FileOutputStream(Application.getInstance().externalDir + "/route.obj");
	    		ObjectOutputStream out = new ObjectOutputStream(fos);
	    		out.writeObject(Application.getInstance().getActiveRoute());
	    		out.close();
        	} catch (Exception e) {
        		// Any failure, such as a missing directory or a route that cannot be serialized,
        		// is only logged.
        		Log.e("SkyNav", "Error serializing the active route: " + e.getMessage());
        	}
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every menu item as handled.
        return true;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
		// Repeats the login check on every resume, so a logout made elsewhere sends the user back
		// to login.
		if (!Application.getInstance().isLoggedIn()) {
			// user isn't logged in, go to login activity
			startActivity(new Intent(this,
					LoginActivity.class));
			finish();
		} else {
	    	Preference pref = findPreference("update");
	    	// Both connectivity checks must pass before a thread is started; the title and summary
	    	// are set first so the task can replace them.
	    	if (Application.getInstance().isNetworkConnected() && Application.getInstance().isInternetReachable()) {	    		
	    		pref.setTitle("Checking For Data Updates");
	    		pref.setSummary("Contacting server, please wait...");
	    		
	    		UpdateCheckTask udt = new UpdateCheckTask(this, pref);
	    		new Thread(udt).start();
	    	} else {
	    		pref.setTitle("Data Updates");
	    		pref.setSummary("No internet connection is available");
	    	}
		}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Re-registers after onStop's unregister, so the observer receives billing responses only
    	// while the activity is started.
    	ResponseHandler.register(billingObserver);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	ResponseHandler.unregister();
    }
}
