/*
 * A preference screen loaded from map_settings that also shows, as each HUD corner item's summary,
 * the label chosen for it. updateSummaries maps each stored value to its label by finding the
 * value's position in hudItemValues and taking the same position in hudItems. The screen registers
 * for preference changes in onResume and unregisters in onPause, so summaries are refreshed on any
 * change only while the screen is in the foreground.
 */
package com.velterio.skynav.ui.map;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.velterio.skynav.CustomTitlePreferenceActivity;
import com.velterio.skynav.R;

public class MapPreferencesActivity extends CustomTitlePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Linear search giving the first position holding search, or -1 when no entry matches.
	 */
	private int indexOf(int[] array, int search)
	{
		for(int i = 0; i < array.length; i++)
			if(array[i] == search) return i;
		
		return -1;
	}
	
	private void updateSummaries()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Preference itemTL = (Preference)findPreference("tlItem");
		Preference itemTR = (Preference)findPreference("trItem");
		Preference itemBL = (Preference)findPreference("blItem");
		Preference itemBR = (Preference)findPreference("brItem");
		// hudItems and hudItemValues are parallel arrays: position i of one labels position i of
		// the other.
		String[] items = getResources().getStringArray(R.array.hudItems);
		int[] values = getResources().getIntArray(R.array.hudItemValues);
		// Defaults are entries of hudItemValues, not positions in the array, and match HUDRenderer.
		int tl = prefs.getInt("tlItem", 11);
		int tr = prefs.getInt("trItem", 12);
		int bl = prefs.getInt("blItem", 2);
		int br = prefs.getInt("brItem", 8);
		
		// With nothing stored, tl is 11; if 11 sits at position 4 of hudItemValues, the top-left
		// summary becomes the label at position 4 of hudItems.
		itemTL.setSummary(items[indexOf(values, tl)]);
		itemTR.setSummary(items[indexOf(values, tr)]);
		itemBL.setSummary(items[indexOf(values, bl)]);
		itemBR.setSummary(items[indexOf(values, br)]);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.map_settings);
		// A cache color hint of 0 is transparent, which turns off the solid-color cache the list
		// uses while scrolling.
		getListView().setCacheColorHint(0);
		
		Preference clearCache = (Preference)findPreference("clearCache");
		clearCache.setOnPreferenceClickListener(new ClearMapCachePreferenceListener(this));
		
		updateSummaries();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// All four summaries are recomputed whatever key changed.
		updateSummaries();
	}
}
