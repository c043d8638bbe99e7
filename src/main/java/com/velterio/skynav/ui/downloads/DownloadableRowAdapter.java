/*
 * Draws product list rows. The base ArrayAdapter fills the name text, and getView adds the
 * description and a checkbox showing whether the product is in the populate task's auto-update
 * list.
 */
package com.velterio.skynav.ui.downloads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velterio.skynav.R;
import com.velterio.skynav.webservices.Downloadable;

class DownloadableRowAdapter extends ArrayAdapter<Downloadable>
{
	final ProductListPopulateTask owner;
	
	DownloadableRowAdapter(ProductListPopulateTask owner, Context context, int resource, int textViewResourceId, Downloadable[] objects) 
	{
		super(context, resource, textViewResourceId, objects);
		this.owner = owner;				
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = super.getView(position, convertView, parent);
		// The item is read by position from the fragment's items list, so that list must keep the
		// same order as the array passed to the constructor.
		Downloadable item = owner.task.fragment.items.get(position);
		boolean autoUpdate = owner.autoUpdateItems.contains(item);
		
		CheckBox chkAutoUpdate = (CheckBox)row.findViewById(R.id.chkAutoUpdate);
		chkAutoUpdate.setChecked(autoUpdate);
		// The box only reflects state; the fragment's list click handler flips it when the row is
		// tapped.
		chkAutoUpdate.setClickable(false);
		
		TextView txtDesc = (TextView)row.findViewById(R.id.txtDesc);
		txtDesc.setText(owner.task.fragment.items.get(position).Description);		
		
		return row;
	}	
}
