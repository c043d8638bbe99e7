/*
 * Reads the text of a Time element and returns it as a UTC DateTime through parseXML. Unlike the
 * other readers, the buffer is cleared only when a Time element starts, so characters collects
 * text from every element until then. With no Time element parseXML returns null; with several,
 * the last one wins.
 */
package com.velterio.skynav.xm;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TileMetadataFeedReader extends DefaultHandler
{
	//
	// Instance
	//
	
	private DateTime dateTime;
	private StringBuilder text = new StringBuilder();

	public TileMetadataFeedReader()
	{	
	}
	
	private DateTime getDateTime()
	{
		return dateTime;
	}

	//
	// Class helpers
	//

	public static DateTime parseXML(InputStream in)
			throws IOException
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			TileMetadataFeedReader saxh = new TileMetadataFeedReader();
			sp.parse(in, saxh);

			return saxh.getDateTime();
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
		// Appends all character data, including whitespace between elements, because clearing
		// happens only at a Time start tag.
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
		if (qName.equals("Time"))
		{
			String dateTimeStr = text.toString();
			// Joda parses the buffered text as an ISO-style time in UTC.
			dateTime = new DateTime(dateTimeStr, DateTimeZone.UTC);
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
		if (qName.equals("Time"))
		{
			// Clearing here drops text collected from earlier elements, so the Time end tag sees
			// only its own content.
			text.setLength(0);
		}	
	}
}
