/*
 * Robolectric tests of BluetoothDeviceListActivity as the receiver settings screens use it. A
 * settings row starts the picker for a result, the chosen or forgotten device is handed back, and
 * the tests check what the settings screen then stores, shows and connects. openPicker and answer
 * perform the two halves of that round trip, because Robolectric does not deliver activity results
 * by itself. Each test first signs in and sets up MainActivity, which starts the receivers'
 * managers that the settings screens use.
 */
package com.velterio.skynav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.adsb.ADSBDiagnosticsActivity;
import com.velterio.skynav.autopilot.AutopilotManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

/**
 * The Bluetooth device picker that the ADS-B, autopilot and Zaon settings open.
 */
@RunWith(AppTestRunner.class)
public class BluetoothDeviceListTest {

	/**
	 * Builds a device through Robolectric's shadow with the given address and name, as the bonded
	 * set or a found broadcast would hold it.
	 */
	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		Shadows.shadowOf(device).setName(name);
		return device;
	}

	/** Opens the picker from the given settings row as the settings screen asks for it. */
	private static BluetoothDeviceListActivity openPicker(PreferenceActivity settings, String row) {
		TestHost.click(settings, row);
		// Checks that the row asked the picker for a result, then builds the picker from that same
		// intent so it sees whatever extras the settings screen sent.
		ShadowActivity.IntentForResult ask = Shadows.shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(BluetoothDeviceListActivity.class.getName(), ask.intent.getComponent().getClassName());
		return Robolectric.buildActivity(BluetoothDeviceListActivity.class, ask.intent).setup().get();
	}

	/** Hands the picker's answer back to the settings screen that asked. */
	private static void answer(PreferenceActivity settings, Activity picker) {
		// The picker must have finished before its result is handed back. The result goes to the
		// settings screen under the request it made for the picker's class, as onActivityResult
		// would receive it.
		assertTrue(picker.isFinishing());
		ShadowActivity shadow = Shadows.shadowOf(picker);
		Shadows.shadowOf(settings).receiveResult(new Intent(settings, BluetoothDeviceListActivity.class),
				shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void aPairedDeviceIsChosenForEachReceiver() throws Exception {
		TestHost.signedIn(true);
		// The app's first screen starts the receivers' managers
		Robolectric.buildActivity(MainActivity.class).setup();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		// There is exactly one bonded device, so the paired list has one row on every screen.
		Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "Receiver One")));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());

		// Each entry holds a settings screen class, the preference key of its device row, and the
		// preference key where the chosen address is stored.
		Object[][] screens = { { AdsbPreferencesActivity.class, "adsbBTDevice", "adsbBTAddress" },
				{ AutopilotPreferencesActivity.class, "autopilotBTDevice", "autopilotBTAddress" },
				{ ZaonPreferencesActivity.class, "zaonBTDevice", "zaonBTAddress" } };
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			PreferenceActivity settings = Robolectric.buildActivity((Class<PreferenceActivity>) screen[0]).setup().get();
			BluetoothDeviceListActivity picker = openPicker(settings, (String) screen[1]);
			ListView paired = (ListView) picker.findViewById(R.id.paired_devices);
			assertEquals(1, paired.getAdapter().getCount());
			TextView row = (TextView) paired.getAdapter().getView(0, null, paired);
			// Row text is the name, a newline, then the address.
			assertEquals("Receiver One\n00:11:22:33:44:55", row.getText().toString());
			paired.performItemClick(row, 0, 0);
			answer(settings, picker);
			// The same address is checked under each screen's own key, and each screen's reconnect
			// row then names the device.
			assertEquals("00:11:22:33:44:55", prefs.getString((String) screen[2], ""));
			assertEquals("Connect to Receiver One", settings.findPreference("reconnect").getTitle().toString());
		}
	}

	@Test
	public void aDiscoveredDeviceIsChosenAndForgotten() throws Exception {
		TestHost.signedIn(true);
		// The app's first screen starts the receivers' managers
		Robolectric.buildActivity(MainActivity.class).setup();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
		// Autopilot output is switched on before the screen opens; the test ends the choice by
		// checking that the autopilot link is connected.
		prefs.edit().putBoolean("autopilotOutput", true).commit();
		AutopilotPreferencesActivity settings = Robolectric.buildActivity(AutopilotPreferencesActivity.class).setup().get();

		BluetoothDeviceListActivity picker = openPicker(settings, "autopilotBTDevice");
		ListView paired = (ListView) picker.findViewById(R.id.paired_devices);
		// With no bonded devices, the paired list holds one placeholder item, "None Paired",
		// rather than being empty.
		assertEquals("None Paired", paired.getAdapter().getItem(0));
		picker.findViewById(R.id.button_scan).performClick();
		assertEquals("Scanning...", ((TextView) picker.findViewById(R.id.lblTitle)).getText().toString());
		assertTrue(adapter.isDiscovering());
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Autopilot Link"));
		// The found broadcast adds the device to the discovered list, and the discovery-finished
		// broadcast ends the scan. The list is read only after TestHost.settle has run.
		picker.sendBroadcast(found);
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		TestHost.settle(100);
		ListView discovered = (ListView) picker.findViewById(R.id.new_devices);
		assertEquals(1, discovered.getAdapter().getCount());
		TextView row = (TextView) discovered.getAdapter().getView(0, null, discovered);
		discovered.performItemClick(row, 0, 0);
		// Choosing a discovered device stops discovery on the adapter.
		assertFalse(adapter.isDiscovering());
		answer(settings, picker);
		assertEquals("66:77:88:99:AA:BB", prefs.getString("autopilotBTAddress", ""));
		// Unlike the paired case, the device name is also checked, under autopilotBTName.
		assertEquals("Autopilot Link", prefs.getString("autopilotBTName", ""));
		assertTrue(AutopilotManager.getInstance().isConnected());

		// Forget: the device is dropped and the autopilot link closed
		picker = openPicker(settings, "autopilotBTDevice");
		// Forget finishes the picker with RESULT_FORGET instead of a device. On receiving it, the
		// settings screen removes the address, disables reconnect and closes the autopilot link.
		picker.findViewById(R.id.button_forget).performClick();
		assertEquals(BluetoothDeviceListActivity.RESULT_FORGET, Shadows.shadowOf(picker).getResultCode());
		answer(settings, picker);
		assertFalse(prefs.contains("autopilotBTAddress"));
		assertFalse(settings.findPreference("reconnect").isEnabled());
		assertFalse(AutopilotManager.getInstance().isConnected());
	}

	@Test
	public void receiverScreensConnectAndReport() throws Exception {
		Application app = TestHost.signedIn(true);
		// The app's first screen starts the receivers' managers
		Robolectric.buildActivity(MainActivity.class).setup();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		// ADS-B over the current Wi-Fi network when no Bluetooth receiver is chosen
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		Shadows.shadowOf(wifi).setSSID("Hangar Receiver");
		Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		AdsbPreferencesActivity adsb = Robolectric.buildActivity(AdsbPreferencesActivity.class).setup().get();
		// The reconnect row's summary reports the link status and is updated after the click.
		assertEquals("Reconnect to the ADS-B receiver (STATUS: NOT CONNECTED)", adsb.findPreference("reconnect").getSummary().toString());
		TestHost.click(adsb, "reconnect");
		assertEquals("hangar receiver", prefs.getString("adsbSSID", ""));
		assertEquals("Reconnect to the ADS-B receiver (STATUS: CONNECTED)", adsb.findPreference("reconnect").getSummary().toString());
		TestHost.click(adsb, "diagnostics");
		// The diagnostics row starts ADSBDiagnosticsActivity.
		assertEquals(ADSBDiagnosticsActivity.class.getName(), TestHost.nextStarted(adsb));

		// Autopilot output turns Bluetooth on
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts off, so the autopilot screen's reconnect row is disabled.
		Shadows.shadowOf(adapter).setEnabled(false);
		AutopilotPreferencesActivity autopilot = Robolectric.buildActivity(AutopilotPreferencesActivity.class).setup().get();
		assertFalse(autopilot.findPreference("reconnect").isEnabled());
		// Turning output on stores the preference, enables the adapter and shows a toast saying
		// Bluetooth is being enabled.
		TestHost.click(autopilot, "autopilotOutput");
		assertTrue(prefs.getBoolean("autopilotOutput", false));
		assertTrue(adapter.isEnabled());
		assertEquals("Enabling Bluetooth...", ShadowToast.getTextOfLatestToast());
	}
}
