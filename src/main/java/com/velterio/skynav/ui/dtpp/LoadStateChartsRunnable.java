/*
 * Lists one cycle folder under the data directory into the state activity's sortedPdfNames, sorts
 * the names, then counts down cycleLatch to signal that they are ready.
 */
package com.velterio.skynav.ui.dtpp;

import com.velterio.skynav.Application;

import java.io.File;
import java.util.Arrays;

class LoadStateChartsRunnable implements Runnable
{
	
	final DTPPStatesActivity activity;
	
	final String folder;
	
	LoadStateChartsRunnable(DTPPStatesActivity activity, String folder)
	{
		this.activity = activity;
		
		this.folder = folder;
	}
	
	@Override
	public void run()
	{
		File d = new File(Application.getInstance().dataDir + "/dtpp/" + folder);
		activity.sortedPdfNames = d.list();
		
		// list() gives null for a missing or unreadable folder, so an empty array replaces it.
		if (activity.sortedPdfNames == null)
			activity.sortedPdfNames = new String[0];
		
		Arrays.sort(activity.sortedPdfNames, new StateFileNameComparator(this));
		
		activity.cycleLatch.countDown();
	}
}
