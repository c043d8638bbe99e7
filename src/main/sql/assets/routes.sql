-- routes.db: saved routes (data/RouteData). route_data holds the Java-serialized entities.Route;
-- last_used is in milliseconds.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE route (
	route_id INTEGER PRIMARY KEY,
	route_name TEXT,
	ident_from TEXT,
	ident_to TEXT,
	distance_nm REAL,
	last_used INTEGER,
	route_data BLOB
);
