/*
 * Builds a multi-line EditText in code as the fragment's view. The text is loaded from the default
 * shared preferences when the view is created and written back on every pause.
 */
package com.velterio.skynav.ui.scratchpad;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A pane for free-text notes (clearances, frequencies). The text is kept in the default preferences
 * under "scratchPadText", so it is still there the next time the pad is opened.
 */
public class ScratchPadFragment extends Fragment {
	private EditText notes;

	public static ScratchPadFragment newInstance() {
		return new ScratchPadFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		notes = new EditText(getActivity());
		// Text starts at the top-left instead of being centred vertically.
		notes.setGravity(Gravity.TOP | Gravity.START);
		// CAP_CHARACTERS asks the keyboard for capitals, but lower-case input is still accepted.
		notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		notes.setHint("Scratch pad");
		// When nothing has been saved yet, the pad opens blank.
		notes.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("scratchPadText", ""));
		return notes;
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putString("scratchPadText", notes.getText().toString());
		// apply writes in the background without blocking the UI thread. onPause relies on notes
		// having been set by onCreateView.
		editor.apply();
	}
}
