/*
 * Forwards each change of the selected area on the bulk-download map overlay to the activity,
 * which then refreshes its size label.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.ui.map.overlays.BulkDownloadAreaOverlay;

class BulkDownloadSelectionListener implements BulkDownloadAreaOverlay.OnSelectedBoundsChangedListener {
	final BulkDownloadActivity activity;

	BulkDownloadSelectionListener(BulkDownloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSelectedBoundsChanged(RectD newBounds) {
		activity.updateSizeLabel();
	}

}
