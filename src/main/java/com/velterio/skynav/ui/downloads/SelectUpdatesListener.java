package com.velterio.skynav.ui.downloads;

import android.content.Intent;

import com.velterio.skynav.ConfirmDialogFragment;

/**
 * Accepting opens the update selection screen and then closes the catalogue; rejecting only
 * closes it, as Back would have.
 */
class SelectUpdatesListener implements ConfirmDialogFragment.OnDialogResultListener {
    final UpdatePromptRunnable holder;

    SelectUpdatesListener(UpdatePromptRunnable holder) {
        this.holder = holder;
    }

    @Override
    public void onAccept() {
        // open the update selection screen
        Intent intent = new Intent(holder.parentTask.activity, SelectUpdatesActivity.class);
        holder.parentTask.activity.startActivity(intent);
        holder.parentTask.activity.finish();
    }

    @Override
    public void onReject() {
        holder.parentTask.activity.finish();
    }
}
