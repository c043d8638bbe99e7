-- navdata.db: a small sample of the navigation database, the download with id 162 that
-- data/NavaidDBConnectionFactory opens (AirportData, NavaidData, AirwayData, AirspaceData,
-- FlightServiceData, ObstacleData, Utility.checkDatabaseVersion). It covers the Seattle area.
-- Airports, runways, navaids and frequencies follow public aeronautical data, rounded; fix names
-- and positions, the airway's course, remarks, the airspace outline and the obstacle heights are
-- illustrative sample values. Not for navigation.
--
-- The readers take most tables by column position after SELECT *, so the column order below is
-- part of the format. Booleans are 1 or 0 (the cursor reads 'True' or '1' as true). Positions are
-- WGS 84 points (SRID 4326, x = longitude); each table searched by area has its idx_<table>_<column>
-- R-tree. Obstacle heights are metres, airport and airspace heights feet.
SELECT InitSpatialMetadata(1, 'NONE');
SELECT InsertEpsgSrid(4326);

CREATE TABLE db_version (version INTEGER);
INSERT INTO db_version VALUES (5);

CREATE TABLE country (id INTEGER PRIMARY KEY, name TEXT);
INSERT INTO country VALUES (226, 'United States');

-- Airports ---------------------------------------------------------------------------------------

CREATE TABLE airport (
	id INTEGER PRIMARY KEY,
	icao_ident TEXT,
	lat_lon POINT,
	site_num TEXT,
	country INTEGER,
	type TEXT,
	location_id TEXT,
	effective_date TEXT,
	fsdo TEXT,
	state_name TEXT,
	city TEXT,
	facility_name TEXT,
	ownership_type TEXT,
	open_to_public INTEGER,
	facility_owner TEXT,
	facility_owner_address1 TEXT,
	facility_owner_address2 TEXT,
	facility_owner_phone TEXT,
	facility_manager_name TEXT,
	facility_manager_address1 TEXT,
	facility_manager_address2 TEXT,
	facility_manager_phone TEXT,
	elevation_ft_msl INTEGER,
	mag_var INTEGER,
	traffic_pattern_alt_ft_agl INTEGER,
	sectional_chart TEXT,
	distance_from_city_nm INTEGER,
	direction_from_city TEXT,
	responsible_artcc_name TEXT,
	fss_phone_admin TEXT,
	fss_phone_briefing TEXT,
	fss_name TEXT,
	alt_fss_phone_briefing TEXT,
	alt_fss_name TEXT,
	notam_d INTEGER,
	is_open INTEGER,
	is_airport_of_entry INTEGER,
	is_landing_rights_airport INTEGER,
	fuel_types_avail TEXT,
	airframe_repair TEXT,
	engine_repair TEXT,
	bottled_oxygen TEXT,
	bulk_oxygen TEXT,
	lighting_schedule TEXT,
	control_tower INTEGER,
	unicom TEXT,
	ctaf_frequency TEXT,
	segmented_circle INTEGER,
	beacon_color TEXT,
	pvt_acft_landing_fees INTEGER,
	used_for_medical INTEGER,
	single_ga_count INTEGER,
	multi_ga_count INTEGER,
	jet_ga_count INTEGER,
	heli_ga_count INTEGER,
	glider_count INTEGER,
	military_count INTEGER,
	ultralight_count INTEGER,
	commercial_ops INTEGER,
	commuter_ops INTEGER,
	air_taxi_ops INTEGER,
	ga_local_ops INTEGER,
	ga_transient_ops INTEGER,
	military_ops INTEGER,
	operations_end_date TEXT,
	transient_storage_avail TEXT,
	other_apt_services TEXT,
	wind_indicator_type TEXT,
	airport_size TEXT
);
SELECT RecoverGeometryColumn('airport', 'lat_lon', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('airport', 'lat_lon');

INSERT INTO airport (id, icao_ident, lat_lon, country, type, location_id, effective_date, state_name, city,
	facility_name, ownership_type, open_to_public, facility_owner, elevation_ft_msl, mag_var, sectional_chart,
	distance_from_city_nm, direction_from_city, responsible_artcc_name, fss_name, notam_d, is_open,
	is_airport_of_entry, is_landing_rights_airport, fuel_types_avail, airframe_repair, engine_repair,
	lighting_schedule, control_tower, unicom, ctaf_frequency, segmented_circle, beacon_color,
	pvt_acft_landing_fees, used_for_medical, transient_storage_avail, other_apt_services, wind_indicator_type,
	airport_size)
VALUES
	(1, 'KSEA', GeomFromText('POINT(-122.3093 47.4490)', 4326), 226, 'AIRPORT', 'SEA', '2024-01-25', 'WASHINGTON',
	'SEATTLE', 'SEATTLE-TACOMA INTL', 'PU', 1, 'PORT OF SEATTLE', 433, 15, 'SEATTLE', 10, 'S', 'SEATTLE',
	'SEATTLE', 1, 1, 1, 0, '100LL A', 'MAJOR', 'MAJOR', 'SS-SR', 1, '', '', 0, 'CG', 1, 0, 'HGR,TIE',
	'AFRT,AVNCS,CARGO,CHTR', 'Y-L', 'LARGE'),
	(2, 'KBFI', GeomFromText('POINT(-122.3020 47.5300)', 4326), 226, 'AIRPORT', 'BFI', '2024-01-25', 'WASHINGTON',
	'SEATTLE', 'BOEING FIELD/KING COUNTY INTL', 'PU', 1, 'KING COUNTY', 21, 15, 'SEATTLE', 4, 'S', 'SEATTLE',
	'SEATTLE', 1, 1, 1, 0, '100LL A', 'MAJOR', 'MAJOR', 'SS-SR', 1, '', '', 0, 'CG', 0, 0, 'HGR,TIE',
	'AFRT,AVNCS,CHTR,INSTR,RNTL', 'Y-L', 'MEDIUM'),
	(3, 'KRNT', GeomFromText('POINT(-122.2157 47.4931)', 4326), 226, 'AIRPORT', 'RNT', '2024-01-25', 'WASHINGTON',
	'RENTON', 'RENTON MUNI', 'PU', 1, 'CITY OF RENTON', 32, 15, 'SEATTLE', 0, 'N', 'SEATTLE',
	'SEATTLE', 1, 1, 0, 0, '100LL A', 'MAJOR', 'MAJOR', 'SS-SR', 1, '122.95', '124.7', 0, 'CG', 0, 0, 'HGR,TIE',
	'AVNCS,CHTR,INSTR,RNTL', 'Y-L', 'SMALL'),
	(4, 'KPAE', GeomFromText('POINT(-122.2816 47.9063)', 4326), 226, 'AIRPORT', 'PAE', '2024-01-25', 'WASHINGTON',
	'EVERETT', 'SNOHOMISH COUNTY (PAINE FLD)', 'PU', 1, 'SNOHOMISH COUNTY', 608, 15, 'SEATTLE', 6, 'S', 'SEATTLE',
	'SEATTLE', 1, 1, 0, 0, '100LL A', 'MAJOR', 'MAJOR', 'SS-SR', 1, '122.95', '132.95', 0, 'CG', 0, 0, 'HGR,TIE',
	'AVNCS,CHTR,INSTR,RNTL', 'Y-L', 'MEDIUM'),
	(5, 'W55', GeomFromText('POINT(-122.3390 47.6290)', 4326), 226, 'SEAPLANE BASE', 'W55', '2024-01-25',
	'WASHINGTON', 'SEATTLE', 'KENMORE AIR HARBOR', 'PR', 1, 'KENMORE AIR HARBOR INC', 14, 15, 'SEATTLE', 1, 'N',
	'SEATTLE', 'SEATTLE', 1, 1, 0, 0, '', 'NONE', 'NONE', '', 0, '', '122.8', 0, 'N', 0, 0, '', 'CHTR', 'N',
	'SMALL');

CREATE TABLE airport_runway (
	id INTEGER PRIMARY KEY,
	airport_id INTEGER,
	runway_length INTEGER,
	runway_width INTEGER,
	surface_type TEXT,
	edge_lights TEXT,
	closed INTEGER,
	base_end_id TEXT,
	base_end_true_heading INTEGER,
	base_end_ils_type TEXT,
	base_end_right_hand_traffic INTEGER,
	base_end_markings TEXT,
	base_end_lat_lon POINT,
	base_end_elevation REAL,
	base_end_vgpa REAL,
	base_end_displaced_threshold INTEGER,
	base_end_tdze REAL,
	base_end_vgsi TEXT,
	base_end_als TEXT,
	base_end_reil INTEGER,
	base_end_centerline_lights INTEGER,
	base_end_tdz_lights INTEGER,
	recip_end_id TEXT,
	recip_end_true_heading INTEGER,
	recip_end_ils_type TEXT,
	recip_end_right_hand_traffic INTEGER,
	recip_end_markings TEXT,
	recip_end_lat_lon POINT,
	recip_end_elevation REAL,
	recip_end_vgpa REAL,
	recip_end_displaced_threshold INTEGER,
	recip_end_tdze REAL,
	recip_end_vgsi TEXT,
	recip_end_als TEXT,
	recip_end_reil INTEGER,
	recip_end_centerline_lights INTEGER,
	recip_end_tdz_lights INTEGER
);
SELECT RecoverGeometryColumn('airport_runway', 'base_end_lat_lon', 4326, 'POINT', 'XY');
SELECT RecoverGeometryColumn('airport_runway', 'recip_end_lat_lon', 4326, 'POINT', 'XY');

INSERT INTO airport_runway (id, airport_id, runway_length, runway_width, surface_type, edge_lights, closed,
	base_end_id, base_end_true_heading, base_end_ils_type, base_end_right_hand_traffic, base_end_markings,
	base_end_lat_lon, base_end_elevation,
	recip_end_id, recip_end_true_heading, recip_end_ils_type, recip_end_right_hand_traffic, recip_end_markings,
	recip_end_lat_lon, recip_end_elevation)
VALUES
	(11, 1, 11901, 150, 'CONC-G', 'HIGH', 0, '16L', 180, 'ILS/DME', 0, 'PIR',
	GeomFromText('POINT(-122.3080 47.4638)', 4326), 429, '34R', 360, 'ILS/DME', 0, 'PIR',
	GeomFromText('POINT(-122.3080 47.4312)', 4326), 347),
	(12, 1, 9426, 150, 'CONC-G', 'HIGH', 0, '16C', 180, 'ILS/DME', 0, 'PIR',
	GeomFromText('POINT(-122.3110 47.4638)', 4326), 425, '34C', 360, 'ILS/DME', 0, 'PIR',
	GeomFromText('POINT(-122.3110 47.4380)', 4326), 363),
	(13, 1, 8500, 150, 'CONC-G', 'HIGH', 0, '16R', 180, 'ILS', 0, 'PIR',
	GeomFromText('POINT(-122.3178 47.4639)', 4326), 415, '34L', 360, 'ILS', 0, 'PIR',
	GeomFromText('POINT(-122.3178 47.4407)', 4326), 356),
	(21, 2, 10007, 200, 'ASPH-CONC-G', 'HIGH', 0, '14R', 150, 'ILS/DME', 0, 'PIR',
	GeomFromText('POINT(-122.3121 47.5419)', 4326), 18, '32L', 330, 'LOCALIZER/DME', 0, 'NPI',
	GeomFromText('POINT(-122.2919 47.5181)', 4326), 21),
	(22, 2, 3709, 100, 'ASPH-G', 'MED', 0, '14L', 150, NULL, 0, 'BSC',
	GeomFromText('POINT(-122.3098 47.5384)', 4326), 17, '32R', 330, NULL, 1, 'BSC',
	GeomFromText('POINT(-122.3022 47.5296)', 4326), 20),
	(31, 3, 5382, 200, 'ASPH-CONC-G', 'HIGH', 0, '16', 172, 'LOCALIZER/DME', 0, 'NPI',
	GeomFromText('POINT(-122.2172 47.5004)', 4326), 26, '34', 352, NULL, 1, 'NPI',
	GeomFromText('POINT(-122.2142 47.4858)', 4326), 32),
	(41, 4, 9010, 150, 'ASPH-CONC-G', 'HIGH', 0, '16R', 176, 'ILS/DME', 0, 'PIR',
	GeomFromText('POINT(-122.2829 47.9186)', 4326), 606, '34L', 356, NULL, 0, 'NPI',
	GeomFromText('POINT(-122.2803 47.8940)', 4326), 543),
	(42, 4, 3004, 75, 'ASPH-G', 'MED', 0, '16L', 176, NULL, 1, 'BSC',
	GeomFromText('POINT(-122.2874 47.9141)', 4326), 604, '34R', 356, NULL, 0, 'BSC',
	GeomFromText('POINT(-122.2866 47.9059)', 4326), 590),
	(51, 5, 5000, 500, 'WATER', NULL, 0, 'NW', 150, NULL, 0, NULL,
	GeomFromText('POINT(-122.3441 47.6349)', 4326), 14, 'SE', 330, NULL, 0, NULL,
	GeomFromText('POINT(-122.3339 47.6231)', 4326), 14);

CREATE TABLE airport_comm (
	id INTEGER PRIMARY KEY,
	airport_id INTEGER,
	rdo_call_tower TEXT,
	rdo_call_approach TEXT,
	rdo_call_approach_secondary TEXT,
	rdo_call_departure TEXT,
	rdo_call_departure_secondary TEXT
);
INSERT INTO airport_comm VALUES
	(1, 1, 'SEATTLE', 'SEATTLE', NULL, 'SEATTLE', NULL),
	(2, 2, 'BOEING', 'SEATTLE', NULL, 'SEATTLE', NULL),
	(3, 3, 'RENTON', 'SEATTLE', NULL, 'SEATTLE', NULL),
	(4, 4, 'PAINE', 'SEATTLE', NULL, 'SEATTLE', NULL);

CREATE TABLE airport_comm_freq (
	airport_id INTEGER,
	comm_facility_id INTEGER,
	label TEXT,
	frequency TEXT
);
INSERT INTO airport_comm_freq VALUES
	(1, 1, 'LCL/P', '119.9'),
	(1, 1, 'GND/P', '121.7'),
	(1, 1, 'CD/P', '128.0'),
	(1, 1, 'D-ATIS', '118.0'),
	(1, 1, 'APCH/P', '119.2'),
	(1, 1, 'DEP/P', '120.4'),
	(2, 2, 'LCL/P', '120.6'),
	(2, 2, 'GND/P', '121.9'),
	(2, 2, 'ATIS', '127.75'),
	(3, 3, 'LCL/P', '124.7'),
	(3, 3, 'GND/P', '121.6'),
	(3, 3, 'ATIS', '126.95'),
	(4, 4, 'LCL/P', '132.95'),
	(4, 4, 'GND/P', '121.8'),
	(4, 4, 'ATIS', '128.65');

CREATE TABLE airport_comm_hrs (
	airport_id INTEGER,
	atis TEXT,
	primary_apch TEXT,
	secondary_apch TEXT,
	primary_dep TEXT,
	secondary_dep TEXT,
	tower1 TEXT,
	tower2 TEXT,
	tower3 TEXT,
	tower4 TEXT,
	tower5 TEXT,
	tower6 TEXT,
	tower7 TEXT
);
INSERT INTO airport_comm_hrs VALUES
	(1, '24', '24', NULL, '24', NULL, '24', NULL, NULL, NULL, NULL, NULL, NULL),
	(2, '24', '24', NULL, '24', NULL, '24', NULL, NULL, NULL, NULL, NULL, NULL);

CREATE TABLE airport_comm_rmk (facility_id INTEGER, remark TEXT, sort_id INTEGER);
INSERT INTO airport_comm_rmk VALUES
	(1, 'SAMPLE DATA: CONSULT CURRENT PUBLICATIONS FOR FREQUENCIES.', 1);

CREATE TABLE airport_remark (airport_id INTEGER, remark TEXT, sort_order INTEGER);
INSERT INTO airport_remark VALUES
	(1, 'SAMPLE DATA: NOT FOR NAVIGATION.', 1),
	(5, 'SAMPLE DATA: SEAPLANE BASE ON LAKE UNION.', 1);

-- Navaids ----------------------------------------------------------------------------------------

CREATE TABLE navaid (
	id INTEGER PRIMARY KEY,
	ident TEXT,
	effective_date TEXT,
	lat_lon POINT,
	country INTEGER,
	facility_type TEXT,
	name TEXT,
	owner_name TEXT,
	operator_name TEXT,
	public_use INTEGER,
	navaid_class TEXT,
	hours_of_operation TEXT,
	elevation_ft_msl INTEGER,
	magnetic_variation INTEGER,
	power_output_watts INTEGER,
	auto_voice_ident INTEGER,
	simultaneous_voice INTEGER,
	rdo_voice_call TEXT,
	tacan_channel TEXT,
	navaid_channel TEXT,
	dot_dash_sequence TEXT,
	protected_freq_altitude TEXT,
	tweb_phone_number TEXT,
	fss_ident TEXT,
	fss_name TEXT,
	fss_hours TEXT,
	navaid_status TEXT
);
SELECT RecoverGeometryColumn('navaid', 'lat_lon', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('navaid', 'lat_lon');

INSERT INTO navaid (id, ident, effective_date, lat_lon, country, facility_type, name, owner_name, operator_name,
	public_use, navaid_class, hours_of_operation, elevation_ft_msl, magnetic_variation, power_output_watts,
	auto_voice_ident, simultaneous_voice, rdo_voice_call, tacan_channel, navaid_channel, dot_dash_sequence,
	protected_freq_altitude, fss_ident, fss_name, fss_hours, navaid_status)
VALUES
	(101, 'SEA', '2024-01-25', GeomFromText('POINT(-122.3097 47.4354)', 4326), 226, 'VORTAC', 'SEATTLE',
	'FEDERAL AVIATION ADMINISTRATION', 'FEDERAL AVIATION ADMINISTRATION', 1, 'H-VORW/DME', '24', 354, 20, NULL,
	1, 0, 'SEATTLE RADIO', '115X', '116.80', '... . .-', 'H', 'SEA', 'SEATTLE', '24', 'OPERATIONAL IFR'),
	(102, 'PAE', '2024-01-25', GeomFromText('POINT(-122.2775 47.9199)', 4326), 226, 'VOR/DME', 'PAINE',
	'FEDERAL AVIATION ADMINISTRATION', 'FEDERAL AVIATION ADMINISTRATION', 1, 'L-VOR/DME', '24', 580, 20, NULL,
	1, 0, 'SEATTLE RADIO', '43X', '110.60', '.--. .- .', 'L', 'SEA', 'SEATTLE', '24', 'OPERATIONAL IFR'),
	(103, 'OLM', '2024-01-25', GeomFromText('POINT(-122.9017 46.9716)', 4326), 226, 'VORTAC', 'OLYMPIA',
	'FEDERAL AVIATION ADMINISTRATION', 'FEDERAL AVIATION ADMINISTRATION', 1, 'H-VORW/DME', '24', 210, 19, NULL,
	1, 0, 'SEATTLE RADIO', '81X', '113.40', '--- .-.. --', 'H', 'SEA', 'SEATTLE', '24', 'OPERATIONAL IFR'),
	(104, 'TCM', '2024-01-25', GeomFromText('POINT(-122.4760 47.1470)', 4326), 226, 'TACAN', 'MC CHORD',
	'US AIR FORCE', 'US AIR FORCE', 0, 'H-TACAN', '24', 300, 19, NULL,
	0, 0, NULL, '33X', '109.60', '- -.-. --', 'H', 'SEA', 'SEATTLE', '24', 'OPERATIONAL IFR'),
	(105, 'HQM', '2024-01-25', GeomFromText('POINT(-123.9366 46.9711)', 4326), 226, 'NDB', 'BOWERMAN',
	'FEDERAL AVIATION ADMINISTRATION', 'FEDERAL AVIATION ADMINISTRATION', 1, 'MHW', '24', 15, 19, 400,
	0, 0, NULL, NULL, '414', '.... --.- --', 'L', 'SEA', 'SEATTLE', '24', 'OPERATIONAL IFR'),
	(106, 'PWT', '2024-01-25', GeomFromText('POINT(-122.7651 47.4903)', 4326), 226, 'NDB', 'BREMERTON',
	'FEDERAL AVIATION ADMINISTRATION', 'FEDERAL AVIATION ADMINISTRATION', 1, 'MHW', '24', 440, 19, 25,
	0, 0, NULL, NULL, '378', '.--. .-- -', 'L', 'SEA', 'SEATTLE', '24', 'OPERATIONAL IFR');

CREATE TABLE navaid_remark (navaid_id INTEGER, remarks1 TEXT, remarks2 TEXT);
INSERT INTO navaid_remark VALUES
	(101, 'SAMPLE DATA: NOT FOR NAVIGATION.', '');

-- Intersections and the airway -------------------------------------------------------------------

CREATE TABLE intersection (
	id INTEGER PRIMARY KEY,
	ident TEXT,
	type TEXT,
	effective_date TEXT,
	lat_lon POINT,
	country_id INTEGER,
	country_name TEXT,
	state_name TEXT
);
SELECT RecoverGeometryColumn('intersection', 'lat_lon', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('intersection', 'lat_lon');

INSERT INTO intersection VALUES
	(201, 'SUMMA', 'REP-PT', '2024-01-25', GeomFromText('POINT(-122.6050 47.2035)', 4326), 226, 'UNITED STATES', 'WASHINGTON'),
	(202, 'ALKIA', 'REP-PT', '2024-01-25', GeomFromText('POINT(-122.2940 47.6780)', 4326), 226, 'UNITED STATES', 'WASHINGTON'),
	(203, 'HAWKZ', 'RNAV-WP', '2024-01-25', GeomFromText('POINT(-121.9500 47.5500)', 4326), 226, 'UNITED STATES', 'WASHINGTON'),
	(204, '47122', 'COORDN-FIX', '2024-01-25', GeomFromText('POINT(-122.0000 47.2000)', 4326), 226, 'UNITED STATES', 'WASHINGTON');

CREATE TABLE airway (id INTEGER PRIMARY KEY, ident TEXT);
INSERT INTO airway VALUES (301, 'V23');

-- Points in route order, south to north (the readers take them in insertion order).
CREATE TABLE airway_point (airway_id INTEGER, waypoint_id INTEGER, type TEXT);
INSERT INTO airway_point VALUES
	(301, 103, 'NAVAID'),
	(301, 201, 'FIX'),
	(301, 101, 'NAVAID'),
	(301, 202, 'FIX'),
	(301, 102, 'NAVAID');

-- Flight service, centre frequencies, airspace, obstacles ----------------------------------------

CREATE TABLE fss (
	id INTEGER PRIMARY KEY,
	ident TEXT,
	effective_date TEXT,
	radio_callsign TEXT,
	frequencies TEXT,
	associated_navaid_name TEXT,
	associated_navaid_freq TEXT,
	lat_lon POINT
);
SELECT RecoverGeometryColumn('fss', 'lat_lon', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('fss', 'lat_lon');
INSERT INTO fss VALUES
	(401, 'SEA', '2024-01-25', 'SEATTLE RADIO', '121.5,122.2,122.5', 'SEATTLE', '116.8',
	GeomFromText('POINT(-122.3097 47.4354)', 4326)),
	(402, 'PAE', '2024-01-25', 'SEATTLE RADIO', '122.35', 'PAINE', '110.6',
	GeomFromText('POINT(-122.2775 47.9199)', 4326));

CREATE TABLE artcc_freq (
	id INTEGER PRIMARY KEY,
	artcc_ident TEXT,
	artcc_name TEXT,
	location_name TEXT,
	facility_type TEXT,
	frequency TEXT,
	altitude TEXT,
	lat_lon POINT
);
SELECT RecoverGeometryColumn('artcc_freq', 'lat_lon', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('artcc_freq', 'lat_lon');
INSERT INTO artcc_freq VALUES
	(501, 'ZSE', 'SEATTLE', 'SEATTLE', 'RCAG', '120.3', 'LOW', GeomFromText('POINT(-122.3100 47.4400)', 4326)),
	(502, 'ZSE', 'SEATTLE', 'SEATTLE', 'RCAG', '128.3', 'HIGH', GeomFromText('POINT(-122.3100 47.4400)', 4326)),
	(503, 'ZSE', 'SEATTLE', 'PAINE', 'RCAG', '124.2', 'LOW', GeomFromText('POINT(-122.2800 47.9200)', 4326));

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
INSERT INTO airspace VALUES
	(701, 'B', 'SEATTLE CLASS B SURFACE AREA', 0, 10000, 0, 0, GeomFromText('MULTIPOLYGON(((-122.40 47.38, '
	|| '-122.22 47.38, -122.20 47.46, -122.22 47.56, -122.40 47.56, -122.42 47.46, -122.40 47.38)))', 4326));

CREATE TABLE obstacles (
	id INTEGER PRIMARY KEY,
	type TEXT,
	height_agl INTEGER,
	height_msl INTEGER,
	lighting TEXT,
	multiple_towers INTEGER,
	coords POINT
);
SELECT RecoverGeometryColumn('obstacles', 'coords', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('obstacles', 'coords');
INSERT INTO obstacles VALUES
	(601, 'BLDG', 285, 330, 'R', 0, GeomFromText('POINT(-122.3306 47.6045)', 4326)),
	(602, 'TOWER', 184, 232, 'R', 0, GeomFromText('POINT(-122.3493 47.6205)', 4326)),
	(603, 'TOWER', 165, 307, 'D', 1, GeomFromText('POINT(-122.3545 47.6325)', 4326)),
	(604, 'TOWER', 55, 950, 'R', 1, GeomFromText('POINT(-121.9744 47.5026)', 4326));
