/*
 * Builds the weather settings screen from the wx_settings XML and attaches click listeners to its
 * two "update now" entries, one for TFRs and one for weather.
 */
package com.velterio.skynav;

import android.os.Bundle;
import android.preference.Preference;

public class WxPreferencesActivity extends CustomTitlePreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.wx_settings);

        // A zero cache colour hint is transparent, which keeps the list from painting a solid
        // background behind rows while scrolling.
        getListView().setCacheColorHint(0);

        Preference updateTfrNow = (Preference)findPreference("updateTfrsNow");
        updateTfrNow.setOnPreferenceClickListener(new WxTfrUpdateClickListener(this));

        Preference updateWeatherNow = (Preference)findPreference("updateWxNow");
        updateWeatherNow.setOnPreferenceClickListener(new WxWeatherUpdateClickListener(this));
    }
}
