/*
 * Saves a new route name when the rename dialog is accepted. It writes the edited text into the
 * route and updates the route in the database. It then shows the name in both the screen heading
 * and the window title.
 */
package com.velterio.skynav.ui.routes;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.ConfirmDialogFragment;
import com.velterio.skynav.R;
import com.velterio.skynav.data.RouteData;

class RenameResultListener implements ConfirmDialogFragment.OnDialogResultListener {
    final RenameClickListener owner;
    final EditText nameInput;

    RenameResultListener(RenameClickListener setOwner, EditText setNameInput) {
        owner = setOwner;
        nameInput = setNameInput;
    }

    @Override
    public void onAccept() {
        String name = nameInput.getText().toString();
        // Only an empty name is ignored; whitespace-only text is still saved.
        if (!name.equals("")) {
            owner.route.routeName = name;
            try
            {
                RouteData db = new RouteData();
                db.openDatabase();
                db.updateRoute(owner.route);
                db.close();
                ((TextView)owner.activity.findViewById(R.id.lblTitle)).setText(owner.route.routeName);
                owner.activity.setTitle(name);
            }
            catch (Exception e) {
                // Any failure in the update shows the exception message in a long toast.
                Toast.makeText(owner.activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReject() {

    }
}
