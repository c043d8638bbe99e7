/*
 * Listener of the HUD corner picker dialog, with one instance per corner. It closes the dialog,
 * turns the picked row into an ItemType and hands it to the renderer's setter for its corner.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.DialogInterface;

import com.velterio.skynav.R;

/**
 * Corners 0 to 3 are top-left, top-right, bottom-left and bottom-right. Any other corner changes
 * nothing.
 */
class CornerItemClickListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction, so one listener serves exactly one corner.
     */
    final int slot;
    final HudView hudView;

    CornerItemClickListener(HudView hudView, int slot) {
        this.hudView = hudView;
        this.slot = slot;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A failed dismiss is only logged, so the chosen item is still applied.
        try {
            dialogInterface.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // i is the picked list position. hudItemValues turns it into an ItemType ordinal, so the
        // array must stay in step with both the dialog entries and the enum order, or the wrong
        // item is set or indexing throws.
        final int[] values = hudView.getResources().getIntArray(R.array.hudItemValues);
        // The value array is read from the view's resources on every click.
        switch (slot) {
            case 0:
                // For example, if row 2 is picked and hudItemValues[2] is 5, the top-left corner
                // gets ItemType.values()[5].
                hudView.hudRenderer.setTopLeft(HUDItemFactory.ItemType.values()[values[i]]);
                break;
            case 1:
                hudView.hudRenderer.setTopRight(HUDItemFactory.ItemType.values()[values[i]]);
                break;
            case 2:
                hudView.hudRenderer.setBottomLeft(HUDItemFactory.ItemType.values()[values[i]]);
                break;
            case 3:
                hudView.hudRenderer.setBottomRight(HUDItemFactory.ItemType.values()[values[i]]);
                break;
        }
    }
}
