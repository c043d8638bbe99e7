-- dcs.db: a small sample of the airport/facility directory database, the download with id 266
-- that data/DCSData reads. Page file names and labels are illustrative sample values. Not for
-- navigation.
--
-- getRecordById reads dcs by column position after SELECT *: 0 _id, 1 label, 2 category,
-- 3 file_name. file_name is stored upper case (DCSData.fileExists compares it upper-cased); the
-- page itself is a PNG named with the upper-case base and ".png", made at build time into the
-- package afd_nw.<yyyyMMdd of effective_date>.dcs and served by the directory host.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE cycle_data (effective_date TEXT, end_date TEXT);
INSERT INTO cycle_data VALUES ('2025-01-23 09:01:00', '2025-03-20 09:01:00');

CREATE TABLE states (state_name TEXT);
INSERT INTO states VALUES ('OREGON'), ('WASHINGTON');

CREATE TABLE dcs (
	_id INTEGER PRIMARY KEY,
	label TEXT,
	category TEXT,
	file_name TEXT,
	faa_ident TEXT,
	state_name TEXT
);

INSERT INTO dcs VALUES
	(1, 'SEATTLE-TACOMA INTL', 'AIRPORT', 'NW_SEA.PNG', 'SEA', 'WASHINGTON'),
	(2, 'BOEING FIELD/KING COUNTY INTL', 'AIRPORT', 'NW_BFI.PNG', 'BFI', 'WASHINGTON'),
	(3, 'RENTON MUNI', 'AIRPORT', 'NW_RNT.PNG', 'RNT', 'WASHINGTON'),
	(4, 'PORTLAND INTL', 'AIRPORT', 'NW_PDX.PNG', 'PDX', 'OREGON');
