/*
 * Base activity for the custom title bar. onCreate requests the window feature before
 * super.onCreate and before any subclass sets content. onPostCreate runs after the subclass has
 * set its content, and only then fills in the title. setTitle is overridden so later title changes
 * reach the custom bar too. The static pair holds the logic so the other bases, with different
 * superclasses, repeat the same call order.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * An activity with the app's own title bar (layout window_title) before Honeycomb, and the
 * platform's title after. The static helpers serve the other CustomTitle bases.
 */
public class CustomTitleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestCustomTitle(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		showCustomTitle(this, getTitle());
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		showCustomTitle(this, title);
	}

	/**
	 * Asks for the custom title; must come before any content is set.
	 */
	static void requestCustomTitle(Activity activity) {
		if (!Utility.isHoneycomb()) {
			activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	}

	/**
	 * Fills the custom title; valid once the content is set.
	 */
	static void showCustomTitle(Activity activity, CharSequence title) {
		if (!Utility.isHoneycomb()) {
			// Installs window_title as the title layout on every call, then looks up its title
			// view; if the lookup returns null, the text is skipped.
			activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
			TextView textTitle = (TextView) activity.findViewById(R.id.title);
			if (textTitle != null) {
				textTitle.setText(title);
			}
		}
	}
}
