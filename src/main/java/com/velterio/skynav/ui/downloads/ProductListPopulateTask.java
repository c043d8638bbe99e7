/*
 * Runs on the UI thread after loading. It sets the fragment's adapter from the loaded items and
 * closes the progress dialog.
 */
package com.velterio.skynav.ui.downloads;

import com.velterio.skynav.R;
import com.velterio.skynav.webservices.Downloadable;

import java.util.List;

class ProductListPopulateTask implements Runnable
{
	final LoadProductsTask task;
	final List autoUpdateItems;
	
	ProductListPopulateTask(LoadProductsTask task, List autoUpdateItems) {
		this.task = task;
		this.autoUpdateItems = autoUpdateItems;
	}
	
	@SuppressWarnings("unchecked")
	public void run()
	{
		// An empty items list gives an empty array, so the list simply shows no rows.
		task.fragment.setListAdapter(new DownloadableRowAdapter(this, task.fragment.getActivity(), R.layout.downloadable_row, R.id.txtName, task.fragment.items.toArray(new Downloadable[0])));
		task.progressDialog.cancel();
	}
}
