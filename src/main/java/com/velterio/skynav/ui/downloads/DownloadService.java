/*
 * Foreground Android service that owns the download queue and the shared progress notification. On
 * the first start with an intent, onStartCommand takes the selectedIds extra and starts one worker
 * thread running DownloadQueueWorker; every start ensures the notification channel and goes
 * foreground. Download runnables call reportProgress and reportFinished. The static running flag,
 * cleared by onDestroy or stopService, is what they poll to stop, and the static instance gives
 * other code the live service.
 */
package com.velterio.skynav.ui.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velterio.skynav.R;
import com.velterio.skynav.webservices.DownloadableFile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DownloadService extends Service {
    private final int threadCount = 3;
    /**
     * Id of the overall progress notification, reused for notify, startForeground and both cancels
     * so each update replaces the same notification.
     */
    private final int notificationId = 17;
    private final int requestCode = 23;
    /**
     * volatile so a change made on one thread is seen by download threads polling
     * isServiceRunning.
     */
    static volatile boolean running = false;
    private static DownloadService instance;

    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    /**
     * Read from the starting intent's selectedIds extra; getIntegerArrayListExtra gives null when
     * the extra is absent.
     */
    List<Integer> selectedIds = null;
    /**
     * Files not yet started, and files in progress; reportFinished adds both sizes to log what
     * remains.
     */
    Queue<DownloadableFile> pendingQueue = new LinkedList<DownloadableFile>();
    List<DownloadableFile> activeDownloads = new ArrayList<DownloadableFile>();
    /**
     * Total bytes of the batch and the divisor of the percentage in reportProgress, so it must be
     * nonzero before the first report.
     */
    long totalBytes = 0;
    private long downloadedBytes = 0;
    Handler handler = new Handler();

    /**
     * One worker thread per service instance, started from onStartCommand only while running is
     * false.
     */
    private Thread thread = new Thread(new DownloadQueueWorker(this));

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            // Return this instance so clients can call public methods
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
        instance = null;

        // remove the notification
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @Override
    public boolean stopService(Intent i) {
        running = false;
        instance = null;

        // make sure notification is canceled
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        return super.stopService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every start command, so getService returns this instance from then until
        // onDestroy or stopService clears it.
        instance = this;

        // Notification channels exist only from API 26, and the channel must exist before the first
        // notification below is posted. The channel id must match the one every download
        // notification builds with. Creating a channel that already exists leaves it in place.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String CHANNEL_ID = "naviator_notification_channel";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Naviator Downloads",importance);
            notificationChannel.setDescription("Naviator Download Notifications");
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }

        // A null intent, as on a sticky restart, skips starting the worker but still posts the
        // notification and goes foreground.
        if (intent != null) {
            if (!running) {
                selectedIds = intent.getIntegerArrayListExtra("selectedIds");

                running = true;
                thread.start();
            }
        }

        // The same 0% notification is posted and then passed to startForeground under the same id.
        Notification n = buildProgressNotification(0);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, n);

        startForeground(notificationId, n);

        return START_STICKY;
    }

    final Notification buildProgressNotification(int downloadedPercent) {
        // build the progress notification
        PendingIntent emptyIntent = PendingIntent.getActivity(DownloadService.this, 0, new Intent(DownloadService.this, UpdateNotificationActivity.class), 0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        // Tapping opens UpdateNotificationActivity; setOnlyAlertOnce keeps the frequent progress
        // updates from alerting again.
        return new NotificationCompat.Builder(DownloadService.this, "naviator_notification_channel")
                .setLargeIcon(icon)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("Naviator: Downloading Updates")
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Naviator")
                .setContentText("Updates are downloading")
                .setProgress(100, downloadedPercent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(emptyIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
    }

    /** method for clients */
    public static boolean isServiceRunning() {
        return running;
    }

    public static DownloadService getService() {
        return instance;
    }

    public void reportFinished(DownloadableFile f) {
        Log.i("SkyNav", "Removing " + f.Filename + " from the active download list.");
        // Removal matches by equals on DownloadableFile. The count logged afterwards covers both
        // active and still-queued files.
        activeDownloads.remove(f);

        int remainingDownloads = activeDownloads.size() + pendingQueue.size();

        Log.i("SkyNav", "Remaining downloads: " + remainingDownloads);

        // The completion notifier is posted to the handler created with the service rather than
        // run on the calling download thread.
        handler.post(new DownloadCompletionNotifier(this));
    }

    public void reportProgress(int bytesDownloaded) {
        // bytesDownloaded is a delta added to the running total. With totalBytes 50,000,000 and
        // 12,500,000 bytes reported so far, 12.5e6 / 50e6 × 100 gives 25 percent.
        downloadedBytes += bytesDownloaded;

        int percentDownloaded = (int)(((float)downloadedBytes / (float)totalBytes) * 100);
        Notification n = buildProgressNotification(percentDownloaded);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, n);
    }

    public Handler getHandler() {
        return handler;
    }

}
