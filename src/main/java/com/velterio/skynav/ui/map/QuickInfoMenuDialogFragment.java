/*
 * Builds a single-list menu of map objects near a tapped point and renders each row by the
 * object's runtime type. A caller creates the fragment, chains the setters to hand over the lists
 * and a listener, then shows it. onViewCreated merges the lists in a fixed order into one adapter
 * and hands clicks to QuickInfoMenuItemClickListener along with this fragment. The setters only
 * store references, so the lists are read when the view is built, not when they are set.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.traffic.TrafficTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists everything found near a map tap, grouped by kind, with a "More Options" row last. All six
 * lists must be set before the view is created, because addAll on a null list throws; when the
 * system recreates the dialog without them, onCreateView closes it. An empty list just adds no
 * rows.
 */
public class QuickInfoMenuDialogFragment extends DialogFragment {
    /**
     * Each list field is filled only through its setter and stays null on a system-recreated
     * instance; onCreateView tests just mAirspace, so a caller must set all six together.
     */
    private List<TrafficTarget> mTraffic;
    private List<Airspace> mAirspace;
    private List<Metar> mMetars;
    private List<Tfr> mTfrs;
    private List<AirSigmet> mAirmets;
    private List<Waypoint> mWaypoints;
    /**
     * Package-private and null until setOnSelectedListener; the click listener built in
     * onViewCreated receives this fragment, so classes in this package can reach it.
     */
    OnSelectedListener mListener = null;

    /**
     * This class never calls either method itself; it only stores the implementation for the click
     * listener.
     */
    public static interface OnSelectedListener {
        public void onItemSelected(Object selection);
        public void onShowOptions();
    }

    public QuickInfoMenuDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle takes effect only if called before onCreateDialog builds the dialog, which is
        // why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Naviator_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets content, so the title bar is dropped
        // here, before the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system (process restore), the fragment has no lists: it closes.
        if (mAirspace == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_quick_info_menu, container, false);
        getDialog().setTitle("");
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Construct the data source
        List<Object> objectList = new ArrayList<Object>();

        // Add Airspace first, so ordering is correct
        objectList.addAll(mAirspace);

        // Add traffic second, so ordering is correct
        objectList.addAll(mTraffic);

        // Add waypoints third, so ordering is correct
        objectList.addAll(mWaypoints);

        // Add METARs fourth, so ordering is correct
        objectList.addAll(mMetars);

        // Add TFRs 5th, so ordering is correct
        objectList.addAll(mTfrs);

        // Add AIRMETs/SIGMETs 6th, so ordering is correct
        objectList.addAll(mAirmets);

        // Add the options item
        objectList.add("More Options");

        // getView() here is the view just returned by onCreateView, the same object as the view
        // parameter.
        ListView listView = (ListView)getView().findViewById(R.id.listView);
        // simple_list_item_1 is only the base resource; MyAdapter.getView inflates its own row
        // layouts, so this id does not shape the rows.
        MyAdapter itemsAdapter = new MyAdapter(getActivity(), android.R.layout.simple_list_item_1, objectList);
        listView.setAdapter(itemsAdapter);

        listView.setOnItemClickListener(new QuickInfoMenuItemClickListener(QuickInfoMenuDialogFragment.this));
    }

    /**
     * Renders every row from scratch: getView never reuses convertView and picks layout and
     * content from the item's runtime type, tested in the order Airspace, Waypoint, Metar, Tfr,
     * AirSigmet, String, TrafficTarget.
     */
    public class MyAdapter extends ArrayAdapter<Object> {
        public MyAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            View view = null;

            if  (getItem(position) instanceof Airspace) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.quick_info_menu_row_airspace, parent, false);
                Airspace airspace = (Airspace) getItem(position);

                TextView lblDetails = (TextView) view.findViewById(R.id.lblDetails);
                TextView lblName = (TextView) view.findViewById(R.id.lblName);

                // Construct text to display the airspace class and, floor and ceiling
                String floorString;
                // A surface-based floor (AGL with floor 0) reads as SFC; any other floor is
                // printed as its number.
                if (airspace.floorAGL && airspace.floor == 0)
                    floorString = "SFC";
                else
                    floorString = airspace.floor + "";

                // The initial AGL is replaced in each branch: a nonzero AGL floor keeps AGL, the
                // SFC case gets an empty suffix, and an MSL floor gets MSL.
                String amslString = "AGL";
                if (airspace.floorAGL) {
                    if (airspace.floor != 0)
                        amslString = "AGL";
                    else
                        amslString = "";
                }
                else {
                    amslString = "MSL";
                }

                // Example: class D, floor 0 AGL, ceiling 2500 MSL gives "Class D SFC  to 2500
                // MSL", with two spaces from the empty suffix; class E, floor 1200 AGL, ceiling
                // 17999 MSL gives "Class E 1200 AGL to 17999 MSL".
                String ceilingDetails = "Class %s %s %s to %d %s";
                lblDetails.setText(String.format(ceilingDetails, airspace.airspaceClass, floorString, amslString, airspace.ceiling, (airspace.ceilingAGL ? "AGL" : "MSL")));

                // Display the airspace name
                lblName.setText(airspace.name);

                // Get the last altitude
                LocationData ownshipLocation = Application.getInstance().getLastLocation();
                // Converts the last fix's altitude from meters to feet and truncates, e.g. 1000 m
                // gives 3280 ft; the airspace bounds below are compared in feet.
                int ownshipAltitudeFeet = (int)(ownshipLocation.altitude * 3.2808399200439453);

                // See if we are in the airspace. If not, apply an alternate style.
                boolean inAirspaceAirborne = (!airspace.ceilingAGL && airspace.ceiling + 500 > ownshipAltitudeFeet
                                              && (!airspace.floorAGL && airspace.floor - 500 < ownshipAltitudeFeet));
                // Both tests allow a 500 ft margin. The first holds when floor and ceiling are
                // both MSL and floor-500 < altitude < ceiling+500, e.g. floor 2000, ceiling 4000,
                // altitude 1600 passes since 1500 < 1600 < 4500. This one holds for a surface
                // floor with an MSL ceiling and altitude below ceiling+500. An AGL ceiling fails
                // both, as does an AGL floor above zero.
                boolean inAirspaceSurface = (!airspace.ceilingAGL && airspace.ceiling + 500 > ownshipAltitudeFeet)
                                            && (airspace.floorAGL && airspace.floor == 0);

                // Not in or near the airspace: use the neutral warning background
                if (!inAirspaceAirborne && !inAirspaceSurface) {
                    view.findViewById(R.id.warning).setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.Naviator_Color_BlueGray100));
                }
            }
            else if (getItem(position) instanceof Waypoint) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.quick_info_menu_row, parent, false);
                Waypoint waypoint = (Waypoint) getItem(position);
                TextView lblName = (TextView) view.findViewById(R.id.lblName);
                // UserWaypoints show as "USER - name"; every other waypoint shows as "<short name>
                // - <name>".
                lblName.setText((!(waypoint instanceof UserWaypoint) ? waypoint.getShortName() + " - " : "USER - ") + waypoint.getName());

                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                Drawable drawable = null;
                if  (waypoint instanceof Navaid) {
                    Navaid navaid = (Navaid)waypoint;
                    // Types are tested in order: exact VOR, exact DME, then any type containing
                    // both VOR and DME (such as "VOR/DME"), then exact VORTAC, NDB and TACAN.
                    // VORTAC contains VOR but not DME, so it reaches its own branch.
                    if (navaid.getType().equals("VOR")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.vor_marker);
                    }
                    else if (navaid.getType().equals("DME")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.dme_marker);
                    }
                    else if (navaid.getType().contains("VOR") && navaid.getType().contains("DME")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.vor_dme_marker);
                    }
                    else if (navaid.getType().equals("VORTAC")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.vortac_marker);
                    }
                    else if (navaid.getType().equals("NDB")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.ndb_marker);
                    }
                    else if (navaid.getType().equals("TACAN")) {
                        drawable = getContext().getResources().getDrawable(R.drawable.tacan_marker);
                    }
                }
                else if (waypoint instanceof Airport) {
                    drawable = getContext().getResources().getDrawable(R.drawable.airport_marker);
                }
                else if (waypoint instanceof UserWaypoint) {
                    drawable = getContext().getResources().getDrawable(R.drawable.userwp_marker);
                }

                // A missing drawable hides the icon with INVISIBLE, which keeps its layout space.
                // This happens, for example, for a navaid of an unlisted type or a waypoint of
                // another class.
                if (drawable != null)
                    icon.setImageDrawable(drawable);
                else
                    icon.setVisibility(View.INVISIBLE);

            }
            else if (getItem(position) instanceof Metar) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.quick_info_menu_row, parent, false);
                Metar metar = (Metar) getItem(position);
                TextView lblName = (TextView) view.findViewById(R.id.lblName);
                lblName.setText("METAR" + " - " + metar.stationCode);
                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.metar_marker));
            }
            else if (getItem(position) instanceof Tfr) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.quick_info_menu_row, parent, false);
                Tfr tfr = (Tfr)getItem(position);
                // Underscores in the NOTAM id are shown as slashes. A second line is added only
                // when upper_alt is nonzero, e.g. a floor of 0 and upper_alt 3000 with type "MSL"
                // gives "SFC to 3000' MSL", a floor of 1000 AGL "1000' AGL to 3000' MSL".
                String title = "TFR" + " - " + tfr.notam_id.replace("_", "/");
                if (tfr.upper_alt != 0) {
                    title += "\n";
                    title += (tfr.lower_alt == 0 ? "SFC" : tfr.lower_alt + "' " + tfr.lower_alt_type) + " to " + tfr.upper_alt + "' " + tfr.upper_alt_type;
                }

                TextView lblName = (TextView) view.findViewById(R.id.lblName);
                lblName.setText(title);
                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                icon.setImageDrawable(getResources().getDrawable(R.drawable.tfr_marker));
            }
            else if (getItem(position) instanceof AirSigmet) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.quick_info_menu_row, parent, false);
                AirSigmet airSigmet = (AirSigmet)getItem(position);
                // A SIGMET shows alone; any other type shows its toString plus AIRMET, so a type
                // whose toString is X reads "X AIRMET". These rows and traffic rows hide the icon.
                String displayType = airSigmet.type == AirSigmet.AirSigmetType.SIGMET ? "SIGMET" : airSigmet.type.toString() + " AIRMET";

                TextView lblName = (TextView) view.findViewById(R.id.lblName);
                lblName.setText(displayType);

                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                icon.setVisibility(View.INVISIBLE);
            }
            else if (getItem(position) instanceof String) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.quick_info_menu_row, parent, false);
                // The only String in the list is the options entry appended last in onViewCreated.
                String label = (String)getItem(position);

                TextView lblName = (TextView) view.findViewById(R.id.lblName);
                lblName.setText(label);

                Resources resources = QuickInfoMenuDialogFragment.this.getResources();

                // Create a Bitmap version of the icon and recolor it
                Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.ic_action_overflow);
                // Decoded resource bitmaps are immutable, so the recolored icon is drawn into a
                // new ARGB_8888 bitmap, whose alpha channel keeps the icon's transparent areas.
                Bitmap recoloredBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);

                // Create a color filter and an Canvas to do the work
                Paint paint = new Paint();
                // SRC_IN keeps each source pixel's alpha and replaces its color with black, so the
                // icon's shape turns black and its transparent pixels stay clear.
                ColorFilter filter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                paint.setColorFilter(filter);
                Canvas canvas = new Canvas(recoloredBitmap);

                // Copy the source image onto the canvas, applying the color filter
                canvas.drawBitmap(bm, 0, 0, paint);

                Drawable drawable = getResources().getDrawable(R.drawable.Naviator_Color_BlueGray100);
                // Colors the whole row here, whereas airspace rows color only their warning view.
                view.setBackgroundDrawable(drawable);

                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                icon.setImageBitmap(recoloredBitmap);
            }
            else if (getItem(position) instanceof TrafficTarget) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.quick_info_menu_row, parent, false);
                TrafficTarget traffic = (TrafficTarget)getItem(position);

                TextView lblName = (TextView) view.findViewById(R.id.lblName);
                // A null or empty callsign shows as NO CALLSIGN.
                lblName.setText("TRAFFIC" + " - " + (traffic.callsign == null || traffic.callsign.equals("") ? "NO CALLSIGN" : traffic.callsign));

                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                icon.setVisibility(View.INVISIBLE);
            }

            // Return the completed view to render on screen
            return view;
        }
    }

    /**
     * Each setter stores the reference it is given, not a copy, and returns this so calls can be
     * chained before the dialog is shown; changes to a list before onViewCreated appear in the
     * menu.
     */
    public QuickInfoMenuDialogFragment setTraffic(List<TrafficTarget> traffic) {
        this.mTraffic = traffic;
        return this;
    }

    public QuickInfoMenuDialogFragment setAirspaces(List<Airspace> airspaces) {
        this.mAirspace = airspaces;
        return this;
    }

    public QuickInfoMenuDialogFragment setWaypoints(List<Waypoint> waypoints) {
        this.mWaypoints = waypoints;
        return this;
    }

    public QuickInfoMenuDialogFragment setMetars(List<Metar> metars) {
        this.mMetars = metars;
        return this;
    }

    public QuickInfoMenuDialogFragment setTfrs(List<Tfr> tfrs) {
        this.mTfrs = tfrs;
        return this;
    }

    public QuickInfoMenuDialogFragment setAirmets(List<AirSigmet> airmets) {
        this.mAirmets = airmets;
        return this;
    }

    /**
     * Stores the listener for the click listener to use; it can be called in the same chain as the
     * list setters.
     */
    public QuickInfoMenuDialogFragment setOnSelectedListener(OnSelectedListener dialogInterface) {
        this.mListener = dialogInterface;
        return this;
    }
}
