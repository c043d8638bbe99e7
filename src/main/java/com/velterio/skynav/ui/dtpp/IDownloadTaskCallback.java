/*
 * Receives the local file paths gathered once a download task finishes.
 */
package com.velterio.skynav.ui.dtpp;

import java.util.List;

public interface IDownloadTaskCallback {

	public void onDownloadComplete(List<String> paths);
}
