package com.velterio.skynav.ui.downloads;

import android.content.Intent;

import com.velterio.skynav.ConfirmDialogFragment;

/**
 * Accepting opens the update selection screen and then calls back into the activity; rejecting
 * only calls back.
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
        MyDownloadsActivity3.access$4700(holder.parentTask.activity);
    }

    @Override
    public void onReject() {
        MyDownloadsActivity3.access$4600(holder.parentTask.activity);
    }
}
