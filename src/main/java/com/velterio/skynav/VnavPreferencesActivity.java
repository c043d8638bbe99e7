/*
 * Activity that shows the vnav_activity layout once its parent class's onCreate has run.
 */
package com.velterio.skynav;

import android.os.Bundle;

public class VnavPreferencesActivity extends CustomTitleFragmentActivity {

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.vnav_activity);
    }
}
