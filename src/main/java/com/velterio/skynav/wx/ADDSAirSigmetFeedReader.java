/*
 * Parses the ADDS AIRMET/SIGMET XML feed into AirSigmet records, each with its raw text, validity
 * times, hazard type and area polygon in Mercator-projected coordinates. readAirSigmets builds a
 * SAX parser with external entities turned off and runs one fresh handler over the stream. The
 * handler's fields carry state across callbacks: startElement clears the text buffer and opens a
 * record, point or area, characters fills the buffer, and endElement copies the buffered text into
 * the open record. Records whose type is OUTLOOK are parsed but never added to the result.
 */
package com.velterio.skynav.wx;

import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.AirSigmet;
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

public class ADDSAirSigmetFeedReader extends DefaultHandler {

	private List<AirSigmet> sigmets;
	private AirSigmet currentSigmet;
	private StringBuilder text;
	private Coordinate currentPoint;
	/**
	 * True once the open record's airsigmet_type reads OUTLOOK; reset at each AIRSIGMET start tag.
	 */
	private boolean outlook;
	/**
	 * Points of the area being read; reused for every area and cleared at its start tag.
	 */
	private ArrayList<Coordinate> areaPoints;
	GeometryFactory geometryFactory;

	public ADDSAirSigmetFeedReader()
	{
		sigmets = new ArrayList<AirSigmet>();
		text = new StringBuilder();
		outlook = false;
		areaPoints = new ArrayList<Coordinate>();
		geometryFactory = new GeometryFactory();
	}
	
	private List<AirSigmet> getSigmets() {
		return sigmets;
	}
	
	/**
	 * Parser setup and SAX errors come out as IOException carrying only the original message; a
	 * new handler per call keeps the lists of separate reads apart.
	 */
	public static List<AirSigmet> readAirSigmets(InputStream in) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// not every parser supports these features
			}
			SAXParser sp = factory.newSAXParser();
	
			ADDSAirSigmetFeedReader dh = new ADDSAirSigmetFeedReader();
			sp.parse(in, dh);
	
			return dh.getSigmets();
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so they are appended rather than
		// assigned.
		text.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String name, String qName) {
		
		// A record is kept at its closing tag, after all its child elements have filled it.
		if (qName.equals("AIRSIGMET") && !outlook)
		{
			sigmets.add(currentSigmet);			
		}

		if (qName.equals("airsigmet_type") && text.toString().equals("OUTLOOK"))
		{
			outlook = true;
		}

		if (qName.equals("raw_text"))
		{
			currentSigmet.code = text.toString();
		}

		if (qName.equals("valid_time_from"))
		{
			currentSigmet.issueDate = new DateTime(text.toString(), DateTimeZone.UTC);
		}

		if (qName.equals("valid_time_to"))
		{
			String str = text.toString();
			// An open-ended validity given as None becomes a fixed far-future UTC time, so every
			// kept record has an expiry.
			if (str.equals("None"))
				currentSigmet.expireDate = new DateTime(2100, 1, 1, 0, 0, 0, 0, DateTimeZone.UTC);
			else
				currentSigmet.expireDate = new DateTime(text.toString(), DateTimeZone.UTC);
		}

		if (qName.equals("latitude"))
		{
			double value = Double.parseDouble(text.toString());
			// Points are stored projected, latitude as y through MercatorProjection.latToY and
			// longitude as x through lonToX, not as raw degrees.
			currentPoint.y = MercatorProjection.latToY(value);
		}

		if (qName.equals("longitude"))
		{
			double value = Double.parseDouble(text.toString());
			currentPoint.x = MercatorProjection.lonToX(value);
		}
		
		if (qName.equals("point"))
		{
			areaPoints.add(currentPoint);
		}

		if (qName.equals("area"))
		{
			// close the ring if the first and last points differ
			if (areaPoints.get(0).x != areaPoints.get(areaPoints.size()-1).x || areaPoints.get(0).y != areaPoints.get(areaPoints.size()-1).y)
				areaPoints.add(new Coordinate(areaPoints.get(0).x, areaPoints.get(0).y));
			
			// JTS needs a closed ring whose last coordinate equals the first, so an area read as
			// A, B, C is built from A, B, C, A.
			currentSigmet.bounds = geometryFactory.createPolygon(geometryFactory.createLinearRing(areaPoints.toArray(new Coordinate[0])), null);
		}
	}
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes attrs)
	{
		 // Clearing here means endElement sees only the text written since the latest start tag,
		 // which for leaf elements is their own value.
		 text.setLength(0);

		if (qName.equals("AIRSIGMET"))
		{
			currentSigmet = new AirSigmet();
			currentSigmet.dataSource = WxUpdateManager.WxDataSource.ADDS.toString();
			outlook = false;
		}

		if (qName.equals("point"))
		{
			 currentPoint = new Coordinate();
		}

		if (qName.equals("area"))
		{
			areaPoints.clear();
		}

		if (qName.equals("hazard"))
		{
			String hazStr = attrs.getValue("type");

			// The hazard picks the record type: MTN OBSCN or IFR give SIERRA, TURB gives TANGO,
			// ICE gives ZULU, and CONVECTIVE or ASH give SIGMET only with a severity other than
			// NONE; any other hazard leaves the type as it was.
			if (hazStr.equals("MTN OBSCN") || hazStr.equals("IFR"))
				currentSigmet.type = AirSigmet.AirSigmetType.SIERRA;
			else if (hazStr.equals("TURB"))
				currentSigmet.type = AirSigmet.AirSigmetType.TANGO;
			else if (hazStr.equals("ICE"))
				currentSigmet.type = AirSigmet.AirSigmetType.ZULU;
			else if (hazStr.equals("CONVECTIVE") || hazStr.equals("ASH"))
			{
				if (attrs.getValue("severity") != null && !attrs.getValue("severity").equals("NONE"))
					currentSigmet.type = AirSigmet.AirSigmetType.SIGMET;
			}

		}
	}
}
