/*
 * Opens a popup menu of route import choices anchored to the tapped button. The chosen item is
 * handled by ImportMenuItemListener, which reaches the fragment through this object.
 */
package com.velterio.skynav.ui.waypoints;

import android.view.View;
import android.widget.PopupMenu;

import com.velterio.skynav.R;

class ImportMenuClickListener implements View.OnClickListener
{

    final QuickPlanDialogFragment fragment;

    ImportMenuClickListener(QuickPlanDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    public void onClick(View btn)
    {
        PopupMenu menu = new PopupMenu(fragment.getActivity(), btn);
        menu.inflate(R.menu.popup_import_route);
        menu.setOnMenuItemClickListener(new ImportMenuItemListener(this));
        menu.show();
    }
}
