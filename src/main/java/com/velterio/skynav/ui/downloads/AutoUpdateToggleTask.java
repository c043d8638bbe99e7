/*
 * Saves one product's auto-update setting through DownloadComponent off the UI thread, then keeps
 * the fragment's autoUpdateItems list in step. Turning the setting off also deletes the product's
 * installed files.
 */
package com.velterio.skynav.ui.downloads;

import android.util.Log;

import com.velterio.skynav.DownloadComponent;
import com.velterio.skynav.webservices.Downloadable;

class AutoUpdateToggleTask implements Runnable
{
	final ProductListFragment fragment;
	final Downloadable downloadable;
	final boolean autoUpdate;
	
	AutoUpdateToggleTask(ProductListFragment fragment, Downloadable downloadable, boolean autoUpdate) {
		this.fragment = fragment;
		this.downloadable = downloadable;
		this.autoUpdate = autoUpdate;
	}
	
	public void run()
	{
		try {
			DownloadComponent comp = new DownloadComponent();
			comp.setAutoUpdate(downloadable.DownloadableID, autoUpdate);
			
			// The list is changed only when its membership differs: an item is never added twice,
			// and files are deleted only when a listed item is removed. If setAutoUpdate throws,
			// the list is left as it was and the error is only logged.
			if(autoUpdate && fragment.autoUpdateItems.contains(downloadable) == false)
				fragment.autoUpdateItems.add(downloadable);				
			else if(!autoUpdate && fragment.autoUpdateItems.contains(downloadable)) {
				fragment.autoUpdateItems.remove(downloadable);
				fragment.deleteFiles(downloadable);
			}
		} 
		catch(Exception ex) {
			Log.e("SkyNav", ex.toString());
		}		
	}
}
