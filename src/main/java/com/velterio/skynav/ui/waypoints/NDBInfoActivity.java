/*
 * Hosts the NDB info fragment declared in its layout and gives it the launching intent. The
 * fragment's onActivityCreated runs after this onCreate returns, so the intent is already set when
 * the fragment reads it.
 */
package com.velterio.skynav.ui.waypoints;

import android.os.Bundle;

import com.velterio.skynav.CustomTitleFragmentActivity;
import com.velterio.skynav.R;

public class NDBInfoActivity extends CustomTitleFragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ndb_info_activity);
        ((NDBInfoFragment)getFragmentManager().findFragmentById(R.id.ndbInfoFragment)).intent = getIntent();
    }
}
