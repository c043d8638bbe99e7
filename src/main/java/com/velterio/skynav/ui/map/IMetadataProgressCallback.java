/*
 * Callbacks that report a progress maximum, the current progress, a name and an error message.
 */
package com.velterio.skynav.ui.map;

public interface IMetadataProgressCallback {
	public void onSetProgressMax(int max);
	public void onProgressChanged(int progress);
	public void onSetName(String name);
	
	public void onError(String error);
}
