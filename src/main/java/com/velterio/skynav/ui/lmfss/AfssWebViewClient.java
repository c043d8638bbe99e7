/*
 * WebView client that dismisses the activity's loading dialog once a page finishes loading, and
 * otherwise keeps default navigation.
 */
package com.velterio.skynav.ui.lmfss;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class AfssWebViewClient extends WebViewClient {
	final WebActivity activity;
	
	AfssWebViewClient(WebActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// The dialog may already be gone, for example after an earlier page finished or the user
		// cancelled it.
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.dismiss();
		}
		super.onPageFinished(view, url);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
	}
}
