/*
 * Runs when a chart download for the airport details screen finishes. It refreshes the chart list
 * and then opens the first file in the result, either through a PDF intent or in the activity's
 * chart view using the stored index, name and cycle.
 */
package com.velterio.skynav.ui.dtpp;

import com.velterio.skynav.Utility;

import java.io.File;
import java.util.List;

class DtppDetailsDownloadCallback implements IDownloadTaskCallback
{
	final DTPPAirportDetailsActivity activity;
	
	final int index;
	final String name;
	final String cycle;
	
	DtppDetailsDownloadCallback(DTPPAirportDetailsActivity activity, int index, String name, String cycle)
	{
		this.activity = activity;
		
		this.index = index;
		this.name = name;
		this.cycle = cycle;
	}
	
	@Override
	public void onDownloadComplete(List<String> result)
	{
		// An empty result does nothing.
		if (result.size() > 0)
		{										
			((DTPPAirportDetailsActivity.ChartListAdapter)activity.getListAdapter()).notifyDataSetChanged();
			
			File f = new File(result.get(0));
			// Only an upper-case ".PDF" ending picks the PDF viewer, and any other name opens as
			// an image.
			if (f.getName().endsWith(".PDF"))
				Utility.launchPdfIntent(activity, f);
			else
				activity.openChart(index, f.getAbsolutePath(), name, cycle);					
		}
	}
}
