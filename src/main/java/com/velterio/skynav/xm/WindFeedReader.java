/*
 * Parses a wind-feed XML stream into a list of WindPoint records, each placed at one fixed origin.
 * parseXML turns off external entity resolution where the parser allows it, then parses with a new
 * handler and returns that handler's list; parser setup and SAX errors come back as IOException.
 * startElement clears the text buffer, starts a new point at each winds_item and notes whether
 * later value text belongs to altitude, u or v. endElement stores that text into the noted field,
 * sets the issue time and appends the finished point at the end of winds_item.
 */
package com.velterio.skynav.xm;

import com.velterio.skynav.entities.PointD;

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

public class WindFeedReader extends DefaultHandler {

    private PointD origin;
    private List<WindPoint> points = new ArrayList<WindPoint>();
    private WindPoint currentPoint;
    private final int KIND_ALTITUDE = 0;
    private final int KIND_U = 1;
    private final int KIND_V = 2;
    /**
     * -1 means no field is selected, so a value element closing in that state changes nothing.
     */
    private int currentField = -1;
    /**
     * Holds the character data seen since the last start tag; SAX may deliver one text node in
     * several chunks, so characters appends to it.
     */
    private StringBuilder text = new StringBuilder();

    /**
     * The arguments arrive as (y, x) and are swapped into PointD's (x, y) order.
     */
    public WindFeedReader(double originY, double originX){
        this.origin = new PointD(originX, originY);
    }

    private List<WindPoint> getPoints(){
        return this.points;
    }

    public static List<WindPoint> parseXML(InputStream xmlStream, double originY, double originX) throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Do not resolve external entities; ignored where the parser does not support these features
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch(Exception ignored){
            }
            SAXParser saxParser = factory.newSAXParser();
            WindFeedReader handler = new WindFeedReader(originY, originX);
            saxParser.parse(xmlStream, handler);
            return handler.getPoints();
        } catch(ParserConfigurationException e){
            throw new IOException(e.getMessage());
        } catch(SAXException se){
            throw new IOException(se.getMessage());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if(qName.equals("winds_item")){
            // Each winds_item start creates a new object, so list entries never share state.
            this.points.add(this.currentPoint);
        } else if(qName.equals("value")){
            if(this.currentField == KIND_ALTITUDE){
                // parseInt accepts no surrounding whitespace, so the value text must be a bare
                // integer.
                this.currentPoint.altitude = Integer.parseInt(this.text.toString());
            } else if(this.currentField == KIND_U){
                this.currentPoint.u = Float.parseFloat(this.text.toString());
            } else if(this.currentField == KIND_V){
                this.currentPoint.v = Float.parseFloat(this.text.toString());
            }
        } else if(qName.equals("issuetime")){
            // The text is read as a date-time string and the result is set to the UTC zone.
            this.currentPoint.issueTime = new DateTime(this.text.toString(), DateTimeZone.UTC);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing on every start tag means that at a value end tag the buffer holds only that
        // element's own text.
        this.text.setLength(0);
        if(qName.equals("winds")){
            this.currentField = -1;
        } else if(qName.equals("winds_item")){
            this.currentPoint = new WindPoint();
            // Every point copies the origin passed to the constructor.
            this.currentPoint.position.x = origin.x;
            this.currentPoint.position.y = origin.y;
        } else if(qName.equals("altitude")){
            this.currentField = KIND_ALTITUDE;
        } else if(qName.equals("u")){
            this.currentField = KIND_U;
        } else if(qName.equals("v")){
            this.currentField = KIND_V;
        }
    }
}
