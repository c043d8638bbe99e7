/*
 * Keeps a singleton queue of alerts drawn in a system overlay window, which is used only when
 * overlay drawing is permitted. addAlert records an alert and posts its display and a notification
 * sound to the overlay's message queue. showAlert inflates the view once, swaps it into the
 * overlay and fades it in, after which a ticker refreshes the age label every 500 ms. dismissAlert
 * fades the view out and hands off to a runnable that drops the alert and shows the newest live
 * one. Alert carries the per-alert state these runnables share.
 */
package com.velterio.skynav.alerts;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlertManager {
    /**
     * Alerts not yet cleaned up; the newest sits at the end and is the one shown next after a
     * dismissal.
     */
    List<Alert> alerts = new ArrayList<>();
    /**
     * The alert whose view is in the overlay, or null; its ticker is cancelled before another
     * alert replaces it.
     */
    Alert currentAlert = null;
    FrameLayout overlayView;

    final WindowManager.LayoutParams createLayoutParams() {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // versions use TYPE_PHONE.
        final int layoutType =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_PHONE;

        // Build the new window
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // With bottom gravity, y lifts the window 300 px above the bottom edge; the not-focusable
        // flag leaves key input with the app underneath.
        params.y = 300;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Without overlay permission no window is made and overlayView stays null, so addAlert only
     * records alerts.
     */
    private AlertManager() {
        if (Utility.canDrawOverlayViews(Application.getInstance().getApplicationContext())) {
            WindowManager wm = (WindowManager) Application.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            overlayView = new FrameLayout(Application.getInstance().getApplicationContext());
            wm.addView(overlayView, createLayoutParams());
        }
    }

    /**
     * Reached on the overlay's thread through AlertShower or AlertDismisser; returns early without
     * overlay permission.
     */
    final synchronized void showAlert(Alert alert) {
        final Context context = Application.getInstance().getApplicationContext();
        if (!Utility.canDrawOverlayViews(context)) return;

        // Inflate the alert view only once
        if (alert.view == null) {
            // Built once and kept on the alert, so an alert shown again after another is dismissed
            // reuses its text and click listeners.
            View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.alert, null);
            ((TextView) view.findViewById(R.id.lblTitle)).setText(alert.getTitle());
            ((TextView) view.findViewById(R.id.lblMessage)).setText(alert.getMessage());
            View btnCancel = view.findViewById(R.id.btnCancel);
            view.findViewById(R.id.lblTitle).setSelected(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                view.setElevation(8.0f);
            view.setOnClickListener(new DismissClickListener(this, alert));
            btnCancel.setOnClickListener(new CancelClickListener(this, alert));
            alert.view = view;
        }

        ((TextView) alert.view.findViewById(R.id.lblAge)).setText(String.format(Locale.US, "%d min",
                (int) (System.currentTimeMillis() - alert.createdAt) * -1 / 60000));

        // Stops the previous alert's ticker so only the alert in the overlay keeps refreshing.
        if (currentAlert != null)
            currentAlert.view.removeCallbacks(currentAlert.ticker);

        overlayView.removeAllViews();
        overlayView.addView(alert.view);
        currentAlert = alert;

        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        alert.view.startAnimation(fadeIn);
        // The layout step and ticker start wait for the fade-in's duration so they begin after it
        // has played.
        overlayView.postDelayed(new AlertLayoutRunnable(this, alert), fadeIn.getDuration());
    }

    private static AlertManager instance = null;

    /**
     * The alert is queued even without permission, so the caller still gets an object to attach
     * listeners to. Showing and the sound are posted to the overlay view, so they run later on its
     * UI thread.
     */
    public synchronized Alert addAlert(String title, String message) {
        final Context context = Application.getInstance().getApplicationContext();
        final Alert newAlert = new Alert(title, message);
        alerts.add(newAlert);

        if (!Utility.canDrawOverlayViews(context)) return newAlert;

        if (overlayView != null) {
            overlayView.post(new AlertShower(this, newAlert));
            overlayView.post(new RingtonePlayer(this, context));
        }
        return newAlert;
    }

    /**
     * Expiry is set after the show is posted; e.g. millisToLive 60000 makes isExpired true a
     * minute later, and the ticker then fires onExpire and dismisses it.
     */
    public synchronized Alert addAlert(String title, String message, long millisToLive) {
        Alert newAlert = addAlert(title, message);
        newAlert.expiresAt = System.currentTimeMillis() + millisToLive;
        return newAlert;
    }

    /**
     * Clears the queue, removes the overlay window and nulls the singleton, so the next
     * getInstance builds a new manager and window.
     */
    public void destroy() {
        alerts.clear();

        if (Utility.canDrawOverlayViews(Application.getInstance().getApplicationContext())) {
            WindowManager wm = (WindowManager) Application.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (overlayView != null)
                wm.removeView(overlayView);
        }

        instance = null;
    }

    public static AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    /**
     * The dismissing flag makes repeat taps or ticks a no-op; result goes to AlertDismisser as its
     * animate flag, which decides whether onDismiss fires.
     */
    public synchronized void dismissAlert(Alert currentAlert, boolean result) {
        if (currentAlert.dismissing)
            return;

        currentAlert.view.setClickable(false);
        currentAlert.dismissing = true;

        if (!Utility.canDrawOverlayViews(Application.getInstance().getApplicationContext())) return;

        Animation fadeOut = AnimationUtils.loadAnimation(Application.getInstance().getApplicationContext(), R.anim.fade_out);
        currentAlert.view.startAnimation(fadeOut);
        // AlertDismisser waits for the fade-out duration so removal happens once the animation
        // ends.
        overlayView.postDelayed(new AlertDismisser(this, currentAlert, result), fadeOut.getDuration());
    }

    public interface OnUpdateListener {
        void onUpdate(Alert alert);
    }

    public interface OnDismissListener {
        void onDismiss(Alert alert);

        void onExpire(Alert alert);
    }

    public static class Alert {
        /**
         * Shared counter giving each Alert a sequential id in creation order.
         */
        private static int nextId = 0;
        View view;
        AlertTicker ticker;
        private final long createdAt;
        /**
         * Set by cancel or by AlertDismisser; it stops the ticker re-posting and makes the queue
         * scan drop the alert.
         */
        boolean dismissed = false;
        private boolean dismissing = false;
        private String message;
        private String title;
        private int id = nextId++;
        OnDismissListener dismissListener;
        private OnUpdateListener updateListener;
        /**
         * -1 means no expiry, since isExpired only checks positive values.
         */
        private long expiresAt;

        Alert(String title, String message) {
            this.title = title;
            this.message = message;
            this.createdAt = System.currentTimeMillis();
            this.expiresAt = -1;
        }

        /**
         * Marks the alert dismissed and drops both listeners without touching its view or the
         * queue; the ticker stops after its next run and a later scan discards it.
         */
        public void cancel() {
            dismissed = true;
            updateListener = null;
            dismissListener = null;
        }

        public int getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }

        public String getTitle() {
            return title;
        }

        public boolean isDismissed() {
            return dismissed;
        }

        public boolean isExpired() {
            return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
        }

        public void setOnDismissListener(OnDismissListener onDismissListener) {
            this.dismissListener = onDismissListener;
        }

        public void setOnUpdateListener(OnUpdateListener listener) {
            this.updateListener = listener;
        }
    }

    static class AlertTicker implements Runnable {
        private final Alert alert;

        AlertTicker(Alert alert) {
            this.alert = alert;
        }

        @Override
        public void run() {
            // On expiry onExpire fires before the dismiss, and the ticker returns without
            // re-posting itself.
            if (alert.isExpired()) {
                if (alert.dismissListener != null)
                    alert.dismissListener.onExpire(alert);

                AlertManager.getInstance().dismissAlert(alert, false);
                return;
            }

            long currentTime = System.currentTimeMillis();
            // Integer division truncates, so 150000 ms counts as 2 whole minutes before the sign
            // change.
            int minutesAgo = (int)((currentTime - alert.createdAt) / 60000L) * -1;
            TextView lblAge = alert.view.findViewById(R.id.lblAge);
            lblAge.setText(String.format(Locale.US, "%d min", minutesAgo));

            if (alert.updateListener != null)
                alert.updateListener.onUpdate(alert);

            if (!alert.isDismissed()) alert.view.postDelayed(this, 500);
        }
    }
}
