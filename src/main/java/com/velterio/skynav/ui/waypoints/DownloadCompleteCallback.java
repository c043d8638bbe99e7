/*
 * Finishes a chart download started from the chart list. It refreshes the list's adapter and opens
 * the first downloaded file: as a PDF if the name ends in ".PDF", and otherwise in the image
 * viewer with the stored chart index, name and code. An empty file list does nothing.
 */
package com.velterio.skynav.ui.waypoints;

import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.dtpp.IDownloadTaskCallback;

import java.io.File;
import java.util.List;

class DownloadCompleteCallback implements IDownloadTaskCallback {
	final ChartItemClickListener parent;
	final int chartIndex;
	final String chartName;
	final String chartCode;

	DownloadCompleteCallback(
			ChartItemClickListener parent,
			int chartIndex,
			String chartName,
			String chartCode) {

		this.parent = parent;
		this.chartIndex = chartIndex;
		this.chartName = chartName;
		this.chartCode = chartCode;
	}

	@Override
	public void onDownloadComplete(List<String> files) {
		if (files.size() > 0) {
			((AirportInfoFragment.DtppChartAdapter) this.parent.listView.getAdapter()).notifyDataSetChanged();
			File f = new File(files.get(0));
			if (f.getName().endsWith(".PDF")) {
				Utility.launchPdfIntent(this.parent.fragment.getActivity(), f);
			} else {
				this.parent.fragment.launchImageViewer(this.chartIndex, f.getAbsolutePath(), this.chartName, this.chartCode);
			}
		}
	}
}
