/*
 * Draws each state row from the activity's stateCursor, with column 2 as the label and a
 * background colour looked up in colorByState by the state code in column 1.
 */
package com.velterio.skynav.ui.dtpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class StateChartsAdapter extends SimpleCursorAdapter
{
	final DTPPStatesActivity activity;
	
	StateChartsAdapter(DTPPStatesActivity activity, Context context, int layout, Cursor c, String[] from, int[] to)
	{
		super(context, layout, c, from, to);
		
		this.activity = activity;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final View view =
				convertView != null
				? convertView
						: LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
				
				activity.stateCursor.moveToPosition(position);
				
				final String stateCode = activity.stateCursor.getString(1);
				
				view.setTag(Integer.valueOf(position));
				// Cleared first because a recycled view may still carry the colour of an earlier
				// row.
				view.setBackgroundColor(Color.TRANSPARENT);
				TextView view1 = (TextView)view.findViewById(android.R.id.text1);
				view1.setText(activity.stateCursor.getString(2));
				
				Integer color = (Integer)activity.colorByState.get(stateCode);
				
				// With no cached colour, a StateStatusTask is started for this row.
				if (color == null)
				{
					// From Honeycomb on, execute() runs tasks one at a time, so the thread pool
					// executor lets several rows load at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						activity.new StateStatusTask(position, view, stateCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						activity.new StateStatusTask(position, view, stateCode).execute();
				}
				else
				{
					view.setBackgroundColor(color);
				}
				
				return view;
	}
}
