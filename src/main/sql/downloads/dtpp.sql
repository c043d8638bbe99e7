-- dtpp.db: a small sample of the terminal procedures database, the download with id 163 that
-- data/DTPPData and the plate screens (ui/dtpp) read. Airports and chart titles follow public
-- data; file names, chart order and the geo-reference values are illustrative sample values. Not
-- for navigation.
--
-- getRecordById reads dtpp by column position after SELECT *, so the column order below is part
-- of the format: 2 faa_ident, 3 chart_code, 4 city_name, 10 pdf_name, 11 chart_name, 12 rotation,
-- 13-20 latitude and longitude of corners 1 to 4, 21-27 bounds values 1 to 7, 28 source_note.
-- On a geo-referenced plate corners 1 and 2 are two reference points (degrees) and corners 3 and 4
-- where they lie on the plate (fractions of its width as longitude, of its height as latitude);
-- bounds 1 to 4 frame the plan view (x1, x2, y1, y2 as fractions). Other plates leave them NULL.
--
-- A chart is a PNG named after pdf_name with ".PDF" turned into ".png", except the chart codes
-- AHS, MIN, HOT and LAH, which stay PDF; the files are made at build time into the state
-- packages (dtpp_<state>.<cycle_num>.tpp) and served by the plate host.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE cycle_data (cycle_num TEXT, effective_date TEXT, end_date TEXT);
INSERT INTO cycle_data VALUES ('2501', '2025-01-23 09:01:00', '2025-02-20 09:01:00');

CREATE TABLE dtpp (
	_id INTEGER PRIMARY KEY,
	airport_name TEXT,
	faa_ident TEXT,
	chart_code TEXT,
	city_name TEXT,
	state_code TEXT,
	state_name TEXT,
	icao_ident TEXT,
	chart_seq INTEGER,
	amendment TEXT,
	pdf_name TEXT,
	chart_name TEXT,
	rotation REAL,
	corner_lat1 REAL, corner_lon1 REAL, corner_lat2 REAL, corner_lon2 REAL,
	corner_lat3 REAL, corner_lon3 REAL, corner_lat4 REAL, corner_lon4 REAL,
	bounds1 REAL, bounds2 REAL, bounds3 REAL, bounds4 REAL, bounds5 REAL, bounds6 REAL, bounds7 REAL,
	source_note TEXT
);

INSERT INTO dtpp VALUES
	(1, 'SEATTLE-TACOMA INTL', 'SEA', 'APD', 'SEATTLE', 'WA', 'WASHINGTON', 'KSEA', 10, '', '00582AD.PDF',
	 'AIRPORT DIAGRAM', 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
	(2, 'SEATTLE-TACOMA INTL', 'SEA', 'IAP', 'SEATTLE', 'WA', 'WASHINGTON', 'KSEA', 20, '4', '00582IL16L.PDF',
	 'ILS OR LOC RWY 16L', 0, 47.55, -122.40, 47.40, -122.22, 0.25, 0.15, 0.65, 0.85,
	 0.05, 0.95, 0.15, 0.75, 0, 0, 0, 'sample geo-reference'),
	(3, 'SEATTLE-TACOMA INTL', 'SEA', 'IAP', 'SEATTLE', 'WA', 'WASHINGTON', 'KSEA', 30, '2', '00582R34R.PDF',
	 'RNAV (GPS) RWY 34R', 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
	(4, 'SEATTLE-TACOMA INTL', 'SEA', 'MIN', 'SEATTLE', 'WA', 'WASHINGTON', 'KSEA', 40, '', 'NW1TO.PDF',
	 'TAKEOFF MINIMUMS', 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
	(5, 'SEATTLE-TACOMA INTL', 'SEA', 'FG', 'SEATTLE', 'WA', 'WASHINGTON', 'KSEA', 50, '', '00582FG.PDF',
	 'FG SEATTLE-TACOMA INTL', 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
	(6, 'BOEING FIELD/KING COUNTY INTL', 'BFI', 'APD', 'SEATTLE', 'WA', 'WASHINGTON', 'KBFI', 10, '', '00363AD.PDF',
	 'AIRPORT DIAGRAM', 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
	(7, 'BOEING FIELD/KING COUNTY INTL', 'BFI', 'IAP', 'SEATTLE', 'WA', 'WASHINGTON', 'KBFI', 20, '3', '00363IL14R.PDF',
	 'ILS RWY 14R', 90, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
	(8, 'RENTON MUNI', 'RNT', 'APD', 'RENTON', 'WA', 'WASHINGTON', 'KRNT', 10, '', '00587AD.PDF',
	 'AIRPORT DIAGRAM', 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
	(9, 'PORTLAND INTL', 'PDX', 'APD', 'PORTLAND', 'OR', 'OREGON', 'KPDX', 10, '', '00199AD.PDF',
	 'AIRPORT DIAGRAM', 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
	(10, 'PORTLAND INTL', 'PDX', 'IAP', 'PORTLAND', 'OR', 'OREGON', 'KPDX', 20, '5', '00199IL10R.PDF',
	 'ILS OR LOC RWY 10R', 0, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
	 NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
