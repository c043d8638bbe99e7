/*
 * Shows chart and database downloads in four tabs: sectional, terminal area, IFR enroute and
 * database. Each tab has a ListView and its own list of DownloadInfo. On create, and again on each
 * new intent, it checks connectivity and starts DownloadsLoader on a background thread behind a
 * cancelable progress dialog. DownloadInfoListAdapter draws each row from the entry's download and
 * install flags. While any entry is downloading or installing, the back key asks for confirmation
 * before leaving.
 */
package com.velterio.skynav.ui.downloads;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.CustomTitleActivity;
import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.webservices.DownloadInfo;

import java.util.ArrayList;
import java.util.Locale;

public class MyDownloadsActivity2 extends CustomTitleActivity {
	private void loadDownloadInfo(Intent intent) {

		Application app = Application.getInstance();
		
		// With no connection the user is told to enable WIFI or mobile data, the screen is
		// finished, and no loader starts.
		if(!app.isNetworkConnected())
		{
	   		Toast.makeText(this, "Please enable your WIFI or mobile internet connection", Toast.LENGTH_LONG).show();
	   		finish();
		}
		else
		{
			// The loader runs on its own thread named GetDownloadInfo, keeping the server call off
			// the UI thread. The progress dialog shown next can be cancelled, which hands control
			// to CloseOnCancelListener.
			Thread t = new Thread(null, new DownloadsLoader(this), "GetDownloadInfo");
			t.start();
			progressDialog = ProgressDialog.show(this, "Please wait...", "Contacting server...", true, true, new CloseOnCancelListener(this));
		}
	}
	
	protected ListView sectionalList;
	protected ListView tacList;
	protected ListView dbList;
	protected ListView ifrList;
	/**
	 * Each list backs one tab, and onKeyDown scans all four for active work.
	 */
	protected ArrayList<DownloadInfo> sectionalDownloads;
	protected ArrayList<DownloadInfo> tacDownloads;
	protected ArrayList<DownloadInfo> dbDownloads;
	protected ArrayList<DownloadInfo> ifrDownloads;
	protected ProgressDialog progressDialog;
	Runnable updateRunnable = new AdapterRefreshRunnable(this);
	AdapterView.OnItemClickListener itemClickListener = new DownloadItemClickListener(this);
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mydownloads);
        
        TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
        // When a TabHost is found by id rather than hosted by a TabActivity, setup() must run
        // before any tab is added.
        tabHost.setup();
        
        TabHost.TabSpec spec = tabHost.newTabSpec("Sectional Charts");
        spec.setContent(R.id.tabSectional);
        spec.setIndicator(Utility.createTabView(tabHost.getContext(), "Sectional Charts"));
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("TAC");
        spec.setContent(R.id.tabTAC);
        spec.setIndicator(Utility.createTabView(tabHost.getContext(), "Terminal Area Charts"));        
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("IFR");
        spec.setContent(R.id.tabIFR);
        spec.setIndicator(Utility.createTabView(tabHost.getContext(), "IFR Enroute Charts"));        
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("DB");
        spec.setContent(R.id.tabDB);
        spec.setIndicator(Utility.createTabView((tabHost.getContext()), "Database"));
                
        tabHost.addTab(spec);
        
        sectionalList = (ListView)this.findViewById(R.id.listSectionals);
        tacList = (ListView)this.findViewById(R.id.listTAC);
        dbList = (ListView)this.findViewById(R.id.listDB);
        ifrList = (ListView)this.findViewById(R.id.listIFR);
        // The lists start empty so onKeyDown can scan them safely before the loader fills them.
        sectionalDownloads = new ArrayList<DownloadInfo>();
        tacDownloads = new ArrayList<DownloadInfo>();
        ifrDownloads = new ArrayList<DownloadInfo>();
        dbDownloads = new ArrayList<DownloadInfo>();
        
		loadDownloadInfo(getIntent());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Item id 0 is matched in onOptionsItemSelected to open the installed files screen.
    	menu.add(0, 0 , 0, "Manage Installed Files");
    	
    	return true;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back needs confirmation only when some entry is still downloading or installing. Each
        // scan stops at the first active entry, and the remaining lists are skipped once one is
        // found.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	// verify cancel
        	boolean active = false;
        	
        	for(DownloadInfo info : this.sectionalDownloads)
        		if(info.IsDownloading || info.IsInstalling)
        		{
        			active = true;
        			break;
        		}
        	
        	if(!active)
	        	for(DownloadInfo info : this.tacDownloads)
	        		if(info.IsDownloading || info.IsInstalling)
	        		{
	        			active = true;
	        			break;
	        		}
        	
        	if(!active)
	        	for(DownloadInfo info : this.ifrDownloads)
	        		if(info.IsDownloading || info.IsInstalling)
	        		{
	        			active = true;
	        			break;
	        		}

        	if(!active)
	        	for(DownloadInfo info : this.dbDownloads)
	        		if(info.IsDownloading || info.IsInstalling)
	        		{
	        			active = true;
	        			break;
	        		}
	        	
        	// Returning true consumes the back press, so the screen stays open until the user
        	// answers. Yes goes to ResetAndFinishListener; No just closes the dialog.
        	if(active)
        	{
        		AlertDialog dlgExit = new AlertDialog.Builder(this)
        		.setIcon(android.R.drawable.ic_dialog_alert)
        	    .setTitle("Cancel Downloads?")
        	    .setMessage("Downloads have not completed. Do you really want to exit this screen and cancel all remaining downloads?")
        	    .setPositiveButton("Yes", new ResetAndFinishListener(this))
        	    .setNegativeButton("No!", null)
        	    .show();
        		
        		return true;
        	}
        }

        // With no active work, back falls through to the default handling, which finishes the
        // activity.
        return super.onKeyDown(keyCode, event);
    }
    
	protected void onNewIntent (Intent intent)
	{
		// The new intent is stored so later getIntent calls see it, and then the lists are
		// reloaded.
		this.setIntent(intent);
		loadDownloadInfo(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == 0)
		{
			Intent i = new Intent(this, InstalledFilesActivity.class);
			startActivity(i);
		}
		
		// Returns true for every item, whatever the base class reports.
		super.onOptionsItemSelected(item);
		
		return true;
	}
	
	/**
	 * Adapter for one tab's list. It inflates download_info_simple rows only when no recycled view
	 * is passed in.
	 */
	public class DownloadInfoListAdapter extends ArrayAdapter<DownloadInfo> {

		public DownloadInfoListAdapter(Context context, int textViewResourceId, ArrayList<DownloadInfo> items) {
			super(context, textViewResourceId, items);
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.download_info_simple, null);
			}
			DownloadComponent comp = new DownloadComponent();
			DownloadInfo d = getItem(position);
			if (d != null) {
				TextView id = (TextView)v.findViewById(R.id.downloadTitle);
				id.setText(d.Title);
				
				TextView descr = (TextView)v.findViewById(R.id.txtDescr);
				descr.setText(d.ProductDescription);
				
				TextView size = (TextView)v.findViewById(R.id.txtInstalled);
				// Size is shown in megabytes; for example, a FileSize of 5242880 divided by
				// 1048576 gives 5.0MB.
				size.setText(String.format(Locale.US, "%.1fMB", (float)d.FileSize / 1048576F));
				// Colors are reset first because a recycled row may still carry the red text or
				// green background of another entry.
				size.setTextColor(Color.BLACK); 
				v.setBackgroundColor(Color.TRANSPARENT);
				if(d.IsDownloading) {
					int bytesDownloaded = d.bytesDownloaded;
					String outcome = "Preparing download, please wait...";
					// Until the first bytes arrive, the row shows a preparing message. After that
					// the percent is bytesDownloaded over FileSize, truncated by the int cast; for
					// example, 2621440 of 5242880 shows 50%.
					if(bytesDownloaded > 0) {
						outcome = String.format(Locale.US, "Downloaded %d%%. Tap to cancel.", (int)((float)bytesDownloaded / (float)d.FileSize * 100F));
					}
					size.setText(outcome);
					size.setTextColor(Color.RED);
				}
				else if(d.IsInstalling) {
					size.setText("Installing... " + d.installProgress + "%");
					size.setTextColor(Color.RED);
				}
				else {
					// Only idle entries are checked for installed state; an installed entry gets a
					// green background and an empty size text.
					boolean installed = comp.isInstalled(d);
					if(installed) {
						size.setText("");
						size.setTextColor(Color.BLACK);
						v.setBackgroundColor(0xFF009900);
					}
				}
			}
			return v;
		}
	}
}
