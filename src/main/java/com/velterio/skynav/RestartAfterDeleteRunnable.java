/*
 * Ends the reset on the UI thread and restarts the app. It dismisses the progress dialog,
 * schedules MainActivity through AlarmManager 50 ms ahead, sets result 54, finishes the activity
 * and kills the process.
 */
package com.velterio.skynav;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class RestartAfterDeleteRunnable implements Runnable {

    final DeleteFilesRunnable task;

    RestartAfterDeleteRunnable(DeleteFilesRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PendingIntent intent = PendingIntent.getActivity(Application.getInstance().getBaseContext(), 0,
                new Intent(task.parent.parent.activity, MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) task.parent.parent.activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm must be set before killProcess, because the system alarm outlives the process
        // and relaunches MainActivity. FLAG_CANCEL_CURRENT replaces any earlier matching pending
        // intent.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 50, intent);

        task.parent.parent.activity.setResult(54);
        task.parent.parent.activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
