/*
 * Stores recorded GPS flight tracks in a SpatiaLite database file, tracks.db, under the
 * application's external directory, and exports them as GPX files, KML tours and GeoJSON strings.
 * The constructor must run first: it makes sure the database file exists and has every column the
 * queries below read. No connection is kept between calls; each public method opens its own handle
 * through openTrackDatabase and closes it before returning. A recording is built by insertTrack
 * followed by repeated insertTrackPoint calls. Exports read the data back through getTrackById and
 * getTrackPoints, and the two KML exporters pass each sampled segment to writeCameraFlyTo or
 * writePlaneAnimation.
 */
package com.velterio.skynav.data;

import android.location.Location;
import android.os.Environment;

import com.google.gson.Gson;
import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.GpsTrack;
import com.velterio.skynav.spatialite.SpatialCursor;
import com.velterio.skynav.spatialite.SpatialDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GpsTrackData {

	/**
	 * The bundled asset is copied only when the file is absent, so existing recordings survive.
	 * migrateSchema runs on every construction, and its ALTER statements run only for columns that
	 * are missing.
	 */
	public GpsTrackData() {
		if (!new File(Application.getInstance().externalDir + "/tracks.db").exists())
			Utility.copyAsset("tracks.db");

		migrateSchema();
	}

	// Escapes single quotes for use inside an SQL string literal
	private static String escapeSql(String value) {
		// Doubling each quote keeps a value such as O'Hare inside its literal as O''Hare. A null
		// input stays null, and when it is formatted with %s it is stored as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	// Equirectangular approximation of the distance in meters
	private float distanceBetween(Coordinate coord1, Coordinate coord2) {
		double lon1 = Math.toRadians(coord1.x);
		double lat1 = Math.toRadians(coord1.y);

		double lon2 = Math.toRadians(coord2.x);
		double lat2 = Math.toRadians(coord2.y);

		// Scaling the longitude difference by the cosine of the mean latitude shrinks east-west
		// distances toward the poles. At 60° the cosine is 0.5, so the same 0.001° gives about 56
		// m.
		double dx = (lon2 - lon1) * Math.cos((lat1 + lat2) / 2.0);
		double dy = lat2 - lat1;

		return (float) (Math.sqrt(dx * dx + dy * dy) * 6371000.0);
	}

	private SpatialDatabase openTrackDatabase() {
		SpatialDatabase db = SpatialDatabase.openDatabase(Application.getInstance().externalDir + "/tracks.db");

		if (db != null)
			db.execNonQuery("PRAGMA temp_store = 2;");

		return db;
	}

	/**
	 * Writes one gx:FlyTo that moves a first-person camera from prevPoint to currentPoint.
	 * Heading, roll and tilt are derived from the bearing change and the climb between the two
	 * points. expectedBearing is the heading of the segment written before this one.
	 */
	private void writeCameraFlyTo(FileWriter writer, Location currentPoint, Location prevPoint, float expectedBearing,
								  boolean smooth, int simSpeedFactor) throws Exception {
		// This compares object identity. The export loops call here only after time has advanced
		// past the anchor point, so the shared first element never arrives as both arguments.
		if (currentPoint == prevPoint)
			throw new Exception("Points are the same!");

		float bearing = prevPoint.bearingTo(currentPoint);
		// bearingTo gives -180..180, and Java's % keeps the sign, so negative values are shifted
		// up. For example, -90 becomes 270.
		bearing = bearing % 360.0f;

		if (bearing < 0.0f)
			bearing += 360.0f;

		float diff = expectedBearing - bearing;

		// Picks the shorter way around the circle. Expected 350 and bearing 10 gives 350 - 370 =
		// -20 instead of 340. Expected 10 and bearing 350 gives 10 + 360 - 350 = 20.
		if (Math.abs(diff) > 180.0f)
		{
			if (expectedBearing < bearing)
				diff = expectedBearing + 360.0f - bearing;
			else
				diff = expectedBearing - (bearing + 360.0f);

			diff = diff % 360.0f;
		}

		// The turn is doubled and clamped to ±60 and then used as camera roll. A turn of -20
		// becomes -40, and a turn of 45 becomes 60.
		diff = Math.min(Math.max(2.0f * diff, -60.0f), 60.0f);

		// Playback seconds are the recorded seconds divided by the speed factor. For example, 3000
		// ms at factor 2 plays in 1.5 s.
		float segmentDuration = (float) (currentPoint.getTime() - prevPoint.getTime()) / 1000.0f / simSpeedFactor;

		// A KML camera tilt of 90 looks at the horizon. Each metre climbed adds 4°, clamped to
		// -15..20. A 3 m climb gives a tilt of 102, and a 5 m descent gives -20, clamped to -15,
		// for a tilt of 75.
		double verticalSpeed = Math.min(Math.max(4.0 * (currentPoint.getAltitude() - prevPoint.getAltitude()), -15.0), 20.0);
		float tilt = 90.0f + (float) verticalSpeed;

		String flyToMode;

		if (smooth)
			flyToMode = "smooth";
		else
			flyToMode = "bounce";

		// The camera sits 1.5 m above the recorded altitude, and the altitudes are absolute.
		writer.write(String.format(Locale.US, "<gx:FlyTo>" +
						"<gx:duration>%f</gx:duration><gx:flyToMode>%s</gx:flyToMode>" +
						"<Camera><longitude>%f</longitude><latitude>%f</latitude><altitude>%f</altitude>" +
						"<heading>%f</heading><tilt>%f</tilt><roll>%f</roll>" +
						"<altitudeMode>absolute</altitudeMode></Camera>" +
						"</gx:FlyTo>",
				segmentDuration,
				flyToMode,
				currentPoint.getLongitude(),
				currentPoint.getLatitude(),
				currentPoint.getAltitude() + 1.5,
				bearing,
				tilt,
				diff
		));
	}

	/**
	 * Appends a style and a LineString placemark tracing the whole path. The list must not be
	 * empty, because its first element is read to set the time offset.
	 */
	private void writeFlightPathPlacemark(FileWriter writer, List<Location> trackPoints) throws IOException {
		writer.write("<Style id=\"flightPathStyle\">");
		writer.write("<LineStyle><color>88ff0000</color><width>8</width><gx:labelVisibility>0</gx:labelVisibility></LineStyle>");
		writer.write("<PolyStyle><color>22000000</color><colorMode>normal</colorMode></PolyStyle>");
		writer.write("</Style>");
		writer.write("<Placemark>");
		writer.write("<name>Flight Path</name>");
		writer.write("<styleUrl>#flightPathStyle</styleUrl>");
		writer.write("<LineString>");
		writer.write("<extrude>0</extrude><altitudeMode>absolute</altitudeMode>");
		writer.write("<coordinates>");

		Location firstPoint = trackPoints.get(0);

		for (Location point : trackPoints) {
			// Only points more than 15000 ms after the first point's time are drawn. With the
			// first point at 0 ms, a point at 15000 is left out and one at 15001 is written.
			if (point.getTime() - firstPoint.getTime() > 15000)
				writer.write(String.format(Locale.US, "%f,%f,%f ",
						point.getLongitude(),
						point.getLatitude(),
						point.getAltitude() + 1.5));
		}

		writer.write("</coordinates></LineString>");
		writer.write("</Placemark>");
	}

	private void migrateSchema() {
		SpatialDatabase db = openTrackDatabase();
		boolean syncedIdExists = false;
		boolean shareUrlExists = false;
		boolean speedExists = false;

		try {
			SpatialCursor cursor = db.query("PRAGMA table_info(track);");
			String columnName;

			while (cursor.moveToNext()) {
				columnName = cursor.getString(1);

				if (columnName.equals("synced_id"))
					syncedIdExists = true;
				if (columnName.equals("share_url"))
					shareUrlExists = true;
			}

			cursor.close();

			cursor = db.query("PRAGMA table_info(track_point);");

			while (cursor.moveToNext()) {
				columnName = cursor.getString(1);

				if (columnName.equals("speed"))
					speedExists = true;
			}

			cursor.close();

			if (!syncedIdExists)
				db.execNonQuery("ALTER TABLE track ADD COLUMN [synced_id] VARCHAR(128)  NULL;");
			if (!shareUrlExists)
				db.execNonQuery("ALTER TABLE track ADD COLUMN [share_url] VARCHAR(512)  NULL;");
			if (!speedExists)
				db.execNonQuery("ALTER TABLE track_point ADD COLUMN [speed] REAL DEFAULT '0' NOT NULL;");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		db.close();
	}

	/**
	 * Third-person variant. The gx:AnimatedUpdate moves and turns the model through the elements
	 * with ids planeLocation and planeOrientation, which exportToKmlThirdPerson writes. A gx:FlyTo
	 * then moves a LookAt that trails the model. Both use the same segmentDuration, so the update
	 * and the camera move cover the same playback time.
	 */
	private void writePlaneAnimation(FileWriter writer, Location currentPoint, Location prevPoint,
			float expectedBearing, boolean smooth, int simSpeedFactor) throws Exception {
		if (currentPoint == prevPoint)
			throw new Exception("Points are the same!");

		float bearing = prevPoint.bearingTo(currentPoint);
		bearing = bearing % 360.0f;

		if (bearing < 0.0f)
			bearing += 360.0f;

		float diff = expectedBearing - bearing;

		if (Math.abs(diff) > 180.0f) {
			if (expectedBearing < bearing)
				diff = expectedBearing + 360.0f - bearing;
			else
				diff = expectedBearing - (bearing + 360.0f);

			diff = diff % 360.0f;
		}

		float segmentDuration = (float)(currentPoint.getTime() - prevPoint.getTime()) / 1000.0f / simSpeedFactor;

		// Here the turn is multiplied by 4 instead of 2 before the ±60 clamp. A 10° turn therefore
		// rolls the model 40°.
		diff = Math.min(Math.max(4.0f * diff, -60.0f), 60.0f);
		float roll = diff;

		// The model tilt is -4° per metre climbed, clamped to ±20, and 0 in level flight. A 3 m
		// climb gives -12, and a 10 m descent gives 40, clamped to 20.
		double verticalSpeed = Math.min(Math.max(-4.0 * (currentPoint.getAltitude() - prevPoint.getAltitude()), -20.0), 20.0);
		float tilt = (float)verticalSpeed;

		// Output the plane's location and orientation
		writer.write(String.format(Locale.US, "<gx:AnimatedUpdate>" +
						"<gx:duration>%f</gx:duration><Update><targetHref></targetHref><Change>" +
						"<Location targetId=\"planeLocation\"><longitude>%f</longitude><latitude>%f</latitude><altitude>%f</altitude></Location>",
				segmentDuration,
				currentPoint.getLongitude(),
				currentPoint.getLatitude(),
				currentPoint.getAltitude()
		));

		writer.write(String.format(Locale.US, "<Orientation targetId=\"planeOrientation\">" +
						"<heading>%f</heading>" +
						"<tilt>%f</tilt>" +
						"<roll>%f</roll>" +
						"</Orientation>",
				bearing,
				tilt,
				roll
		));

		writer.write("</Change></Update></gx:AnimatedUpdate>");

		String flyToMode;

		if (smooth)
			flyToMode = "smooth";
		else
			flyToMode = "bounce";

		// The view looks at a point 2 m above the model from 25 m away, with a tilt of 85, facing
		// along the segment bearing.
		writer.write(String.format(Locale.US, "<gx:FlyTo><gx:duration>%f</gx:duration>" +
						"<gx:flyToMode>%s</gx:flyToMode>" +
						"<LookAt><longitude>%f</longitude><latitude>%f</latitude>" +
						"<altitude>%f</altitude><heading>%f</heading>" +
						"<tilt>85</tilt><range>25</range><altitudeMode>absolute</altitudeMode></LookAt>" +
						"</gx:FlyTo>",

				segmentDuration,
				flyToMode,
				currentPoint.getLongitude(),
				currentPoint.getLatitude(),
				currentPoint.getAltitude() + 2,
				bearing
		));
	}

	/**
	 * The track row and its points are removed in two separate statements. Passing an id that does
	 * not exist deletes nothing.
	 */
	public void deleteTrack(int trackId) {
		SpatialDatabase db = openTrackDatabase();

		db.execNonQuery(String.format(Locale.US, "DELETE FROM track WHERE id = %d;", trackId));
		db.execNonQuery(String.format(Locale.US, "DELETE FROM track_point WHERE track_id = %d;", trackId));

		db.close();
	}

	/**
	 * Writes a GPX 1.1 file with one trk and one trkseg. The file is named after the track's start
	 * time and sits in a Tracks folder on external storage.
	 */
	public void exportToGpx(int trackId) throws Exception {
		GpsTrack track = getTrackById(trackId);
		List<Location> trackPoints = getTrackPoints(trackId);
		String title, description;
		// The start ident falls back to UNTITLED. The title becomes "start --> end" only when
		// endIdent is non-empty.
		String startIdent = (!track.startIdent.equals("")) ? track.startIdent : "UNTITLED";

		if (!track.endIdent.equals("")) {
			title = startIdent + " --> " + track.endIdent;
		}
		else
			title = startIdent;

		// Multiplying by 1/3600000 turns the millisecond duration into hours. For example, 5400000
		// ms gives "Duration: 1.5 hours".
		description = String.format(Locale.US, "Duration: %.1f hours", (float)track.duration * 2.77777777777778e-07);

		File path = new File(Environment.getExternalStorageDirectory() + "/Naviator/Tracks/");
		path.mkdirs();
		// The pattern gives year, abbreviated month, day, hour and minute, separated by
		// underscores. The writer opens with append set to false, so a second export of a track
		// starting in the same minute replaces the file.
		String fileName = track.startTime.toString("yyyy_MMM_dd_HH_mm") + ".gpx";

		FileWriter writer = new FileWriter(path + "/" + fileName, false);

		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		writer.write("<gpx version=\"1.1\" creator=\"Naviator for Android\"" +
				" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
				" xmlns=\"http://www.topografix.com/GPX/1/1\"" +
				" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"" +
				" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd" +
				" http://www.topografix.com/GPX/Private/TopoGrafix/0/1 http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">\n");

		// The title and description are placed in CDATA, so characters such as & in an ident need
		// no escaping.
		writer.write(String.format(Locale.US, "<trk>\n<name><![CDATA[%s]]></name>\n<desc><![CDATA[%s]]></desc>\n" +
				"<number>%d</number>\n", title, description, trackId));
		writer.write("<trkseg>\n");

		for (Location pt : trackPoints) {
			writer.write(String.format(Locale.US, "\t<trkpt lat=\"%f\" lon=\"%f\">\n", pt.getLatitude(), pt.getLongitude()));
			writer.write(String.format(Locale.US, "\t\t<ele>%f</ele>\n", pt.getAltitude()));
			// Each point time is written in Joda's ISO 8601 form in UTC.
			writer.write(String.format(Locale.US, "\t\t<time>%s</time>\n", new DateTime(pt.getTime(), DateTimeZone.UTC).toString()));
			writer.write("\t</trkpt>\n");
		}

		writer.write("</trkseg>\n</trk>\n</gpx>");

		writer.close();
	}

	/**
	 * Builds a first-person KML tour and always writes it to temp.kml, replacing any earlier
	 * export, then returns that name. The track needs at least two points, because the opening
	 * heading uses points 0 and 1.
	 */
	public String exportToKmlFirstPerson(int trackId, int simSpeedFactor, boolean addFlightPathCurtain) throws Exception {
		GpsTrack track = getTrackById(trackId);
		List<Location> trackPoints = getTrackPoints(trackId);
		String title, description, fileName;
		String startIdent = (!track.startIdent.equals("")) ? track.startIdent : "UNTITLED";

		fileName = "temp.kml";

		if (!track.endIdent.equals("")) {
			title = startIdent + " --> " + track.endIdent;
		}
		else
			title = startIdent;

		description = String.format(Locale.US, "Duration: %.1f hours", (float)track.duration * 2.77777777777778e-07);

		File path = new File(Environment.getExternalStorageDirectory() + "/Naviator/KML/");
		path.mkdirs();

		FileWriter writer = new FileWriter(path + "/" + fileName, false);

		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		writer.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"" +
				" xmlns:atom=\"http://www.w3.org/2005/Atom\"" +
				" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");

		writer.write("<Document>\n");

		writer.write("<open>1</open>\n<visibility>1</visibility>\n");
		writer.write("<description><![CDATA[]]></description><name><![CDATA[]]></name>");
		writer.write("<atom:author>\n<atom:name><![CDATA[Created by Naviator for Android.]]></atom:name>\n</atom:author>");

		writer.write("<gx:Tour><name>Naviator Recording</name>");
		writer.write("<gx:Playlist>");

		float currentHeading;

		// The tour opens with a 7 s bounce flight to the first point, heading toward the second
		// point, followed by a 2 s wait.
		writer.write(String.format(Locale.US,
				"<gx:FlyTo>" +
						"<gx:duration>7.0</gx:duration><gx:flyToMode>bounce</gx:flyToMode><Camera><longitude>%f</longitude>" +
						"<latitude>%f</latitude>" +
						"<altitude>%f</altitude>" +
						"<heading>%f</heading>" +
						"<tilt>90</tilt><roll>0</roll>" +
						"<altitudeMode>absolute</altitudeMode>" +
						"</Camera>" +
						"</gx:FlyTo>",
				trackPoints.get(0).getLongitude(),
				trackPoints.get(0).getLatitude(),
				trackPoints.get(0).getAltitude() + 1.5,
				trackPoints.get(0).bearingTo(trackPoints.get(1))
		));

		writer.write("<gx:Wait><gx:duration>2.0</gx:duration></gx:Wait>");

		// The anchor is the last point for which a segment was written. Each segment runs from the
		// anchor to the current point.
		Location lastHeadingChangePoint = trackPoints.get(0);
		currentHeading = trackPoints.get(0).bearingTo(trackPoints.get(1));
		long sampleInterval;

		for (Location point : trackPoints) {
			sampleInterval = point.getTime() - lastHeadingChangePoint.getTime();

			// A segment is written when more than 2000 ms have passed since the anchor, or when
			// time has advanced and the bearing from the anchor differs by more than 2° from the
			// current heading. With points every second in straight flight, segments fall at 3000
			// ms, 6000 ms and so on. A 5° turn at 1000 ms is written immediately.
			if (sampleInterval > 2000 ||
					(sampleInterval > 0 && Math.abs(currentHeading - lastHeadingChangePoint.bearingTo(point)) > 2.0f)) {
				writeCameraFlyTo(writer, point, lastHeadingChangePoint,
						currentHeading, true, simSpeedFactor);

				// The new heading is the bearing of the segment just written, normalised to
				// 0..360. The next segment uses it as expectedBearing to derive roll.
				currentHeading = lastHeadingChangePoint.bearingTo(point) % 360.0f;

				if (currentHeading < 0.0f)
					currentHeading += 360.0f;

				lastHeadingChangePoint = point;
			}
		}

		writer.write("</gx:Playlist>");
		writer.write("</gx:Tour>");

		// The optional path curtain goes after the tour, directly inside the Document.
		if (addFlightPathCurtain)
			writeFlightPathPlacemark(writer, trackPoints);

		writer.write("</Document></kml>");
		writer.close();

		return fileName;
	}

	/**
	 * Builds a third-person KML tour in which a 3D model follows the track and the camera trails
	 * it. The file is named from the start time, as the GPX export is. Like the first-person
	 * export, it needs at least two points.
	 */
	public String exportToKmlThirdPerson(int trackId, int simSpeedFactor, boolean addFlightPathCurtain) throws Exception {
		GpsTrack track = getTrackById(trackId);
		List<Location> trackPoints = getTrackPoints(trackId);
		String title, description, fileName;
		String startIdent = (!track.startIdent.equals("")) ? track.startIdent : "UNTITLED";

		fileName = track.startTime.toString("yyyy_MMM_dd_HH_mm") + ".kml";

		if (!track.endIdent.equals("")) {
			title = startIdent + " --> " + track.endIdent;
		}
		else
			title = startIdent;

		description = String.format(Locale.US, "Duration: %.1f hours", (float)track.duration * 2.77777777777778e-07);

		File path = new File(Environment.getExternalStorageDirectory() + "/Naviator/KML/");
		path.mkdirs();

		FileWriter writer = new FileWriter(path + "/" + fileName, false);

		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		writer.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"" +
				" xmlns:atom=\"http://www.w3.org/2005/Atom\"" +
				" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");

		writer.write("<Document>\n");

		writer.write("<open>1</open>\n<visibility>1</visibility>\n");
		writer.write("<description><![CDATA[]]></description><name><![CDATA[]]></name>");
		writer.write("<atom:author>\n<atom:name><![CDATA[Created by Naviator for Android.]]></atom:name>\n</atom:author>");

		writer.write("<Style id=\"track\"><LineStyle><color>7f0000ff</color><width>4</width></LineStyle></Style>");

		// Write KML Model (Cherokee)
		writer.write("<Placemark><Model id=\"model\">");

		// The href is relative, so the model file must sit beside the KML. It is copied into the
		// KML folder once the tour is written.
		writer.write("<Link><href>models/cherokee.dae</href></Link>");

		// Write initial location and orientation
		writer.write(String.format(Locale.US,
				"<altitudeMode>absolute</altitudeMode>" +
						"<Location id=\"planeLocation\"><longitude>%f</longitude><latitude>%f</latitude><altitude>%f</altitude></Location>",
				trackPoints.get(0).getLongitude(), trackPoints.get(0).getLatitude(),
				trackPoints.get(0).getAltitude()
		));

		// The ids planeLocation and planeOrientation are the targets of the Change blocks in
		// writePlaneAnimation. Renaming either one stops the model from moving.
		writer.write("<Orientation id=\"planeOrientation\"><heading>0</heading><tilt>0</tilt><roll>0</roll></Orientation>");

		writer.write("</Model></Placemark>");
		writer.write("<gx:Tour><name>Naviator Recording</name>");
		writer.write("<gx:Playlist>");

		writer.write(String.format(Locale.US,
				"<gx:FlyTo>" +
						"<gx:duration>7.0</gx:duration><gx:flyToMode>bounce</gx:flyToMode><LookAt><longitude>%f</longitude>" +
						"<latitude>%f</latitude>" +
						"<altitude>%f</altitude>" +
						"<heading>%f</heading>" +
						"<tilt>85</tilt><range>25</range>" +
						"<altitudeMode>absolute</altitudeMode>" +
						"</LookAt>" +
						"</gx:FlyTo>",
				trackPoints.get(0).getLongitude(), trackPoints.get(0).getLatitude(),
				trackPoints.get(0).getAltitude() + 2,
				trackPoints.get(0).bearingTo(trackPoints.get(1))
		));

		writer.write("<gx:Wait><gx:duration>2.0</gx:duration></gx:Wait>");

		float currentHeading;
		Location lastHeadingChangePoint = trackPoints.get(0);
		currentHeading = trackPoints.get(0).bearingTo(trackPoints.get(1));
		long sampleInterval;

		// Sampling rules are the same as in the first-person loop, but each segment animates the
		// model instead of the camera.
		for (Location point : trackPoints) {
			sampleInterval = point.getTime() - lastHeadingChangePoint.getTime();

			if (sampleInterval > 2000 ||
					(sampleInterval > 0 && Math.abs(currentHeading - lastHeadingChangePoint.bearingTo(point)) > 2.0f)) {
				writePlaneAnimation(writer, point, lastHeadingChangePoint,
						currentHeading,
						true, simSpeedFactor);

				currentHeading = lastHeadingChangePoint.bearingTo(point) % 360.0f;

				if (currentHeading < 0.0f)
					currentHeading += 360.0f;

				lastHeadingChangePoint = point;
			}
		}

		writer.write("</gx:Playlist>");
		writer.write("</gx:Tour>");

		if (addFlightPathCurtain)
			writeFlightPathPlacemark(writer, trackPoints);

		writer.write("</Document></kml>");
		writer.close();

		Utility.copyAsset("models/cherokee.dae", Environment.getExternalStorageDirectory() + "/Naviator/KML/");

		return fileName;
	}

	/**
	 * Returns every track, newest id first. Start and end times are the earliest and latest point
	 * timestamps, stored in seconds and multiplied by 1000 to get milliseconds. The duration is
	 * their difference in milliseconds.
	 */
	public List<GpsTrack> getAllTracks() throws Exception {
		List<GpsTrack> tracks;
		GpsTrack track;
		SpatialDatabase db;
		SpatialCursor recents;

		tracks = new ArrayList<GpsTrack>();
		db = openTrackDatabase();
		recents = db.query("SELECT DISTINCT t.id, t.start_ident, t.end_ident, " +
				"(SELECT MIN(timestamp) FROM track_point tp1 WHERE tp1.track_id = t.id), " +
				"(SELECT MAX(timestamp) FROM track_point tp1 WHERE tp1.track_id = t.id), " +
				"t.synced_id, t.share_url " +
				"FROM track t ORDER BY t.id DESC");

		while (recents != null && recents.moveToNext()) {
			track = new GpsTrack();
			track.id = recents.getInt(0);
			track.startIdent = recents.getString(1);
			track.endIdent = recents.getString(2);
			track.startTime = new DateTime((long)(recents.getDouble(3) * 1000.0), DateTimeZone.UTC);
			track.endTime = new DateTime((long) (recents.getDouble(4) * 1000.0), DateTimeZone.UTC);
			track.duration = track.endTime.getMillis() - track.startTime.getMillis();
			track.syncedId = recents.getString(5);
			track.shareUrl = recents.getString(6);

			tracks.add(track);
		}

		recents.close();
		db.close();

		return tracks;
    }

	/**
	 * Builds a GeoJSON Feature. Its LineString holds [lon, lat, alt] triples, and its properties
	 * hold the Gson serialisation of the track plus a gps array of timestamp and speed pairs.
	 */
	public String getGeoJson(int trackId) {
		String coordinates = "";
		String gps = "";
		GpsTrack track = null;

		try {
			track = getTrackById(trackId);
			List<Location> trackPoints = getTrackPoints(trackId);

			StringBuilder coordinateBuilder = new StringBuilder();
			StringBuilder gpsBuilder = new StringBuilder();

			for (Location trackPt : trackPoints) {
				// Four decimal places keep coordinates to 0.0001°, about 11 m of latitude. The
				// trailing comma of each entry is cut off after the loop.
				coordinateBuilder.append(String.format(Locale.US, "[%.4f,%.4f,%.1f],",
						trackPt.getLongitude(), trackPt.getLatitude(), trackPt.getAltitude()));

				gpsBuilder.append(String.format(Locale.US, "{\"timestamp\":%d, \"speed\":%f},",
						trackPt.getTime(), trackPt.getSpeed()));
			}

			// With no points the builder is empty, so substring(0, -1) throws. The catch then
			// clears both strings and the method returns "".
			coordinates = coordinateBuilder.substring(0, coordinateBuilder.length() - 1);
			gps = "[" + gpsBuilder.substring(0, gpsBuilder.length() - 1) + "]";
		}
		catch (Exception ex) {
			ex.printStackTrace();
			coordinates = "";
			gps = "";
		}

		if (coordinates.equals(""))
			return "";

		String geoJson = "";
		String trackMetadata = new Gson().toJson(track, GpsTrack.class);

		geoJson += "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coordinates;
		geoJson += "]},";

		geoJson += "\"properties\": {";

		geoJson += "\"metadata\":" + trackMetadata + ",";
		geoJson += "\"gps\":" + gps;

		geoJson += "}}";

		return geoJson;
	}

	/**
	 * Returns the highest track id. It returns -1 when the table is empty or any step throws.
	 */
	public int getMostRecentTrackId() {
		int trackId = -1;

		try {
			SpatialDatabase db = openTrackDatabase();
			SpatialCursor cursor = db.query("SELECT id FROM track ORDER BY id DESC LIMIT 1");

			if (cursor.moveToNext())
				trackId = cursor.getInt(0);

			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return trackId;
	}

	/**
	 * Reads the newest maxPoints rows across all tracks and walks them from newest to oldest,
	 * returning a thinned list with the oldest point first.
	 */
	public List<Coordinate> getRecentTrackPoints(int maxPoints, int sampleInterval, int maxDistance) throws Exception {
		List<Coordinate> coordinates = new ArrayList<Coordinate>(maxPoints);
		// Starting at Long.MAX_VALUE makes the first row always pass the time check.
		long intervalSnapshot = Long.MAX_VALUE;
		long currentTimestamp;

		SpatialDatabase db = openTrackDatabase();
		SpatialCursor recentPoints = db.query("SELECT X(lat_lon), Y(lat_lon), timestamp FROM track_point " +
				"ORDER BY id DESC LIMIT " + maxPoints);

		Coordinate pt = null;
		Coordinate prevPt = null;

		while (recentPoints != null && recentPoints.moveToNext()) {
			currentTimestamp = (long)(recentPoints.getDouble(2) * 1000.0);

			// A row is kept only when it is at least sampleInterval ms older than the last kept
			// point and more than maxDistance metres from it. For example, with 5000 ms and 100 m
			// at 50 m/s, a point 5 s older lies 250 m away and is kept. A stationary aircraft adds
			// nothing after its first point.
			if ((intervalSnapshot - currentTimestamp) >= sampleInterval) {
				pt = new Coordinate();
				pt.x = recentPoints.getDouble(0);
				pt.y = recentPoints.getDouble(1);

				if (prevPt == null || distanceBetween(pt, prevPt) > maxDistance) {
					coordinates.add(pt);
					intervalSnapshot = currentTimestamp;
					prevPt = pt;
				}
			}
		}

		recentPoints.close();
		db.close();

		// Reverse the order so the oldest point comes first.
		List<Coordinate> sortedCoordinates = new ArrayList<Coordinate>(coordinates.size());

		for (int i = coordinates.size() - 1; i >= 0; i--)
			sortedCoordinates.add(coordinates.get(i));

		return sortedCoordinates;
	}

	/**
	 * Returns a new GpsTrack with only default field values when no row has that id.
	 */
	public GpsTrack getTrackById(int trackId) throws Exception {
		GpsTrack track = new GpsTrack();
		SpatialDatabase db = openTrackDatabase();
		SpatialCursor trackCSR = db.query("SELECT DISTINCT t.id, t.start_ident, t.end_ident, " +
				"(SELECT MIN(timestamp) FROM track_point tp1 WHERE tp1.track_id = t.id), " +
				"(SELECT MAX(timestamp) FROM track_point tp1 WHERE tp1.track_id = t.id), " +
				"t.synced_id, t.share_url " +
				"FROM track t WHERE t.id = " + trackId);

		if (trackCSR != null && trackCSR.moveToNext()) {
			track.id = trackCSR.getInt(0);
			track.startIdent = trackCSR.getString(1);
			track.endIdent = trackCSR.getString(2);
			track.startTime = new DateTime((long)(trackCSR.getDouble(3) * 1000.0), DateTimeZone.UTC);
			track.endTime = new DateTime((long) (trackCSR.getDouble(4) * 1000.0), DateTimeZone.UTC);
			track.duration = track.endTime.getMillis() - track.startTime.getMillis();
			track.syncedId = trackCSR.getString(5);
			track.shareUrl = trackCSR.getString(6);
		}

		trackCSR.close();
		db.close();

		return track;
	}

	/**
	 * Converts each row to a Location. Timestamps are stored in seconds and become milliseconds
	 * here. The query has no ORDER BY, so the list follows the order the database returns.
	 */
	public List<Location> getTrackPoints(int trackId) throws Exception {
		List<Location> trackPointList = new ArrayList<Location>();
		Location trackPoint;

		SpatialDatabase db = openTrackDatabase();

		SpatialCursor trackPointCSR = db.query("SELECT X(lat_lon), Y(lat_lon), timestamp, elevation, speed " +
				"FROM track_point WHERE track_id = " + trackId);

		while (trackPointCSR != null && trackPointCSR.moveToNext()) {
			trackPoint = new Location("");
			trackPoint.setLongitude(trackPointCSR.getDouble(0));
			trackPoint.setLatitude(trackPointCSR.getDouble(1));
			trackPoint.setTime((long)(trackPointCSR.getDouble(2) * 1000.0));
			trackPoint.setAltitude(trackPointCSR.getDouble(3));
			trackPoint.setSpeed(trackPointCSR.getFloat(4));

			trackPointList.add(trackPoint);
		}

		trackPointCSR.close();
		db.close();

		return trackPointList;
	}

	/**
	 * Both idents start as startIdent. The new id is read back as the highest id in a second
	 * query.
	 */
	public int insertTrack(String startIdent) throws Exception {
		SpatialDatabase db = openTrackDatabase();
		int inserted = -1;

		db.execNonQuery(String.format(Locale.US, "INSERT INTO track (start_ident, end_ident) VALUES ('%s', '%s');",
				escapeSql(startIdent), escapeSql(startIdent)));

		SpatialCursor csr = db.query("SELECT id FROM track ORDER BY id DESC LIMIT 1;");

		if (csr != null && csr.moveToNext())
			inserted = csr.getInt(0);

		csr.close();
		db.close();

		return inserted;
	}

	/**
	 * Stores the point as a WKT POINT(lon lat) with SRID 4326 and the time as fractional seconds.
	 * It also updates end_ident, and fills start_ident when that is still empty.
	 */
	public void insertTrackPoint(int trackId, Location point, String endIdent) throws Exception {
		SpatialDatabase db = openTrackDatabase();

		db.execNonQuery(String.format(Locale.US, "INSERT INTO track_point (track_id, lat_lon, timestamp, elevation, speed) " +
						"VALUES (%d, GeomFromText('POINT(%f %f)', 4326), %f, %f, %f);",
				trackId, point.getLongitude(), point.getLatitude(), point.getTime() / 1000.0, point.getAltitude(),
				point.getSpeed()));

		// This call opens and closes a second handle while db is still open.
		updateTrackEndIdent(trackId, endIdent);

		// Set the start ident if it is still empty
		SpatialCursor csr = db.query("SELECT start_ident FROM track WHERE id = " + trackId);

		if (csr != null && csr.moveToNext()) {
			// A track created with an empty start ident takes its start ident from the endIdent of
			// its first point.
			if (csr.getString(0).equals(""))
				db.execNonQuery(String.format(Locale.US, "UPDATE track SET start_ident = '%s' WHERE id = %d;",
						escapeSql(endIdent), trackId));
		}

		csr.close();
		db.close();
	}

	/**
	 * Replaces the stored share URL for one track. A null url is stored as the text null.
	 */
	public void setShareUrl(int trackId, String url) {
		SpatialDatabase db = openTrackDatabase();

		db.execNonQuery("UPDATE track SET share_url = '" + escapeSql(url) + "' WHERE id = " + trackId);

		db.close();
	}

	/**
	 * Records the id the track received after syncing. A null cloudId is stored as the text null.
	 */
	public void setSyncedId(int trackId, String cloudId) {
		SpatialDatabase db = openTrackDatabase();

		db.execNonQuery("UPDATE track SET synced_id = '" + escapeSql(cloudId) + "' WHERE id = " + trackId);

		db.close();
	}

	/**
	 * Overwritten on every insertTrackPoint, so end_ident holds the ident passed with the latest
	 * point.
	 */
	public void updateTrackEndIdent(int trackId, String endIdent) {
		SpatialDatabase db = openTrackDatabase();

		db.execNonQuery(String.format(Locale.US, "UPDATE track SET end_ident = '%s' WHERE id = %d;",
				escapeSql(endIdent), trackId));

		db.close();
	}

}
