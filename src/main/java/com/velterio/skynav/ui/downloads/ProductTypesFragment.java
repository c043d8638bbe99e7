/*
 * Lists the product types for one country and opens the products of the chosen type. Once the
 * activity exists, it reads the country from its arguments, restores any saved selection index and
 * starts ProductTypesLoader on a background thread. ProductTypesUiUpdater later sets the adapter
 * and isTablet, and it may call showProductList. Tapping a row opens the bulk download screen for
 * product type ID 1. Any other type shows its product list in the side pane on two-pane layouts,
 * or in a separate activity otherwise.
 */
package com.velterio.skynav.ui.downloads;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velterio.skynav.R;
import com.velterio.skynav.webservices.ProductType;

import java.util.ArrayList;

public class ProductTypesFragment extends ListFragment {
	/**
	 * -1 means nothing is selected; the value is saved and restored under currentListIndex when
	 * the fragment is recreated.
	 */
	int currentSelectedItemIndex = -1;
	boolean isTablet = false;
	
	/**
	 * Null until the loader thread assigns it, which happens before the adapter exists, so rows
	 * can only be tapped once it is filled.
	 */
	ArrayList<ProductType> items = null;
	int countryId = -1;

	private void bindData(){
		final ProgressDialog progressDialog = ProgressDialog.show(this.getActivity(), "Please Wait", "Contacting server...", true);
		Thread thread = new Thread(new ProductTypesLoader(this, progressDialog));
		thread.start();
	}

	
	public static ProductTypesFragment newInstance(int countryId){
		ProductTypesFragment fragment = new ProductTypesFragment();
		// The country is kept both in the field and in the arguments, because the system keeps
		// arguments across recreation and onActivityCreated reads them back.
		fragment.setCountryId(countryId);
		Bundle args = new Bundle();
		args.putInt("countryId", countryId);
		fragment.setArguments(args);
		return fragment;
	}
	
	/* Display the product list: in place on tablets, in a separate activity otherwise */
	final void showProductList() {
		if (isTablet){
			getListView().setItemChecked(currentSelectedItemIndex, true);

			ProductListFragment frag = (ProductListFragment) getFragmentManager().findFragmentById(R.id.productList);
			// A new list fragment is made only when the pane is empty or shows another product
			// type, so re-selecting the same row or restoring the fragment does not rebuild it.
			if (frag == null || frag.productTypeId != items.get(currentSelectedItemIndex).ProductTypeID) {
				frag = ProductListFragment.newInstance(countryId, items
						.get(currentSelectedItemIndex).ProductTypeID);
	
				FragmentTransaction ft = getFragmentManager().beginTransaction();
	
				ft.replace(R.id.productList, frag, "productList");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}else{
			Intent intent = new Intent(getActivity(), ProductListActivity.class);
			intent.putExtra("countryId",countryId);
			intent.putExtra("productTypeId", items.get(currentSelectedItemIndex).ProductTypeID);
			intent.putExtra("productTypeName", items.get(currentSelectedItemIndex).Title);
			startActivity(intent);
		}
	}
	
	public int getCountryId() {
		return countryId;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// If the key is missing, the current field value is kept.
			countryId = args.getInt("countryId", countryId);
		}

		if (savedInstanceState != null) {
			currentSelectedItemIndex = savedInstanceState.getInt("currentListIndex", -1);
		}

		// A cache color hint of zero turns off the list's solid scrolling-cache color.
		this.getListView().setCacheColorHint(0);
		bindData();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		currentSelectedItemIndex  = position;
		this.getListView().setSelection(position);

		// Product type ID 1 goes to the bulk download activity instead of a product list, though
		// the index is still recorded as selected.
		if (items.get(position).ProductTypeID == 1) {
			Intent intent = new Intent(this.getActivity(),BulkDownloadActivity.class);
			startActivity(intent);
		} else {
			showProductList();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("currentListIndex", this.currentSelectedItemIndex);
	}
	
	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}
}
