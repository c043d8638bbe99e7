/*
 * Shows one METAR, chosen by the integer "id" extra, together with its station's TAF. A missing id
 * closes the screen at once, and a METAR that fails to load closes it with a toast. The TAF is
 * read from WxData. When none is stored and both connectivity checks pass, TafFetchTask downloads
 * it in the background and reveals the hidden TAF view. Each METAR field without a value hides its
 * row. The legend image toggles from a button and closes on a tap on itself or on the screen.
 */
package com.velterio.skynav.ui.map;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.WxComponent;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Taf;
import com.velterio.skynav.xm.XMManager;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class MetarQuickInfoActivity extends QuickInfoBaseActivity
{
	private Metar metar = null;
	/**
	 * Holds only a locally stored TAF; the background fetch writes straight to the view and never
	 * updates this field.
	 */
	private String rawTaf = null;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.metar_quick_info);
		
		// -1 marks a missing extra, and any negative id closes the screen.
		int metarId = getIntent().getIntExtra("id", -1);
		if(metarId < 0)
		{
			finish();
			return;
		}
		// A load exception is only logged; metar stays null and the check below closes the screen.
		try
		{
			metar = WxData.getInstance().getMetarById(metarId);
		}
		catch (Exception e)
		{
			Log.e("SkyNav", "Error loading METAR: " + e.toString());
		}
		
		if(metar == null)
		{
			Toast.makeText(this, "Unable to load METAR. Please try again.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		try
		{
			Taf taf = WxData.getInstance().getTafByIdent(metar.stationCode);
			
			// With no stored TAF and no connectivity, nothing is fetched, and the TAF view is
			// hidden below and stays hidden.
			if(taf == null && Application.getInstance().isNetworkConnected() && Application.getInstance().isInternetReachable())
				new TafFetchTask().execute(metar.stationCode);
			else if(taf != null)
				rawTaf = taf.rawText;
		}
		catch(Exception e)
		{
			Log.e("SkyNav", "Error loading TAF: " + e.toString());
			rawTaf = null;
		}
		
		
		TextView txtIssued = ((TextView)findViewById(R.id.txtIssued));
		TextView txtRawMetar = ((TextView)findViewById(R.id.txtRawMetar));
		TextView txtWind = ((TextView)findViewById(R.id.txtWind));
		TextView txtVis = ((TextView)findViewById(R.id.txtVis));
		TextView txtSky = ((TextView)findViewById(R.id.txtSkyCondition));
		TextView txtTemp = ((TextView)findViewById(R.id.txtTemp));
		TextView txtAltimeter = ((TextView)findViewById(R.id.txtAltimeter));
		TextView txtRawTaf = ((TextView)findViewById(R.id.txtRawTaf));
		ImageView imgBaronLogo = (ImageView) findViewById(R.id.imgBaronLogo);
		final Button btnLegend = (Button) findViewById(R.id.btnLegend);
		final ImageView imgLegend = (ImageView) findViewById(R.id.imgLegend);
		btnLegend.setOnClickListener(  new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// isShown is false if any ancestor is hidden too, so the legend is hidden only
				// when it is really on screen.
				if (imgLegend.isShown()==true){
					imgLegend.setVisibility(View.GONE);
				}
				else {
					imgLegend.setVisibility(View.VISIBLE);
				}
			}});
		
		imgLegend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				imgLegend.setVisibility(View.GONE);
			}
		});
		
		//We only want the POWERED BY image if the data came from XM. Otherwise don't bother
		if(metar.dataSource != null)
		{
			// Any other source hides the logo. The matched source gets the bitmap only if it
			// exists and has not been recycled.
			if(!metar.dataSource.equals("XM"))
				imgBaronLogo.setVisibility(View.GONE);
			else
			{
				Bitmap img = XMManager.getInstance().getPoweredByBaronLogo();
				if(img != null && !img.isRecycled())
					imgBaronLogo.setImageBitmap(img);
			}
		}
		
		// The station name is appended only when non-empty, giving "METAR - " plus the code, then
		// " - " and the name.
		setTitle("METAR - " + metar.stationCode + (metar.stationName.length() > 0 ? " - " + metar.stationName : ""));
		
		DateTime now = new DateTime(DateTimeZone.UTC);
		// Minutes are whole and truncated, so 179 seconds since observation shows "2 minutes ago".
		Duration timeElapsed = new Duration(metar.observationTime, now);
		
		txtIssued.setText("Observed " + metar.observationTime.toString("M/dd/yyyy HH:mm", Locale.US) + " UTC" + " (" + (timeElapsed.getStandardSeconds() / 60) + " minutes ago)");
		// The label is FIS-B for "FISB" and INTERNET for any other source, including null, because
		// equals is called on the literal.
		txtIssued.setText(txtIssued.getText() + ("FISB".equals(metar.dataSource) ? " FIS-B" : " INTERNET"));
		txtRawMetar.setText(metar.code);
		
		//Strip tabs and line breaks, then start TEMPO, FM, BECMG and RMK groups on a new line
		if(rawTaf != null)
		{
			String prettyTaf = rawTaf;
			prettyTaf = prettyTaf.replace("\t", "");
			prettyTaf = prettyTaf.replace("\n", "");
			// Removing tabs and newlines first means the only line breaks are the ones inserted
			// here, each as a tab-newline before the group keyword.
			prettyTaf = prettyTaf.replace("TEMPO", "\t\nTEMPO");
			prettyTaf = prettyTaf.replace("FM", "\t\nFM");
			prettyTaf = prettyTaf.replace("BECMG", "\t\nBECMG");
			prettyTaf = prettyTaf.replace("RMK", "\t\nRMK");
			prettyTaf = prettyTaf.replace("\n\t\n", "\t\n");
			txtRawTaf.setText(prettyTaf);
		}
		else
		{
			txtRawTaf.setVisibility(View.GONE);
		}
		
		if(metar.windDir != null && metar.windSpeed != null)
		{
			// Only direction 0 with speed 0 counts as calm; direction 0 with speed 5 prints "Wind
			// 000@5 kts".
			if(metar.windDir.intValue() == 0 && metar.windSpeed.intValue() == 0)
				txtWind.setText("Wind Calm");
			else
			{
				// Direction is zero-padded to three digits. Direction 90 at 12 knots gives "Wind
				// 090@12", and a gust of 20 makes it "Wind 090@12G20 kts".
				txtWind.setText(String.format(Locale.US, "Wind %03d@%d", metar.windDir, metar.windSpeed));
			
				if(metar.windGust != null)
					txtWind.setText(txtWind.getText() + "G" + metar.windGust);
			
				txtWind.setText(txtWind.getText() + " kts");
			}
		}
		else
			txtWind.setVisibility(View.GONE);
		
		if(metar.visibility != null)
			txtVis.setText("Visibility " + metar.visibility + " miles");
		else
			txtVis.setVisibility(View.GONE);
		
		txtSky.setText(metar.skyCondition);
		
		if(metar.temp != null)
		{
			// One decimal plus a degree sign, e.g. "Temperature 15.0°C". Dewpoint is appended only
			// when temperature exists.
			txtTemp.setText(String.format(Locale.US, "Temperature %.1f\u00B0C", metar.temp));
		
			if(metar.dewpoint != null)
				txtTemp.setText(txtTemp.getText() + " / Dewpoint " + String.format(Locale.US, "%.1f\u00B0C", metar.dewpoint));
		}
		else
			txtTemp.setVisibility(View.GONE);
		
		if(metar.altimeter != null)
			txtAltimeter.setText(String.format(Locale.US, "Altimeter %.2f", metar.altimeter));
		else
			txtAltimeter.setVisibility(View.GONE);
	}
	
	/**
	 * Fetches the latest TAF for the station code in params[0]. It returns null for no result or
	 * for any exception, which leaves the TAF view hidden.
	 */
	private class TafFetchTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			String rawTaf = null;
			
			try
			{
				WxComponent fc = new WxComponent();
				com.velterio.skynav.webservices.Taf taf = fc.getLatestTaf(params[0]);
				if(taf != null)
				{
					rawTaf = taf.RawText;
				}
			}
			catch(Exception e)
			{
				
			}
			
			return rawTaf;
		}
		
		@Override
		protected void onProgressUpdate(Void... val)
		{
			
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread and repeats the onCreate formatting, then makes visible the
			// view that onCreate hid.
			TextView txtRawTaf = ((TextView)findViewById(R.id.txtRawTaf));
			if(result != null)
			{
				String prettyTaf = result;
				prettyTaf = prettyTaf.replace("\t", "");
				prettyTaf = prettyTaf.replace("\n", "");
				prettyTaf = prettyTaf.replace("TEMPO", "\t\nTEMPO");
				prettyTaf = prettyTaf.replace("FM", "\t\nFM");
				prettyTaf = prettyTaf.replace("BECMG", "\t\nBECMG");
				prettyTaf = prettyTaf.replace("RMK", "\t\nRMK");
				prettyTaf = prettyTaf.replace("\n\t\n", "\t\n");
				txtRawTaf.setText(prettyTaf);
				
				txtRawTaf.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final ImageView imgLegend = (ImageView) findViewById(R.id.imgLegend);
		if (imgLegend.getVisibility()==View.VISIBLE){
			imgLegend.setVisibility(View.GONE);
		}
		
		
		return super.onTouchEvent(event);
	}
}
