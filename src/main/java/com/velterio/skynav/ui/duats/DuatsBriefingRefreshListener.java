/*
 * Click handler that asks its DuatsBriefingFragment to refresh its briefing; the clicked view is
 * not used.
 */
package com.velterio.skynav.ui.duats;

import android.view.View;

class DuatsBriefingRefreshListener implements View.OnClickListener
{
    final DuatsBriefingFragment fragment;

    DuatsBriefingRefreshListener(DuatsBriefingFragment frag)
    {
        fragment = frag;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v)
    {
        fragment.refreshBriefing();
    }
}
