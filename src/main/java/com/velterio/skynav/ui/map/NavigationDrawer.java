/*
 * Builds a side menu view that inflates its own layout, fills a list with fixed menu labels and
 * starts two status lookups on background threads as soon as it is constructed. The subscription
 * lookup runs a SubscriptionDateLoader against the status label. The update check runs an
 * UpdateCheckRunnable against the updates label, but only outside the layout editor and when the
 * network is reachable; both runnables receive this drawer. Hosts register callbacks through the
 * two setters, and item clicks go to a NavigationDrawerItemClickListener that is also given this
 * drawer.
 */
package com.velterio.skynav.ui.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;

public class NavigationDrawer extends FrameLayout {
    private ListView drawerList;
    /**
     * Both callbacks stay null until a host calls the matching setter.
     */
    OnRenewSubscriptionListener renewSubscriptionListener = null;
    OnUpdatesAvailableListener updatesAvailableListener = null;

    /**
     * The ArrayAdapter shows these labels in array order, so list positions follow this order.
     */
    String[] menuItems = {
            "Fly",
            "Plan",
            "Select Data",
            "Download Updates",
            "Renew Subscription",
            "Recorded Flights",
            "Naviator Hangar",
            "Settings",
            "Help"
    };

    public NavigationDrawer(Context context) {
        super(context);
        initView();
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Inflated with no parent and then added, so the layout becomes this FrameLayout's child;
        // the findViewById calls below only find its views after this addView.
        View v = inflate(getContext(), R.layout.navigation_drawer, null);
        addView(v);

        getSubscriptionExpiryDate();
        getNumberOfUpdates();

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, menuItems);
        drawerList = (ListView) findViewById(R.id.lvMenu);
        drawerList.setAdapter(adapter);

        drawerList.setOnItemClickListener(new NavigationDrawerItemClickListener(this));
    }

    private void getNumberOfUpdates() {
        // In the layout editor there is no running app instance, so the check stops before
        // touching Application.
        if(this.isInEditMode()) return;

        if(!Application.getInstance().isNetworkConnected() || !Application.getInstance().isInternetReachable()) { return; }

        final TextView txtUpdatesAvailable = (TextView) findViewById(R.id.txtUpdatesAvailable);
        // This placeholder stays until the background check writes to the label.
        txtUpdatesAvailable.setText("Checking for data updates...");

        // Check for data updates on a background thread
        new Thread(new UpdateCheckRunnable(this, txtUpdatesAvailable)).start();

    }

    private void getSubscriptionExpiryDate() {
        final TextView txtSubStatus = (TextView) findViewById(R.id.txtSubStatus);
        // Cleared so the label stays blank until the loader thread fills it.
        txtSubStatus.setText("");

        SubscriptionDateLoader dateLoader = new SubscriptionDateLoader(this, txtSubStatus);
        new Thread(dateLoader).start();
    }

    public void setOnRenewSubscriptionListener(OnRenewSubscriptionListener listener) {
        this.renewSubscriptionListener = listener;
    }

    public void setOnUpdatesAvailableListener(OnUpdatesAvailableListener listener) {
        this.updatesAvailableListener = listener;
    }

    public interface OnUpdatesAvailableListener {
        public void onUpdatesAvailable();
    }

    public interface OnRenewSubscriptionListener {
        public void onRenewSubscriptionRequest();
    }
}
