/*
 * Lists countries, loaded on a background CountriesLoader that starts when the activity is created
 * and shows a progress dialog meanwhile. Tapping a row records its index. On a tablet, the tap
 * swaps a ProductTypesFragment for that country into the side pane; otherwise it opens
 * ProductTypesActivity with the country's ID and name. The selected index is saved to the instance
 * state under "currentListIndex".
 */
package com.velterio.skynav.ui.downloads;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velterio.skynav.R;
import com.velterio.skynav.webservices.Country;

import java.util.ArrayList;

public class CountriesListFragment extends ListFragment {

	/**
	 * -1 means nothing is selected; showProductTypes needs a valid index into items.
	 */
	int currentSelectedItemIndex = -1;
	boolean isTablet = false;
	ArrayList<Country> items = null;

	final void showProductTypes()
	{
        if (isTablet) {

            getListView().setItemChecked(currentSelectedItemIndex, true);

            ProductTypesFragment fragment = (ProductTypesFragment)getFragmentManager().findFragmentById(R.id.productTypes);
            // The pane is replaced only when it is empty or shows another country, so tapping the
            // same country again leaves it as it is.
            if (fragment == null || fragment.getCountryId() != items.get(currentSelectedItemIndex).ID) {

                // Swap in our new data
                ProductTypesFragment newFragment = ProductTypesFragment.newInstance(items.get(currentSelectedItemIndex).ID);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.productTypes, newFragment);

                // Clear the product list since the selection has changed
                Fragment map = getFragmentManager().findFragmentByTag("productList");
                // The product list tagged "productList" is removed in the same transaction, so it
                // never shows products for the previous country.
                if (map != null)
                    ft.remove(map);

                ft.commit();
            }

        } else {

            Intent intent = new Intent(getActivity(), ProductTypesActivity.class);
            intent.putExtra("countryId", items.get(currentSelectedItemIndex).ID);
            intent.putExtra("countryName", items.get(currentSelectedItemIndex).Name);
            startActivity(intent);
        }        
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The indeterminate dialog and the saved state are handed to the loader thread below.
        ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please Wait", "Contacting server...", true);
        // A zero cache color hint stops the list from drawing a solid background while it scrolls.
        getListView().setCacheColorHint(0);

        Thread t = new Thread(new CountriesLoader(this, progressDialog, savedInstanceState));
        t.start();
    }
 
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
        currentSelectedItemIndex = position;
        getListView().setSelection(position);
        showProductTypes();
    }
    
    /**
     * Saves the current selection so it can be restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	
        super.onSaveInstanceState(outState);
        outState.putInt("currentListIndex", currentSelectedItemIndex);
    }
}
