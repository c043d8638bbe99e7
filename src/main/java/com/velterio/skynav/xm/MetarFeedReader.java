/*
 * Parses an XML feed of METAR observations into Metar objects with a SAX handler that readMetars
 * drives. startElement creates one Metar per metar element, taking the station code from its sid
 * attribute. When a measurement wrapper such as temperature or wind_speed opens, startElement sets
 * currentState. endElement then sends the generic value, degrees or pressure child to the matching
 * field and resets the state. Sky text is scanned for a broken layer, an overcast layer or a
 * vertical visibility figure, which becomes the ceiling. Field elements must sit inside a metar
 * element, because they write to current.
 */
package com.velterio.skynav.xm;

import android.util.Log;

import com.velterio.skynav.entities.Metar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MetarFeedReader extends DefaultHandler
{
	//
	// Instance
	//

	private List<Metar> metars = new ArrayList<Metar>();
	private Metar current;
	private StringBuilder text = new StringBuilder();
	/**
	 * Ceiling parsed for the current metar: -1 means none is set, and Integer.MAX_VALUE means sky
	 * text was present but no height matched.
	 */
	private int ceiling = -1;

	/**
	 * State codes that tell endElement which wrapper a generic child belongs to; -1 means no
	 * wrapper is open.
	 */
	private final int windDirState = 0;
	private final int windSpeedState = 1;
	private final int visibilityState = 2;
	private final int seaLevelPressureState = 3;
	private final int dewpointState = 4;
	private final int altimeterState = 5;
	private final int temperatureState = 6;
	private int currentState = -1;

	public MetarFeedReader()
	{	
	}

	private List<Metar> getMetars()
	{
		return metars;
	}

	//
	// Class helpers
	//

	public static List<Metar> readMetars(InputStream in)
			throws IOException
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			MetarFeedReader saxh = new MetarFeedReader();
			sp.parse(in, saxh);
			
			return saxh.getMetars();
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException (e.getMessage());
		}
		catch (SAXException e)
		{
			throw new IOException (e.getMessage());
		}
	}

	//
	// SAX parsing
	//

	@Override
	public void characters
	(
		char ch[],
		int start,
		int length
	)
	{
		text.append(ch, start, length);
	}
	
	@Override
	public void endElement
	(
		java.lang.String uri,
		java.lang.String localName,
		java.lang.String qName
	)
	{
		// metar
		if (qName.equals("metar"))
		{
			// set the ceiling
			if (this.ceiling >= 0)
			{
				// Only non-negative ceilings are copied, so a metar without usable sky text keeps
				// the Metar default.
				current.ceiling = this.ceiling;
			}
			
			metars.add(current);
		}

		// metar code
		else if (qName.equals("code"))
		{
			current.code = text.toString();
		}

		// station name
		else if (qName.equals("station_name"))
		{
			current.stationName = text.toString();
		}
		
		// type
		else if (qName.equals("type"))
		{
			current.type = text.toString();
		}
		
		// remarks
		else if (qName.equals("remarks"))
		{
			current.remarks = text.toString();
		}

		// wind dir
		else if (qName.equals("degrees") && currentState == windDirState)
		{
			// The text is parsed as a float and truncated, so 275.0 becomes 275.
			current.windDir = (int)java.lang.Float.parseFloat(text.toString());
			// reset the state once its value has been read
			currentState = -1;
		}

		// wind speed
		else if (qName.equals("value") && currentState == windSpeedState)
		{
			// The state check matters because value children also appear under visibility,
			// temperature, dewpoint and sea level pressure.
			current.windSpeed = (int)java.lang.Float.parseFloat(text.toString());
			currentState = -1;
		}

		// wind gusts
		else if (qName.equals("wind_gust"))
		{
			String gusts = text.toString();
			// None means there is no gust, and windGust is then left untouched.
			if (!gusts.equals("None"))
			{
				current.windGust = (int)java.lang.Float.parseFloat(gusts);
			}
		}
		
		// visibility
		else if (qName.equals("value") && currentState == visibilityState)
		{
			current.visibility = java.lang.Float.parseFloat(text.toString());
			currentState = -1;
		}
		
		// sky condition
		else if (qName.equals("sky"))
		{
			// Line breaks are removed and the text is trimmed so that the regex and the None check
			// below see a single line.
			current.skyCondition = text.toString().replace("\n", "").replace("\r", "").trim();
			// find lowest cloud layer
			Matcher regex = Pattern.compile("visibility\\s+to\\s+(\\d+)\\s+feet|broken\\s+clouds\\s+at\\s+(\\d+)|overcast\\s+at\\s+(\\d+)").matcher(current.skyCondition);
			
			// Each alternative captures into its own group, and only the group of the alternative
			// that matched is non-null; for example, overcast at 1200 fills only group 3, so
			// groups 1 and 2 are skipped and the ceiling becomes 1200.
			this.ceiling = -1;
			if (regex.find())
			{
				// MAX_VALUE starts the minimum search, so any parsed height replaces it.
				this.ceiling = Integer.MAX_VALUE;
				for (int i = 1; i <= regex.groupCount(); i++)
				{
					int ceiling = Integer.MAX_VALUE;
					
					try
					{
						String ceilStr = regex.group(i); 
						if (ceilStr != null && !ceilStr.trim().equals(""))
						{
							ceiling = Integer.parseInt(ceilStr.trim());
						}
						else
						{
							continue;
						}
					}
					catch (Exception ex)
					{
						// A height too large for int is logged and leaves ceiling at MAX_VALUE for
						// that group, so it never wins the comparison.
						Log.e("SkyNav", "Error processing ceiling for " + current.stationCode + " ==> " + current.skyCondition + " ==> " + ex.toString());
					}
					
					if (ceiling < this.ceiling)
					{
						this.ceiling = ceiling;
					}
				}
			}
			else
			{
				// With no match, the text None yields -1 and no ceiling is set, while any other
				// text yields MAX_VALUE.
				if (current.skyCondition.equals("None"))
				{
					this.ceiling = -1;
				}
				else
				{
					// we have a sky condition yet we weren't able to determine
					// a ceiling.
					this.ceiling = Integer.MAX_VALUE;
				}
			}
			if (this.ceiling >= 0)
			{
				current.ceiling = this.ceiling;
			}
		}
		
		// temperature
		else if (qName.equals("value") && currentState == temperatureState)
		{
			current.temp = java.lang.Float.parseFloat(text.toString());
			currentState = -1;
		}
		
		// dew point
		else if (qName.equals("value") && currentState == dewpointState)
		{
			current.dewpoint = java.lang.Float.parseFloat(text.toString());
			currentState = -1;
		}

		// sea level pressure
		else if (qName.equals("value") && currentState == seaLevelPressureState)
		{
			current.seaLevelPressure = java.lang.Float.parseFloat(text.toString());
			currentState = -1;
		}

		// altimeter setting
		else if (qName.equals("pressure") && currentState == altimeterState)
		{
			// For the altimeter, the wrapper is the pressure element itself, so its own end tag
			// carries the text; None leaves altimeter unset but still resets the state.
			String pressure = text.toString();
			if (!pressure.equals("None"))
			{
				current.altimeter = java.lang.Float.parseFloat(pressure);
			}
			currentState = -1;
		}

		// latitude
		else if (qName.equals("latitude"))
		{
			// Coordinates are stored as raw degrees, unlike the projected points of the AIRMET and
			// lightning readers.
			current.coords.y = java.lang.Float.parseFloat(text.toString());
		}
		
		// longitude
		else if (qName.equals("longitude"))
		{
			current.coords.x = java.lang.Float.parseFloat(text.toString());
		}

		// observation time
		else if (qName.equals("issuetime"))
		{
            // Joda parses the issue time as an ISO-style string in UTC.
            current.observationTime = new DateTime(text.toString(), DateTimeZone.UTC);;
		}
	}
	
	@Override
	public void startElement
		(
			java.lang.String uri,
			java.lang.String localName,
			java.lang.String qName,
			Attributes atts
		)
	{
		text.setLength(0);

		if (qName.equals("metar"))
		{
			current = new Metar();
			current.dataSource = "XM";
			current.stationCode = atts.getValue("sid");
			// Resetting ceiling and state stops values from the previous metar from carrying over.
			ceiling = -1;
			currentState = -1;
		}
		else if (qName.equals("temperature"))
		{
			// Wrapper elements only set the state; their value child is read in endElement.
			currentState = temperatureState;
		}
		else if (qName.equals("press_sea_level"))
		{
			currentState = seaLevelPressureState;
		}
		else if (qName.equals("dewpoint"))
		{
			currentState = dewpointState;
		}
		else if (qName.equals("pressure"))
		{
			currentState = altimeterState;
		}
		else if (qName.equals("visibility"))
		{
			currentState = visibilityState;
		}
		else if (qName.equals("wind_dir"))
		{
			currentState = windDirState;
		}
		else if (qName.equals("wind_speed"))
		{
			currentState = windSpeedState;
		}
	}
}
