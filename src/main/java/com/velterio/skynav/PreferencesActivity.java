/*
 * Shows the settings screen to logged-in users and fills in the entries that depend on run-time
 * state. These are the app version, the FSX connection status with this device's IPv4 address, and
 * whether the altimeter setting can be used. A running download service holds setup back behind a
 * cancel-update dialog. Users who are not logged in are sent back by finishing the activity at
 * once.
 */
package com.velterio.skynav;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.velterio.skynav.ui.downloads.DownloadService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class PreferencesActivity extends CustomTitlePreferenceActivity {

	/**
	 * Returns the first non-loopback address whose text form is IPv4, scanning interfaces in the
	 * order they are reported. Any failure, or no match, gives "unavailable".
	 */
	final String getLocalIpAddress() {
		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (final NetworkInterface intf : interfaces) {
				final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (final InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						final String sAddr = addr.getHostAddress().toUpperCase();
						final boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4) {
							return sAddr;
						}
					}
				}
			}
		} catch (final Exception e) {
			// Ignore
		}

		return "unavailable";
	}

	final void setupPreferences() {
		// Stays "?" when the package lookup fails, so the title still reads sensibly.
		String version = "?";
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (final Exception e) {
			// Ignore
		}

		final Preference chartUpdate = findPreference("version");
		chartUpdate.setTitle("Naviator Version " + version);
		chartUpdate.setOnPreferenceClickListener(new PlayStoreClickListener(this));

		// Show current FSX connection status and allow toggle
		final Preference fsxConnector = findPreference("fsxConnector");
		// The IP address is looked up only in the disconnected case.
		final String summary = (FsxConnector.getInstance().isConnected() ? "Tap to disconnect from FSX" : "Tap to connect to FSX (IP address " + this.getLocalIpAddress() + ")");
		fsxConnector.setSummary(summary);
		fsxConnector.setOnPreferenceClickListener(new FsxConnectToggleListener(this, fsxConnector));
		
		// Set up pressure alt. value
		if (!Utility.isBarometerAvailable(this) && Float.isNaN(Application.getInstance().getPressureAltitude())) {
			final Preference qnh = findPreference("prefQNH");
			qnh.setEnabled(false);
			qnh.setSummary("Pressure altitude not available");
		} else {
			final Preference qnh = findPreference("prefQNH");
			qnh.setOnPreferenceClickListener(new AltimeterPreferenceClickListener(this));
		}
		
		final CheckBoxPreference flightTracking = (CheckBoxPreference) findPreference("flightTracking");
		flightTracking.setOnPreferenceChangeListener(new FlightTrackingChangeListener(this, flightTracking));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Settings are only available to a logged-in user
		if (!Application.getInstance().isLoggedIn()) {
			// The return is needed because finish does not end onCreate, so without it the rest of
			// the setup would still run.
			finish();
			return;
		}
		
		this.addPreferencesFromResource(R.xml.settings);
		getListView().setCacheColorHint(0);

		// If an update is running, let the user decide whether to cancel it first
		if (DownloadService.getService() != null && DownloadService.isServiceRunning()) {
			Utility.showCancelUpdateDialog(this, new PreferencesCancelUpdateListener(this));
		} else {
			setupPreferences();
		}
	}

}
