/*
 * A LinearLayout that listens to its own clicks. Each click flips a collapsed flag, sets every
 * child GONE or VISIBLE to match, then calls the optional toggle listener.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A strip of data fields across the top of the map screen. A tap collapses or expands the fields
 * it holds, and the listener is told, since the space left for the panes changes.
 */
public class TopDataFieldsView extends LinearLayout implements View.OnClickListener {

    public interface OnToggleListener {
        void onDataFieldsToggled();
    }

    private OnToggleListener toggleListener;
    /**
     * Starts expanded. The flag is held only in this view, so a newly created view begins expanded
     * again.
     */
    private boolean collapsed = false;

    public TopDataFieldsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setToggleListener(OnToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override
    public void onClick(View v) {
        collapsed = !collapsed;
        for (int i = 0; i < getChildCount(); i++) {
            // GONE rather than INVISIBLE, so the children give up their space and the strip
            // shrinks.
            getChildAt(i).setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
        // The listener runs after the children change, so it sees the new state.
        if (toggleListener != null) {
            toggleListener.onDataFieldsToggled();
        }
    }
}
