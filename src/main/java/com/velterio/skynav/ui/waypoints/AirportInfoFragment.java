/*
 * Shows one airport's details on a six-page swipeable pager: general info, runways, frequencies,
 * procedure charts, remarks and weather. The airport comes from newInstance or, if that left it
 * null, from the host activity's intent in onCreate. onCreateView inflates the layout, hides the
 * A/FD button when no diagram record is found, and wires the pager and tab strip. onViewCreated
 * then fills every page in a fixed order from AirportData, DTPPData and background METAR/TAF
 * tasks. The pager adapter does not build pages; it hands back child views that already exist in
 * the inflated layout.
 */
package com.velterio.skynav.ui.waypoints;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.ContentTableBuilder.ContentTableSection;
import com.velterio.skynav.DownloadFileTask;
import com.velterio.skynav.PagerSlidingTabStrip;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.ZoomOutPageTransformer;
import com.velterio.skynav.adsb.ADSBDataManager;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.DCSData;
import com.velterio.skynav.data.DTPPData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.ViewImageActivity;
import com.velterio.skynav.ui.dtpp.ViewDTPPActivity;
import com.velterio.skynav.ui.map.MapActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AirportInfoFragment extends Fragment {

	/**
	 * Page count for the pager, returned by getCount; getPageTitle and instantiateItem switch on
	 * positions 0 to 5, so changing this means changing both switches.
	 */
	private final int NUM_TABS = 6;

	/**
	 * Package-private so the static newInstance methods can set it; most methods read its fields
	 * with no null check, so it must be set by the end of onCreate.
	 */
	Airport mAirport = null;
	private ProgressDialog pDialog;
	/**
	 * When true, onViewCreated opens the pager on position 3, the Procedures page, instead of the
	 * first page.
	 */
	private boolean mShowTpp = false;
	/**
	 * Chooses between the long titles and the short uppercase titles in getPageTitle; set in
	 * onCreate.
	 */
	private boolean mSmallScreen = false;

	/**
	 * Row adapter for the procedures list. It reads cursor columns by index, so it depends on the
	 * select order in addDtpp: 0 is _id, 4 chart_code, 5 chart_name and 6 pdf_name.
	 */
	class DtppChartAdapter extends SimpleCursorAdapter {

		/**
		 * Chart cycle, used as the folder name under dataDir/dtpp/ when checking for local chart
		 * files.
		 */
		private String cycle;

		public DtppChartAdapter(Context context, String cycle, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);

			this.cycle = cycle;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The ListView's adapter is this adapter, so getItem(position) moves the shared cursor
			// to this row before its columns are read below.
			ListView lvDtpp = (ListView)AirportInfoFragment.this.getView().findViewById(R.id.tabDtpp);

			View view = convertView;

			// Rows are recycled: a new dtpp_row is inflated only when no old view is passed in, so
			// every field below must be set again on each call.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.dtpp_row, null);
			}

			Cursor dtpp = (Cursor)lvDtpp.getAdapter().getItem(position);

			// A chart counts as local if either the PDF or a PNG of the same name exists. For
			// example "00123AD.PDF" is also checked as "00123AD.png"; the replace is
			// case-sensitive, so a name ending in ".pdf" is checked twice under the same path.
			File pdfFile = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + dtpp.getString(6));
			File imgFile = new File(Application.getInstance().dataDir + "/dtpp/" + cycle + "/" + dtpp.getString(6).replace(".PDF", ".png"));

			TextView txtName = (TextView)view.findViewById(R.id.txtName);
			TextView txtType = (TextView)view.findViewById(R.id.txtType);

			txtName.setText(dtpp.getString(5));
			txtType.setText(dtpp.getString(4));

			txtName.setTextColor(Color.BLACK);
			txtType.setTextColor(Color.BLACK);

			CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkBox1);

			String pdfFileName = dtpp.getString(6);
			int chartId = dtpp.getInt(0);
			// The box is checked only when the app's altitudeSource equals this row's _id. A new
			// listener is attached on every bind because a recycled view still holds the listener
			// of its earlier row.
			checkbox.setChecked(Application.getInstance().altitudeSource == dtpp.getInt(0));
			checkbox.setOnCheckedChangeListener(new ActiveItemCheckedListener(this, chartId, lvDtpp));

			// The row background shows whether the chart is stored locally: one color when either
			// file exists, another when neither does.
			view.setBackgroundColor(pdfFile.exists() || imgFile.exists() ? 0xFFA2FF99 : 0xFFFFC64D);

			return view;
		}
	}

	/**
	 * Fills the Frequencies page with three sources in order: database frequencies, then the
	 * airport's CTAF and UNICOM, then a Remarks section. If either lookup throws, the method
	 * returns before adding any section.
	 */
	private void addContentFrequencies() {

		LinearLayout llParent = (LinearLayout)getView().findViewById(R.id.tabFrequencies).findViewById(R.id.parent);

		ContentTableBuilder builder = new ContentTableBuilder(getActivity(), llParent, 50);

		HashMap<String, String> frequencies;
		ArrayList<String> remarks;

		try {

			AirportData airpDao = new AirportData();
			frequencies = airpDao.getCommFrequencies(mAirport.icao_id, mAirport.location_id);
			remarks = airpDao.getCommRemarks(mAirport.icao_id, mAirport.location_id);

		} catch (Exception e) {

			e.printStackTrace();
			return;
		}

		ContentTableSection section = builder.addSection("Communication Frequencies");

		// The placeholder row appears only when all three sources are empty. ctaf_frequency and
		// unicom are compared with equals, so they must not be null.
		if ((frequencies == null || frequencies.size() == 0) &&
			mAirport.ctaf_frequency.equals("") &&
			mAirport.unicom.equals("")) {

			section.addFullWidthRow(null, "No communication information available");
			return;
		}

		// Rows follow HashMap key order, which is not fixed, so frequencies do not appear in a set
		// order.
		if (frequencies != null)
			for (String key : frequencies.keySet())
				section.addRow(key, frequencies.get(key));

		if (!mAirport.ctaf_frequency.equals(""))
			section.addRow("CTAF", mAirport.ctaf_frequency);

		if (!mAirport.unicom.equals(""))
			section.addRow("UNICOM", mAirport.unicom);

		if (remarks != null && remarks.size() > 0) {

			// Remarks are joined one per line. For example ["A", "B"] becomes "A\nB\n", and the
			// trim below turns it into "A\nB".
			String remarksString = "";
			for (String remark : remarks)
				remarksString += remark + "\n";

			// strip the trailing newline
			remarksString = remarksString.substring(0, remarksString.length() - 1);

			section = builder.addSection("Remarks");
			section.addFullWidthRow(null, remarksString);
		}
	}

	/**
	 * Fills the General page and wires the A/FD button to viewAFD through ViewAfdClickListener.
	 */
	private void addContentInfo() {

		View btnViewAFD = getView().findViewById(R.id.btnViewAFD);
		btnViewAFD.setOnClickListener(new ViewAfdClickListener(this));

		LinearLayout llParent = (LinearLayout)getView().findViewById(R.id.tabGeneral).findViewById(R.id.parent);

		ContentTableBuilder builder = new ContentTableBuilder(getActivity(), llParent, 50);

		// GeomagneticField takes latitude, longitude, altitude in meters and time in milliseconds.
		// The coordinate's y is latitude and x is longitude, and the field is computed at sea
		// level for the current time.
		GeomagneticField gmf = new GeomagneticField((float)mAirport.getCoordinates().y,
													(float)mAirport.getCoordinates().x,
														     0.0f,
														     System.currentTimeMillis());

		float magDecl = gmf.getDeclination();

		// Integer.MIN_VALUE marks a missing elevation from here on, so the checks below can use a
		// plain int.
		Integer elev = mAirport.elevation_ft_msl;
		int elevMsl = elev != null ? (int)elev : Integer.MIN_VALUE;

		String patternAltitude = null;
		// A known elevation turns the pattern altitude into MSL: 1000 ft AGL at an 850 ft airport
		// gives "1850 feet msl". With no elevation the value stays in feet AGL, and with no
		// pattern altitude no row is added.
		if (mAirport.traffic_pattern_alt_ft_agl != null && elevMsl > Integer.MIN_VALUE)
			patternAltitude = (mAirport.traffic_pattern_alt_ft_agl.intValue() + elevMsl) + " feet msl";
		else if (mAirport.traffic_pattern_alt_ft_agl != null && elevMsl == Integer.MIN_VALUE)
			patternAltitude = mAirport.traffic_pattern_alt_ft_agl + " feet agl";

		ContentTableSection section = builder.addSection("General Information");

		// Name and identifier rows are added only when the host is MapActivity.
		if (getActivity() instanceof MapActivity) {

			section.addRow("Facility Name", mAirport.getName());
			section.addRow("Identifier", mAirport.getShortName());
		}

		if (mAirport.effective_date != null && !mAirport.effective_date.equals(""))
			section.addRow("Effective Date", mAirport.effective_date);

		// The declination is cut to whole degrees, not rounded: -12.7 gives "12° West". Zero also
		// reads West, since only values above 0 read East.
		section.addRow("Magnetic Variation", String.format(Locale.US,
														   "%d\u00B0 %s",
														   (int)Math.abs(magDecl),
														   magDecl > 0 ? "East" : "West"));

		if (elevMsl > Integer.MIN_VALUE)
			section.addRow("Airport Elevation", elevMsl + " feet msl");

		if (patternAltitude != null)
			section.addRow("Pattern Altitude", patternAltitude);

		if (mAirport.control_tower != null)
			section.addRow("Control Tower", mAirport.control_tower ? "Yes" : "No");

		// The flag is inverted for display: open_to_public true shows "Private Airport: No".
		if (mAirport.open_to_public != null)
			section.addRow("Private Airport", mAirport.open_to_public ? "No" : "Yes");

		if (mAirport.is_airport_of_entry != null)
			section.addRow("Customs Airport of Entry", mAirport.is_airport_of_entry ? "Yes" : "No" );

		if (!mAirport.fss_name.equals(""))
			section.addRow("Nearest FSS", mAirport.fss_name);

		if (mAirport.fuel_types_avail != null && !mAirport.fuel_types_avail.equals(""))
			section.addRow("Fuel Available", mAirport.fuel_types_avail);

		// The Contact section needs both manager name and phone to be non-empty; the owner row is
		// added even when the owner is empty.
		if (!mAirport.facility_manager_name.equals("") && !mAirport.facility_manager_phone.equals("")) {

			section = builder.addSection("Contact Info");

			section.addRow("Facility Manager", mAirport.facility_manager_name);
			section.addRow("Phone Number", mAirport.facility_manager_phone);

			section.addRow("Facility Owner", mAirport.facility_owner);
		}
	}

	/**
	 * Each open runway gets two sections, one for each end, plus an optional section for remarks
	 * shared by both ends. A runway with closed true is skipped; a null closed counts as open.
	 */
	private void addContentRunways() {

		LinearLayout llParent = (LinearLayout)getView().findViewById(R.id.tabRunways).findViewById(R.id.parent);

		ContentTableBuilder builder = new ContentTableBuilder(getActivity(), llParent, 50);

		// If the lookup throws, runways stays null and the placeholder is shown, unlike the
		// Frequencies page, which adds nothing on failure.
		List<Runway> runways = null;

		try {

			AirportData airpDao = new AirportData();
			runways = airpDao.getRunways(mAirport.icao_id, mAirport.location_id);

		} catch (Exception e) {

			e.printStackTrace();
		}

		if (runways == null || runways.size() == 0) {

			ContentTableSection section = builder.addSection("Runways");
			section.addFullWidthRow(null, "No runway information available");
			return;
		}

		for (Runway runway : runways) {

			if (runway.closed != null && runway.closed)
				continue;

			ContentTableSection section = builder.addSection("Runway " + runway.baseEndId);

			if (runway.length != null) section.addRow("Length", runway.length + " feet");
			if (runway.width != null) section.addRow("Width", runway.width + " feet");

			// Touchdown zone elevation is floored to whole feet: 512.7 gives "512 feet msl".
			Float followingFloat = runway.baseEndTouchdownZoneElevation;
			if (followingFloat != null)
				section.addRow("Elevation", String.format("%d feet msl", (int)Math.floor(followingFloat)));

			if (runway.baseEndRightHandPattern != null)
				section.addRow("Pattern", runway.baseEndRightHandPattern ? "Right hand" : "Left hand");
			if (!runway.surfaceType.equals("")) section.addRow("Surface Type", runway.surfaceType);
			if (!runway.baseEndILSType.equals("")) section.addRow("ILS", runway.baseEndILSType);

			if (runway.baseEndGradient != null) section.addRow("Gradient", runway.baseEndGradient + "\u00B0");

			if (runway.baseEndDisplacedThreshold != null)
				section.addRow("Displaced Threshold", runway.baseEndDisplacedThreshold + " ft");

			if (runway.baseEndLDA != null) section.addRow("LDA", runway.baseEndLDA + " ft");
			if (runway.baseEndTODA != null) section.addRow("TODA", runway.baseEndTODA + " ft");
			if (runway.baseEndTORA != null) section.addRow("TORA", runway.baseEndTORA + " ft");
			if (runway.baseEndASDA != null) section.addRow("ASDA", runway.baseEndASDA + " ft");
			if (!runway.baseEndVisualGSIndicators.equals("")) section.addRow("Glideslope Indicator", runway.baseEndVisualGSIndicators);
			if (!runway.edgeLightsIntensity.equals("")) section.addRow("Edge Light Intensity", runway.edgeLightsIntensity);
			if (!runway.baseEndApproachLightSystem.equals("")) section.addRow("Approach Lights", runway.baseEndApproachLightSystem);
			if (runway.baseEndRemarks != null && !runway.baseEndRemarks.equals("")) section.addFullWidthRow("Remarks", runway.baseEndRemarks);

			// The reciprocal end repeats the shared values (length, width, surface and edge
			// lights) so that each section can be read on its own.
			section = builder.addSection("Runway " + runway.recipEndId);

			if (runway.length != null) section.addRow("Length", runway.length + " feet");
			if (runway.width != null) section.addRow("Width", runway.width + " feet");

			followingFloat = runway.recipEndTouchdownZoneElevation;
			if (followingFloat != null)
				section.addRow("Elevation", String.format("%d feet msl", (int)Math.floor(followingFloat)));

			if (runway.recipEndRightHandPattern != null)
				section.addRow("Pattern", runway.recipEndRightHandPattern ? "Right hand" : "Left hand");
			if (!runway.surfaceType.equals("")) section.addRow("Surface Type", runway.surfaceType);
			if (!runway.recipEndILSType.equals("")) section.addRow("ILS", runway.recipEndILSType);

			if (runway.recipEndGradient != null) section.addRow("Gradient", runway.recipEndGradient + "\u00B0");

			if (runway.recipEndDisplacedThreshold != null)
				section.addRow("Displaced Threshold", runway.recipEndDisplacedThreshold + " ft");

			if (runway.recipEndLDA != null) section.addRow("LDA", runway.recipEndLDA + " ft");
			if (runway.recipEndTODA != null) section.addRow("TODA", runway.recipEndTODA + " ft");
			if (runway.recipEndTORA != null) section.addRow("TORA", runway.recipEndTORA + " ft");
			if (runway.recipEndASDA != null) section.addRow("ASDA", runway.recipEndASDA + " ft");
			if (!runway.recipEndVisualGSIndicators.equals("")) section.addRow("Glideslope Indicator", runway.recipEndVisualGSIndicators);
			if (!runway.edgeLightsIntensity.equals("")) section.addRow("Edge Light Intensity", runway.edgeLightsIntensity);
			if (!runway.recipEndApproachLightSystem.equals("")) section.addRow("Approach Lights", runway.recipEndApproachLightSystem);
			if (runway.recipEndRemarks != null && !runway.recipEndRemarks.equals("")) section.addFullWidthRow("Remarks", runway.recipEndRemarks);

			// Remarks shared by both ends go under a heading built from both ids, such as "09/27
			// Remarks".
			if (runway.commonRemarks != null && !runway.commonRemarks.equals("")) {

				section = builder.addSection(runway.baseEndId + "/" + runway.recipEndId + " Remarks");

				section.addFullWidthRow(null, runway.commonRemarks);
			}
		}

	}

	/**
	 * Fills the Procedures list with this airport's charts from the dtpp table, matched on
	 * location_id and sorted by chart_seq. Any exception is caught, which leaves the list with no
	 * adapter.
	 */
	private void addDtpp() {

		try {

			final DTPPData dtpp = DTPPData.getInstance();
			final String cycle = dtpp.getCycle();

			final ListView lvDtpp = (ListView)getView().findViewById(R.id.tabDtpp);
			// A transparent cache color hint keeps the list from painting a solid color behind
			// rows while it scrolls.
			lvDtpp.setCacheColorHint(0x00000000);

			SQLiteDatabase db = DTPPData.getReadableDatabase();

			// The column order is part of the contract with DtppChartAdapter, which reads these
			// columns by index rather than by name.
			final SQLiteCursor sqlDtpp = (SQLiteCursor)db.rawQuery(
														"select _id, airport_name, state_code, faa_ident, chart_code, chart_name, pdf_name from dtpp " +
														"where faa_ident = ? " +
														"order by chart_seq", new String[] {String.valueOf(mAirport.location_id)});

			// The from/to mapping is passed to the base class, but getView sets both text views
			// itself.
			final DtppChartAdapter cursorAdapter = new DtppChartAdapter(getActivity(),
																		cycle,
																		R.layout.dtpp_row,
																		sqlDtpp,
																		new String[] {"chart_name", "chart_code"},
																		new int[] {R.id.txtName, R.id.txtType});

			lvDtpp.setAdapter(cursorAdapter);
			// The click listener gets the same cycle so it can find this cycle's chart files.
			lvDtpp.setOnItemClickListener(new ChartItemClickListener(this, lvDtpp, cycle));

		} catch (Exception e) {

		}

	}

	/**
	 * Fills the METAR sub-tab. It returns at once if the fragment has no view, shows a loading row
	 * and starts MetarLoadTask when either the network or ADS-B is connected, and otherwise shows
	 * a no-connection row.
	 */
	private void addMetars() {

		if (getView() == null)
			return;

		LinearLayout llParent = (LinearLayout)getView().findViewById(R.id.tabWeather).findViewById(R.id.tabMetars).findViewById(R.id.parent);

		ContentTableBuilder builder = new ContentTableBuilder(getActivity(), llParent, 50);

		// A section with an empty title holds the status text; the same builder is passed to the
		// task.
		ContentTableSection section = builder.addSection("");

		if (Application.getInstance().isNetworkConnected() ||
			ADSBDataManager.getInstance().isConnected()) {

			section.addFullWidthRow(null, "Loading METARs...");

			new MetarLoadTask(this, builder).execute();

		} else {

			section.addFullWidthRow(null, "No internet or ADS-B is available");
			return;
		}

	}

	/**
	 * Fills the Remarks page. Each remark is followed by a blank line and nothing is trimmed, so
	 * ["A", "B"] gives "A\n\nB\n\n".
	 */
	private void addRemarks() {

		ArrayList<String> remarks;

		try {

			AirportData airpDao = new AirportData();
			remarks = airpDao.getRemarks(mAirport.icao_id, mAirport.location_id);

		} catch (Exception e) {

			e.printStackTrace();
			return;
		}

		String remarksString = "";
		for (String remark : remarks)
			remarksString += remark + "\n\n";

		LinearLayout llParent = (LinearLayout)getView().findViewById(R.id.tabRemarks).findViewById(R.id.parent);

		ContentTableBuilder builder = new ContentTableBuilder(getActivity(), llParent, 50);

		ContentTableSection section = builder.addSection("Remarks");

		// The string is empty only when the remark list is empty; the placeholder then names the
		// airport by its short name.
		if (remarksString.equals(""))
			section.addFullWidthRow(null, "No remarks available for " + mAirport.getShortName());
		else
			section.addFullWidthRow(null, remarksString);
	}

	/**
	 * Works the same way as addMetars, but for the TAF sub-tab and TafLoadTask.
	 */
	private void addTafs() {

		if (getView() == null)
			return;

		LinearLayout llParent = (LinearLayout)getView().findViewById(R.id.tabWeather).findViewById(R.id.tabTafs).findViewById(R.id.parent);

		ContentTableBuilder builder = new ContentTableBuilder(getActivity(), llParent, 50);

		ContentTableSection section = builder.addSection("");

		if (Application.getInstance().isNetworkConnected() ||
			ADSBDataManager.getInstance().isConnected()) {

			section.addFullWidthRow(null, "Loading TAFs...");

			new TafLoadTask(this, builder).execute();

		} else {

			section.addFullWidthRow(null, "No internet or ADS-B is available");
			return;
		}
	}

	/**
	 * A TabHost taken from a layout must have setup() called before addTab. The METAR and TAF tabs
	 * show content views already in the layout, and both are then filled.
	 */
	private void addWeather() {

		TabHost tabs = (TabHost)getView().findViewById(R.id.tabHostWeather);
		tabs.setup();

		TabSpec tabSpec = tabs.newTabSpec("metar");
		tabSpec.setIndicator(Utility.createTabView(getActivity(), "METAR"));
		tabSpec.setContent(R.id.tabMetars);
		tabs.addTab(tabSpec);

		tabSpec = tabs.newTabSpec("taf");
		tabSpec.setIndicator(Utility.createTabView(getActivity(), "TAF"));
		tabSpec.setContent(R.id.tabTafs);
		tabs.addTab(tabSpec);

		addMetars();
		addTafs();
	}

	/**
	 * Replaces the whole active route with two waypoints: a user waypoint at the last known
	 * location, then this airport, which is also set as the next waypoint.
	 */
	final void directTo() {

		Route rte = Application.getInstance().getActiveRoute();
		rte.clear();

		LocationData lastLoc = Application.getInstance().getLastLocation();
		Waypoint usrWpt = new UserWaypoint();
		// Coordinate takes longitude first, matching getCoordinates(), where x is longitude and y
		// is latitude.
		usrWpt.setCoordinates(new Coordinate(lastLoc.longitude,lastLoc.latitude));
		usrWpt.setName("USERWP");
		rte.addWaypoint(usrWpt);
		rte.addWaypoint(mAirport);
		rte.setNextWaypoint(mAirport);

		Toast.makeText(getActivity(), "Direct To: " + mAirport.getName(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * On MapActivity, the host is asked through an action to show DTPPFragment with a fullscreen
	 * button; anywhere else ViewDTPPActivity is started. In both cases the intent carries the list
	 * position as "id".
	 */
	final void launchImageViewer(int position, String chart_name, String pdf_name, String cycle) {

		Intent intent = null;

		if (getActivity() instanceof MapActivity) {

			intent = new Intent(getActivity(), MapActivity.class);
			intent.setAction("com.velterio.skynav.ACTION_SHOW_FRAGMENT");
			intent.putExtra("id", position);
			intent.putExtra("className", "com.velterio.skynav.ui.dtpp.DTPPFragment");
			intent.putExtra("showFullscreenButton", true);

		} else {

			intent = new Intent(getActivity(), ViewDTPPActivity.class);
			intent.putExtra("id", position);
		}

		startActivity(intent);
	}

	/**
	 * Opens a local image, such as a downloaded A/FD page, by passing its absolute path as the
	 * "path" extra.
	 */
	final void launchImageViewer(File file) {

		Intent intent = new Intent(getActivity(), ViewImageActivity.class);
		intent.putExtra("path", file.getAbsolutePath());
		startActivity(intent);
	}

	/**
	 * Reads the same extras, "airport" and "showProcedures", that onCreate falls back to.
	 */
	public static AirportInfoFragment newInstance(Intent intent) {

		AirportInfoFragment f = new AirportInfoFragment();
		f.mAirport = (Airport)intent.getSerializableExtra("airport");
		f.mShowTpp = intent.getBooleanExtra("showProcedures", false);

		return f;
	}

	/**
	 * Builds the fragment straight from an Airport object, with no intent needed.
	 */
	public static AirportInfoFragment newInstance(Airport airport, boolean showTpp) {

		AirportInfoFragment f = new AirportInfoFragment();
		f.mAirport = airport;
		f.mShowTpp = showTpp;

		return f;
	}

	/**
	 * Shows the action menu. AirportMenuDialogListener gets the index of the chosen item, so the
	 * order of these strings matters.
	 */
	final void showActionChooser() {

		String[] items = new String[] {"Direct To", "Add to Route", "Runway Extensions", "Winds Aloft", "View on Map", "View on SkyVector.com"};

		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setItems(items, new AirportMenuDialogListener(this)).create();
		dialog.setTitle("Actions");
		// requestFeature has to run before the dialog's content is installed, which is why it
		// comes before show().
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.show();

		int[] loc = new int[2];

		// The dialog is placed with its top-left corner at the ident button's position in the
		// window; its attributes are replaced after show() so the new position takes effect.
		getView().findViewById(R.id.btnIdent).getLocationInWindow(loc);

		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(dialog.getWindow().getAttributes());
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmlp.x = loc[0];
		wmlp.y = loc[1];

		dialog.getWindow().setAttributes(wmlp);
	}

	/**
	 * Opens the airport's A/FD page. The DCS lookup uses location_id when country_id is 226 and
	 * icao_id otherwise, the same rule as onCreateView. A cached image opens at once; otherwise a
	 * download to that same path starts with AfdDownloadHandler. Exceptions are only printed.
	 */
	final void viewAFD() {

		try {

			DCSData dcsDao = DCSData.getInstance();
			String cycle = dcsDao.getCycle();

			String id = mAirport.country_id == 226 ? mAirport.location_id : mAirport.icao_id;

			DCSData.DcsRecord record = dcsDao.getAirportDiagram(id);

			if (record == null)
				Toast.makeText(getActivity(), "No A/FD info exists for this airport", Toast.LENGTH_SHORT).show();

			else {

				File imageFile = new File(Application.getInstance().dataDir + "/dcs/" + cycle + "/" + record.imageFileName);

				if (imageFile.exists())
					launchImageViewer(imageFile);

				else {

					String url = "https://dcs.chartserver.example/" + cycle + "/" + record.imageFileName;
					DownloadFileTask task = new DownloadFileTask(url, imageFile.getAbsolutePath(), new AfdDownloadHandler(this, imageFile));
					task.execute();
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Sends the airport's latitude and longitude to MapActivity with a move-to action, then closes
	 * the host activity unless the host is MapActivity itself.
	 */
	private void viewOnMap() {

		Intent intent = new Intent(getActivity(), MapActivity.class);
		Bundle b = new Bundle();
		b.putDouble("latitude", mAirport.getCoordinates().y);
		b.putDouble("longitude", mAirport.getCoordinates().x);
		intent.putExtras(b);
		intent.setAction("com.velterio.skynav.ACTION_MOVE_TO");
		startActivity(intent);

		if (!(getActivity() instanceof MapActivity))
			getActivity().finish();
	}

	/**
	 * A fragment re-created by the framework gets only its no-argument constructor, so fields set
	 * by newInstance are missing; in that case the airport and flag are read from the host
	 * activity's intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (mAirport == null) {

			mShowTpp = getActivity().getIntent().getBooleanExtra("showProcedures", false);
			mAirport = (Airport)getActivity().getIntent().getSerializableExtra("airport");
		}

		// Screens whose smallest width is under 600 dp use the short tab titles.
		mSmallScreen = getActivity().getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/**
	 * The A/FD button is hidden when the diagram lookup returns null or throws, so viewAFD is
	 * reachable only when a record existed at this point.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.airport_info_fragment, container, false);

		try {

			DCSData dcsDao = DCSData.getInstance();

			String id = mAirport.country_id == 226 ? mAirport.location_id : mAirport.icao_id;

			DCSData.DcsRecord record = dcsDao.getAirportDiagram(id);

			if (record == null)
				v.findViewById(R.id.btnViewAFD).setVisibility(View.GONE);

		} catch (Exception e) {

			v.findViewById(R.id.btnViewAFD).setVisibility(View.GONE);

			e.printStackTrace();
		}

		ViewPager vp = (ViewPager)v.findViewById(R.id.pager);
		// The offscreen limit equals the page count, so the pager keeps every page; the pages are
		// filled once in onViewCreated.
		vp.setOffscreenPageLimit(NUM_TABS);
		vp.setPageTransformer(true, new ZoomOutPageTransformer());
		vp.setAdapter(new MyPagerAdapter());

		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, getResources().getDisplayMetrics());

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)v.findViewById(R.id.pager_tab_strip);
		tabs.setTextColorResource(R.drawable.Naviator_Color_BlueGray900);
		tabs.setDividerColorResource(R.drawable.Naviator_Color_BlueGray500);
		tabs.setIndicatorColorResource(R.drawable.Naviator_Color_BlueGray50);
		tabs.setAllCaps(false);
		tabs.setTextSize((int)textSize);
		tabs.setShouldExpand(true);
		tabs.setViewPager(vp);

		// The ident button shows the airport's short name, and its listener gets this fragment;
		// showActionChooser places its dialog at this button.
		Button btnIdent = (Button)v.findViewById(R.id.btnIdent);
		btnIdent.setText(mAirport.getShortName());
		btnIdent.setOnClickListener(new AirportActionListener(this));

		// The not-for-navigation label is hidden when country_id is 226, the same value that
		// chooses location_id for the DCS lookups.
		if (mAirport.country_id == 226)
			((TextView)v.findViewById(R.id.lblNotForNav)).setVisibility(View.GONE);

		((TextView)v.findViewById(R.id.lblAirportName)).setText(mAirport.getName());
		((TextView)v.findViewById(R.id.lblCity)).setText(!mAirport.city.equals("") ?
				mAirport.city + ", " + mAirport.state_name + "\n" + mAirport.country :
				mAirport.country);


		((TextView)v.findViewById(R.id.lblLatLon)).setText(mAirport.getCoordinates().toLongString());

		return v;
	}

	/**
	 * getView() already returns the inflated view here, which the add methods depend on. They fill
	 * the pages in a fixed order; weather and procedure data load after the static tables.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		addContentInfo();
		addContentRunways();
		addContentFrequencies();
		addRemarks();
		addWeather();
		addDtpp();

		if (mShowTpp) {
			ViewPager vp = (ViewPager)view.findViewById(R.id.pager);
			// Position 3 is the Procedures page (tabDtpp) in MyPagerAdapter.
			vp.setCurrentItem(3, false);
		}
	}

	/**
	 * Maps pager positions to the six pages. instantiateItem finds each page through the
	 * fragment's getView(), so it works only once onCreateView has returned.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return NUM_TABS;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			switch (position) {

				case 0:
					return !mSmallScreen ? "Info" : "INFO";

				case 1:
					return !mSmallScreen ? "Runways" : "RWY";

				case 2:
					return !mSmallScreen ? "Frequencies" : "COM";

				case 3:
					return !mSmallScreen ? "Procedures" : "PRO";

				case 4:
					return !mSmallScreen ? "Remarks" : "RMK";

				case 5:
					return !mSmallScreen ? "Weather" : "WX";

				default:
					return "";
			}
		}

		@Override
	    public Object instantiateItem(ViewGroup container, int position) {

			// A position outside 0 to 5 leaves id at 0, so the lookup below searches for that id.
			int id = 0;

			switch (position) {

				case 0:
					id = R.id.tabGeneral;
					break;

				case 1:
					id = R.id.tabRunways;
					break;

				case 2:
					id = R.id.tabFrequencies;
					break;

				case 3:
					id = R.id.tabDtpp;
					break;

				case 4:
					id = R.id.tabRemarks;
					break;

				case 5:
					id = R.id.tabWeather;
					break;
			}

	        return getView().findViewById(id);
	    }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the page view itself, so the match is a plain reference
			// comparison.
			return view == ((View)object);
		}
	}
}
