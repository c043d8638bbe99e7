/*
 * Lists the files of one cycle folder under the data directory into the activity's sortedPdfNames,
 * sorts them, and counts down cycleLatch so that waiting code sees the finished list.
 */
package com.velterio.skynav.ui.dtpp;

import com.velterio.skynav.Application;

import java.io.File;
import java.util.Arrays;

class LoadAirportChartsRunnable implements Runnable
{
	final DTPPAirportsActivity activity;
	
	final String folder;
	
	LoadAirportChartsRunnable(DTPPAirportsActivity activity, String folder)
	{
		this.activity = activity;
		
		this.folder = folder;
	}
	
	@Override
	public void run()
	{
    	File d = new File(Application.getInstance().dataDir + "/dtpp/" + folder);
    	activity.sortedPdfNames = d.list();
    	
    	// list() returns null for a missing or unreadable folder, and an empty array is used
    	// instead.
    	if (activity.sortedPdfNames == null)
    		activity.sortedPdfNames = new String[0];
    	
		Arrays.sort(activity.sortedPdfNames, new AirportFileNameComparator(this));
    	
		activity.cycleLatch.countDown();
	}
}
