/*
 * Turns the tile layer list into product types. parseXML runs a SAX parse, and startElement takes
 * each TileMap's href, or its title when there is no href. It keeps the last path segment and maps
 * it through getLayerType. Results keep first-seen order with no repeats, so the numbered frames
 * of one animated layer yield its animated type once.
 */
package com.velterio.skynav.xm;

import com.velterio.skynav.xm.XMManager.XMProductType;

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

/**
 * Reads the receiver's tile layer list (/tms), a TMS TileMapService document: one TileMap element
 * per layer, whose href ends in the layer's path ("http://10.1.11.1/tms/radar"), or whose title
 * is that path. Frames of an animated layer ("radar-1") give its animated type once. Unknown
 * layers are skipped.
 */
public class TileLayerFeedReader extends DefaultHandler
{
	//
	// Instance
	//

	private List<XMProductType> layers = new ArrayList<XMProductType>();

	public TileLayerFeedReader()
	{
	}

	private List<XMProductType> getLayers()
	{
		return layers;
	}

	//
	// Class helpers
	//

	public static List<XMProductType> parseXML(InputStream in)
			throws IOException
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			TileLayerFeedReader saxh = new TileLayerFeedReader();
			sp.parse(in, saxh);

			return saxh.getLayers();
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

	/**
	 * The type for a layer path as XMManager builds them, or null.
	 */
	static XMProductType getLayerType(String path)
	{
		// A trailing hyphen followed by digits marks a frame, and the base name is what comes
		// before the last hyphen. "radar-12" gives "radar" and RADAR_ANIMATED. "radar-" and
		// "radar-x" are not frames and match nothing.
		boolean animated = path.matches(".*-\\d+");
		String name = animated ? path.substring(0, path.lastIndexOf('-')) : path;

		if (name.equals("radar"))
			return animated ? XMProductType.RADAR_ANIMATED : XMProductType.RADAR;
		if (name.equals("canadaradar"))
			return animated ? XMProductType.CANADA_RADAR_ANIMATED : XMProductType.CANADA_RADAR;
		if (name.equals("puertoricoradar"))
			return animated ? XMProductType.PUERTO_RICO_RADAR_ANIMATED : XMProductType.PUERTO_RICO_RADAR;
		if (name.equals("echotops"))
			return animated ? XMProductType.ECHO_TOPS_ANIMATED : XMProductType.ECHO_TOPS;
		if (name.equals("satellitemosaic"))
			return animated ? XMProductType.SATELLITE_MOSAIC_ANIMATED : XMProductType.SATELLITE_MOSAIC;
		// Only the five layers above have animated types. A frame of any other layer, such as
		// "prectype-1", gives null rather than the still type.
		if (animated)
			return null;
		if (name.equals("prectype"))
			return XMProductType.PRECIP_TYPE;
		if (name.equals("canadacoverage"))
			return XMProductType.CANADA_COVERAGE;
		if (name.equals("uscoverage"))
			return XMProductType.USA_COVERAGE;
		if (name.equals("winds"))
			return XMProductType.WINDS_ALOFT;
		if (name.equals("lightning"))
			return XMProductType.LIGHTNING;
		if (name.equals("tfr"))
			return XMProductType.TFR;
		return null;
	}

	//
	// SAX parsing
	//

	@Override
	public void startElement
		(
			java.lang.String uri,
			java.lang.String localName,
			java.lang.String qName,
			Attributes atts
		)
	{
		if (qName.equals("TileMap"))
		{
			// href wins whenever it is present, even if a title is also given.
			String path = atts.getValue("href");
			if (path == null)
				path = atts.getValue("title");
			if (path == null)
				return;

			// The last part of the path names the layer.
			while (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			// Trailing slashes are stripped first, so ".../tms/radar/" and ".../tms/radar" both
			// give "radar". A value with no slash is kept whole, because lastIndexOf returns -1.
			path = path.substring(path.lastIndexOf('/') + 1);

			XMProductType type = getLayerType(path);
			// Repeats are dropped, so frames "radar-1" through "radar-10" add RADAR_ANIMATED once.
			if (type != null && !layers.contains(type))
				layers.add(type);
		}
	}
}
