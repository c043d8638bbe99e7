/*
 * Drawer toggle for the map activity. Closing the drawer clears the activity's backPressedOnce
 * flag, and opening it records in default shared preferences that the user has opened the drawer.
 */
package com.velterio.skynav.ui.map;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

class NavDrawerToggle extends ActionBarDrawerToggle {
    final MapActivity activity;
    NavDrawerToggle(MapActivity activity, Activity host, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(host, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }
    @Override
    public void onDrawerClosed(View drawerView) {
        activity.backPressedOnce = false;
    }
    @Override
    public void onDrawerOpened(View drawerView) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // The flag is set to true on every open, not only the first, and commit writes it
        // synchronously.
        prefs.putBoolean("navDrawerOpenedByUser", true);
        prefs.commit();
    }
}
