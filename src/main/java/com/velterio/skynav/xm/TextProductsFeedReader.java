/*
 * Turns the product list document into a list of product types. parseXML runs a SAX parse with a
 * fresh reader, startElement maps each Product element's name through getProductType, and the
 * collected list is returned once the parse ends. The list keeps the order in which types are
 * first seen and holds each type at most once. Names that map to nothing and elements without a
 * name are dropped.
 */
package com.velterio.skynav.xm;

import com.velterio.skynav.xm.XMManager.XMProductType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the receiver's text product list (/text): one Product element per product, its name
 * attribute being the product's path under /text ("metar" for /text/metar.xml), the same element
 * that /text/<product> answers with its lastupdate. Unknown products are skipped.
 */
public class TextProductsFeedReader extends DefaultHandler
{
	//
	// Instance
	//

	private List<XMProductType> products = new ArrayList<XMProductType>();

	public TextProductsFeedReader()
	{
	}

	private List<XMProductType> getProducts()
	{
		return products;
	}

	//
	// Class helpers
	//

	public static List<XMProductType> parseXML(InputStream in)
			throws IOException
	{
		// Parser setup errors and parse errors both leave as IOException carrying the original
		// message, so callers handle one exception type.
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			TextProductsFeedReader saxh = new TextProductsFeedReader();
			sp.parse(in, saxh);

			return saxh.getProducts();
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
	 * The type for a product path under /text, or null.
	 */
	static XMProductType getProductType(String name)
	{
		// Matching ignores case and one trailing ".xml". "METAR.XML" and "metar" both give METAR,
		// "winds" gives WINDS_ALOFT, and "metars" gives null. Locale.US keeps the lowercasing
		// independent of the device language.
		name = name.toLowerCase(Locale.US);
		if (name.endsWith(".xml"))
			name = name.substring(0, name.length() - 4);

		if (name.equals("metar"))
			return XMProductType.METAR;
		if (name.equals("taf"))
			return XMProductType.TAF;
		if (name.equals("airmet"))
			return XMProductType.AIRMET;
		if (name.equals("sigmet"))
			return XMProductType.SIGMET;
		if (name.equals("pirep"))
			return XMProductType.PIREP;
		if (name.equals("tfr"))
			return XMProductType.TFR;
		if (name.equals("lightning"))
			return XMProductType.LIGHTNING;
		if (name.equals("winds"))
			return XMProductType.WINDS_ALOFT;
		if (name.equals("zdi"))
			return XMProductType.ZDI;
		if (name.equals("turbulence"))
			return XMProductType.TURBULENCE;
		if (name.equals("icing"))
			return XMProductType.ICING_POTENTIAL;
		if (name.equals("sld"))
			return XMProductType.SLD;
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
		// Elements are matched by qualified name as written. All other elements are ignored, so
		// their nesting has no effect.
		if (qName.equals("Product"))
		{
			String name = atts.getValue("name");
			if (name == null)
				return;

			XMProductType type = getProductType(name);
			// The contains check keeps repeats out, so entries "taf" and "taf.xml" add TAF once.
			if (type != null && !products.contains(type))
				products.add(type);
		}
	}
}
