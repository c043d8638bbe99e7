/*
 * Loads METAR reports near the airport on a background thread, then on the UI thread turns each
 * report into a titled section of labelled rows. The fragment's mAirport supplies the search
 * point, with y as latitude and x as longitude. A failed lookup yields an empty list. A failure
 * inside one report skips the rest of that report's rows, and the other reports still render.
 */
package com.velterio.skynav.ui.waypoints;

import android.location.Location;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import com.velterio.skynav.ContentTableBuilder;
import com.velterio.skynav.R;
import com.velterio.skynav.data.WxData;
import com.velterio.skynav.entities.Metar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

class MetarLoadTask extends AsyncTask<Void, Void, List<Metar>> {

	final AirportInfoFragment fragment;
	final ContentTableBuilder tableBuilder;

	MetarLoadTask(AirportInfoFragment fragment, ContentTableBuilder tableBuilder) {
		this.fragment = fragment;
		this.tableBuilder = tableBuilder;
	}

	@Override
	protected List<Metar> doInBackground(Void... params) {
		List<Metar> metars = new ArrayList<>();

		// The list starts empty so that a failed lookup still returns a usable, empty result.
		try {
			metars = WxData.getInstance().getNearestMetars(fragment.mAirport.getCoordinates().y, fragment.mAirport.getCoordinates().x, 5);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return metars;
	}

	@Override
	protected void onPostExecute(List<Metar> metars) {
		// A detached fragment has no views to fill, so the results are dropped.
		if (!fragment.isAdded()) return;

		try {
			LinearLayout container = fragment.getView().findViewById(R.id.tabWeather).findViewById(R.id.tabMetars).findViewById(R.id.parent);
			container.removeAllViews();

			Location airportLocation = new Location("");
			airportLocation.setLatitude(fragment.mAirport.getCoordinates().y);
			airportLocation.setLongitude(fragment.mAirport.getCoordinates().x);

			for (Metar metar : metars) {
				try {
					ContentTableBuilder.ContentTableSection section = tableBuilder.addSection("METAR - " + metar.stationCode);

					Location location = new Location("");
					location.setLatitude(metar.coords.y);
					location.setLongitude(metar.coords.x);

					// Reduce the bearing to a rough compass direction
					float bearing = (airportLocation.bearingTo(location) % 360f);
					// The % operator keeps the sign, so a bearing of -90 stays -90 and becomes 270
					// here, which falls in the West band.
					if (bearing < 0) bearing += 360f;
					// The bands are: above 45 up to 135 is East, 135 up to 225 is South, and 225
					// up to 315 is West. Everything else, including exactly 45, stays North.
					String direction = "North";
					if (bearing > 45 && bearing < 135) direction = "East";
					if (bearing >= 135 && bearing < 225) direction = "South";
					if (bearing >= 225 && bearing < 315) direction = "West";

					// Dividing meters by 1852 gives nautical miles, so 9260 m prints as "5.0 nm".
					section.addRow("Location", String.format(Locale.US, "%.1f nm %s", airportLocation.distanceTo(location)/1852f, direction));

					Duration duration = new Duration(metar.observationTime, new DateTime(DateTimeZone.UTC));

					// Integer division truncates the age, so a report 150 seconds old reads as 2
					// min.
					section.addRow("Observed", metar.observationTime.toString("M/dd/yyyy HH:mm", Locale.US) + " UTC (" + duration.getStandardSeconds()/60 + " min. old)");
					section.addRow("Flight Conditions", metar.getFlightCondition().equals("") ? "Unknown" : metar.getFlightCondition());

					if (metar.windDir != null && metar.windSpeed != null) {
						String windValue;
						// The wind is Calm only when both direction and speed are zero. For 90
						// degrees at 12 knots gusting 20, the value is "090°@12G20 kts".
						if (metar.windDir == 0 && metar.windSpeed == 0) {
							windValue = "Calm";
						} else {
							windValue = String.format(Locale.US, "%03d°@%d", metar.windDir, metar.windSpeed);
							if (metar.windGust != null) {
								windValue += "G" + metar.windGust;
							}
							windValue += " kts";
						}
						section.addRow("Wind", windValue);
					}

					if (metar.visibility != null) {
						section.addRow("Visibility", metar.visibility + " miles");
					}

					if (metar.temp != null) {
						section.addRow("Temperature", String.format(Locale.US, "%.1f°C", metar.temp));

						// The dewpoint is shown only when a temperature is also present.
						if (metar.dewpoint != null) {
							section.addRow("Dewpoint", String.format(Locale.US, "%.1f°C", metar.dewpoint));
						}
					}

					if (metar.altimeter != null) {
						section.addRow("Altimeter", String.format(Locale.US, "%.2f", metar.altimeter));
					}

					if (!metar.skyCondition.equals("")) {
						// Each comma in the sky condition starts a new line in the cell.
						section.addRow("Sky Condition", metar.skyCondition.replace(",", "\n"));
					}

					if (metar.remarks != null && !metar.remarks.equals("")) {
						section.addFullWidthRow("Remarks", metar.remarks);
					}

					// The raw report text, with no label, is the last row of each section.
					section.addFullWidthRow(null, metar.code);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
