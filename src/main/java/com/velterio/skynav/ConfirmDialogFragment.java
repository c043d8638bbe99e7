/*
 * Builds a confirmation dialog fluently: each setter stores a value and returns the fragment, so
 * calls chain before show(). onCreateView later reads those stored values into the confirm_dialog
 * layout. The accept and reject buttons get click listeners that are handed this fragment. Setters
 * called after the view is built have no effect on what is shown, except setIsCancelable, which
 * goes straight to DialogFragment.
 */
package com.velterio.skynav;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message or a view of the caller's, and an OK button with an optional
 * Cancel button; the result goes to the OnDialogResultListener.
 */
public class ConfirmDialogFragment extends DialogFragment {

	public interface OnDialogResultListener {
		void onAccept();

		void onReject();
	}

	/**
	 * Package-visible and null until setOnDialogResultListener is called; this class only stores
	 * it.
	 */
	OnDialogResultListener mListener;
	private String mTitle;
	private String mMessage;
	private View mView;
	/**
	 * The reject button shows unless setHasRejectButton(false) turns it off.
	 */
	private boolean mHasRejectButton = true;

	public ConfirmDialogFragment setTitle(String title) {
		mTitle = title;
		return this;
	}

	public ConfirmDialogFragment setMessage(String message) {
		mMessage = message;
		return this;
	}

	public ConfirmDialogFragment setView(View view) {
		mView = view;
		return this;
	}

	/**
	 * Delegates to DialogFragment.setCancelable, which decides whether back or a touch outside can
	 * dismiss the dialog.
	 */
	public ConfirmDialogFragment setIsCancelable(boolean cancelable) {
		setCancelable(cancelable);
		return this;
	}

	public ConfirmDialogFragment setHasRejectButton(boolean hasRejectButton) {
		mHasRejectButton = hasRejectButton;
		return this;
	}

	public ConfirmDialogFragment setOnDialogResultListener(OnDialogResultListener listener) {
		mListener = listener;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the platform's title bar, so the layout's txtTitle is the only title shown.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.confirm_dialog, container, false);
		((TextView) root.findViewById(R.id.txtTitle)).setText(mTitle);
		TextView message = (TextView) root.findViewById(R.id.txtMessage);
		message.setText(mMessage);
		// A null message collapses the message view with GONE, so it takes no space. An empty
		// string still leaves it visible.
		message.setVisibility(mMessage == null ? View.GONE : View.VISIBLE);
		// The caller's view goes into the customView frame. A View can have only one parent, so
		// the same instance can't sit in two open dialogs.
		if (mView != null) {
			((FrameLayout) root.findViewById(R.id.customView)).addView(mView);
		}
		root.findViewById(R.id.btnAccept).setOnClickListener(new ConfirmAcceptClickListener(this));
		Button reject = (Button) root.findViewById(R.id.btnReject);
		reject.setOnClickListener(new ConfirmRejectClickListener(this));
		// GONE takes the reject button out of the layout entirely, not just out of sight.
		reject.setVisibility(mHasRejectButton ? View.VISIBLE : View.GONE);
		return root;
	}
}
