/*
 * Hosts a PfdView built in code as the fragment's whole view. No layout is inflated and the
 * container argument is not used.
 */
package com.velterio.skynav.ui.pfd;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The PFD of PfdActivity as a pane of the map screen.
 */
public class PfdFragment extends Fragment {

	public static PfdFragment newInstance() {
		return new PfdFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view is made each time the fragment's view is created.
		return new PfdView(getActivity());
	}
}
