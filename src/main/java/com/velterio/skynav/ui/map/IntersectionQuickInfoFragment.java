/*
 * Dialog-fragment version of the intersection quick info, created by newInstance with the
 * intersection object itself. onViewCreated reloads the intersection by its id, fills a
 * ContentTableBuilder table with latitude, longitude and type, and sets the title and
 * distance-bearing texts. It then attaches add-to-route and direct-to listeners, which read mInt
 * back from this fragment. The dialog window is requested without a title bar, so the layout's own
 * title text takes its place.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.entities.Intersection;

public class IntersectionQuickInfoFragment extends QuickInfoBaseFragment {
	private NavaidData navData = new NavaidData();

	/**
	 * Set by newInstance and replaced in onViewCreated; FragmentAddToRouteClickListener and
	 * AirwayDialogResultListener read it directly.
	 */
	Intersection mInt = null;

	/**
	 * Adds rows under the view with id parent, so it must run after onCreateView has inflated the
	 * layout; a null intersection adds nothing.
	 */
	private void initIxnData(Intersection inter) {
		if (inter != null) {
			ContentTableBuilder builder = new ContentTableBuilder(getActivity(),
					(ViewGroup) getView().findViewById(R.id.parent), 50);

			ContentTableBuilder.ContentTableSection section = builder.addSection("");
			((TextView) this.getView().findViewById(R.id.txtTitle)).setText("WPT - " + inter.getName());
			((TextView) this.getView().findViewById(R.id.txtDistBearing))
					.setText(getDistBearingString(inter));
			// Latitude comes from y and longitude from x; the flag passed to dd2dms is true for
			// the latitude row and false for the longitude row.
			section.addRow("Latitude", Utility.dd2dms(inter.getCoordinates().y, true));
			section.addRow("Longitude", Utility.dd2dms(inter.getCoordinates().x, false));
			// A null or empty type adds no Type row at all, where the activity hides an existing
			// row instead.
			if (inter.type == null || inter.type.compareTo("") == 0);
			else {
				// Uses the same code-to-name table as the activity; codes not listed are shown as
				// stored.
				String intType = inter.type;
				if (intType.equals("ARTCC-BDRY"))
					intType = "ARTCC BOUNDARY";
				else if (intType.equals("AWY-INTXN"))
					intType = "AIRWAY INTERSECTION";
				else if (intType.equals("BRG-INTXN"))
					intType = "BEARING INTERSECTION";
				else if (intType.equals("CNF"))
					intType = "COMPUTER NAVIGATION FIX";
				else if (intType.equals("COORDN-FIX"))
					intType = "ATC COORDINATION FIX";
				else if (intType.equals("DME-FIX"))
					intType = "DME FIX";
				else if (intType.equals("DP-TRANS-XING"))
					intType = "DP TRANSITION CROSSING";
				else if (intType.equals("GPS-WP"))
					intType = "GPS WAYPOINT";
				else if (intType.equals("MIL-REP-PT"))
					intType = "MILITARY REPORTING POINT";
				else if (intType.equals("MIL-WAYPOINT"))
					intType = "MILITARY WAYPOINT";
				else if (intType.equals("NRS-WAYPOINT"))
					intType = "NRS WAYPOINT";
				else if (intType.equals("REP-PT"))
					intType = "REPORTING POINT";
				else if (intType.equals("RNAV-WP"))
					intType = "RNAV WAYPOINT";
				else if (intType.equals("STAR-TRANS-XING"))
					intType = "STAR TRANSITION CROSSING";
				else if (intType.equals("TRANS-INTXN"))
					intType = "TRANSITION INTERSECTION";
				else if (intType.equals("TURN-PT"))
					intType = "TURNING POINT";
				else if (intType.equals("VFR-WP"))
					intType = "VFR WAYPOINT";
				section.addRow("Type", intType);
			}
		}
	}

	public static IntersectionQuickInfoFragment newInstance(Intersection inter) {
		IntersectionQuickInfoFragment f = new IntersectionQuickInfoFragment();
		// The object is kept in a plain field rather than in fragment arguments, so an instance
		// recreated by the system starts with mInt null.
		f.mInt = inter;
		f.setWaypoint(inter);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// requestFeature must be called before the window gets any content, which is why it runs
		// here and not after the view is inflated.
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Recreated by the system (process restore), the fragment has no intersection: it closes.
		if (mInt == null) return closeRecreatedWithoutData();
		return inflater.inflate(R.layout.fragment_quick_info_int, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		try {
			// A failed lookup is only logged and keeps the passed-in object.
			mInt = navData.getIntersectionById(mInt.getId());
		} catch (Exception e) {
			Log.e("SkyNav", e.getMessage());
		}
		// Uses whichever object the lookup left in mInt, either the reloaded one or the one passed
		// in.
		initIxnData(mInt);

		((Button) this.getView().findViewById(R.id.btnAddToRoute))
				.setOnClickListener(new FragmentAddToRouteClickListener(this));

		((Button) this.getView().findViewById(R.id.btnDirectTo)).setOnClickListener(new DirectToClickListener(this));
	}
}
