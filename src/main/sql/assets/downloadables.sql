-- downloadables.db: the installed downloads (data/DownloadableData). Ships empty; a row is added
-- for each file the user downloads. Column order matters: addRecord inserts without a column list.
-- Dates are Unix seconds.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE downloadable (
	file_id INTEGER PRIMARY KEY,
	downloadable_id INTEGER,
	product_type_id INTEGER,
	title TEXT,
	description TEXT,
	filename TEXT,
	install_location TEXT,
	effective_date INTEGER,
	end_date INTEGER
);
