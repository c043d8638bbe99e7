/*
 * Shows one route's name, departure, destination and full route string in a table built by
 * ContentTableBuilder, with import and cancel buttons. setRoute and setResultListener must be
 * called before show, since onViewCreated reads mRoute and both buttons reach mListener. Import
 * goes through ImportClickListener to importRoute, which runs ImportRouteTask. That task reads
 * mRoute and mListener, dismisses this dialog on success and calls onImport.
 */
package com.velterio.skynav.ui.routes.aopa;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.webservices.aopa.AOPARouteDetails;
import com.velterio.skynav.webservices.aopa.AOPAWaypoint;

import java.util.List;

public class RouteDetailsDialogFragment extends DialogFragment {
    public interface OnDialogResultListener {
        void onImport(AOPARouteDetails route);
        void onDismiss();
    }

    OnDialogResultListener mListener;
    AOPARouteDetails mRoute;

    /**
     * The non-cancelable progress dialog is dismissed by ImportRouteTask in both outcomes.
     */
    final void importRoute() {
        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Importing Route", "Working...", true, false);

        ImportRouteTask importRouteTask = new ImportRouteTask(this, progressDialog);
        importRouteTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.Naviator_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_aopa_route_details, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, once the dialog's window exists: width fills the screen while height
        // follows the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup table = (ViewGroup) getView().findViewById(R.id.parent);

        ContentTableBuilder.ContentTableSection section = new ContentTableBuilder( getActivity(), table, 50).addSection("");

        section.addRow("Name", mRoute.name);
        // Departure is the first waypoint and destination the last, so waypoints needs at least
        // one entry; with one waypoint both rows show the same ident.
        section.addRow("Departure", mRoute.waypoints.get(0).ident);
        List<AOPAWaypoint> waypoints = mRoute.waypoints;
        section.addRow("Destination", waypoints.get(waypoints.size() - 1).ident);
        section.addFullWidthRow("Full Route", mRoute.full_route_string);

        view.findViewById(R.id.btnImport).setOnClickListener(new ImportClickListener(this));
        view.findViewById(R.id.btnCancel).setOnClickListener(new RouteDetailsCancelClickListener(this));
    }

    public RouteDetailsDialogFragment setResultListener(OnDialogResultListener listener) {
        mListener = listener;
        return this;
    }

    public RouteDetailsDialogFragment setRoute(AOPARouteDetails route) {
        mRoute = route;
        return this;
    }
}
