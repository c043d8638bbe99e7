/*
 * Runs on the UI thread after ProductTypesLoader finishes, binding the product types to the list
 * and closing the progress dialog. It detects a two-pane layout from the presence of a visible
 * productList view. On such layouts it allows one checked row and reopens a restored selection.
 */
package com.velterio.skynav.ui.downloads;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velterio.skynav.R;
import com.velterio.skynav.webservices.ProductType;

class ProductTypesUiUpdater implements Runnable {
	final ProductTypesLoader loader;

	ProductTypesUiUpdater(ProductTypesLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public void run() {
		loader.fragment.setListAdapter(new ArrayAdapter<ProductType>(loader.fragment.getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, loader.fragment.items.toArray(new ProductType[0])));
		loader.dialog.cancel();

		View productListView = loader.fragment.getActivity().findViewById(R.id.productList);
		loader.fragment.isTablet = (productListView != null) && (productListView.getVisibility() == View.VISIBLE);

		if (loader.fragment.isTablet) {
			loader.fragment.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			loader.fragment.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		// A restored index is used only if it is within range, e.g. a saved index of 4 with only 2
		// types loaded is ignored.
		if (loader.fragment.isTablet && loader.fragment.currentSelectedItemIndex != -1
				&& loader.fragment.currentSelectedItemIndex < loader.fragment.items.size()) {
			loader.fragment.showProductList();
		}
	}
}
