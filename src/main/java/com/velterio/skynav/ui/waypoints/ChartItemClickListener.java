/*
 * Opens the chart for a tapped row of the chart list. A local PDF is tried first, then a local PNG
 * of the same name, and otherwise a download starts whose callback opens the result. Files live
 * under dataDir/dtpp/<cycle>/ and are named by column 6 of the row's cursor.
 */
package com.velterio.skynav.ui.waypoints;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.dtpp.DownloadPdfComponent;

import java.io.File;

class ChartItemClickListener implements AdapterView.OnItemClickListener {

	final AirportInfoFragment fragment;
	final ListView listView;
	final String cycle;

	ChartItemClickListener(
			AirportInfoFragment fragment,
			ListView listView,
			String cycle) {

		this.fragment = fragment;
		this.listView = listView;
		this.cycle = cycle;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor row = (Cursor) this.listView.getAdapter().getItem(position);

		File f = new File(Application.getInstance().dataDir + "/dtpp/" + this.cycle + "/" + row.getString(6));
		// The PNG name is the PDF name with ".PDF" replaced, so ABC.PDF gives ABC.png; the match
		// is case-sensitive.
		File png = new File(Application.getInstance().dataDir + "/dtpp/" + this.cycle + "/" + row.getString(6).replace(".PDF", ".png"));

		String chartName = row.getString(1);
		String chartCode = row.getString(5);
		int position1 = row.getInt(0);

		if (f.exists()) {
			Utility.launchPdfIntent(this.fragment.getActivity(), f);
		} else if (png.exists()) {
			this.fragment.launchImageViewer(position1, png.getAbsolutePath(), chartName, chartCode);
		} else {
			DownloadPdfComponent downloader = new DownloadPdfComponent(this.fragment.getActivity());
			// The query selects just this chart by the row's _id in column 0. The same value, read
			// as an int, is passed on as the chart index.
			downloader.downloadFiles(
					"SELECT airport_name, chart_name, pdf_name, chart_code FROM dtpp WHERE _id = " + row.getLong(0),
					new DownloadCompleteCallback(
							this,
							position1,
							chartName,
							chartCode));
		}
	}
}
