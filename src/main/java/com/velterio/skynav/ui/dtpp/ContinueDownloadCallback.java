package com.velterio.skynav.ui.dtpp;

import java.util.List;

class ContinueDownloadCallback implements IDownloadTaskCallback
{
	final DownloadPdfComponent component;
	
	ContinueDownloadCallback(DownloadPdfComponent component)
	{
		this.component = component;
	}
	
	@Override
	public void onDownloadComplete(List<String> results)
	{
		// Chains downloads: each completion starts the next queued state code. The chain stops
		// when the queue is empty, where the callback given to downloadAllPackages runs, or
		// when busy is set.
		if (component.stateCodes.size() > 0 && !component.busy)
		{
			String stateCode = (String)component.stateCodes.get(0);
			
			component.downloadPackagedFiles(stateCode, this);
			
			component.stateCodes.remove(0);				
		}
		else if (component.stateCodes.size() == 0 && component.allPackagesCallback != null)
		{
			component.allPackagesCallback.onDownloadComplete(results);
		}
	}
}
