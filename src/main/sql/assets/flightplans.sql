-- flightplans.db: flight plans saved by the FAA flight plan form (ui/duats, FileAndBriefComponent).
-- Times are the form's text (HHMM); filed_date is Unix seconds.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE flight_plan (
	_id INTEGER PRIMARY KEY,
	pilot_id TEXT,
	pilot_name TEXT,
	departure_time TEXT,
	flight_rules TEXT,
	tail_number TEXT,
	number_of_aircraft TEXT,
	aircraft_type_code TEXT,
	equipment_code TEXT,
	tas TEXT,
	departure_point TEXT,
	destination_point TEXT,
	altitude TEXT,
	route TEXT,
	ete TEXT,
	fuel TEXT,
	alternate TEXT,
	home_base_ident TEXT,
	souls_on_board TEXT,
	remarks TEXT,
	dest_contact TEXT,
	dest_phone TEXT,
	duats_response TEXT,
	briefing TEXT,
	filed_date INTEGER
);
