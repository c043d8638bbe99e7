/*
 * Finishes an alert's dismissal once its fade-out has played. It hides and detaches the view,
 * re-adds the overlay window, stops the ticker and removes the alert from the manager's list. It
 * then shows the newest alert that is still live.
 */
package com.velterio.skynav.alerts;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.velterio.skynav.Application;

class AlertDismisser implements Runnable {
    private final AlertManager manager;
    private final AlertManager.Alert alert;
    private final boolean animate;

    AlertDismisser(AlertManager manager, AlertManager.Alert alert, boolean animate) {
        this.manager = manager;
        this.alert = alert;
        this.animate = animate;
    }

    @Override
    public void run() {
        alert.view.setVisibility(View.GONE);
        alert.view.setAlpha(0);
        manager.overlayView.removeAllViews();

        // Build the new window
        try {
            // The overlay window is removed and added again with fresh params from
            // createLayoutParams; any exception is printed and the teardown below still runs.
            WindowManager wm = (WindowManager) Application.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeViewImmediate(manager.overlayView);
            wm.addView(manager.overlayView, manager.createLayoutParams());
        } catch (Exception ex) {
            //noinspection CallToPrintStackTrace
            ex.printStackTrace();
        }

        // Drops any pending tick so no age refresh or expiry check runs against the detached view.
        alert.view.removeCallbacks(alert.ticker);

        manager.alerts.remove(alert);
        manager.currentAlert = null;
        alert.dismissed = true;
        // onDismiss fires only when the flag is false, as a body tap passes, and only for an
        // unexpired alert; the cancel button passes true, so it skips the listener.
        if (!animate && !alert.isExpired() && alert.dismissListener != null)
            alert.dismissListener.onDismiss(alert);

        // Scans from the end, so the newest alert wins; e.g. with [A, B, C] where C is dismissed,
        // C is dropped, B is shown and A stays queued.
        while (manager.alerts.size() > 0) {
            AlertManager.Alert next = manager.alerts.get(manager.alerts.size() - 1);
            if (next.isExpired() || next.isDismissed())
                manager.alerts.remove(next);
            else {
                manager.showAlert(next);
                break;
            }
        }
    }
}
