package com.velterio.skynav;

import android.content.Intent;
import android.util.Log;

import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.alerts.AlertManager;
import com.velterio.skynav.autopilot.AutopilotManager;
import com.velterio.skynav.bluetoothgps.BluetoothGpsManager;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.tfr.TfrUpdateManager;
import com.velterio.skynav.traffic.ZaonManager;
import com.velterio.skynav.ui.downloads.DownloadService;
import com.velterio.skynav.wx.WxUpdateManager;
import com.velterio.skynav.xm.XMManager;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Drops one binding and, when none remain, shuts down the managers, saves the active route and may
 * end the process.
 */
class ResourceReleaser implements Runnable {

    final Application application;

    ResourceReleaser(Application application) {
        this.application = application;
    }

    @Override
    public void run() {
        // If this was the last binding to this process then shut down
        // the managers. Also terminate the process if the download
        // service isn't running.
        application.bindingCount--;
        // Release happens only when the count reaches exactly zero, so only the call that ends the
        // last binding shuts things down.
        if (application.bindingCount == 0) {
            Log.i("refcount", "Releasing Resources");

            // Shutdown Bluetooth
            BluetoothGpsManager.getInstance().shutdown(false);

            // Shutdown the satellite radio data manager
            XMManager.getInstance().destroy();

            // Shutdown the TFR Update Manager
            TfrUpdateManager.getInstance().destroy();

            // Shutdown the WX Update Manager
            WxUpdateManager.getInstance().destroy();

            // Release the database objects
            WxData.getInstance().close();

            // Shutdown the autopilot manager
            AutopilotManager.getInstance().shutdown();

            // Shutdown ZAON data manager
            ZaonManager.getInstance().shutdown();

            // Shutdown the ADS-B data manager
            ADSBDataManager.getInstance().shutdown();

            // Shutdown the audio alert manager
            AlertManager.getInstance().destroy();

            // Stop the sensors and GPS
            application.stopSensorsAndGps();

            // Stop the screen dimming service
            application.stopService(
                    new Intent(application, DimmerService.class));

            // Serialize and save the active route for next time
            try {
                // The route file lives in externalDir; any failure, such as a missing directory or
                // a route that cannot be serialized, is only logged.
                ObjectOutputStream outstream = new ObjectOutputStream(
                        new FileOutputStream(application.externalDir + "/route.obj"));
                outstream.writeObject(application.getActiveRoute());
                outstream.close();
            } catch (Exception e) {
                Log.e("SkyNav", "Error serializing the active route: " + e.getMessage());
            }

            // Terminate if the download service isn't running
            if (!DownloadService.isServiceRunning()) {
                // The route must be written and closed before this, because killing the process
                // ends everything at once; a running download service keeps the process alive.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

}
