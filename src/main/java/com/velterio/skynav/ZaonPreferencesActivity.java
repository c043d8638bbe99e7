/*
 * Settings screen for a Bluetooth traffic device driven by ZaonManager. The chosen device's
 * address and name are kept in the default preferences under zaonBTAddress and zaonBTName. The
 * "reconnect" preference is enabled, with the device name in its title, only while an address is
 * stored. Device choices come back through onActivityResult, which saves or forgets the device and
 * then resets or shuts down the manager. While the screen is resumed, a status runnable is posted
 * on the handler, and onStop removes it.
 */
package com.velterio.skynav;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.velterio.skynav.traffic.ZaonManager;

public class ZaonPreferencesActivity extends CustomTitlePreferenceActivity {
    /**
     * The handler is created with the activity, so the runnables posted on it run on the UI
     * thread.
     */
    Handler handler = new Handler();
    Runnable statusRefresher = new StatusRefreshRunnable(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SkyNav", "onActivityResult " + resultCode);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) { // Response from the Bluetooth device list
                    String address = data.getExtras().getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    String name = data.getExtras().getString(BluetoothDeviceListActivity.EXTRA_DEVICE_NAME);
                    // commit() writes synchronously, so the new device is saved before the title
                    // changes and the manager reset.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("zaonBTAddress", address)
                            .putString("zaonBTName", name)
                            .commit();

                    findPreference("reconnect").setTitle("Connect to " + name);
                    findPreference("reconnect").setEnabled(true);

                    // The same reset arguments are used after a successful result under request
                    // code 2.
                    ZaonManager.getInstance().reset(this, 6, 2500, false);
                    setStatusMessage();
                }
                else if (resultCode == BluetoothDeviceListActivity.RESULT_FORGET) { // User hit the forget button in the bluetooth device list
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .remove("zaonBTAddress")
                            .remove("zaonBTName")
                            .commit();

                    findPreference("reconnect").setTitle("Connect");
                    findPreference("reconnect").setEnabled(false);

                    // The status summary is not refreshed on this path; it changes only on the
                    // next refresh.
                    ZaonManager.getInstance().shutdown();
                }
                break;
            case 2:
                // Request code 2 reports whether Bluetooth was enabled: success resets the
                // manager, and any other result shows a toast.
                if (resultCode == Activity.RESULT_OK) {
                    ZaonManager.getInstance().reset(this, 6, 2500, false);
                }
                else {
                    Toast.makeText(this, "Could not enable Bluetooth", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.zaon_settings);
        this.getListView().setCacheColorHint(Color.TRANSPARENT);

        // We need to detect when the user requests a Bluetooth device
        findPreference("zaonBTDevice").setOnPreferenceClickListener(
                new BluetoothPreferenceListener(this));

        // Allow the user to reconnect
        Preference reconnectPreference = findPreference("reconnect");
        reconnectPreference.setOnPreferenceClickListener(new ZaonResetClickListener(this));
        String connectText = "Connect";
        // An empty or missing address disables reconnect and keeps the plain "Connect" title; a
        // stored address with no stored name gives "Connect to ".
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("zaonBTAddress", "").equals("")) {
            reconnectPreference.setEnabled(false);
        }
        else {
            String deviceName = PreferenceManager.getDefaultSharedPreferences(this).getString("zaonBTName", "");
            connectText = connectText + " to " + deviceName;
        }
        reconnectPreference.setTitle(connectText);

        setStatusMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing before posting leaves only one pending copy of the runnable after repeated
        // resumes.
        handler.removeCallbacks(statusRefresher);
        handler.post(statusRefresher);
    }

    @Override
    protected void onStop() {
        super.onStop();

        handler.removeCallbacks(statusRefresher);
    }

    protected void setStatusMessage() {
        // The summary shows ZaonManager's connection state only at the moment of the call.
        findPreference("reconnect").setSummary(String.format("Reconnect to the Bluetooth device (STATUS: %s)", ZaonManager.getInstance().isConnected() ? "CONNECTED" : "NOT CONNECTED"));
    }
}
