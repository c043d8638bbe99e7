package com.velterio.skynav.ui.routes;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.BluetoothDeviceListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Exports GPX route data to a Bluetooth device.
 */
public class GRTExport extends Activity {
    // Debugging
    private static final String TAG = "SkyNav";
    /**
     * When true, lifecycle and result steps are logged.
     */
    private static final boolean D = true;
    private static final boolean RETRY_ON_CONNECTION_ERROR = true;

    // Request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * The request codes tell the two onActivityResult replies apart.
     */
    private static final int REQUEST_ENABLE_BT = 3;

    // Member fields
    private BluetoothAdapter mBluetoothAdapter = null;
    private String gpxData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the GPX data we wish to export
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry the route as a "gpx" string extra.
        gpxData = extras.getString("gpx");

        // Get the local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Calling finish() from onCreate skips onStart, so onStart never sees a null adapter.
            finish();
        }
        else {
            // Set the label
            TextView text = new TextView(this);
            text.setText("Transmitting flight plan data...");
            text.setPadding(20, 0, 20, 20);
            this.setContentView(text);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        // pickBluetoothDevice() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            // If the user turns Bluetooth on, the reply arrives in onActivityResult, which then
            // picks a device.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            pickBluetoothDevice();
        }
    }

    private void pickBluetoothDevice() {
        Intent serverIntent = new Intent(this, BluetoothDeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When BluetoothDeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK)
                    sendGpx(data, RETRY_ON_CONNECTION_ERROR);
                else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, "Canceled.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so pick a device
                    pickBluetoothDevice();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, "Could not enable Bluetooth", Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    private void sendGpx(Intent data, boolean retryOnCommsErrors) {
        // Get the device MAC address
        String address = data.getExtras()
            .getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        // The file write, connect and send block, so they run on a thread of their own; the
        // error toast and finish() are posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Sending GPX data...");
                    Log.i(TAG, gpxData);
                    // The same UTF-8 bytes go to the file and to the socket.
                    byte[] outBuffer = gpxData.getBytes("UTF-8");

                    // Save the GPX file to disk before transmitting it
                    (new File(Environment.getExternalStorageDirectory() + "/Naviator")).mkdirs();
                    // Each export replaces the previous route.gpx in the Naviator folder.
                    File outFile = new File(Environment.getExternalStorageDirectory() + "/Naviator", "route.gpx");
                    if (outFile.exists()) outFile.delete();
                    FileOutputStream test = new FileOutputStream(outFile);
                    test.write(outBuffer);
                    test.close();

                    // Connect to the remote device using the serial port profile
                    BluetoothSocket testSocket = device.createRfcommSocketToServiceRecord(
                            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    // connect() blocks until a link is made or it throws IOException.
                    testSocket.connect();

                    // Send the GPX data
                    OutputStream outputStream = testSocket.getOutputStream();
                    outputStream.write(outBuffer);
                    outputStream.flush();

                    testSocket.close ();
                    Log.i(TAG, "Finished sending GPX data");
                } catch (final IOException ex) {
                    Log.e(TAG, "Error in connectDevice: " + ex.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GRTExport.this, "An error has occurred: " + ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap outside the content bounds closes the activity; every ACTION_DOWN is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = findViewById(android.R.id.content);
            float x = event.getX();
            float y = event.getY();
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop()
                    || y > view.getBottom()) {
                finish();
            }
            return true;
        }

        return super.onTouchEvent(event);
    }
}
