/*
 * Hosts a tabbed pager of nearest-waypoint lists for one location, with a menu entry that opens
 * airport filter settings. The pager adapter builds all eight tab fragments up front, each given
 * the same location and one shared direct-to relay created with this fragment. The tab strip takes
 * its titles from each fragment's getTabTitle. The two directTo methods rebuild the app-wide
 * active route from the last location fix: one replaces the route and saves it, the other inserts
 * a placeholder leg before the chosen waypoint.
 */
package com.velterio.skynav.ui.waypoints;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velterio.skynav.Application;
import com.velterio.skynav.PagerSlidingTabStrip;
import com.velterio.skynav.R;
import com.velterio.skynav.ZoomOutPageTransformer;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.AirportFilterSettingsActivity;

/**
 * A fragment with tabs of nearest waypoint lists. Each tab
 * fragment shows a nearest list of one kind of waypoint and is used inside a
 * {@link android.support.v4.view.ViewPager} to swipe horizontally
 * from one to the others.
 */
public class NearestWaypointsFragment extends Fragment {
    private LocationData mLocation;

    /**
     * Base for every tab page: the pager asks each one for its title, and OnDirectToListener is
     * how a tab reports the waypoint chosen for direct-to.
     */
    public static abstract class TabFragment extends Fragment {
        // The title shown on this fragment's tab.
        public abstract String getTabTitle();

        public interface OnDirectToListener {
            void onDirectTo(Waypoint navaid);
        }
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled once per adapter, so each page index always maps to the same fragment and
         * getCount is fixed at eight.
         */
        TabFragment[] fragments = new TabFragment[8];

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            // Reads mLocation and mDirectToListener, so the adapter must be created after
            // newInstance has set the location.
            fragments[0] = NearestAirportsFragment.newInstance(mLocation, mDirectToListener);
            fragments[1] = NearestVORFragment.newInstance(mLocation, mDirectToListener);
            fragments[2] = NearestNDBFragment.newInstance(mLocation, mDirectToListener);
            fragments[3] = NearestIntersectionFragment.newInstance(mLocation, mDirectToListener);
            fragments[4] = NearestUserWpFragment.newInstance(mLocation, mDirectToListener);
            fragments[5] = NearestArtccFragment.newInstance(mLocation, mDirectToListener);
            fragments[6] = NearestFssFragment.newInstance(mLocation, mDirectToListener);
            fragments[7] = NearestWxFragment.newInstance(mLocation, mDirectToListener);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return  fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments[position].getTabTitle();
        }
    }

    /**
     * One listener shared by all tabs, holding a reference back to this fragment.
     */
    private TabFragment.OnDirectToListener mDirectToListener = new WaypointDirectToRelay(this);

    public static NearestWaypointsFragment newInstance(LocationData location) {
        final NearestWaypointsFragment f = new NearestWaypointsFragment();
        f.mLocation = location;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.nearest_waypoints_fragment, container, false);

        FragmentManager fm = getFragmentManager();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {  // Nested fragments are not supported below API 17
            // When the child manager is available, the pages are kept in it so they belong to this
            // fragment rather than to the activity.
            fm = getChildFragmentManager();
        }

        // Get the view pager.
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);

        // Set the number of pages that should be retained to either side of the current page in the view hierarchy in an idle state.
        viewPager.setOffscreenPageLimit(7);

        // Set the page transformer.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // Set the adapter that will create the tab pages.
        viewPager.setAdapter(new MyPagerAdapter(fm));

        // Converts 12 sp to pixels with the display's metrics; setTextSize below takes the value
        // truncated to int.
        final float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

        // Set the color and text size.
        final PagerSlidingTabStrip strip = (PagerSlidingTabStrip) view.findViewById(R.id.pager_tab_strip);
        strip.setTextColorResource(R.drawable.Naviator_Color_BlueGray900);
        strip.setDividerColorResource(R.drawable.Naviator_Color_BlueGray500);
        strip.setIndicatorColorResource(R.drawable.Naviator_Color_BlueGray50);
        strip.setAllCaps(false);
        strip.setTextSize((int) pixels);
        strip.setShouldExpand(true);

        // Attach the tab strip to the ViewPager.
        strip.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.nearest_waypoints, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Request code 0 is the only one this fragment starts.
        if (id == R.id.mnuSetCriteria) {
            final Intent filterActivity = new Intent(getActivity(), AirportFilterSettingsActivity.class);
            startActivityForResult(filterActivity, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the active route with two legs: a UserWaypoint named USERWP at the last location
     * fix, then the chosen waypoint, which becomes next. Clearing comes first so no old waypoints
     * remain, and the result is written to disk.
     */
    final void directToNewRoute(Waypoint direct) {
        Route activeRoute = Application.getInstance().getActiveRoute();

        activeRoute.clear();

        LocationData currentLocation = Application.getInstance().getLastLocation();
        Waypoint wp = new UserWaypoint();
        wp.setCoordinates(new Coordinate(currentLocation.longitude, currentLocation.latitude));
        wp.setName("USERWP");
        activeRoute.addWaypoint(wp);

        activeRoute.addWaypoint(direct);
        activeRoute.setNextWaypoint(direct);
        activeRoute.saveRouteToDisk();
    }

    /**
     * Keeps the existing route and inserts a placeholder USERWP at the last fix just before the
     * chosen waypoint, making that waypoint next. Unlike directToNewRoute, nothing is saved to
     * disk.
     */
    private void directToAppendRoute(Waypoint direct) {
        Route activeRoute = Application.getInstance().getActiveRoute();

        activeRoute.resetDrawFlags();

        // Remove previous placeholders
        activeRoute.deletePlaceholders();

        // Get last location fix
        final LocationData currentLocation = Application.getInstance().getLastLocation();

        Waypoint wp = new UserWaypoint();
        wp.setCoordinates(new Coordinate(currentLocation.longitude, currentLocation.latitude));
        wp.setName("USERWP");
        // Marked as a placeholder so that a later deletePlaceholders call can remove it.
        wp.setIsPlaceholder(true);

        activeRoute.addWaypointBefore(direct, wp);

        activeRoute.setNextWaypoint(direct);

        // Runs after setNextWaypoint, so the route's previous waypoint is looked up against the
        // new next waypoint; that waypoint is then not drawn.
        activeRoute.getPreviousWaypoint().setDrawWaypoint(false);
    }
}
