/*
 * Robolectric shadow for SearchManager that answers getSearchableInfo from the manifest's
 * meta-data. The activity's own searchable config is used if it has one; otherwise the
 * default_searchable name from the activity, or else from its application, is resolved to an
 * activity and looked up the same way, so a chain of defaults is followed until one has a config.
 */
package com.velterio.skynav;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The host's search service, which Robolectric leaves out: the activity that searches for a screen
 * is read from the manifest as the system reads it (the screen's own searchable config, else the
 * default_searchable the screen or its application names).
 */
@Implements(SearchManager.class)
public class ShadowSearchables extends ShadowSearchManager {

	private static final String DEFAULT = "android.app.default_searchable";

	@Implementation
	@Override
	protected SearchableInfo getSearchableInfo(ComponentName screen) {
		try {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(screen,
					PackageManager.GET_META_DATA);
			SearchableInfo own = SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(), info, 0);
			// The activity's meta-data is used only when it holds the default_searchable key
			// itself; in every other case the application's meta-data is consulted.
			Bundle named = info.metaData != null && info.metaData.containsKey(DEFAULT)
					? info.metaData : info.applicationInfo.metaData;
			String other = named == null ? null : named.getString(DEFAULT);
			// Returns the activity's own config, or null when it has none and no default is named.
			if (own != null || other == null) {
				return own;
			}
			String pkg = screen.getPackageName();
			// A name with a leading dot is relative to the package, so ".Search" in package p
			// becomes "p.Search"; the recursive call then applies the same rules to that activity.
			return getSearchableInfo(new ComponentName(pkg, other.startsWith(".") ? pkg + other : other));
		} catch (PackageManager.NameNotFoundException e) {
			// A component the package manager does not know has no searchable info.
			return null;
		}
	}
}
