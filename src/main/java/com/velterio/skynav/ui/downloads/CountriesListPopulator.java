/*
 * Runs on the UI thread after CountriesLoader finishes, filling the fragment's list from the
 * fetched countries and closing the progress dialog. It then restores any saved selection index
 * and treats the layout as two-pane when a visible productTypes view is present. On two-pane
 * layouts it allows a single checked row and reopens the product types for a restored selection.
 */
package com.velterio.skynav.ui.downloads;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velterio.skynav.R;
import com.velterio.skynav.webservices.Country;

class CountriesListPopulator implements Runnable {
	final CountriesLoader loader;
	
	CountriesListPopulator(CountriesLoader loader){
		this.loader = loader;
	}
	
	@Override
	public void run() {
		loader.fragment.setListAdapter(new ArrayAdapter<Country>(loader.fragment.getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, loader.fragment.items.toArray(new Country[0])));
		loader.dialog.cancel();
		
		if (loader.bundle != null) {
			loader.fragment.currentSelectedItemIndex = loader.bundle.getInt("currentListIndex", -1);
		}
		
		View productTypeView = loader.fragment.getActivity().findViewById(R.id.productTypes);
		loader.fragment.isTablet = (productTypeView != null) && (productTypeView.getVisibility() == View.VISIBLE);

		if (loader.fragment.isTablet) {
			loader.fragment.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}else {
			loader.fragment.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		// The size check drops a saved index past the end, e.g. index 5 when only 3 countries were
		// loaded.
		if (loader.fragment.isTablet && loader.fragment.currentSelectedItemIndex != -1
				&& loader.fragment.currentSelectedItemIndex < loader.fragment.items.size()) {
			loader.fragment.showProductTypes();
		}
	}
}
