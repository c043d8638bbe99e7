package com.velterio.skynav.ui.gpstracks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.UserComponent;

/**
 * Represents the task that is run to set a user's nickname.
 */
class SetNicknameTask extends AsyncTask<String, Void, Boolean>
{
    /** The listener that owns this object. */
    final NicknameDialogListener owner;

    /** The dialog that is displayed while the nickname is being set. */
    ProgressDialog dialog;

    /**
     * CTOR.
     * @param listener The listener that owns this object.
     */
    SetNicknameTask(NicknameDialogListener listener)
    {
        super();
        this.owner = listener;
    }

    /**
     * names[0] is the raw dialog text, trimmed before sending, matching the trimmed length checks
     * in NicknameDialogListener.
     */
    @Override
    protected Boolean doInBackground(String... names)
    {
        UserComponent component = new UserComponent();
        try
        {
            boolean result = component.setNickname(Application.getInstance().uid, Application.getInstance().password, names[0].trim());
            return result;
        }
        catch (Exception exc)
        {
            // An exception falls through to false and is reported the same way as a nickname that
            // is taken.
            exc.printStackTrace();
        }

        return false;
    }

    /**
     * Any false result, including a server error, shows "already in use" and reopens the dialog.
     * Success shows nothing and does not resume the upload.
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        // Close the dialog
        dialog.dismiss();

        // Show an error if the nickname is in use
        if (!result)
        {
            Toast.makeText(owner.activity, "That nickname is already in use.", Toast.LENGTH_SHORT).show();
            owner.activity.showNicknameDialog();
        }
    }

    @Override
    protected void onPreExecute()
    {
        // Created on the UI thread before doInBackground, so onPostExecute can dismiss it.
        dialog = ProgressDialog.show(owner.activity, "Contacting Server", "Please wait...", true);
    }
}
