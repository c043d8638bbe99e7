-- userwp.db: the user's own waypoints (data/UserWaypointData), a SpatiaLite database.
-- SELECT * must give exactly id, name, notes, lat_lon in this order.
SELECT InitSpatialMetadata(1, 'NONE');
SELECT InsertEpsgSrid(4326);
CREATE TABLE userwp (
	id INTEGER PRIMARY KEY,
	name TEXT,
	notes TEXT,
	lat_lon POINT
);
SELECT RecoverGeometryColumn('userwp', 'lat_lon', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('userwp', 'lat_lon');
