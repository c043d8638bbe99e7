/*
 * Parses an XML feed of AIRMET and SIGMET advisories into AirSigmet objects with a SAX handler
 * that readAirSigmets drives. Each airmet or sigmet start tag creates a new advisory. Text is
 * buffered between tags and copied into that advisory's fields at each end tag, and the advisory
 * is appended to the list when its own element closes. Latitude and longitude are projected
 * through MercatorProjection into points, and the points of each coordinates element become a
 * closed polygon stored as the advisory's bounds. Field elements must sit inside an airmet or
 * sigmet element, because every field handler writes to current.
 */
package com.velterio.skynav.xm;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.wx.WxUpdateManager;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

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

public class AirSigmetFeedReader extends DefaultHandler
{
	//
	// Instance
	//

	private List<AirSigmet> airSigmets = new ArrayList<AirSigmet>();
	/**
	 * The advisory being filled; it is replaced at each airmet or sigmet start tag.
	 */
	private AirSigmet current;
	private Coordinate currentPoint;
	/**
	 * Holds the text seen since the last start tag; characters may deliver it in several chunks,
	 * so it is read only at end tags.
	 */
	private StringBuilder text = new StringBuilder();
	private boolean airmet = false;
	/**
	 * Projected points of the current coordinates element, cleared when a new coordinates element
	 * starts.
	 */
	private ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
    GeometryFactory geometryFactory = new GeometryFactory();

	public AirSigmetFeedReader()
	{	
	}

	private List<AirSigmet> getAirSigmets()
	{
		return airSigmets;
	}

	//
	// Class helpers
	//

	public static List<AirSigmet> readAirSigmets(InputStream in)
			throws IOException
	{
		// Parser setup and XML errors are rethrown as IOException carrying only the message, so
		// callers handle one exception type.
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			
			AirSigmetFeedReader saxh = new AirSigmetFeedReader();
			sp.parse(in, saxh);

			return saxh.getAirSigmets();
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
		// Appending at the closing tag means all child fields have already been set.
		if (qName.equals("airmet"))
		{
			airSigmets.add(current);
		}

		if (qName.equals("sigmet"))
		{
			airSigmets.add(current);
		}

		if (qName.equals("code"))
		{
			current.code = text.toString();
		}

		if (qName.equals("desription"))
		{
			current.description = text.toString();
		}

		if (qName.equals("condition"))
		{
			current.condition = text.toString();
		}

		// Type text other than Sierra, Tango or Zulu leaves type unset; sigmets already got SIGMET
		// at their start tag.
		if (qName.equals("type"))
		{
			String type = text.toString();
			if (type.equals("Sierra"))
				current.type = AirSigmet.AirSigmetType.SIERRA;
			else if (type.equals("Tango"))
				current.type = AirSigmet.AirSigmetType.TANGO;
			else if (type.equals("Zulu"))
				current.type = AirSigmet.AirSigmetType.ZULU;
		}

		if (qName.equals("issuetime"))
		{
            current.issueDate = new DateTime(text.toString(), DateTimeZone.UTC);
		}

		if (qName.equals("expiretime"))
		{
			String expire = text.toString();
			// An expire time of None becomes a fixed UTC instant far in the future instead of a
			// parse of that text.
			if (expire.equals("None"))
			{
				current.expireDate = new DateTime(2100, 1, 1, 0, 0, 0, 0, DateTimeZone.UTC);
			}
			else
			{
				current.expireDate = new DateTime(expire, DateTimeZone.UTC);
			}
		}

		if (qName.equals("issuer"))
		{
			current.issuer = text.toString();
		}
		
		if (qName.equals("latitude"))
		{
			// The stored value is the result of MercatorProjection.latToY, not raw degrees, so
			// bounds are in projected units.
			double lat = Double.parseDouble(text.toString());
			currentPoint.y = MercatorProjection.latToY(lat);
		}
		
		if (qName.equals("longitude"))
		{
			double lon = Double.parseDouble(text.toString());
			currentPoint.x = MercatorProjection.lonToX(lon);
		}
		
		// A point is added when it closes, after its latitude and longitude children have set y
		// and x.
		if (qName.equals("point"))
		{
			coordinates.add(currentPoint);
		}
		
		if (qName.equals("coordinates"))
		{
			// this does not appear to be a valid linestring since we don't have
			// one or more (x,y)s where the first and last (x,y)s are identical
			
			boolean badLinestring = coordinates.get(0).x != coordinates.get(coordinates.size() - 1).x || coordinates.get(0).y != coordinates.get(coordinates.size() - 1).y;
			// For example, points A, B, C become A, B, C, A; createLinearRing needs the first and
			// last coordinates to match.
			if (badLinestring)
			{
				coordinates.add(new Coordinate(coordinates.get(0).x, coordinates.get(0).y));
			}
			
			// The null holes argument makes bounds a simple polygon with only this outer ring.
			current.bounds = geometryFactory.createPolygon(geometryFactory.createLinearRing(coordinates.toArray(new Coordinate[0])), null);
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
		// Clearing here means a parent's end tag sees only the text that follows its last child.
		text.setLength(0);

		if (qName.equals("airmet"))
		{
			current = new AirSigmet();
			current.dataSource = WxUpdateManager.WxDataSource.XM.toString();
			airmet = true;
		}

		if (qName.equals("sigmet"))
		{
			current = new AirSigmet();
			current.dataSource = WxUpdateManager.WxDataSource.XM.toString();
			current.type = AirSigmet.AirSigmetType.SIGMET;
			airmet = false;
		}
		
		if (qName.equals("point"))
		{
			currentPoint = new Coordinate();
		}
		
		if (qName.equals("coordinates"))
		{
			coordinates.clear();
		}
	}
}
