/*
 * Background loop that keeps the map HUD's connection and data-age indicators current until the
 * map fragment sets stopTimestampThread. With an ADS-B receiver connected, it reports heartbeat
 * freshness, uplink health and the regional NEXRAD time. Otherwise, when the network is up, it
 * reports the latest radar and satellite image times from the weather component. It also reports
 * the traffic receiver's link state. It polls every 5 seconds with ADS-B and every 30 seconds
 * without.
 */
package com.velterio.skynav.ui.map;

import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.WxComponent;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.traffic.ZaonManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

class TimestampUpdateTask implements Runnable {

    final MapFragment mapFragment;

    TimestampUpdateTask(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void run() {

        // A single weather component is reused for every pass of the loop.
        WxComponent wxComponent = new WxComponent();

        // The stop flag is checked only between passes, so stopping can take up to one full wait
        // unless the thread is interrupted.
        while(!mapFragment.stopTimestampThread) {
            // It stays false if the connection check throws, so a failed pass waits the longer 30
            // seconds.
            boolean isAdsbConnected = false;
            try {
                isAdsbConnected = ADSBDataManager.getInstance().isConnected();
                mapFragment.hudView.setAdsbConnected(isAdsbConnected);
                mapFragment.hudView.setAutopilotEnabled(ADSBDataManager.getInstance().isAutopilotEnabled());
                if(isAdsbConnected) {

                    DateTime lastHeartbeat = ADSBDataManager.getInstance().getHeartbeatTimestamp();
                    // With no heartbeat yet, the maximum value makes the status below false.
                    int secondsSinceHeartbeat = Integer.MAX_VALUE;
                    if(lastHeartbeat != null) {
                        Seconds seconds = Seconds.secondsBetween(lastHeartbeat, new DateTime(DateTimeZone.UTC));
                        secondsSinceHeartbeat = seconds.getSeconds();
                    }

                    // Example: a heartbeat 3 seconds old gives true, while one 5 or more seconds
                    // old gives false.
                    mapFragment.hudView.setAdsbHeartbeatStatus(secondsSinceHeartbeat < 5);

                    DateTime lastUplinkMessage = ADSBDataManager.getInstance().getLastUplinkMessageTimestamp();
                    if(lastUplinkMessage != null) {
                        // Whole minutes are counted, so a message 2 minutes 59 seconds old counts
                        // as 2 and still passes the 2-minute limit.
                        Minutes minutesSinceLastUplinkMessage = Minutes.minutesBetween(lastUplinkMessage, new DateTime(DateTimeZone.UTC));
                        // A healthy uplink needs both a recent message and a rate of at most 30.
                        mapFragment.hudView.setAdsbUplinkStatus(minutesSinceLastUplinkMessage.getMinutes() <= 2
                                && ADSBDataManager.getInstance().getUplinkRate() <= 30.0f);
                    }
                    else
                        mapFragment.hudView.setAdsbUplinkStatus(false);

                    // With ADS-B connected, radar time comes only from the receiver's regional
                    // NEXRAD, and satellite time is not updated.
                    DateTime localNexradTimestamp = ADSBDataManager.getInstance().getRegionalNexradTimestamp();
                    if(mapFragment.hudView != null)
                        mapFragment.hudView.setRadarTimestamp(localNexradTimestamp);
                }
                else if(Application.getInstance().isNetworkConnected()){

                    // Null timestamps are skipped, so the HUD keeps its previous value when the
                    // query returns nothing.
                    DateTime latestRadarTimestamp = wxComponent.getRadarTimestamp();
                    if (latestRadarTimestamp != null && mapFragment.hudView != null)
                        mapFragment.hudView.setRadarTimestamp(latestRadarTimestamp);

                    DateTime latestSatelliteTimestamp = wxComponent.getSatelliteTimestamp();
                    if(latestSatelliteTimestamp != null && mapFragment.hudView != null)
                        mapFragment.hudView.setSatelliteTimestamp(latestSatelliteTimestamp);
                }

                if(ZaonManager.getInstance().isConnected()) {
                    mapFragment.hudView.setXrxConnected(true);
                    // The heartbeat state is set only while connected; when disconnected, only the
                    // connected flag is cleared.
                    mapFragment.hudView.setXrxHeartbeatStatus(ZaonManager.getInstance().isReceivingData());
                }
                else {
                    mapFragment.hudView.setXrxConnected(false);
                }
            }
            catch (Exception e) {
                // Any failure is logged and the loop continues with the next pass.
                Log.e("SkyNav", "Error updating timestamps: " + e.toString());
            }

            // Wait 5 seconds while ADS-B is connected, otherwise 30; stop if interrupted
            synchronized (Thread.currentThread()) {
                try {
                    // An interrupt during the wait leaves the loop and ends the task.
                    Thread.currentThread().wait(isAdsbConnected ? 5000L : 30000L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
