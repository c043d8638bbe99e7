/*
 * Parses the ADDS METAR XML feed into Metar records with readable sky condition text and a ceiling
 * in feet. readMetars runs one fresh SAX handler over the stream with external entities turned
 * off. startElement clears the text buffer, opens a record and turns each sky_condition layer's
 * attributes into text and ceiling state; endElement passes the buffered text to readElement,
 * which stores it in the open record and, when the record closes, settles its ceiling and
 * capitalizes its sky text before adding it. A value that fails to parse as a number leaves only
 * that field unset.
 */
package com.velterio.skynav.wx;

import com.velterio.skynav.entities.Metar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ADDSMetarFeedReader extends DefaultHandler {

	private List<Metar> metars;
	private Metar currentMetar;
	private StringBuilder text;
	/**
	 * Ceiling of the open report: -1 before any sky layer counts, Integer.MAX_VALUE when layers
	 * show no ceiling, otherwise the lowest broken or overcast base in feet or the vertical
	 * visibility.
	 */
	private int ceiling;
	
	public ADDSMetarFeedReader()
	{
		metars = new ArrayList<Metar>();
		text = new StringBuilder();
		ceiling = -1;
	}

	/**
	 * Turns a sky cover code into words; a code not listed gives an empty string, so that layer's
	 * text may hold only its height.
	 */
	private String describeSkyCover(String skyCover)
	{
		if (skyCover.equals("SKC") || skyCover.equals("CLR"))
			return "sky clear";
		else if (skyCover.equals("CAVOK"))
			return "CAVOK";
		else if (skyCover.equals("FEW"))
			return "few clouds";
		else if (skyCover.equals("SCT"))
			return "scattered clouds";
		else if (skyCover.equals("BKN"))
			return "broken clouds";
		else if (skyCover.equals("OVC"))
			return "overcast";
		
		return "";
	}
	
	private List<Metar> getMetars() {
		return metars;
	}
	
	public static List<Metar> readMetars(InputStream in) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// not every parser supports these features
			}
			SAXParser sp = factory.newSAXParser();
	
			ADDSMetarFeedReader dh = new ADDSMetarFeedReader();
			sp.parse(in, dh);
	
			return dh.getMetars();
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String name, String qName) {
		try {
			readElement(qName);
		} catch (NumberFormatException e) {
			// A value the feed gives in words, e.g. a variable wind "VRB", leaves its field unset
			// and the rest of the report and of the feed is still read.
		}
	}

	private void readElement(String qName) {
		
		if (qName.equals("METAR"))
		{
			// Only a settled ceiling, Integer.MAX_VALUE included, is copied; -1 leaves the
			// record's own default.
			if (ceiling >= 0)
				currentMetar.ceiling = ceiling;

			// Capitalizes the first letter, e.g. "few clouds at 3000 feet" becomes "Few clouds at
			// 3000 feet".
			if (currentMetar.skyCondition.length() > 0)
			{
				String st = "" + currentMetar.skyCondition.charAt(0);
				st = st.toUpperCase();
				
				currentMetar.skyCondition = st + currentMetar.skyCondition.substring(1);
			}
			
			metars.add(currentMetar);
		}
		else if (qName.equals("station_id"))
		{
			currentMetar.stationCode = text.toString();
		}
		else if (qName.equals("raw_text"))
		{
			currentMetar.code = text.toString();
		}
		else if (qName.equals("metar_type"))
		{
			currentMetar.type = text.toString();
		}
		else if (qName.equals("remarks"))
		{
			currentMetar.remarks = text.toString();
		}
		else if (qName.equals("wind_dir_degrees"))
		{
			// Parsing as float and casting to int truncates fractions, e.g. "12.7" gives 12; speed
			// and gust below work the same way.
			currentMetar.windDir = (int)Float.parseFloat(text.toString());
		}
		else if (qName.equals("wind_speed_kt"))
		{
			currentMetar.windSpeed = (int)Float.parseFloat(text.toString());
		}
		else if (qName.equals("wind_gust_kt"))
		{
			currentMetar.windGust = (int)Float.parseFloat(text.toString());
		}
		else if (qName.equals("visibility_statute_mi"))
		{
			// "10+" is ten miles or more.
			currentMetar.visibility = Float.parseFloat(text.toString().replace("+", ""));
		}
		else if (qName.equals("temp_c"))
		{
			currentMetar.temp = Float.parseFloat(text.toString());
		}
		else if (qName.equals("dewpoint_c"))
		{
			currentMetar.dewpoint = Float.parseFloat(text.toString());
		}
		else if (qName.equals("sea_level_pressure_mb"))
		{
			currentMetar.seaLevelPressure = Float.parseFloat(text.toString());
		}
		else if (qName.equals("altim_in_hg"))
		{
			currentMetar.altimeter = Float.parseFloat(text.toString());
		}
		else if (qName.equals("latitude"))
		{
			// Coordinates are kept as plain degrees, latitude in y and longitude in x.
			currentMetar.coords.y = Float.parseFloat(text.toString());
		}
		else if (qName.equals("longitude"))
		{
			currentMetar.coords.x = Float.parseFloat(text.toString());
		}
		else if (qName.equals("observation_time"))
		{
			currentMetar.observationTime = new DateTime(text.toString(), DateTimeZone.UTC);
		}
		else if (qName.equals("vert_vis_ft"))
		{
			// Vertical visibility replaces any sky text built so far and sets the ceiling straight
			// to its height.
			int vertVis = Integer.parseInt(text.toString());
			currentMetar.skyCondition = "Vertical visibility " + vertVis + " feet";
			ceiling = vertVis;
		}
	}
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes attrs)
	{
		 text.setLength(0);

		if (qName.equals("METAR"))
		{
			currentMetar = new Metar();
			currentMetar.dataSource = "ADDS";
			// Ceiling state belongs to one report, so it resets with each new record.
			ceiling = -1;
		}
		else if (qName.equals("sky_condition"))
		{
			String skyCover = attrs.getValue("sky_cover");
			// This local shadows the field, hence this.ceiling below for the running ceiling.
			String ceiling = attrs.getValue("cloud_base_ft_agl");
			// Layers whose cover contains OVX add no text and leave the ceiling unchanged.
			if (!skyCover.contains("OVX"))
			{
				if (currentMetar.skyCondition.length() > 0)
					currentMetar.skyCondition += ", ";

				currentMetar.skyCondition += describeSkyCover(skyCover);

				if (ceiling != null)
				{
					currentMetar.skyCondition += " at " + ceiling + " feet";

					// only broken or overcast layers form a ceiling; lowest one wins
					int ceilingInt = Integer.parseInt(ceiling);
					// Broken or overcast layers with a base keep the lowest base; any other layer
					// with a base only marks no ceiling when nothing is set yet. E.g. FEW 3000,
					// BKN 5000, OVC 2500 move the ceiling from -1 to MAX_VALUE, 5000, then 2500.
					if ((skyCover.contains("BKN") || skyCover.contains("OVC")) && ( ceilingInt < this.ceiling || this.ceiling == -1))
						this.ceiling = ceilingInt;
					else if ( ! ((skyCover.contains("BKN") || skyCover.contains("OVC"))) && this.ceiling == -1 )
						this.ceiling = Integer.MAX_VALUE;
				}
				else
				{
					// A layer without a base sets the ceiling to Integer.MAX_VALUE whatever was
					// set before.
					this.ceiling = Integer.MAX_VALUE;
				}
			}
		}
	}	

}
