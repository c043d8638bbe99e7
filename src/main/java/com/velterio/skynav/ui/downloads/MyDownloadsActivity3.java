/*
 * Hosts the downloads screen, with a custom title bar on devices before Honeycomb. If the stored
 * login no longer verifies at creation, it clears the login and restarts the app at the main
 * screen. On back, it checks the server for data updates on a background thread before leaving.
 */
package com.velterio.skynav.ui.downloads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.MainActivity;
import com.velterio.skynav.NaviatorBaseFragmentActivity;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;

public class MyDownloadsActivity3 extends NaviatorBaseFragmentActivity
{
	@Override
	public void onBackPressed()
	{
		// The base back handler is not called. UpdateCheckTask later either finishes the activity
		// or shows the update prompt.
		ProgressDialog progressDialog = ProgressDialog.show(this, "Contacting Server", "Checking if updates are available...", true);
		new Thread(new UpdateCheckTask(this, progressDialog)).start();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// The custom title feature has to be requested before any content is set, which is why
    	// this comes before super.onCreate and setContentView.
    	if(Utility.isHoneycomb() == false) {
	    	this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	}
    	
		Application app = Application.getInstance();
		
		if(!app.verifyLoginCredentials())
		{
		  	app.forgetLoginData();
  			
			// schedule a restart at the main screen, then end this process
			final Intent mStartActivity = new Intent(this, MainActivity.class);
			int mPendingIntentId = 0;
			// An alarm 50 ms ahead relaunches MainActivity after this process is killed, so the
			// app starts fresh without the forgotten login.
			PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), mPendingIntentId, mStartActivity, 0);
			AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis()+50, mPendingIntent);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads);    
        
    	if(Utility.isHoneycomb() == false) {
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
	    	TextView textTitle = (TextView)findViewById(R.id.title);
	    			
	    	if(textTitle != null)
	    		textTitle.setText(this.getTitle());
    	}
    }
    
    public void setTitle(CharSequence title)
    {
    	super.setTitle(title);
	        
    	if(Utility.isHoneycomb() == false) {
	    	TextView textTitle = (TextView)findViewById(R.id.title);
	    			
	    	if(textTitle != null)
	    		textTitle.setText(title);
    	}    	
    }    
}
