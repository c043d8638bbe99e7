package com.velterio.skynav.ui.map;

import android.os.Bundle;

import com.velterio.skynav.CustomTitlePreferenceActivity;
import com.velterio.skynav.R;

public class LayerPreferencesActivity extends CustomTitlePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the screen from the layer_prefs XML; the values are stored in the default shared
        // preferences.
        addPreferencesFromResource(R.xml.layer_prefs);

        // Transparent cache color hint so the list draws over the background
        getListView().setCacheColorHint(0);
    }
}
