/*
 * Parses a signal quality XML document into a single SignalStats with a SAX handler that parseXML
 * drives. A sigqual start tag replaces the stats object. The end tags of antenna and overall map
 * their lowercased text onto AntennaState and SignalStrength, and other elements are ignored. Text
 * is cleared at every start tag and read at end tags.
 */
package com.velterio.skynav.xm;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SignalStatsFeedReader extends DefaultHandler
{
	//
	// Instance
	//

	private SignalStats stats = new SignalStats();
	private StringBuilder text = new StringBuilder();

	public SignalStatsFeedReader()
	{	
	}

	private SignalStats getStats()
	{
		return stats;
	}

	//
	// Class helpers
	//

	public static SignalStats parseXML(InputStream in)
			throws IOException
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			SignalStatsFeedReader saxh = new SignalStatsFeedReader();
			sp.parse(in, saxh);

			return saxh.getStats();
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
		// antenna state
		if (qName.equals("antenna"))
		{
			// Lowercasing lets NotPresent and notpresent map alike; unrecognised text leaves
			// antennaState as it was, which is null if it was never set.
			String state = text.toString().toLowerCase();

            if (state.equals("notpresent"))
            {
            	stats.antennaState = SignalStats.AntennaState.NotPresent;
            }
            if (state.equals("present"))
            {
            	stats.antennaState = SignalStats.AntennaState.Present;
            }
            if (state.equals("shorted"))
            {
            	stats.antennaState = SignalStats.AntennaState.Shorted;
            }
            if (state.equals("unknown"))
            {
            	stats.antennaState = SignalStats.AntennaState.Unknown;
            }
		}

		// signal stats
		if (qName.equals("overall"))
		{
			// Uses the same case-insensitive mapping for overall strength; an unmatched value
			// leaves signalStrength unchanged.
			String state = text.toString().toLowerCase();

            if (state.equals("none"))
            {
            	stats.signalStrength = SignalStats.SignalStrength.None;
            }
            if (state.equals("weak"))
            {
            	stats.signalStrength = SignalStats.SignalStrength.Weak;
            }
            if (state.equals("marginal"))
            {
            	stats.signalStrength = SignalStats.SignalStrength.Marginal;
            }
            if (state.equals("good"))
            {
            	stats.signalStrength = SignalStats.SignalStrength.Good;
            }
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
		// Clearing at every start tag means antenna and overall each read only their own text.
		text.setLength(0);

		if (qName.equals("sigqual"))
		{
			stats = new SignalStats();
		}
	}
}
