/*
 * On a tap, sets a direct-to route to the intersection held by the quick-info fragment, then
 * dismisses that fragment.
 */
package com.velterio.skynav.ui.map;

import android.view.View;

class DirectToClickListener implements View.OnClickListener {

    final IntersectionQuickInfoFragment quickInfoFragment;

    DirectToClickListener(IntersectionQuickInfoFragment quickInfoFragment) {
        this.quickInfoFragment = quickInfoFragment;
    }

    @Override
    public void onClick(View v) {
        quickInfoFragment.directTo(quickInfoFragment.mInt);
        quickInfoFragment.dismiss();
    }
}
