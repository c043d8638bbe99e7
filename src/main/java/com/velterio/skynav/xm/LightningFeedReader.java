/*
 * Parses an XML feed of point elements into a list of PointD values with a SAX handler that
 * parseXML drives. Each point start tag creates a new PointD. The latitude and longitude end tags
 * parse the buffered text and project it through MercatorProjection into y and x, and the point is
 * appended when it closes. The text buffer is cleared at every start tag, so each end tag reads
 * only its own text.
 */
package com.velterio.skynav.xm;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.PointD;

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

public class LightningFeedReader extends DefaultHandler
{
	//
	// Instance
	//

	private List<PointD> points = new ArrayList<PointD>();
	private PointD currentPoint;
	private StringBuilder text = new StringBuilder();
	
	public LightningFeedReader()
	{	
	}

	private List<PointD> getPoints()
	{
		return points;
	}

	//
	// Class helpers
	//

	public static List<PointD> parseXML(InputStream in)
			throws IOException
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			
			LightningFeedReader saxh = new LightningFeedReader();
			sp.parse(in, saxh);

			return saxh.getPoints();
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
		if (qName.equals("point"))
		{
			// Appended at its close, after the latitude and longitude children have filled it.
			points.add(currentPoint);
		}
			
		if (qName.equals("latitude"))
		{
			// The raw degrees are stored first and then replaced by the projected value;
			// non-numeric text throws NumberFormatException, which parseXML does not turn into
			// IOException.
			currentPoint.y = Double.parseDouble(text.toString());
			currentPoint.y = MercatorProjection.latToY(currentPoint.y);
		}
		
		if (qName.equals("longitude"))
		{
			currentPoint.x = Double.parseDouble(text.toString());
			currentPoint.x = MercatorProjection.lonToX(currentPoint.x);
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

		if (qName.equals("point"))
		{
			currentPoint = new PointD();
		}
	}
}
