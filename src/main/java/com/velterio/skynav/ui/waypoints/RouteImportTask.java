/*
 * Imports GPX routes off the UI thread and makes the first one the active route. doInBackground
 * parses only the first stream and inserts each route through RouteData. A database failure is
 * printed, and the parsed routes are still returned. onPostExecute dismisses the progress dialog
 * and reports the count in a toast.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.data.RouteData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.ui.routes.RouteImporter;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

class RouteImportTask extends AsyncTask<InputStream, Void, List<Route>>
{
	final ProgressDialog progress;
	final QuickPlanDialogFragment fragment;
	
	RouteImportTask(QuickPlanDialogFragment qpdf, ProgressDialog progress)
	{
		fragment = qpdf;
		this.progress = progress;
	}
	
	@Override
	protected List<Route> doInBackground(InputStream... streams)
	{
		RouteImporter ri = new RouteImporter();
		List<Route> routes = ri.importGpx(streams[0]);
		
		try
		{
			RouteData rd = new RouteData();
			rd.openDatabase();
			for(Route r : routes)
			{
				rd.insertRoute(r);
			}
			rd.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return routes;
	}

	protected void onPostExecute(List<Route> routes)
	{
		// With zero routes the active route stays as it was. The listener call and dismissal below
		// are also skipped, so the dialog stays open.
		if(routes.size() > 0)
			Application.getInstance().setActiveRoute(routes.get(0));
		progress.dismiss();
		Toast.makeText(fragment.getActivity(), String.format(Locale.US, "Imported %d routes", routes.size()), Toast.LENGTH_SHORT).show();
		// A new active route is handed on as a parsed plan is: the listener hears of it and the
		// dialog closes.
		if(routes.size() > 0)
		{
			if (fragment.mListener != null)
				fragment.mListener.onRouteChanged();
			fragment.dismiss();
		}
	}
}
