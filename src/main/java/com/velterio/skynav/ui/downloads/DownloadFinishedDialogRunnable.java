/*
 * Tells the user that the base map has finished downloading, using a non-cancelable confirmation
 * dialog on the download thread's activity.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.ConfirmDialogFragment;

class DownloadFinishedDialogRunnable implements Runnable {
	final BulkDownloadActivity.TileDownloadThread owner;
	
	DownloadFinishedDialogRunnable(BulkDownloadActivity.TileDownloadThread owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		// Any exception from building or showing the dialog is printed and dropped, so the
		// finished download never crashes here.
		try {
			new ConfirmDialogFragment().setTitle("Download Finished")
					.setMessage("The base map has finished downloading.")
					.setIsCancelable(false).show(owner.activity.getFragmentManager(), null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
