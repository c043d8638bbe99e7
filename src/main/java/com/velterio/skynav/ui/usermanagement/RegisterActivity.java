/*
 * Shows the registration page in a WebView with JavaScript enabled and a bridge object named
 * "interface". When the page calls userRegistered, the login is saved and the email and password
 * are returned to LoginActivity with RESULT_OK, which then logs in. A cancelable progress dialog
 * covers the page load. RegisterWebViewClient dismisses it when the page finishes, and
 * RegisterCancelListener closes the screen if the user cancels it.
 */
package com.velterio.skynav.ui.usermanagement;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velterio.skynav.Application;
import com.velterio.skynav.CustomTitleActivity;

@SuppressLint("SetJavaScriptEnabled")
public class RegisterActivity extends CustomTitleActivity {
	private WebView webView;
	
	/** Progress dialog box which displays the current progress of the 
	 * operation
	 */
	ProgressDialog progressDialog;

    private final class JSInterface {
        JSInterface() {}
        
        /**
         * The annotation lets page script call this method; it runs on a WebView thread rather
         * than the UI thread, and it returns the values under the keys onActivityResult reads.
         */
        @JavascriptInterface
        public void userRegistered(String email, String password, String uid) {
        	Application.getInstance().saveLoginData(uid, email, password);
        	
        	Intent returnIntent = new Intent();
    		
    		// Pass back the email and password to the previous screen
    		Bundle extras = new Bundle();
    		extras.putString("email", email);
    		extras.putString("password", password);
    		returnIntent.putExtras(extras);
    		RegisterActivity.this.setResult(RESULT_OK, returnIntent);
    		finish();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
 
        // Returning false leaves every menu item to the default handling.
        return false;
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
        webView = new WebView(this);
     
        WebSettings webSettings = webView.getSettings();
     
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        // Page scripts reach the bridge as the global "interface", for example
        // interface.userRegistered(email, password, uid).
        webView.addJavascriptInterface(new JSInterface(), "interface");
        
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        webView.setWebViewClient(new RegisterWebViewClient(this));
        
        // The dialog is shown before loadUrl so it covers the whole load; because it is
        // cancelable, cancelling it makes RegisterCancelListener end the activity.
        progressDialog = ProgressDialog.show(RegisterActivity.this, "Please wait...",
    		    "Contacting server...", true,
    		    true, new RegisterCancelListener(this));
		
		webView.loadUrl("https://www.registration.example/register.aspx");
		setContentView(webView);
	}
}
