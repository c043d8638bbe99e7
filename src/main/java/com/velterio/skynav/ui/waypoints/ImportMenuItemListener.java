/*
 * Acts on the route import popup: one item opens AOPARoutesActivity, and the other asks the system
 * for a content file.
 */
package com.velterio.skynav.ui.waypoints;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.velterio.skynav.R;
import com.velterio.skynav.ui.routes.aopa.AOPARoutesActivity;

class ImportMenuItemListener implements PopupMenu.OnMenuItemClickListener
{
    final ImportMenuClickListener parent;

    ImportMenuItemListener(ImportMenuClickListener parent)
    {
        this.parent = parent;
    }

    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.mnuImportAOPA:
                parent.fragment.startActivity(new Intent(parent.fragment.getActivity(), AOPARoutesActivity.class));
                break;
            case R.id.mnuImportGpx:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                // The picked file is delivered to the fragment's onActivityResult under request
                // code 99993.
                parent.fragment.startActivityForResult(intent, 99993);
                break;
        }
        // Returns true for every item, including unmatched ids, so each click counts as handled.
        return true;
    }
}
