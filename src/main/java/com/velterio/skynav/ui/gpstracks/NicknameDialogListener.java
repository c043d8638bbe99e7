package com.velterio.skynav.ui.gpstracks;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Represents the listener that is invoked when the user presses "OK"
 * on the create nickname dialog.
 */
class NicknameDialogListener implements DialogInterface.OnClickListener
{
    /** The activity that owns this item. */
    final ListGpsTracksActivity activity;

    /** The edit text box displayed in the nickname dialog. */
    final EditText nicknameField;

    /**
     * CTOR.
     * @param activity The activity that owns this item.
     * @param field The edit text box displayed in the nickname dialog.
     */
    NicknameDialogListener(ListGpsTracksActivity activity, EditText field)
    {
        this.activity = activity;
        this.nicknameField = field;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Set the user's nickname
        String nickname = nicknameField.getText().toString();
        // The trimmed length must be 4 to 20 inclusive; "  abc  " counts as 3 and is rejected.
        // Reopening builds a new empty field, so typed text is lost.
        if (nickname.trim().length() < 4)
        {
            Toast.makeText(activity, "The nickname must be at least 4 characters long.", Toast.LENGTH_SHORT).show();
            activity.showNicknameDialog();
            return;
        }

        if (nickname.trim().length() > 20)
        {
            Toast.makeText(activity, "The nickname must 20 characters or less.", Toast.LENGTH_SHORT).show();
            activity.showNicknameDialog();
            return;
        }

        // The untrimmed text is passed; SetNicknameTask trims it before sending.
        new SetNicknameTask(this).execute(nickname);
    }
}
