-- userdata.db: airspace the user imports from OpenAir files (data/UserData), a SpatiaLite database.
-- floor and ceiling are feet; floor_agl and ceiling_agl are 1 or 0.
SELECT InitSpatialMetadata(1, 'NONE');
SELECT InsertEpsgSrid(4326);
CREATE TABLE airspace (
	id INTEGER PRIMARY KEY,
	class TEXT,
	name TEXT,
	floor INTEGER,
	ceiling INTEGER,
	floor_agl INTEGER,
	ceiling_agl INTEGER,
	geometry MULTIPOLYGON
);
SELECT RecoverGeometryColumn('airspace', 'geometry', 4326, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('airspace', 'geometry');
