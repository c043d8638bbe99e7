/*
 * Parses an XML TFR feed with SAX and builds one Tfr per TfrEntity element. startElement opens a
 * new Tfr and clears the text buffer, and characters accumulates text. endElement copies the
 * buffered text into the field named by the closing tag. At the end of TfrEntity it keeps the Tfr
 * only if its WKT geometry parsed. Handler state belongs to one parse, so readTFRs creates a fresh
 * instance each time. The coordinates stay as read from the WKT and are not projected.
 */
package com.velterio.skynav.tfr;

import android.util.Log;

import com.velterio.skynav.entities.Tfr;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// SAX handler that collects every TfrEntity element with a geometry as a Tfr
public class TfrFaaFeedReader extends DefaultHandler {

    /**
     * The accumulated result, handed back by readTFRs once the parse ends.
     */
    private List<Tfr> tfrs = new ArrayList<Tfr>();
    private Tfr currentTfr;
    /**
     * Holds the text of the element being read. SAX may deliver it across several characters
     * calls, so it is appended to here and only read in endElement.
     */
    private StringBuffer textBuffer = new StringBuffer();

    private List<Tfr> getTfrs() {
        return tfrs;
    }

    /**
     * Parser-setup and SAX errors are rethrown as IOException with the same message. Everything
     * parsed before the error is discarded with the handler.
     */
    public static List<Tfr> readTFRs(InputStream in) throws IOException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            TfrFaaFeedReader handler = new TfrFaaFeedReader();
            sp.parse(in, handler);
            return handler.getTfrs();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        catch (SAXException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    // External entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] chars, int start, int length) {
        textBuffer.append(chars, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Tags are matched by qName alone, so an element with one of these names writes into the
        // current Tfr wherever it sits.
        if (qName.equals("TfrEntity")) {

            Log.i("SkyNav", "Finished parsing TfrEntity element");

            if (currentTfr.geometry != null) {

                Log.i("SkyNav", "Adding TFR to collection");

                tfrs.add(currentTfr);
            }
        } else if (qName.equals("ID")) {

            // Numeric fields go through Integer.parseInt, so empty or non-integer text throws
            // NumberFormatException out of the parse.
            currentTfr.tfr_id = Integer.parseInt(textBuffer.toString());
        } else if (qName.equals("NotamID")) {

            currentTfr.notam_id = textBuffer.toString();
        } else if (qName.equals("EffectiveDate")) {

            // The value is in seconds since the epoch, e.g. 1700000000 becomes 1700000000000 ms
            // UTC. Zero or negative leaves the field unset, whereas IssueDate below is converted
            // even when it is zero.
            int date = Integer.parseInt(textBuffer.toString());
            if (date > 0) {

                currentTfr.effective_date = new DateTime(date * 1000L, DateTimeZone.UTC);
            }
        } else if (qName.equals("EndDate")) {

            int date = Integer.parseInt(textBuffer.toString());
            if (date > 0) {

                currentTfr.end_date = new DateTime(date * 1000L, DateTimeZone.UTC);
            }
        } else if (qName.equals("IssueDate")) {

            int date = Integer.parseInt(textBuffer.toString());
            currentTfr.issue_date = new DateTime(date * 1000L, DateTimeZone.UTC);
        } else if (qName.equals("Comment")) {

            currentTfr.comment = textBuffer.toString();
        } else if (qName.equals("Type")) {

            currentTfr.tfr_type = textBuffer.toString();
        } else if (qName.equals("LowerAlt")) {

            currentTfr.lower_alt = Integer.parseInt(textBuffer.toString());
        } else if (qName.equals("UpperAlt")) {

            currentTfr.upper_alt = Integer.parseInt(textBuffer.toString());
        } else if (qName.equals("LowerAltType")) {

            currentTfr.lower_alt_type = textBuffer.toString();
        } else if (qName.equals("UpperAltType")) {

            currentTfr.upper_alt_type = textBuffer.toString();
        } else if (qName.equals("WKTGeometry")) {

            String wktGeom = textBuffer.toString();

            // An empty WKTGeometry leaves geometry null, so the entity is dropped at its closing
            // tag.
            if (wktGeom.length() > 0) {

                try {

                    GeometryFactory factory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
                    WKTReader reader = new WKTReader();
                    Geometry geom = reader.read(wktGeom);
                    // A single polygon is wrapped into a MultiPolygon. Other geometry types fail
                    // the cast and leave geometry null.
                    MultiPolygon poly2 = geom instanceof MultiPolygon ? (MultiPolygon) geom : new MultiPolygon(new Polygon[]{(Polygon) geom}, factory);

                    currentTfr.geometry = poly2;
                }
                catch(Exception ex) {

                    currentTfr.geometry = null;
                    Log.e("SkyNav", "Error parsing TFR geometry: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        Log.i("SkyNav", "startElement: " + qName);

        // Clearing at every opening tag means endElement sees only the text received since the
        // latest start tag.
        textBuffer.setLength(0);

        if (qName.equals("TfrEntity")) {

            Log.i("SkyNav", "Parsing TfrEntity element");

            // The new Tfr's fields are filled by endElement as its child tags close.
            currentTfr = new Tfr();
        }
    }
}
