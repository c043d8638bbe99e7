/*
 * Dialog fragment form of the TFR quick info, laid out as a content table rather than fixed text
 * views. newInstance keeps the given Tfr only for its id. onViewCreated fetches the record for
 * that id and dismisses the dialog if it cannot be found. The table has one section titled by name
 * and type, holding floor and ceiling rows, the effective period, a UTC note and the comments.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.Tfr;

import java.util.Locale;

public class TfrQuickInfoFragment extends QuickInfoBaseFragment {

    /**
     * Set only by newInstance; onViewCreated reads nothing from it but its id.
     */
    private Tfr mTfr = null;

	public static TfrQuickInfoFragment newInstance(Tfr tfr) {
		TfrQuickInfoFragment frag = new TfrQuickInfoFragment();
		frag.mTfr = tfr;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_info_tfr, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        WxData data = WxData.getInstance();

        Tfr tfr = null;

        // Re-reading by id shows what WxData currently holds for that id; any lookup exception
        // counts as not found and dismisses the dialog.
        try { tfr = data.getTfrById(mTfr.id); } catch (Exception ignored) { }

        if (tfr == null) {
            dismiss();
            return;
        }

        String times = "";

        // Same four-way start and end wording as the activity, using M/dd/yyyy HH:mm in the US
        // locale.
        if (tfr.effective_date != null && tfr.end_date == null) {
            times = tfr.effective_date.toString("M/dd/yyyy HH:mm", Locale.US) + " until further notice";
        } else if (tfr.effective_date == null && tfr.end_date != null) {
            times = "immediately until " + tfr.end_date.toString("M/dd/yyyy HH:mm", Locale.US);
        } else if (tfr.effective_date != null && tfr.end_date != null) {
            times = tfr.effective_date.toString("M/dd/yyyy HH:mm", Locale.US) + " until " + tfr.end_date.toString("M/dd/yyyy HH:mm", Locale.US);
        } else if (tfr.effective_date == null && tfr.end_date == null) {
            times = "immediately until further notice";
        }

        String title = tfr.name;

        if (!tfr.tfr_type.equals("")) {
            title += " ("+tfr.tfr_type+")";
        }

        // The table is built into the view with id parent in this fragment's layout.
        ContentTableBuilder tableBuilder = new ContentTableBuilder(getActivity(), (ViewGroup)
                (getView().findViewById(R.id.parent)), 50);

        ContentTableBuilder.ContentTableSection section =
                tableBuilder.addSection(title);

        // The Floor and Ceiling rows appear only when upper_alt is nonzero. A floor of 0 is
        // shown as "SURFACE".
        if (tfr.upper_alt != 0) {
            section.addRow("Floor", tfr.lower_alt == 0 ? "SURFACE" : tfr.lower_alt + "' " + tfr.lower_alt_type);
            section.addRow("Ceiling", tfr.upper_alt + "' " + tfr.upper_alt_type);
        }

        section.addFullWidthRow("Effective Date", "Effective " + times);

        // A fixed note row with no label follows the effective period.
        section.addFullWidthRow(null, "Note: all times indicated in UTC");

        // Unlike the activity, this replaces the "None" comment only in the displayed text and
        // leaves the Tfr object unchanged.
        section.addFullWidthRow("Comments", tfr.comment.equals("None") ? "No comments available." : tfr.comment);
    }
}
