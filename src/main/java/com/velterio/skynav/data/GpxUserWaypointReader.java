/*
 * Parses GPX XML with SAX into a list of UserWaypoint. The File overload wraps the stream
 * overload, which builds a parser and a new handler for each call and returns that handler's list.
 * startElement clears the text buffer and, at each wpt, resets the name and notes and reads the
 * coordinates. characters collects text, and endElement stores decoded name or desc text. At each
 * closing wpt, endElement adds a waypoint built from that shared per-waypoint state.
 */
package com.velterio.skynav.data;

import android.text.Html;
import android.util.Log;

import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.UserWaypoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxUserWaypointReader extends DefaultHandler
{

    private List<UserWaypoint> _list = new ArrayList<UserWaypoint>();
    private String _waypointName;
    private String _waypointNotes;
    private double _latitude;
    private double _longitude;
    /**
     * Holds the text seen since the last start tag, which may arrive across several characters
     * calls.
     */
    private StringBuffer _text = new StringBuffer();

    private List<UserWaypoint> getWaypoints()
    {
        return _list;
    }

    public static List<UserWaypoint> readWaypoints(File file) throws IOException
    {
        // The stream is closed in finally, whether parsing returns or throws.
        FileInputStream stream = new FileInputStream(file);
        try
        {
            return GpxUserWaypointReader.readWaypoints(stream);
        }
        finally
        {
            stream.close();
        }
    }

    public static List<UserWaypoint> readWaypoints(InputStream stream) throws IOException
    {
        try
        {
            // Decoding is fixed to UTF-8 because a character reader, not the raw bytes, is handed
            // to the parser.
            InputStreamReader inputReader = new InputStreamReader(stream, "UTF-8");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Disable external entities where the parser supports it
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored)
            {
            }
            SAXParser parser = factory.newSAXParser();
            GpxUserWaypointReader handler = new GpxUserWaypointReader();
            parser.parse(new InputSource(inputReader), handler);
            return handler.getWaypoints();
        }
        catch (ParserConfigurationException e)
        {
            // Parser setup and parse errors reach callers as IOException carrying only the message
            // text.
            throw new IOException(e.getMessage());
        }
        catch (SAXException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    public void characters(char ch[], int start, int length)
    {
        _text.append(ch, start, length);
    }


    // End of element
    public void endElement(String uri, String localName, String qName)
    {
        if (qName.equals("wpt"))
        {
            UserWaypoint waypoint = new UserWaypoint();
            // Longitude is passed before latitude, and both are 0 if the attributes failed to
            // parse.
            waypoint.setCoordinates(new Coordinate(_longitude, _latitude));
            // A wpt with no name child gets "untitled", and one with no desc child gets empty
            // notes.
            waypoint.setName(_waypointName == null ? "untitled" : _waypointName);
            waypoint.setNotes(_waypointNotes == null ? "" : _waypointNotes);
            _list.add(waypoint);
        }
        else if (qName.equals("name"))
        {
            // Decodes HTML entities and strips markup, e.g. "A &amp; B" becomes "A & B".
            _waypointName = Html.fromHtml(_text.toString()).toString();
        }
        else if (qName.equals("desc"))
        {
            _waypointNotes = Html.fromHtml(_text.toString()).toString();
        }
        else if (qName.equals(""))
        {
        }
    }

    // Starting element
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Clearing here leaves only the text after the most recent start tag, so <name>Dock
        // 4</name> yields "Dock 4".
        _text.setLength(0);

        if (qName.equals("wpt"))
        {
            // Name and notes from the previous waypoint, or from name or desc tags outside any
            // wpt, must not carry over.
            _waypointName = _waypointNotes = null;
            // The US locale fixes the decimal point whatever the device locale, so lat="47.25"
            // parses to 47.25.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            try
            {
                _latitude = nf.parse(attributes.getValue("lat")).doubleValue();
                _longitude = nf.parse(attributes.getValue("lon")).doubleValue();
            }
            catch (ParseException pe)
            {
                pe.printStackTrace();
                Log.e("SkyNav", "Error importing user waypoints: " + pe.toString());
                // A bad lat or lon puts the waypoint at 0,0 rather than skipping it, and both
                // values are reset even if one of them parsed.
                _longitude = 0;
                _latitude = 0;
            }
        }
    }
}
