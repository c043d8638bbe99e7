-- tracks.db: recorded GPS tracks (data/GpsTrackData), a SpatiaLite database.
-- timestamp is Unix seconds, elevation metres, speed metres per second.
SELECT InitSpatialMetadata(1, 'NONE');
SELECT InsertEpsgSrid(4326);
CREATE TABLE track (
	id INTEGER PRIMARY KEY,
	start_ident TEXT,
	end_ident TEXT,
	synced_id VARCHAR(128) NULL,
	share_url VARCHAR(512) NULL
);
CREATE TABLE track_point (
	id INTEGER PRIMARY KEY,
	track_id INTEGER,
	lat_lon POINT,
	timestamp REAL,
	elevation REAL,
	speed REAL DEFAULT '0' NOT NULL
);
SELECT RecoverGeometryColumn('track_point', 'lat_lon', 4326, 'POINT', 'XY');
CREATE INDEX track_point_track_id ON track_point (track_id);
