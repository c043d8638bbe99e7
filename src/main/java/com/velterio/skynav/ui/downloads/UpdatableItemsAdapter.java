/*
 * Draws each product on the update-selection screen as a checked row with the size still to
 * download. It reads check states and products from the activity through the populator and loader,
 * so both must be filled before the list is bound.
 */
package com.velterio.skynav.ui.downloads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.webservices.Downloadable;
import com.velterio.skynav.webservices.DownloadableFile;

import java.util.Date;
import java.util.Locale;

class UpdatableItemsAdapter extends ArrayAdapter<Downloadable> {
	final UpdatesListPopulator owner;
	final DownloadableData data;
	
	UpdatableItemsAdapter(UpdatesListPopulator owner, Context context, int resource, int textViewResourceId, Downloadable[] objects, DownloadableData localData) {
		super(context, resource, textViewResourceId, objects);
		this.owner = owner;
		this.data = localData;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
		// Recycled row views can carry an old check state, so the state is set from selectedStates
		// on every bind.
		textView.setChecked(owner.loader.activity.selectedStates[position]);
		Downloadable downloadable = owner.loader.activity.updates.get(position);
		
		Date date = new Date();
		int totalSize = 0;
		
		// Only unexpired, uninstalled files count, which is the same rule the download button uses
		// for its space check.
		for (DownloadableFile file : downloadable.Files) {
			if ((file.EndDate == null || file.EndDate
					.compareTo(date) > 0)
					&& !data.isFileInstalled(file.FileID))
				totalSize += file.FileSize;
		}

		// Integer division rounds down to whole megabytes, e.g. 5,500,000 bytes show as 5 MB and
		// anything under 1,048,576 bytes shows as 0 MB.
		textView.setText(String.format(Locale.US, "%s (%d MB)",downloadable.Title, totalSize / 1024 / 1024));
		
		return view;
	}
}
