/*
 * Cancel listener that does nothing, so dismissing a dialog has no side effects.
 */
package com.velterio.skynav.ui.map;

import android.content.DialogInterface;

final class EmptyCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
