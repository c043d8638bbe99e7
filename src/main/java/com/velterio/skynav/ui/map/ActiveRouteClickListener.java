/*
 * Opens the active route view when a view is tapped. On a large screen it leaves full-screen mode
 * if needed and puts an ActiveRouteFragmentV2 into the right-hand frame of MapActivity. On other
 * screens it starts ActiveRouteActivity instead.
 */
package com.velterio.skynav.ui.map;

import android.app.ActivityOptions;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ui.routes.ActiveRouteActivity;
import com.velterio.skynav.ui.routes.ActiveRouteFragmentV2;

class ActiveRouteClickListener implements View.OnClickListener {
    final MapActivity activity;
    ActiveRouteClickListener(MapActivity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        if (Utility.isLargeScreen(true)){
            if (activity.isFullScreen()){
                activity.toggleFullScreen();
            }
            FragmentManager fragmentManager = activity.getFragmentManager();
            // The tag check makes repeat taps do nothing while the route fragment is already
            // showing, so no duplicate back-stack entries build up.
            if (!(fragmentManager.findFragmentByTag("right") instanceof ActiveRouteFragmentV2)) {
                FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.replace(R.id.rightFrame,
                        ActiveRouteFragmentV2.newInstance(),
                        "right");
                // Adding the swap to the back stack lets Back bring back whatever the right frame
                // held before.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        } else {
            Intent aR = new Intent(activity, ActiveRouteActivity.class);
            // ActivityOptions exists only from API 16, so older devices start the activity without
            // an animation.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The new activity grows out of a 50x50 pixel region placed at the top-left corner
                // of the tapped view.
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, 50, 50);
                Bundle optionsBundle = options.toBundle();
                activity.startActivity(aR, optionsBundle);
            }
            else{
                activity.startActivity(aR);
            }
        }
    }
}
