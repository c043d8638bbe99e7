/*
 * Opens the first downloaded chart page for a DtppChartClickListener. A path ending in uppercase
 * ".PDF" goes to a PDF viewer, any other path goes to the fragment's image viewer, and an empty
 * list does nothing.
 */
package com.velterio.skynav.ui.map;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.dtpp.IDownloadTaskCallback;

import java.io.File;
import java.util.List;

class DtppDownloadCallback implements IDownloadTaskCallback {
	final DtppChartClickListener owner;
	
	DtppDownloadCallback(DtppChartClickListener owner) {
		this.owner = owner;
	}
	
	@Override 
	public void onDownloadComplete(List<String> pages) {
        if (pages.size() > 0) {
        	if (pages.get(0).endsWith(".PDF")) {
        		Utility.launchPdfIntent(owner.fragment.getActivity(), new File(pages.get(0)));
        	} else {
	            // Show image.
	            owner.fragment.launchDtppImageViewer(Application.getInstance().altitudeSource, pages.get(0), "", "");
        	}
        }
    }
}
