/*
 * Opens the procedure chart whose record id is Application.altitudeSource when the view is
 * clicked. It looks in the current cycle's folder under dtpp in the data directory and prefers the
 * PDF, then a PNG of the same name. Only when neither exists does it start a download for that id,
 * which reports back through DtppDownloadCallback.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.DTPPData;
import com.velterio.skynav.ui.dtpp.DownloadPdfComponent;

import java.io.File;

class DtppChartClickListener implements View.OnClickListener {

    final MapFragment fragment;

    DtppChartClickListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        DTPPData dtppData = DTPPData.getInstance();
        String cycle = dtppData.getCycle();
        // The record must exist, because its pdfName is read on the next line without a check.
        final DTPPData.DtppRecord record = dtppData.getRecordById(Application.getInstance().altitudeSource);
        final File chartPdf = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + record.pdfName);
        // replace is case-sensitive, so only a name ending in upper-case .PDF gets a .png path of
        // its own.
        final File chartImage = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + record.pdfName.replace(".PDF", ".png"));
        if (chartPdf.exists()) {
            Utility.launchPdfIntent(fragment.getActivity(), chartPdf);
        } else if (chartImage.exists()) {
            fragment.launchDtppImageViewer(Application.getInstance().altitudeSource, chartImage.getAbsolutePath(), "", "");
        } else {
            // Selects the single row for the same id, so the downloader fetches this chart.
            final String dtppQuery = "SELECT airport_name, chart_name, pdf_name, chart_code FROM dtpp WHERE _id = " +
                    Application.getInstance().altitudeSource + " LIMIT 1";
            DownloadPdfComponent component = new DownloadPdfComponent(fragment.getActivity());
            component.downloadFiles(dtppQuery, new DtppDownloadCallback(this));
        }
    }
}
