/*
 * Wraps an HsiView in a fragment so it can sit in a pane. The view is built in code, so no layout
 * is inflated.
 */
package com.velterio.skynav.ui.hsi;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The HSI of HsiActivity as a pane of the map screen.
 */
public class HsiFragment extends Fragment {

	public static HsiFragment newInstance() {
		return new HsiFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view is made each time the fragment's view is created.
		return new HsiView(getActivity());
	}
}
