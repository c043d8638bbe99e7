-- wx.db: weather kept on the device (data/WxData), a SpatiaLite database. Reports arrive from the
-- weather service; the asset ships without any. Positions are Mercator metres (SRID 3785, the
-- projection of MercatorProjection), times Unix seconds.
SELECT InitSpatialMetadata(1, 'NONE');
SELECT InsertEpsgSrid(3785);
CREATE TABLE metar (
	_id INTEGER PRIMARY KEY,
	station_code TEXT,
	station_name TEXT,
	observation_time INTEGER,
	code TEXT,
	type TEXT,
	remarks TEXT,
	wind_dir INTEGER,
	wind_speed_kt INTEGER,
	wind_gust_kt INTEGER,
	vis_statute_mi REAL,
	sky_condition TEXT,
	ceiling INTEGER,
	temp_deg_c REAL,
	dewpoint_deg_c REAL,
	sea_level_pressure_mb REAL,
	altimeter_in_hg REAL,
	data_source TEXT,
	station_coords POINT
);
SELECT RecoverGeometryColumn('metar', 'station_coords', 3785, 'POINT', 'XY');
SELECT CreateSpatialIndex('metar', 'station_coords');
CREATE TABLE taf (
	_id INTEGER PRIMARY KEY,
	station_code TEXT,
	station_name TEXT,
	forecast_time INTEGER,
	code TEXT,
	data_source TEXT,
	station_coords POINT
);
SELECT RecoverGeometryColumn('taf', 'station_coords', 3785, 'POINT', 'XY');
SELECT CreateSpatialIndex('taf', 'station_coords');
CREATE TABLE airsigmet (
	_id INTEGER PRIMARY KEY,
	code TEXT,
	descr TEXT,
	condition TEXT,
	hazard_type TEXT,
	issuer TEXT,
	type TEXT,
	issued INTEGER,
	expires INTEGER,
	data_source TEXT,
	bounds POLYGON
);
SELECT RecoverGeometryColumn('airsigmet', 'bounds', 3785, 'POLYGON', 'XY');
SELECT CreateSpatialIndex('airsigmet', 'bounds');
CREATE TABLE tfr (
	_id INTEGER PRIMARY KEY,
	tfr_id INTEGER,
	notam_id TEXT,
	name TEXT,
	type TEXT,
	maxalt INTEGER,
	maxalt_type TEXT,
	minalt INTEGER,
	minalt_type TEXT,
	created INTEGER,
	expires INTEGER,
	active INTEGER,
	comment TEXT,
	bounds MULTIPOLYGON
);
SELECT RecoverGeometryColumn('tfr', 'bounds', 3785, 'MULTIPOLYGON', 'XY');
-- Stations whose METARs show at the widest map zooms: the large US hub airports.
CREATE TABLE large_airports (airport_id TEXT PRIMARY KEY);
INSERT INTO large_airports VALUES
	('KATL'), ('KBOS'), ('KBWI'), ('KCLT'), ('KDCA'), ('KDEN'), ('KDFW'), ('KDTW'), ('KEWR'),
	('KFLL'), ('KIAD'), ('KIAH'), ('KJFK'), ('KLAS'), ('KLAX'), ('KLGA'), ('KMCO'), ('KMDW'),
	('KMIA'), ('KMSP'), ('KORD'), ('KPDX'), ('KPHL'), ('KPHX'), ('KSAN'), ('KSEA'), ('KSFO'),
	('KSLC'), ('KTPA'), ('PHNL');
