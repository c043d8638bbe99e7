/*
 * Parses an XML TFR feed with lowercase tag names into Tfr entities through a SAX handler.
 * readTFRs sets up a parser with external entities turned off and returns the list built by a
 * fresh handler. startElement empties the text buffer and tracks the open date section, characters
 * collects text, and endElement stores that text in the current Tfr. The literal text None counts
 * as absent for dates and bounds. Every closed tfr element is added, whether or not it has a
 * geometry.
 */
package com.velterio.skynav.tfr;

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

public class TfrXMFeedReader extends DefaultHandler {
	
	
	/* tracks which date section of a TFR is being read, as there are three:
	 * created, active, and expires
	 */
	private final int createdPhase = 0;
	private final int activePhase = 1;
	private final int expiresPhase = 2;
	/**
	 * Reset to -1 at each tfr start tag, so a text element inside a tfr before any created, active
	 * or expires tag matches no date branch.
	 */
	private int currentPhase = -1;
	
	private List<Tfr> tfrs = new ArrayList<Tfr>();
	private Tfr currentTfr;
	/**
	 * Emptied at every start tag, so at an end tag it holds only that element's own text.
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
			TfrXMFeedReader handler = new TfrXMFeedReader();
			sp.parse(inputStream, handler);
			
			return handler.getTfrs();
		} catch(ParserConfigurationException pce) {
			// Parser setup and SAX errors become IOException carrying only the message.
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
        
		if(qName.equals("tfr")) {
			// Every tfr is kept here, including one whose geometry was never set.
			tfrs.add(currentTfr);
		} else if(qName.equals("id")) {
			this.currentTfr.tfr_id = Integer.parseInt(textBuffer.toString());
		} else if(qName.equals("nid")) {
			this.currentTfr.notam_id = textBuffer.toString();
		} else if(qName.equals("name")) {
			this.currentTfr.name = textBuffer.toString();
		} else if(qName.equals("comment")) {
			this.currentTfr.comment = textBuffer.toString();
		} else if(qName.equals("type")) {
			this.currentTfr.tfr_type = textBuffer.toString();
		} else if(qName.equals("minalt")) {
			String alt = textBuffer.toString();
            // The last character is the unit: 500A is 500 AGL, and any other suffix, such as
            // 12000M, is MSL.
            int numericAltitude = Integer.parseInt(alt.substring(0, alt.length()-1));
            String altType = (!alt.substring(alt.length()-1).equals("A") ? "MSL" : "AGL");
            this.currentTfr.lower_alt = numericAltitude;
            this.currentTfr.lower_alt_type = altType;
		} else if(qName.equals("maxalt")) {
			String alt = textBuffer.toString();
            int numericAltitude = Integer.parseInt(alt.substring(0, alt.length()-1));
            String altType = (!alt.substring(alt.length()-1).equals("A") ? "MSL" : "AGL");
            this.currentTfr.upper_alt = numericAltitude;
            this.currentTfr.upper_alt_type = altType;
		} else if(qName.equals("text") && this.currentPhase == this.createdPhase) {
			// it's either a datetime field or a date field.
	        // let's determine the appropriate parser to use
	        String dt = textBuffer.toString();
	        // The literal None or empty text leaves the field unset. Otherwise text longer than 10
	        // characters, such as 7/4/2016 10:30:00 AM, takes the date-and-time pattern, and a
	        // date like 11/15/2016 takes the date-only one, both in UTC.
	        if(dt.length() > 0 && !dt.equals("None") && dt.length() > 10) {
		        DateTime jodaDateTime = dtfDateTime.parseDateTime(dt);
		        this.currentTfr.issue_date = jodaDateTime;
	        } else if(dt.length() > 0 && !dt.equals("None")) {
		        DateTime jodaDateTime = dtfDate.parseDateTime(dt);
		        this.currentTfr.issue_date = jodaDateTime;
	        }
		} else if(qName.equals("text") && this.currentPhase == this.activePhase) {
			// it's either a datetime field or a date field.
	        // let's determine the appropriate parser to use
	        String dt = textBuffer.toString();
	        if(dt.length() > 0 && !dt.equals("None") && dt.length() > 10) {
		        DateTime jodaDateTime = dtfDateTime.parseDateTime(dt);
		        this.currentTfr.effective_date = jodaDateTime;
	        } else if(dt.length() > 0 && !dt.equals("None")) {
		        DateTime jodaDateTime = dtfDate.parseDateTime(dt);
		        this.currentTfr.effective_date = jodaDateTime;
	        }
		} else if(qName.equals("text") && this.currentPhase == this.expiresPhase) {
			// it's either a datetime field or a date field.
	        // let's determine the appropriate parser to use
	        String dt = textBuffer.toString();
	        if(dt.length() > 0 && !dt.equals("None") && dt.length() > 10) {
		        DateTime jodaDateTime = dtfDateTime.parseDateTime(dt);
		        this.currentTfr.end_date = jodaDateTime;
	        } else if(dt.length() > 0 && !dt.equals("None")) {
		        DateTime jodaDateTime = dtfDate.parseDateTime(dt);
		        this.currentTfr.end_date = jodaDateTime;
	        }
		} else if(qName.equals("bound")) {
			String bounds = textBuffer.toString();
			// None or empty text leaves the geometry unset. Exceptions from the bounds parser are
			// not caught here, so they leave endElement and end the parse.
			if(bounds.length() > 0 && !bounds.equals("None")) {
				MultiPolygon mpfGeom = TfrBoundsParser.parseBoundsString(bounds);
				this.currentTfr.geometry = mpfGeom;
			}
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		
		// clear out any residual text
        textBuffer.setLength(0);
		
		if(qName.equals("tfr")) {
			// Only the exact lowercase tag tfr opens a new record.
			this.currentTfr = new Tfr();
			this.currentPhase = -1;
		} else if(qName.equals("created")) {
			this.currentPhase = this.createdPhase;
		} else if(qName.equals("active")) {
			this.currentPhase = this.activePhase;
		} else if(qName.equals("expires")) {
			this.currentPhase = this.expiresPhase;
		}
	}
}
