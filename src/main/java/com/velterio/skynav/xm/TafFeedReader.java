/*
 * Parses an XML feed of TAF forecasts into Taf objects with a SAX handler that readTafs drives.
 * Each taf start tag creates a Taf identified by its sid attribute. The end tags of code,
 * station_name, latitude and longitude fill its fields from the buffered text, and the taf end tag
 * appends it to the list. Field elements must sit inside a taf element, because they write to
 * current.
 */
package com.velterio.skynav.xm;

import com.velterio.skynav.entities.Taf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TafFeedReader extends DefaultHandler
{
	//
	// Instance
	//

	private List<Taf> tafs = new ArrayList<Taf>();
	private Taf current;
	private StringBuilder text = new StringBuilder();

	public TafFeedReader()
	{	
	}

	private List<Taf> getTafs()
	{
		return tafs;
	}

	//
	// Class helpers
	//

	public static List<Taf> readTafs(InputStream in)
			throws IOException
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			
			TafFeedReader saxh = new TafFeedReader();
			sp.parse(in, saxh);
			
			return saxh.getTafs();
		}
		catch (ParserConfigurationException e)
		{
			// Parser setup and XML errors surface as IOException carrying only the original
			// message.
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
		// taf
		if (qName.equals("taf"))
		{
			tafs.add(current);
		}

		// taf code
		else if (qName.equals("code"))
		{
			// The code element's text is stored whole as rawText, without parsing.
			current.rawText = text.toString();
		}

		// station name
		else if (qName.equals("station_name"))
		{
			current.stationName = text.toString();
		}

		// latitude
		else if (qName.equals("latitude"))
		{
			// Coordinates stay in degrees; non-numeric text throws NumberFormatException, which
			// readTafs does not convert to IOException.
			current.coords.y = java.lang.Float.parseFloat(text.toString());
		}
		
		// longitude
		else if (qName.equals("longitude"))
		{
			current.coords.x = java.lang.Float.parseFloat(text.toString());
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
		// Clearing on every start tag means each end tag reads only the text that follows the last
		// opening tag.
		text.setLength(0);
		if (qName.equals("taf"))
		{
			current = new Taf();
			current.ident = atts.getValue("sid");
		}
	}
}
