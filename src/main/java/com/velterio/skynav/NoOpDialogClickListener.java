/*
 * Dialog button listener that does nothing; an AlertDialog still dismisses itself after the click.
 */
package com.velterio.skynav;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements android.content.DialogInterface.OnClickListener {

    NoOpDialogClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
