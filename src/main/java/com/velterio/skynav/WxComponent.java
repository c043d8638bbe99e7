/*
 * Fetches aviation weather data (TAFs, METARs, radar and satellite timestamps, winds aloft) from
 * remote web services and turns the JSON replies into entity objects with Gson, with
 * DateTimeDeserializer registered for DateTime fields. Simple lookups go through wxService or
 * dataService via webGet with positional string arguments. The route optimizer is called by a
 * direct JSON POST over HttpURLConnection instead. An empty string reply yields null for
 * single-object lookups and an empty list for list lookups, while the optimizer throws IOException
 * on any non-200 status.
 */
package com.velterio.skynav;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.entities.WindsAloft;
import com.velterio.skynav.ui.routes.LatLon;
import com.velterio.skynav.ui.routes.OptimizerRequest;
import com.velterio.skynav.webservices.DateTimeDeserializer;
import com.velterio.skynav.webservices.Metar;
import com.velterio.skynav.webservices.Taf;
import com.velterio.skynav.webservices.WebService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WxComponent
{
    /**
     * Endpoint for the POST in getOptimizerResults; set once in the constructor.
     */
    private final String optimizerUrl;

    /**
     * Serves the TAF, METAR, NEXRAD and Satellite endpoints, relative to the application's
     * serviceUrl plus "/Wx/".
     */
    private WebService wxService;
    /**
     * Serves the winds aloft "Query" and "Slice" endpoints used by getWindsAloft and
     * getWindsAloftSlice.
     */
    private WebService dataService;

    public WxComponent()
    {
        optimizerUrl = "https://gfe.wxdata.example/data/Optimizer";

        // Needs Application.getInstance() to be ready when this component is constructed, since
        // serviceUrl is read here.
        wxService = new WebService(Application.getInstance().serviceUrl + "/Wx/");
        dataService = new WebService("http://gfe.wxdata.example/data/");
    }

    /**
     * Sends siteId as the only argument to TAF/Latest. Returns null when the reply is an empty
     * string or when Gson parses it to null, for example for a JSON null.
     */
    public Taf getLatestTaf(String siteId)
    {
        ArrayList<String> args = new ArrayList<String>();
        args.add(siteId);

        String response = wxService.webGet("TAF/Latest", args);

        if(response.compareTo("") != 0)
        {
            GsonBuilder gb = new GsonBuilder();
            gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            Gson g = gb.create();

            Taf result = g.fromJson(response, Taf.class);
            if(result != null)
            {
                return result;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Sends siteId plus a fixed second argument "4" to the METAR endpoint. Returns an empty list,
     * never null, when there is no data.
     */
    public ArrayList<Metar> getMetars(String siteId)
    {
        ArrayList<String> input = new ArrayList<String>();
        input.add(siteId);
        input.add("4");

        String response = wxService.webGet("METAR", input);

        if (response.compareTo("") != 0)
        {
            GsonBuilder gb = new GsonBuilder();
            gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            Gson g = gb.create();

            Metar[] result = g.fromJson(response, Metar[].class);
            if (result != null)
            {
                // Arrays.asList gives a fixed-size view of the array, so it is copied into an
                // ArrayList that callers can modify.
                return new ArrayList<Metar>(Arrays.asList(result));
            }
            else
            {
                return new ArrayList<Metar>();
            }
        }
        else
        {
            return new ArrayList<Metar>();
        }
    }

    /**
     * Every parameter is sent as text by string concatenation, so count is sent in float form. A
     * count of 5 becomes "5.0", and forceUpdate true becomes "true".
     */
    public ArrayList<Metar> getNearestMetars(float lat, float lon, float radius, float count, boolean forceUpdate)
        {
            ArrayList<String> input = new ArrayList<String>();
            input.add("" + lat);
            input.add("" + lon);
            input.add("" + radius);
            input.add("" + count);
            input.add("" + forceUpdate);

            String response = wxService.webGet("METAR/Nearest", input);

            if (response.compareTo("") != 0)
            {
                GsonBuilder gb = new GsonBuilder();
                gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
                Gson g = gb.create();

                Metar[] result = g.fromJson(response, Metar[].class);
                if (result != null)
                {
                    ArrayList<Metar> metars = new ArrayList<Metar>(Arrays.asList(result));

                    // The query point becomes the position, with 0 as its third value, and an
                    // all-zero LocationData is the destination. MetarDistanceComparator then
                    // orders the list in place.
                    LocationData position = new LocationData(lat, lon, 0);
                    LocationData destination = new LocationData(0, 0, 0);
                    Collections.sort(metars, new MetarDistanceComparator(this, destination, position));

                    return metars;
                }
                else
                {
                    return new ArrayList<Metar>();
                }
            }
            else
            {
                return new ArrayList<Metar>();
            }
        }

    /**
     * Follows the same pattern as getNearestMetars, but without count or forceUpdate. The results
     * are ordered by TafDistanceComparator against the query point.
     */
    public ArrayList<Taf> getNearestTafs(float lat, float lon, float radius) {
        ArrayList<String> input = new ArrayList<String>();
        input.add("" + lat);
        input.add("" + lon);
        input.add("" + radius);

        String response = wxService.webGet("TAF/Nearest", input);

        if (response.compareTo("") != 0) {
            GsonBuilder gb = new GsonBuilder();
            gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            Gson g = gb.create();

            Taf[] result = g.fromJson(response, Taf[].class);
            if (result != null) {
                ArrayList<Taf> tafs = new ArrayList<Taf>(Arrays.asList(result));

                LocationData position = new LocationData(lat, lon, 0);
                LocationData destination = new LocationData(0, 0, 0);
                Collections.sort(tafs, new TafDistanceComparator(this, destination, position));

                return tafs;
            } else {
                return new ArrayList<Taf>();
            }
        } else {
            return new ArrayList<Taf>();
        }
    }

    /**
     * Sends a POST request containing OptimizerRequest data to the optimizer service.
     *
     * @param waypoints The waypoints on the route.
     * @param minAltitude The minimum altitude to search.
     * @param maxAltitude The maximum altitude to search.
     * @param stepAltitude The altitude between each level.
     * @param departureTime The proposed departure time.
     * @return The winds aloft results.
     * @throws IOException if the request fails or the service returns an error.
     */
    public List<WindsAloft> getOptimizerResults(Waypoint[] waypoints, float minAltitude, float maxAltitude, float stepAltitude, DateTime departureTime) throws IOException
    {
        // Items are added straight to request.Waypoints and request.Altitudes, so a new
        // OptimizerRequest must already hold those lists.
        OptimizerRequest request = new OptimizerRequest();

        request.Token = Application.getInstance().uid;
        // Locale.US keeps the MMM month abbreviation in English whatever the device locale is.
        // This matters because the server receives the time as text.
        request.DepartureTime = departureTime.toString("yyyy-MMM-dd HH:mm", Locale.US);

        for (Waypoint waypoint : waypoints)
        {
            LatLon latLon = new LatLon();
            // The coordinates' y is used as latitude and x as longitude. Both are narrowed to
            // float.
            latLon.Lat = (float)waypoint.getCoordinates().y;
            latLon.Lon = (float)waypoint.getCoordinates().x;

            request.Waypoints.add(latLon);
        }

        // The range includes both ends. With min 1000, max 3000 and step 1000 it adds 1000, 2000
        // and 3000. If min is above max, no altitudes are added. stepAltitude must be positive, or
        // the loop never ends when min <= max.
        for (float altitude = minAltitude; altitude <= maxAltitude; altitude += stepAltitude)
            request.Altitudes.add(altitude);

        // A plain Gson is enough here, because DepartureTime is already a formatted string.
        Gson gson = new Gson();

        String message = gson.toJson(request);

        URL url = new URL(optimizerUrl);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        connection.setAllowUserInteraction(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.addRequestProperty("Content-Type", "application/json");

        // getOutputStream opens the connection, so the body must be written and flushed before
        // getResponseCode, which sends the request and waits for the reply.
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
        wr.write(message);
        wr.flush();

        connection.connect();
        int responseCode = connection.getResponseCode();

        // 200 means OK
        String result = "";

        if (responseCode == 200)
        {
            // Lines are joined without separators, which leaves a JSON body intact.
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            while ((line = rd.readLine()) != null)
            {
                result += line;
            }

            rd.close();
            wr.close();

            // Starts as an empty array, so an empty 200 body returns an empty list.
            WindsAloft[] response = new WindsAloft[0];

            if (result.compareTo("") != 0)
            {
                GsonBuilder gb = new GsonBuilder();
                gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
                Gson g = gb.create();

                response = g.fromJson(result, WindsAloft[].class);
            }

            if (response != null)
            {
                for (WindsAloft w : response)
                {
                    // Normalises both forecast times to UTC after parsing. Each element must
                    // therefore carry non-null ModelRunTime and ForecastValidFrom.
                    w.ModelRunTime = w.ModelRunTime.toDateTime(DateTimeZone.UTC);
                    w.ForecastValidFrom = w.ForecastValidFrom.toDateTime(DateTimeZone.UTC);
                }
            }

            // Arrays.asList returns a fixed-size list backed by the array, so unlike the other
            // list methods, callers cannot add or remove elements.
            return Arrays.asList(response);
        }
        else
        {
            // HTTP error
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

            String line;
            while ((line = rd.readLine()) != null)
            {
                result += line;
            }

            rd.close();

            throw new IOException(result);
        }
    }

    /**
     * Calls NEXRAD/Timestamp with no arguments and parses the reply as a bare DateTime. Returns
     * null when the reply is empty.
     */
    public DateTime getRadarTimestamp()
    {
        ArrayList<String> input = new ArrayList<String>();

        String response = wxService.webGet("NEXRAD/Timestamp", input);
        DateTime timestamp = null;

        if (response.compareTo("") != 0)
        {
            GsonBuilder gb = new GsonBuilder();
            gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            Gson g = gb.create();

            timestamp = g.fromJson(response, DateTime.class);
        }

        return timestamp;
    }

    /**
     * Mirrors getRadarTimestamp for the Satellite/Timestamp endpoint.
     */
    public DateTime getSatelliteTimestamp()
    {
        ArrayList<String> input = new ArrayList<String>();

        String response = wxService.webGet("Satellite/Timestamp", input);
        DateTime timestamp = null;

        if (response.compareTo("") != 0)
        {
            GsonBuilder gb = new GsonBuilder();
            gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            Gson g = gb.create();

            timestamp = g.fromJson(response, DateTime.class);
        }

        return timestamp;
    }

    /**
     * The arguments are positional, in the order uid, formatted departure time, latitude,
     * longitude, altitude. A Latitude of 47.5 is sent as "47.5". Returns null on an empty reply.
     */
    public WindsAloft getWindsAloft(double Latitude, double Longitude, float altitude, DateTime departureTime)
    {
        ArrayList<String> args = new ArrayList<String>();
        args.add(Application.getInstance().uid);
        args.add(departureTime.toString("yyyy-MMM-dd HH:mm", Locale.US));
        args.add("" + Latitude);
        args.add("" + Longitude);
        args.add("" + altitude);

        WindsAloft result = null;

        String response = dataService.webGet("Query", args);

        if (response.compareTo("") != 0)
        {
            GsonBuilder gb = new GsonBuilder();
            gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            Gson g = gb.create();

            result = g.fromJson(response, WindsAloft.class);
        }

        if(result != null)
        {
            // Converts the forecast times to UTC only when a result was parsed, so a null result
            // skips this step.
            result.ModelRunTime = result.ModelRunTime.toDateTime(DateTimeZone.UTC);
            result.ForecastValidFrom = result.ForecastValidFrom.toDateTime(DateTimeZone.UTC);
        }

        return result;
    }

    /**
     * Sends the low, high and increment altitudes to the Slice endpoint, which builds the levels
     * itself; nothing is enumerated locally. Each returned entry has its times converted to UTC.
     */
    public ArrayList<WindsAloft> getWindsAloftSlice(double Latitude, double Longitude, float lowAltitude, float highAltitude, float altitudeInc, DateTime departureTime)
    {
        ArrayList<String> args = new ArrayList<String>();
        args.add(Application.getInstance().uid);
        args.add(departureTime.toString("yyyy-MMM-dd HH:mm", Locale.US));
        args.add("" + Latitude);
        args.add("" + Longitude);
        args.add("" + lowAltitude);
        args.add("" + highAltitude);
        args.add("" + altitudeInc);

        WindsAloft[] result = null;

        String response = dataService.webGet("Slice", args);

        if (response.compareTo("") != 0)
        {
            GsonBuilder gb = new GsonBuilder();
            gb.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
            Gson g = gb.create();

            result = g.fromJson(response, WindsAloft[].class);
        }

        if(result != null)
        {
            for (WindsAloft w : result)
            {
                w.ModelRunTime = w.ModelRunTime.toDateTime(DateTimeZone.UTC);
                w.ForecastValidFrom = w.ForecastValidFrom.toDateTime(DateTimeZone.UTC);
            }

            return new ArrayList<WindsAloft>(Arrays.asList(result));
        }

        // Reached only when the reply was empty or parsed to null. Callers get an empty list
        // rather than null.
        return new ArrayList<WindsAloft>();
    }
}
