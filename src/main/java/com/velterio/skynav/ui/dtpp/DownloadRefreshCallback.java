/*
 * After a download completes, drops the cached colour for the file, restarts the activity's cycle
 * load and redraws the airport list so the row's status is worked out again.
 */
package com.velterio.skynav.ui.dtpp;

import java.util.List;

class DownloadRefreshCallback implements IDownloadTaskCallback
{
	final DTPPAirportsActivity activity;
	
	final String fileName;
	
	DownloadRefreshCallback(DTPPAirportsActivity activity, String fileName)
	{
		this.activity = activity;
		
		this.fileName = fileName;
	}
	
	@Override
	public void onDownloadComplete(List<String> result)
	{
		activity.colorByIdent.remove(fileName);
		activity.startCycleLoad();
		((DTPPAirportsActivity.AirportListAdapter)activity.getListAdapter()).notifyDataSetChanged();
	}
}
