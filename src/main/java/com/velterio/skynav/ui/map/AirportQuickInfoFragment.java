/*
 * Shows a titleless dialog with quick facts for one airport and wires its buttons to listener
 * classes that act on that airport. newInstance stores the airport. onCreateView inflates the
 * layout, or closes the dialog when no airport is set. onViewCreated then starts an
 * AirportDataLoader. initUI needs the view to exist: it fills a content table of general info,
 * radio frequencies and runways from mAirport, mComms and mRwys, then attaches the listeners.
 * viewAFD opens the airport diagram image for the current chart cycle, from local storage or after
 * a download.
 */
package com.velterio.skynav.ui.map;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.ContentTableBuilder.ContentTableSection;
import com.velterio.skynav.DownloadFileTask;
import com.velterio.skynav.R;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.DCSData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.ui.ViewImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;

/**
 * Quick info dialog for one airport. mAirport is set through newInstance; when the system
 * recreates the dialog without it, onCreateView closes the dialog.
 */
public class AirportQuickInfoFragment extends QuickInfoBaseFragment {
	/**
	 * Only newInstance sets this; when it is null, onCreateView closes the dialog instead of
	 * inflating it.
	 */
	Airport mAirport = null;	
	AirportData mAptData = new AirportData();
	/**
	 * Frequency label keys mapped to frequency strings. initAirportData matches keys by substring,
	 * and when this is null no ATIS, ground or tower rows are built.
	 */
	HashMap<String,String> mComms = null;
	/**
	 * Runways listed in the dialog; when null or empty the runway-extensions button is hidden.
	 */
	ArrayList<Runway> mRwys = null;
	
	/**
	 * Finds the diagram record for the airport in the current cycle. It opens the cached image if
	 * the file exists, otherwise downloads it, and shows a toast when there is no record.
	 */
	final void viewAFD() {
		try {
			DCSData dcs = DCSData.getInstance();
			final String cycle = dcs.getCycle();
			
			String airportId;
			// The lookup key is location_id for country_id 226 and icao_id for any other country.
			if(mAirport.country_id == 226) {
				airportId = mAirport.location_id;
			} else {
				airportId = mAirport.icao_id;
			}
			
			DCSData.DcsRecord afdRecord = dcs.getAirportDiagram(airportId);
			if (afdRecord != null) {
				String imgPath = afdRecord.imageFileName;
				
				// The local path uses the same cycle and image name as the download URL, so a
				// finished download lands where the exists check looks next time.
				final File file = new File(Application.getInstance().dataDir + "/dcs/" + cycle + "/" + imgPath);
				 
                if (file.exists()) {
                	launchImageViewer(file);                        
    			} else { 
                    // The task writes to the file's absolute path, and the handler gets the same
                    // File so it can act on the download's result.
                    new DownloadFileTask("http://dcs.charts.example/" + cycle + "/" + imgPath, 
                    file.getAbsolutePath(),
                    new AirportAfdDownloadHandler(this, file)).execute();
                }                                  
			} else {
		        Toast.makeText(getActivity(), "No A/FD info exists for this airport", Toast.LENGTH_SHORT).show();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first four buttons are dereferenced without a check, so the inflated layout must contain
	 * them; the last three are optional.
	 */
	final void initUI() {
		initAirportData(mAirport);
				
        // Add the airport to route button.
        Button airport_add = (Button) getView().findViewById(R.id.btnAddToRoute);       
        airport_add.setOnClickListener(new AddAirportToRouteListener(this));

        // Direct to Waypoint button.
        Button wp_direct = (Button) getView().findViewById(R.id.btnDirectTo);         
        wp_direct.setOnClickListener(new DirectToAirportClickListener(this));

        // Airport details button.
        Button details_btn = (Button) getView().findViewById(R.id.btnMoreDetails);         
        details_btn.setOnClickListener(new FragmentAirportDetailsClickListener(this));
        
        // Airport extended runways.
        Button rwys_btn = (Button) getView().findViewById(R.id.btnRunwayExtensions);        
        rwys_btn.setOnClickListener(new ActivateRunwayExtensionsListener(this));
        
        // Terminal procedures.
        Button tpp_btn = (Button) getView().findViewById(R.id.btnTpp);        
        if (tpp_btn != null) { 
        	tpp_btn.setOnClickListener(new FragmentAirportProceduresClickListener(this));
        }
        
        // Winds aloft.
        Button windsaloft_btn = (Button) getView().findViewById(R.id.btnWindsAloft);        
        if (windsaloft_btn != null) { 
        	windsaloft_btn.setOnClickListener(new AirportWindsAloftListener(this));
        }             
        
        // Airport Facility Directory.
		Button afd_btn = (Button) getView().findViewById(R.id.btnAFD);        
        if (afd_btn != null) { 
        	afd_btn.setOnClickListener(new AirportViewAfdListener(this));
        }	
	}
	
	/**
	 * The viewer receives the image as an absolute path under the extra key "path".
	 */
	final void launchImageViewer(File file) {
		Intent intent = new Intent(getActivity(), ViewImageActivity.class);
		intent.putExtra("path", file.getAbsolutePath());
		startActivity(intent);
	}
		
	/**
	 * Initializes airport data on the fragment.
	 */
	private void initAirportData(Airport airport) {
		// A null airport leaves the inflated view unchanged.
		if (airport != null) {
			((TextView) getView().findViewById(R.id.txtTitle)).setText(airport.getShortName() + " - " + airport.getName());		
			ContentTableBuilder cntBuilder = new ContentTableBuilder(getActivity(), (ViewGroup)(getView().findViewById(R.id.parent)), 50);
			
			// Integer.MIN_VALUE stands for an unknown elevation in the checks below.
			Integer airport_msl = mAirport.elevation_ft_msl != null?mAirport.elevation_ft_msl:Integer.MIN_VALUE;
			
			String patternAltText = null;
			// Example: a pattern of 1000 ft agl at 600 ft elevation gives "1600 feet msl". With
			// elevation unknown it gives "1000 feet agl", and with no pattern altitude there is no
			// row.
			if ((mAirport.traffic_pattern_alt_ft_agl != null ) && (airport_msl > Integer.MIN_VALUE)) {
				patternAltText = (mAirport.traffic_pattern_alt_ft_agl + airport_msl)+ " feet msl";
			} else if ((mAirport.traffic_pattern_alt_ft_agl != null ) && (airport_msl == Integer.MIN_VALUE)) {
				patternAltText = mAirport.traffic_pattern_alt_ft_agl + " feet agl";
			}
			
			ContentTableSection airportSection = cntBuilder.addSection("General Info");
			
			if (airport_msl > Integer.MIN_VALUE)
				airportSection.addRow("Airport Elevation", (airport_msl + " feet msl"));
			
		       if (patternAltText != null) {
		    	   airportSection.addRow("Pattern Altitude", patternAltText);
		       }
		       
		       // The public-use and fuel rows are only added for country_id 226.
		       if (airport.country_id == 226) {
		    	   if (airport.open_to_public != null) airportSection.addRow("Open to public", (airport.open_to_public?"YES":"NO"));
		    	   
		    	   if ((airport.fuel_types_avail != null) && !(airport.fuel_types_avail.equals("")))
		    		   airportSection.addRow("Fuel available", airport.fuel_types_avail);
		       }
		       
		       // A section left with no rows is removed so that no bare header is shown.
		       if (airportSection.getRowCount() == 0)
		    	   cntBuilder.removeSection(airportSection);		              
		       
		       ContentTableSection commSection = cntBuilder.addSection("Communication");
		       
		       if ((airport.ctaf_frequency != null) && !airport.ctaf_frequency.equals(""))
		    	   commSection.addRow("CTAF", airport.ctaf_frequency);
		       
		       if ((airport.unicom != null) && !airport.unicom.equals(""))
		    	   commSection.addRow("UNICOM", airport.unicom);
		       
		       // Three separate passes fix the row order: ATIS, AWOS and ASOS first, then ground,
		       // then tower. Within a pass, rows follow the HashMap's iteration order.
		       if (mComms != null) {
		    	   Iterator<Entry<String, String>> iter = mComms.entrySet().iterator();
			       
				   while(iter.hasNext()) {
					   Entry<String,String> entry = (Entry<String, String>)iter.next();
					   if (entry.getKey().contains("ATIS")) {
						   commSection.addRow("ATIS", entry.getValue());
					   } else if (entry.getKey().contains("AWOS") || entry.getKey().contains("ASOS")) {
						   commSection.addRow(entry.getKey(), entry.getValue());
					   }
				   }
				   
				   iter = mComms.entrySet().iterator();
				   while(iter.hasNext()) {
					   Entry<String,String> entry = (Entry<String, String>)iter.next();
					   
					   if (entry.getKey().contains("GROUND") || entry.getKey().contains("GND")) {
						   commSection.addRow("GROUND", entry.getValue());
					   }
				   }
				   
				   String twrStr = "TWR: ";
				   String twrFreq = "";
				   iter = mComms.entrySet().iterator();
				   while(iter.hasNext()) {
					   Entry<String,String> entry = (Entry<String, String>)iter.next();
					   // The value is compared as a string, character by character, not as a
					   // number. "118.3" passes because '1' is less than '4' at the second
					   // character. Every match is appended with a trailing space, e.g. "118.3
					   // 120.1 ".
					   if ((entry.getKey().contains("LCL") || 
							   entry.getKey().contains("TOWER") || 
							   entry.getKey().contains("TWR") ||
							   entry.getKey().contains("ATF") ||
							   entry.getKey().contains("MF") ||
							   entry.getKey().contains("RCO"))
							   && (entry.getValue().compareTo("140") < 0)) {
						   
						   twrFreq += entry.getValue() + " ";
					   }
					   
					   // The label becomes the last ATF, MF or RCO key seen, even when that key's
					   // value failed the test above; otherwise it stays "TWR: ".
					   if (entry.getKey().contains("ATF") || entry.getKey().contains("MF") ||
							   entry.getKey().contains("RCO")) {
						   twrStr = entry.getKey() + ": ";
					   }
				   }
				   
				   // The row is only added when at least one frequency was collected.
				   if (!twrFreq.equals(""))
					   commSection.addRow(twrStr, twrFreq);				   				   				   
		       }
			   
			   if (commSection.getRowCount() == 0)
				   cntBuilder.removeSection(commSection);
			   
			   // If there are runways, add them to the quick info dialog.
			   if (mRwys != null && mRwys.size() > 0) {
				   ContentTableSection rwySection = cntBuilder.addSection("Runways");
				   
				   for (Runway r : mRwys) {
				       // A null closed flag counts as open.
				       if ((r.closed != null) && r.closed) 
				    	   continue;
				       
				       // A missing width prints as 0, e.g. length 5000 with no width gives "5000'
				       // x 0'".
				       String rwySize = String.format(Locale.US, "%d' x %d'", r.length, r.width != null?r.width:0);
				       rwySection.addRow((r.baseEndId + "/" + r.recipEndId), rwySize);
				   }			   
			   } else {
				   getView().findViewById(R.id.btnRunwayExtensions).setVisibility(View.GONE);
			   }
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // requestFeature has to run before the dialog's content is set, which is why it sits here
	    // right after the dialog is created.
	    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Recreated by the system (process restore), the fragment has no airport: it closes.
		if (mAirport == null) return closeRecreatedWithoutData();
		View mView = inflater.inflate(R.layout.fragment_quick_info_airport, container, false);
		
		getDialog().setTitle(mAirport.getShortName() + " - " + mAirport.getName());
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The loader starts only once the view exists, so that the view is there when the data
		// comes in.
		AirportDataLoader apDataLoader = new AirportDataLoader(this);
		apDataLoader.execute();
	}
	
	/**
	 * Initialization for airport-specific fragments.
	 */
	public static AirportQuickInfoFragment newInstance(Airport airport) {
	    AirportQuickInfoFragment frag = new AirportQuickInfoFragment();
	    frag.mAirport = airport;
	    frag.setWaypoint(airport);
	    return frag;
	}
}
