/*
 * Dismisses the dialog held by a CacheClearRunnable when run, printing any exception instead of
 * letting it propagate.
 */
package com.velterio.skynav;

class DismissDialogTask implements Runnable {
    final CacheClearRunnable dialogHolder;

    DismissDialogTask(CacheClearRunnable dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    @Override
    public void run() {
        try {
            dialogHolder.dialog.dismiss();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
