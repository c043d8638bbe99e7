/*
 * Dismisses RegisterActivity's progress dialog when a page finishes loading; an exception from
 * dismiss is only printed, so the base callback still runs.
 */
package com.velterio.skynav.ui.usermanagement;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class RegisterWebViewClient extends WebViewClient {
	final RegisterActivity activity;

	RegisterWebViewClient(RegisterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			activity.progressDialog.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.onPageFinished(view, url);
	}
};
