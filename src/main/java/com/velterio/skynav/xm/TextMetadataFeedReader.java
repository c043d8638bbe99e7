/*
 * Reads the lastupdate attribute of a Product element and returns it as a UTC DateTime through
 * parseXML. Only startElement does any work, and element text and end tags are ignored. If several
 * Product elements appear, the last one wins; with none, parseXML returns null.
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

public class TextMetadataFeedReader extends DefaultHandler
{
	//
	// Instance
	//
	
	private DateTime dateTime;

	public TextMetadataFeedReader()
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

			TextMetadataFeedReader saxh = new TextMetadataFeedReader();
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
	}

	@Override
	public void endElement
	(
		java.lang.String uri,
		java.lang.String localName,
		java.lang.String qName
	)
	{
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
		if (qName.equals("Product"))
		{
			// A Product without lastupdate passes null to the Joda DateTime constructor, which
			// yields the current time.
			String maxAgeStr = atts.getValue("lastupdate");
			dateTime = new DateTime(maxAgeStr, DateTimeZone.UTC);
		}	
	}
}
