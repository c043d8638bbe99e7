/*
 * Chrome client for the flight-plan WebView that holds its activity and passes JavaScript alerts
 * straight on to the default WebChromeClient handling.
 */
package com.velterio.skynav.ui.lmfss;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AfssChromeClient extends WebChromeClient {
	final WebActivity activity;
	
	AfssChromeClient(WebActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}
}
