/*
 * Shows a cancelable confirmation dialog before a full data reset and reports the click as
 * handled. The Yes, No and cancel outcomes are each given to a separate listener built around this
 * object.
 */
package com.velterio.skynav;

import android.app.AlertDialog;
import android.preference.Preference;

class MasterResetClickListener implements Preference.OnPreferenceClickListener {

    final OtherPreferencesActivity activity;

    MasterResetClickListener(OtherPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Master Data Reset");
        builder.setCancelable(true);
        // Each listener receives this instance, so the reset and its refusal are handled by those
        // classes, not here.
        builder.setPositiveButton("Yes", new ConfirmDeleteClickListener(this));
        builder.setNegativeButton("No!", new CancelDeleteClickListener(this));
        builder.setOnCancelListener(new DeleteDialogCancelListener(this));
        builder.setMessage("Are you sure you want to delete ALL data? This action cannot be undone!");
        builder.create().show();
        return true;
    }

}
