/*
 * Fetches TFRs from a remote JSON feed and maps each TfrModel into a Tfr with Joda-parsed date
 * strings, fixed altitude references and a Mercator-projected MultiPolygon, keeping feed order.
 * getTFRs runs the blocking web get, the Gson parse and the conversion in one pass.
 */
package com.velterio.skynav.tfr;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.webservices.WebService;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class NaviatorTfrFeed {

    private WebService webService;

    public NaviatorTfrFeed() {

        // The feed's base URL, unless the system property com.velterio.skynav.tfr.feed names
        // another (runs and tests set the stand-in's).
        this.webService = new WebService(System.getProperty("com.velterio.skynav.tfr.feed", "https://afss.naviatorapp.com/api/"));
    }

    public List<Tfr> getTFRs() {

        TfrModel[] models = null;

        try {

            ArrayList<String> params = new ArrayList<>();
            String raw_json = webService.webGet("tfr", params);

            if (raw_json.compareTo("") != 0) {

                Gson gson = new GsonBuilder().create();
                models = gson.fromJson(raw_json, TfrModel[].class);
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        ArrayList<Tfr> tfrList = new ArrayList<>();

        // A feed that could not be fetched or read gives null, not an empty list, so the
        // updater keeps the TFRs it has.
        if (models == null)
            return null;

        for (int i = 0; i < models.length; i++) {
            TfrModel model = models[i];
            Tfr tfr = new Tfr();

            // Both ids are the record's position in this response, so a reordered feed gives the
            // same TFR another id; the feed's own Id goes into notam_id.
            tfr.id = i;
            tfr.tfr_id = i;
            tfr.notam_id = model.Id;
            tfr.comment = model.Text;

            // The feed carries no issue date, so it is set to the epoch.
            tfr.issue_date = new DateTime(0L);
            tfr.effective_date = new DateTime(model.StartDate);
            // The empty-string check keeps Joda from being handed "" outside any try, where a
            // parse error would abort the whole list.
            if (model.EndDate != null && !model.EndDate.equals(""))
                tfr.end_date = new DateTime(model.EndDate);

            tfr.purpose_desc = model.Type;
            tfr.tfr_area = model.ArtccName;

            tfr.lower_alt = model.MinAltitude;
            tfr.upper_alt = model.MaxAltitude;
            // The feed gives no altitude reference, so floors are always taken as AGL and ceilings
            // as MSL.
            tfr.lower_alt_type = "AGL";
            tfr.upper_alt_type = "MSL";

            try
            {
                new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
                WKTReader reader = new WKTReader();
                // The cast needs MULTIPOLYGON WKT; a plain POLYGON throws here and leaves geometry
                // null.
                MultiPolygon poly = (MultiPolygon) reader.read(model.GeometryWkt);

                // The JTS class is named in full because the nested Coordinate class below hides
                // it. Each point is turned from longitude/latitude into Mercator units in place.
                for (com.vividsolutions.jts.geom.Coordinate coordinate : poly.getCoordinates()) {

                    coordinate.y = MercatorProjection.latToY(coordinate.y);
                    coordinate.x = MercatorProjection.lonToX(coordinate.x);
                }

                tfr.geometry = poly;
            }
            catch(Exception e)
            {
                tfr.geometry = null;
                Log.e("SkyNav", "Error parsing TFR geometry: " + e.getMessage());
                e.printStackTrace();
            }

            // Unlike the FAA feed, this one still adds a TFR whose geometry failed, with null
            // geometry, so consumers must check for it.
            tfrList.add(tfr);
        }

        return tfrList;
    }

    static public class TfrModel {

        public String Id;
        public String ArtccName;
        public String StartDate;
        public String EndDate;
        public int MinAltitude;
        public int MaxAltitude;
        public String Type;
        public String Text;
        public boolean IsArtccIndicator;
        public String GeometryWkt;
        /**
         * Geometry carries the shape as coordinate lists, using the Polygon and Coordinate classes
         * below; only GeometryWkt is converted.
         */
        public Polygon[] Geometry;
    }

    static public class Polygon {

        public Coordinate[] Coordinates;
    }

    static public class Coordinate {

        public double Latitude;
        public double Longitude;
    }
}
