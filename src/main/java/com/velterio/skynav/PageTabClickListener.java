/*
 * Click handler for one tab of a PagerSlidingTabStrip that moves the strip's pager to the tab's
 * fixed position.
 */
package com.velterio.skynav;

import android.view.View;

class PageTabClickListener implements View.OnClickListener {

    final PagerSlidingTabStrip strip;

    final int position;

    PageTabClickListener(PagerSlidingTabStrip strip, int position) {
        this.strip = strip;
        this.position = position;
    }

    @Override
    public void onClick(View arg0) {
        strip.pager.setCurrentItem(position);
    }

}
