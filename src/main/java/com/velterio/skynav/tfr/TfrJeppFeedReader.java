/*
 * Parses an XML TFR feed into a list of Tfr entities with a SAX handler. readTFRs builds a parser
 * with external entities turned off, gives it a fresh handler and returns that handler's list.
 * During the parse, startElement empties the shared text buffer and records which date section is
 * open. characters collects element text, and endElement turns that text into a field of the Tfr
 * opened by the latest element whose name starts with TFR. A Tfr is added only if it has a
 * geometry when its closing tag arrives.
 */
package com.velterio.skynav.tfr;

import android.util.Log;

import com.velterio.skynav.entities.Tfr;
import com.vividsolutions.jts.geom.MultiPolygon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TfrJeppFeedReader extends DefaultHandler {
	
	
	/* tracks which date section of a TFR is being read, as there are three:
	 * created, active, and expires
	 */
	private final int createdPhase = 0;
	private final int activePhase = 1;
	private final int expiresPhase = 2;
	/**
	 * Set by CREATED, ACTIVE or EXPIRES start tags and not reset here, so it carries over from one
	 * TFR to the next. It stays -1 until the first such tag, so a TEXT element before then matches
	 * no date branch.
	 */
	private int currentPhase = -1;
	
	private List<Tfr> tfrs = new ArrayList<Tfr>();
	private Tfr currentTfr;
	/**
	 * Holds only the text since the latest start tag, because startElement empties it; endElement
	 * reads it for the element that just closed.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	
	private List<Tfr> getTfrs() {
		return this.tfrs;
	}

	public static List<Tfr> readTFRs(InputStream inputStream) throws IOException {
		try {
			// get a factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// don't resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// get a new instance of parser
			SAXParser sp = spf.newSAXParser();
			// parse the stream and also register this class for call backs
			TfrJeppFeedReader handler = new TfrJeppFeedReader();
			// A new handler for each call keeps the list and buffer of any earlier parse out of
			// this result.
			sp.parse(inputStream, handler);
			
			return handler.getTfrs();
		} catch(ParserConfigurationException pce) {
			// Setup and SAX errors, including an unrecognised feature flag, come out as
			// IOException carrying only the message.
			throw new IOException(pce.getMessage());
		} catch (SAXException se) {
			throw new IOException(se.getMessage());
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		textBuffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		
		DateTimeFormatter dtfDateTime = DateTimeFormat.forPattern("M/d/yyyy h:mm:ss a").withZone(DateTimeZone.UTC).withLocale(Locale.US);
        DateTimeFormatter dtfDate = DateTimeFormat.forPattern("M/d/yyyy").withZone(DateTimeZone.UTC).withLocale(Locale.US);
        
		// TFRSET must be tested before the prefix check below, since it also starts with TFR.
		if(qName.equals("TFRSET")) {
			// do nothing
		} else if(qName.startsWith("TFR")) {
			// A BOUND that failed to parse sets the geometry to null, so that TFR is left out
			// here. Only a TFR with a non-null geometry is kept.
			if(currentTfr.geometry != null)
				tfrs.add(currentTfr);
		} else if(qName.equals("ID")) {
			this.currentTfr.tfr_id = Integer.parseInt(textBuffer.toString());
		} else if(qName.equals("NID")) {
			this.currentTfr.notam_id = textBuffer.toString();
		} else if(qName.equals("NAME")) {
			this.currentTfr.name = textBuffer.toString();
		} else if(qName.equals("COMMENT")) {
			this.currentTfr.comment = textBuffer.toString();
		} else if(qName.equals("TYPE")) {
			this.currentTfr.tfr_type = textBuffer.toString();
		} else if(qName.equals("MINALT")) {
			String alt = textBuffer.toString();
            // The last character is a unit suffix and the rest is the number: 3000A gives 3000
            // AGL, and 18000M gives 18000 MSL. Any suffix other than A counts as MSL.
            int numericAltitude = Integer.parseInt(alt.substring(0, alt.length()-1));
            String altType = (!alt.substring(alt.length()-1).equals("A") ? "MSL" : "AGL");
            this.currentTfr.lower_alt = numericAltitude;
            this.currentTfr.lower_alt_type = altType;
		} else if(qName.equals("MAXALT")) {
			String alt = textBuffer.toString();
            int numericAltitude = Integer.parseInt(alt.substring(0, alt.length()-1));
            String altType = (!alt.substring(alt.length()-1).equals("A") ? "MSL" : "AGL");
            this.currentTfr.upper_alt = numericAltitude;
            this.currentTfr.upper_alt_type = altType;
		} else if(qName.equals("TEXT") && this.currentPhase == this.createdPhase) {
			// it's either a datetime field or a date field.
	        // let's determine the appropriate parser to use
	        String dt = textBuffer.toString();
	        // Text longer than 10 characters, such as 1/5/2015 3:00:00 PM, takes the date-and-time
	        // pattern. A bare date such as 12/31/2015 is exactly 10 characters and takes the
	        // date-only pattern. Both are read as UTC, with the US locale for the AM/PM marker,
	        // and empty text leaves the field unset.
	        if(dt.length() > 0 && dt.length() > 10) {
		        DateTime jodaDateTime = dtfDateTime.parseDateTime(dt);
		        this.currentTfr.issue_date = jodaDateTime;
	        } else if(dt.length() > 0) {
		        DateTime jodaDateTime = dtfDate.parseDateTime(dt);
		        this.currentTfr.issue_date = jodaDateTime;
	        }
		} else if(qName.equals("TEXT") && this.currentPhase == this.activePhase) {
			// it's either a datetime field or a date field.
	        // let's determine the appropriate parser to use
	        String dt = textBuffer.toString();
	        if(dt.length() > 0 && dt.length() > 10) {
		        DateTime jodaDateTime = dtfDateTime.parseDateTime(dt);
		        this.currentTfr.effective_date = jodaDateTime;
	        } else if(dt.length() > 0) {
		        DateTime jodaDateTime = dtfDate.parseDateTime(dt);
		        this.currentTfr.effective_date = jodaDateTime;
	        }
		} else if(qName.equals("TEXT") && this.currentPhase == this.expiresPhase) {
			// it's either a datetime field or a date field.
	        // let's determine the appropriate parser to use
	        String dt = textBuffer.toString();
	        if(dt.length() > 0 && dt.length() > 10) {
		        DateTime jodaDateTime = dtfDateTime.parseDateTime(dt);
		        this.currentTfr.end_date = jodaDateTime;
	        } else if(dt.length() > 0) {
		        DateTime jodaDateTime = dtfDate.parseDateTime(dt);
		        this.currentTfr.end_date = jodaDateTime;
	        }
		} else if(qName.equals("BOUND")) {
			String bounds = textBuffer.toString();
			// An empty BOUND leaves the geometry as it was.
			if(bounds.length() > 0) {
				
				try {
					// Any exception from the bounds parser is caught here, so one bad TFR does not
					// stop the feed. The geometry is nulled instead, and the closing TFR tag then
					// drops that record.
					MultiPolygon mpfGeom = TfrBoundsParser.parseBoundsString(bounds);
					this.currentTfr.geometry = mpfGeom;
				} catch (Exception e) {
					// if there was an error parsing the geometry string, this TFR is dropped
					this.currentTfr.geometry = null;
					Log.e("SkyNav", "Error parsing TFR geometry: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		
		// clear out any residual text
        textBuffer.setLength(0);
		
		if(qName.equals("TFRSET")) {
			// do nothing
		} else if(qName.startsWith("TFR")) {
			// Every element whose name starts with TFR, other than TFRSET, opens a fresh Tfr that
			// its child elements then fill.
			this.currentTfr = new Tfr();
		} else if(qName.equals("CREATED")) {
			this.currentPhase = this.createdPhase;
		} else if(qName.equals("ACTIVE")) {
			this.currentPhase = this.activePhase;
		} else if(qName.equals("EXPIRES")) {
			this.currentPhase = this.expiresPhase;
		}
	}
}
