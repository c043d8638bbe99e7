/*
 * Dialog showing the bundled routing help page in the WebView from its layout, with JavaScript
 * disabled and zoom enabled. Its OK button uses the Typefaces.getFontAwesome typeface and is wired
 * to a QuickPlanHelpDismissListener.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velterio.skynav.R;
import com.velterio.skynav.Typefaces;

public class QuickPlanHelpDialogFragment extends DialogFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The style has to be applied before the dialog is created, so it is set here rather than
		// in onCreateView.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Naviator_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		// The cast requires the layout's root to be a RelativeLayout. The view is inflated with no
		// parent because the DialogFragment attaches the returned view itself.
		RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_quick_plan_help, null);
				
		WebView help = (WebView) dialogView.findViewById(R.id.webView);
		
        WebSettings ws = help.getSettings();
        ws.setJavaScriptEnabled(false);
        ws.setSupportZoom(true);
        help.loadUrl("file:///android_asset/routing_help.htm");
        
        Button ok = (Button) dialogView.findViewById(R.id.btnOK);
        ok.setTypeface(Typefaces.getFontAwesome(this.getActivity()));
        ok.setOnClickListener(new QuickPlanHelpDismissListener(this));

        return dialogView;
	}
}
