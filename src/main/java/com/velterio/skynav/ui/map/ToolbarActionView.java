/*
 * A LinearLayout that inflates its layout resource directly into itself as the root, so the
 * resource's views become its children.
 */
package com.velterio.skynav.ui.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velterio.skynav.R;

/**
 * A plain action view that inflates the toolbar action view layout.
 */
public class ToolbarActionView extends LinearLayout
{
    public ToolbarActionView(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // If the inflater service is missing, the view is left empty instead of failing.
        if (inflater != null)
        {
            inflater.inflate(R.layout.toolbar_action_view, this);
        }
    }
}
