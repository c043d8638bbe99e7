/*
 * Array adapter that shows each route summary as a single text row holding its name.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velterio.skynav.webservices.aopa.AOPARouteSummary;

class RouteSummaryAdapter extends ArrayAdapter<AOPARouteSummary> {
    final AOPARoutesActivity activity;

    RouteSummaryAdapter(AOPARoutesActivity activity, Context context, int resource, AOPARouteSummary[] objects) {
        super(context, resource, objects);

        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the list is reused, and the platform's simple_list_item_1 layout is
        // inflated only when none is offered; its text1 view receives the route's name.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }

        AOPARouteSummary route = getItem(position);

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(route.name);

        return convertView;
    }
}
