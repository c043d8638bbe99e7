/*
 * Handles the Download button on the update-selection screen. It totals the bytes still needed for
 * the checked products and checks that the data directory exists and has that much free space.
 * Only then does it start the download service with the selected IDs and close the screen. A
 * failed check shows a toast and leaves the screen open.
 */
package com.velterio.skynav.ui.downloads;

import android.content.Intent;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.webservices.DownloadableFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class DownloadButtonClickListener implements View.OnClickListener {
	final SelectUpdatesActivity activity;

	DownloadButtonClickListener(SelectUpdatesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		DownloadableData localData = DownloadableData.getInstance();
		Date curDate = new Date();
		ArrayList<Integer> selectedIds = new ArrayList<Integer>();

		long bytesNeeded = 0;

		for (int i = 0; i < activity.selectedStates.length; i++) {
			if (activity.selectedStates[i]) {
				selectedIds.add(activity.updates.get(i).DownloadableID);
				for (DownloadableFile file : activity.updates.get(i).Files) {
					// A file counts only if it has not expired (no end date, or one after now) and
					// is not installed. For example, files of 10, 5 and 3 MB, with the 5 MB one
					// installed and the 3 MB one expired, need 10 MB.
					if ((file.EndDate == null || file.EndDate.compareTo(curDate) > 0) && !localData.isFileInstalled(file.FileID)) {
						bytesNeeded += file.FileSize;
					}
				}
			}
		}

		if (!Application.getInstance().dataDir.exists()) {
			Toast.makeText(activity, "Error: Naviator cannot access the file path. If you are using an external SD card, make sure it is inserted.", Toast.LENGTH_LONG).show();
			return;
		}

		long availableBytes;

		try {
			StatFs stats = new StatFs(Application.getInstance().dataDir.getPath());
			// Both values are cast to long before multiplying to avoid int overflow: 4096-byte
			// blocks times 1,000,000 free blocks is about 4.1e9, which is past the int range.
			availableBytes = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Toast.makeText(activity, "Error: Naviator cannot access the file path. If you are using an external SD card, make sure it is inserted.", Toast.LENGTH_LONG).show();
			return;
		}

		Log.d("SkyNav", String.format(Locale.US, "Need %.1f MB and have %.1f MB", (double) bytesNeeded / 1048576.0, (double) availableBytes / 1048576.0));

		// Equal values pass, so a download that exactly fills the free space is allowed.
		if (availableBytes < bytesNeeded) {
			Toast.makeText(
					activity,
					String.format(Locale.US, "Not enough space: Need %.1f MB but only %.1f MB is available", (double) bytesNeeded / 1048576.0, (double) availableBytes / 1048576.0),
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		// The service reads the chosen products from the selectedIds extra, and the action plus
		// package restrict the intent to this app.
		intent.putIntegerArrayListExtra("selectedIds", selectedIds);
		intent.setAction("com.velterio.skynav.ui.downloads.DOWNLOAD_SERVICE");
		intent.setPackage("com.velterio.skynav");
		activity.startService(intent);

		Toast.makeText(activity, "Download Started", Toast.LENGTH_LONG).show();
		activity.finish();
	}
}
