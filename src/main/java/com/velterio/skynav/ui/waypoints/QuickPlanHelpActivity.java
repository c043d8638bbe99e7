/*
 * Shows the routing help page from the app's bundled assets in a WebView built in code and used as
 * the whole content view, with JavaScript off and zoom allowed.
 */
package com.velterio.skynav.ui.waypoints;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velterio.skynav.CustomTitleActivity;

public class QuickPlanHelpActivity extends CustomTitleActivity
{
	private WebView helpView = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        helpView = new WebView(this);
        WebSettings ws = helpView.getSettings();
        ws.setJavaScriptEnabled(false);
        ws.setSupportZoom(true);
        helpView.loadUrl("file:///android_asset/routing_help.htm");

        setContentView(helpView);
    }
}
