/*
 * Fetches the TFR list from the application's service as JSON, turns each record into a Tfr with
 * UTC dates and a Mercator-projected MultiPolygon, and returns only the records whose geometry
 * could be read. getTFRs does it all in one pass: a blocking web get, Gson parsing into TfrEntity
 * records, then per-record conversion.
 */
package com.velterio.skynav.tfr;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.webservices.WebService;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FaaTfrFeed {

    private WebService webService;

    public FaaTfrFeed() {

        // Requests are made relative to the Application singleton's service URL with /Wx/
        // appended.
        this.webService = new WebService(Application.getInstance().serviceUrl + "/Wx/");
    }

    public List<Tfr> getTFRs() {

        TfrEntity[] entities = null;

        try {

            ArrayList<String> params = new ArrayList<String>();
            String raw_json = webService.webGet("TFR/All", params);
            // An empty body leaves entities null, and the method then returns null, just as it
            // does when the get or the parse throws.
            if (raw_json.compareTo("") != 0) {

                Gson gson = new GsonBuilder().create();
                entities = gson.fromJson(raw_json, TfrEntity[].class);
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        ArrayList<Tfr> tfrList = new ArrayList<Tfr>();

        if (entities != null) {

            for (TfrEntity entity : entities) {


                Tfr newTfr = new Tfr();

                newTfr.comment = entity.Comment;
                // Dates arrive as Unix seconds. The 1000L makes the product a long, so 1700000000
                // becomes 1700000000000 ms instead of overflowing int. Zero or a negative value
                // means no date and gives null.
                newTfr.effective_date = entity.EffectiveDate > 0 ? new DateTime(entity.EffectiveDate * 1000L, DateTimeZone.UTC) : null;
                newTfr.end_date = entity.EndDate > 0 ? new DateTime(entity.EndDate * 1000L, DateTimeZone.UTC) : null;
                // The issue date has no such guard, so 0 becomes the Unix epoch.
                newTfr.issue_date = new DateTime(entity.IssueDate * 1000L, DateTimeZone.UTC);

                newTfr.id = entity.ID;
                newTfr.lower_alt = entity.LowerAlt;
                newTfr.lower_alt_type = entity.LowerAltType;
                newTfr.upper_alt = entity.UpperAlt;
                newTfr.upper_alt_type = entity.UpperAltType;
                newTfr.notam_id = entity.NotamID;

                try {

                    GeometryFactory factory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
                    WKTReader reader = new WKTReader();
                    Geometry poly = reader.read(entity.WKTGeometry);
                    // WKT holds longitude as x and latitude as y; each pair is converted in place
                    // to Mercator map units.
                    for (Coordinate coordinate : poly.getCoordinates()) {

                        coordinate.y = MercatorProjection.latToY(coordinate.y);
                        coordinate.x = MercatorProjection.lonToX(coordinate.x);
                    }

                    // A polygon is wrapped so both shapes come out as MultiPolygon; any other
                    // geometry type fails the cast and lands in the catch.
                    MultiPolygon poly2 = poly instanceof MultiPolygon ? (MultiPolygon) poly : new MultiPolygon(new Polygon[] { (Polygon) poly }, factory);

                    newTfr.geometry = poly2;

                } catch (Exception ex) {

                    newTfr.geometry = null;
                    Log.e("SkyNav", "Error parsing TFR geometry: " + ex.getMessage());
                    ex.printStackTrace();
                }

                // Records whose geometry could not be read are dropped, not returned without a
                // shape.
                if (newTfr.geometry != null ) {

                    tfrList.add(newTfr);
                }
            }
        }

        // A feed that could not be fetched or read gives null, not an empty list, so a caller
        // keeps the TFRs it has.
        return entities != null ? tfrList : null;
    }

    /**
     * Gson fills these fields by matching JSON keys to their exact names, so renaming a field
     * breaks the mapping.
     */
    static public class TfrEntity {

        public int ID;
        public int EffectiveDate;
        public int EndDate;
        public int IssueDate;
        public String Name;
        public String Comment;
        public int LowerAlt;
        public int UpperAlt;
        public String Type;
        public String LowerAltType;
        public String UpperAltType;
        public String NotamID;
        public String WKTGeometry;
    }
}
