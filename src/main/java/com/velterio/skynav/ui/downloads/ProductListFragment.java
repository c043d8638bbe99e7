/*
 * Lists downloadable products for one country and product type. Tapping a row turns auto-update on
 * or off, and a long press offers to uninstall the product's files. LoadProductsTask fills items
 * and autoUpdateItems on a background thread, then ProductListPopulateTask sets the adapter on the
 * UI thread. Each toggle goes through AutoUpdateToggleTask, which updates autoUpdateItems and may
 * call deleteFiles.
 */
package com.velterio.skynav.ui.downloads;

import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velterio.skynav.R;
import com.velterio.skynav.UserComponent;
import com.velterio.skynav.data.DownloadableData;
import com.velterio.skynav.tiles.BaseMapDownloadActivity;
import com.velterio.skynav.webservices.Downloadable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductListFragment extends ListFragment
{
	/**
	 * LoadProductsTask replaces both lists outright, and the row adapter reads them by position.
	 * items stays null until the first load starts.
	 */
	ArrayList<Downloadable> items = null;
	List<Downloadable> autoUpdateItems;
	public int countryId;
	public int productTypeId;
	private UserComponent userComp = new UserComponent();
	/**
	 * When set, a header row sits above the list, so each list position is one higher than the
	 * matching adapter index.
	 */
	private boolean showTerrainUnavailableMsg = false;
	
	private void bindData()
	{    	
    	ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please Wait", "Contacting server...", true);
		if(showTerrainUnavailableMsg)
		{
			ViewGroup header = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.terrain_products_header, getListView(), false);
			// The header is added before the loader sets the adapter, and it is not selectable.
			getListView().addHeaderView(header, null, false);
		}
    	
        Thread thread = new Thread(new LoadProductsTask(this, progressDialog));
        thread.start();	        
	}
	
	final void deleteFiles(Downloadable down)
	{
		Log.i("SkyNav", "Deleting " + down.Title);
		DownloadableData ddata = DownloadableData.getInstance();
		// Each file record is removed before its file is deleted. A .chart file also has a sibling
		// .bounds file with the same base name, so a.chart is deleted together with a.bounds.
		List<Integer> fileList = ddata.getFileIdsFromDownloadableId(down.DownloadableID); 
		
		for(Integer i : fileList)
		{
			File tmpFile = ddata.getDownloadableFile(i);
			ddata.deleteRecord(i);
			String name = tmpFile.getPath();
			
			if(tmpFile.exists())
				tmpFile.delete();
			
			if(name.endsWith(".chart"))
			{
				tmpFile = new File(name.replace(".chart", ".bounds"));
				
				if(tmpFile.exists())
					tmpFile.delete();
			}
		}
	}
	
	public static ProductListFragment newInstance(int countryId, int productTypeId)
	{
		ProductListFragment pl = new ProductListFragment();
		// The ids are set directly and also stored in the arguments, so onActivityCreated can
		// restore them after the system recreates the fragment.
		pl.countryId = countryId;
		pl.productTypeId = productTypeId;
		Bundle args = new Bundle();
		args.putInt("countryId", countryId);
		args.putInt("productTypeId", productTypeId);
		pl.setArguments(args);
		return pl;
	}
	
	private void updateAutoUpdateItem(Downloadable item, boolean isChecked)
	{
		Log.i("SkyNav", "item: " + item.Title + " isChecked: " + isChecked);
		Thread thread = new Thread(new AutoUpdateToggleTask(this, item, isChecked));
		thread.start();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null)
		{
			// If a key is absent, the current field value is kept.
			countryId = args.getInt("countryId", countryId);
			productTypeId = args.getInt("productTypeId", productTypeId);
		}
		
		registerForContextMenu(getListView());
        getListView().setCacheColorHint(Color.TRANSPARENT);
        
		showTerrainUnavailableMsg = false;
		
		bindData();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu position counts the header row when one is present, so it is
		// decremented before indexing the adapter.
		int selectedItem = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		if(showTerrainUnavailableMsg)
			--selectedItem;
		Downloadable down = (Downloadable)this.getListAdapter().getItem(selectedItem);
		deleteFiles(down);
		
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle("File Options");
		menu.add(0, 0, 0, "Uninstall File");		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		CheckBox checkBox = (CheckBox)v.findViewById(R.id.chkAutoUpdate);
		// The box is flipped here because the adapter makes it non-clickable, and its new state
		// becomes the requested auto-update value.
		checkBox.setChecked(!checkBox.isChecked());
		int pos = position;
		if(showTerrainUnavailableMsg)
			--pos;
		Downloadable item = items.get(pos);
		boolean isChecked = checkBox.isChecked();
		
		// this product is handled by the base map download screen
		if(item.DownloadableID == 62)
			startActivity(new Intent(getActivity(), BaseMapDownloadActivity.class));
		else
			updateAutoUpdateItem(item, isChecked);
	}	
}
