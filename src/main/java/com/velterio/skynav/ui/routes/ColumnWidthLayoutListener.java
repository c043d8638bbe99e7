/*
 * Global layout callback for the route list header: it relabels the distance column with the
 * fragment's current unit and gives the name, course, ETA and distance labels equal widths of a
 * quarter of the header's width less a 64dp margin.
 */
package com.velterio.skynav.ui.routes;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.entities.LocationData;

class ColumnWidthLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View view;
    private final ActiveRouteFragmentV2 fragment;

    ColumnWidthLayoutListener(ActiveRouteFragmentV2 fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        TextView lblName = (TextView) view.findViewById(R.id.lblName);
        TextView lblCourse = (TextView) view.findViewById(R.id.lblCourse);
        TextView lblEta = (TextView) view.findViewById(R.id.lblEta);
        TextView lblDist = (TextView) view.findViewById(R.id.lblDistance);

        lblDist.setText("DIST(" + ((fragment.units == LocationData.SpeedUnits.MILES_PER_HOUR) ? "mi" : "nm") + ")");

        // Widths need the fragment's resources, so they are skipped when it is not attached; the
        // unit label above is still updated.
        if (fragment.isDetached() || fragment.getActivity() == null) return;

        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, fragment.getResources()
                .getDisplayMetrics());
        // For example a 1080px header at a density of 3 gives (1080 - 192) * 0.25 = 222px per
        // column.
        int width = (int) ((view.getWidth() - margin) * 0.25f);
        // setWidth always asks for another layout pass, which calls this listener again: only a
        // changed width is set, or the header would be laid out on every frame.
        if (lblName.getMaxWidth() == width) return;

        lblName.setWidth(width);
        lblCourse.setWidth(width);
        lblEta.setWidth(width);
        lblDist.setWidth(width);
    }
}
