/*
 * Build-time tool (not part of the native library): makes the sample files that the download
 * stand-in (stubs/servers/standin/DownloadsService) serves, from the sample databases that the
 * build has already made out of src/main/sql/downloads/*.sql. All of it is sample data, not for
 * navigation.
 *
 *   dtpp_<state>.<cycle>.tpp  one package per state of dtpp.db (cycle = cycle_data.cycle_num),
 *                             holding a plate per dtpp row: a PNG named after pdf_name with
 *                             ".PDF" turned into ".png", or for the chart codes AHS, MIN, HOT and
 *                             LAH a one-page PDF under pdf_name itself.
 *   afd_nw.<yyyyMMdd>.dcs     the directory pages of dcs.db (cycle = date of
 *                             cycle_data.effective_date), a PNG each, named after file_name with
 *                             an upper-case base and ".png".
 *   seattle_sec.chart2        a chart tile database (tables tiles and bounds, rows in TMS order)
 *                             with 2 x 2 tiles at zoom 10 around Seattle.
 *   <terrain dir>/terrain/7/20/<y>.ter  the terrain grid of the native stand-in's format (see
 *                             spatial_terrain.c) for the two zoom 7 tiles around Seattle; the build
 *                             zips the folder into terrain_wa.zip. Heights: sea level west of
 *                             122.4 W, 60 m plus a rise eastward beyond it, and a cone of 4392 m
 *                             on 46.853 N 121.760 W.
 *
 * Packages (.tpp, .dcs) are what Utility.unpackDTPPFile and unpackDCSFile read: a big-endian
 * int32 file count, then per file a big-endian int32 name length counting a closing NUL, the
 * ASCII name and the NUL, a big-endian int32 size and the bytes. PNGs are 1-bit two-colour images
 * whose pixel data is kept in stored (uncompressed) deflate blocks, so no zlib is needed.
 *
 * Usage: sample_downloads <downloads folder> <terrain folder>
 */
#include <ctype.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sqlite3.h>

#define TILE 256

static void die(const char *what, const char *detail)
{
	fprintf(stderr, "sample_downloads: %s %s\n", what, detail ? detail : "");
	exit(1);
}

/* ---------------------------------------------------------------------------------------------
 * Growing byte buffers
 * ------------------------------------------------------------------------------------------- */

typedef struct {
	unsigned char *data;
	size_t size, cap;
} buf;

static void put(buf *b, const void *p, size_t n)
{
	if (b->size + n > b->cap) {
		b->cap = (b->size + n) * 2 + 1024;
		b->data = realloc(b->data, b->cap);
		if (!b->data)
			die("out of memory", NULL);
	}
	memcpy(b->data + b->size, p, n);
	b->size += n;
}

static void put_be32(buf *b, uint32_t v)
{
	unsigned char c[4] = { v >> 24, v >> 16, v >> 8, v };
	put(b, c, 4);
}

/* ---------------------------------------------------------------------------------------------
 * PNG
 * ------------------------------------------------------------------------------------------- */

static uint32_t crc_table[256];

static uint32_t crc32_of(const unsigned char *p, size_t n)
{
	if (!crc_table[1]) {
		for (uint32_t i = 0; i < 256; i++) {
			uint32_t c = i;
			for (int k = 0; k < 8; k++)
				c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
			crc_table[i] = c;
		}
	}
	uint32_t c = 0xFFFFFFFFu;
	for (size_t i = 0; i < n; i++)
		c = crc_table[(c ^ p[i]) & 0xFF] ^ (c >> 8);
	return c ^ 0xFFFFFFFFu;
}

static void chunk(buf *png, const char *type, const unsigned char *p, size_t n)
{
	buf c = { 0 };
	put(&c, type, 4);
	if (n)
		put(&c, p, n);
	put_be32(png, (uint32_t)n);
	put(png, c.data, c.size);
	put_be32(png, crc32_of(c.data, c.size));
	free(c.data);
}

/* A w x h image, one byte per pixel (0 paper, 1 ink), as a 1-bit palette PNG. */
static void png_of(buf *png, const unsigned char *pix, int w, int h, const unsigned char paper[3],
		const unsigned char ink[3])
{
	static const unsigned char sig[8] = { 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };
	put(png, sig, 8);

	unsigned char ihdr[13] = { w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h, 1, 3, 0, 0, 0 };
	chunk(png, "IHDR", ihdr, 13);
	unsigned char plte[6];
	memcpy(plte, paper, 3);
	memcpy(plte + 3, ink, 3);
	chunk(png, "PLTE", plte, 6);

	/* filter byte 0 and packed bits per row */
	int rowBytes = (w + 7) / 8;
	buf raw = { 0 };
	for (int y = 0; y < h; y++) {
		unsigned char row[rowBytes + 1];
		memset(row, 0, sizeof row);
		for (int x = 0; x < w; x++)
			if (pix[y * w + x])
				row[1 + x / 8] |= 0x80 >> (x % 8);
		put(&raw, row, sizeof row);
	}

	/* zlib stream of stored deflate blocks */
	buf z = { 0 };
	unsigned char head[2] = { 0x78, 0x01 };
	put(&z, head, 2);
	size_t off = 0;
	do {
		size_t n = raw.size - off > 65535 ? 65535 : raw.size - off;
		unsigned char bh[5] = { off + n == raw.size, n & 0xFF, n >> 8, ~n & 0xFF, (~n >> 8) & 0xFF };
		put(&z, bh, 5);
		put(&z, raw.data + off, n);
		off += n;
	} while (off < raw.size);
	uint32_t a = 1, b = 0;
	for (size_t i = 0; i < raw.size; i++) {
		a = (a + raw.data[i]) % 65521;
		b = (b + a) % 65521;
	}
	put_be32(&z, (b << 16) | a);
	chunk(png, "IDAT", z.data, z.size);
	chunk(png, "IEND", NULL, 0);
	free(raw.data);
	free(z.data);
}

/* A page: a frame, a title bar and, when seed is odd, a cross in the middle; seed varies the bar. */
static void page_png(buf *png, int w, int h, unsigned seed, const unsigned char ink[3])
{
	static const unsigned char white[3] = { 255, 255, 255 };
	unsigned char *pix = calloc((size_t)w * h, 1);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int frame = x < 3 || y < 3 || x >= w - 3 || y >= h - 3;
			int bar = y >= 12 && y < 22 && x >= 12 && x < 12 + (int)(seed % 16 + 4) * 8 && x < w - 12;
			int cross = (seed & 1) && (abs(x - w / 2) < 2 || abs(y - h / 2) < 2);
			pix[y * w + x] = frame || bar || cross;
		}
	png_of(png, pix, w, h, white, ink);
	free(pix);
}

/* ---------------------------------------------------------------------------------------------
 * Packages
 * ------------------------------------------------------------------------------------------- */

static void package_add(buf *pkg, uint32_t *count, const char *name, const buf *file)
{
	put_be32(pkg, (uint32_t)strlen(name) + 1);
	put(pkg, name, strlen(name) + 1);
	put_be32(pkg, (uint32_t)file->size);
	put(pkg, file->data, file->size);
	(*count)++;
}

static void write_file(const char *path, const void *p, size_t n)
{
	FILE *f = fopen(path, "wb");
	if (!f || fwrite(p, 1, n, f) != n || fclose(f))
		die("can't write", path);
}

static void write_package(const char *path, uint32_t count, const buf *entries)
{
	buf out = { 0 };
	put_be32(&out, count);
	put(&out, entries->data, entries->size);
	write_file(path, out.data, out.size);
	free(out.data);
}

/* A one-page PDF whose page shows the title. */
static void pdf_of(buf *pdf, const char *title)
{
	char stream[256], obj[5][320];
	snprintf(stream, sizeof stream, "BT /F1 18 Tf 72 720 Td (%s) Tj ET", title);
	snprintf(obj[0], sizeof obj[0], "<< /Type /Catalog /Pages 2 0 R >>");
	snprintf(obj[1], sizeof obj[1], "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
	snprintf(obj[2], sizeof obj[2], "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] "
			"/Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>");
	snprintf(obj[3], sizeof obj[3], "<< /Length %zu >>\nstream\n%s\nendstream", strlen(stream), stream);
	snprintf(obj[4], sizeof obj[4], "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
	char line[400];
	long offsets[5];
	put(pdf, "%PDF-1.4\n", 9);
	for (int i = 0; i < 5; i++) {
		offsets[i] = (long)pdf->size;
		int n = snprintf(line, sizeof line, "%d 0 obj\n%s\nendobj\n", i + 1, obj[i]);
		put(pdf, line, (size_t)n);
	}
	long xref = (long)pdf->size;
	int n = snprintf(line, sizeof line, "xref\n0 6\n0000000000 65535 f \n");
	put(pdf, line, (size_t)n);
	for (int i = 0; i < 5; i++) {
		n = snprintf(line, sizeof line, "%010ld 00000 n \n", offsets[i]);
		put(pdf, line, (size_t)n);
	}
	n = snprintf(line, sizeof line, "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", xref);
	put(pdf, line, (size_t)n);
}

static sqlite3 *open_db(const char *dir, const char *name)
{
	char path[1024];
	snprintf(path, sizeof path, "%s/%s", dir, name);
	sqlite3 *db;
	if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READONLY, NULL) != SQLITE_OK)
		die("can't open", path);
	return db;
}

static sqlite3_stmt *prepare(sqlite3 *db, const char *sql)
{
	sqlite3_stmt *st;
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK)
		die(sqlite3_errmsg(db), sql);
	return st;
}

/* The plate packages, one per state. */
static void plates(const char *dir)
{
	static const unsigned char navy[3] = { 20, 40, 110 };
	sqlite3 *db = open_db(dir, "dtpp.db");
	sqlite3_stmt *st = prepare(db, "SELECT cycle_num FROM cycle_data LIMIT 1");
	if (sqlite3_step(st) != SQLITE_ROW)
		die("no cycle in", "dtpp.db");
	char cycle[64];
	snprintf(cycle, sizeof cycle, "%s", (const char *)sqlite3_column_text(st, 0));
	sqlite3_finalize(st);

	sqlite3_stmt *states = prepare(db, "SELECT DISTINCT state_code FROM dtpp ORDER BY state_code");
	while (sqlite3_step(states) == SQLITE_ROW) {
		char state[16];
		snprintf(state, sizeof state, "%s", (const char *)sqlite3_column_text(states, 0));
		st = prepare(db, "SELECT _id, pdf_name, chart_code, chart_name FROM dtpp WHERE state_code = ? ORDER BY _id");
		sqlite3_bind_text(st, 1, state, -1, SQLITE_TRANSIENT);
		buf entries = { 0 };
		uint32_t count = 0;
		while (sqlite3_step(st) == SQLITE_ROW) {
			int id = sqlite3_column_int(st, 0);
			char name[256];
			snprintf(name, sizeof name, "%s", (const char *)sqlite3_column_text(st, 1));
			const char *code = (const char *)sqlite3_column_text(st, 2);
			buf file = { 0 };
			if (!strcmp(code, "AHS") || !strcmp(code, "MIN") || !strcmp(code, "HOT") || !strcmp(code, "LAH")) {
				pdf_of(&file, (const char *)sqlite3_column_text(st, 3));
			} else {
				char *ext = strstr(name, ".PDF");
				if (ext)
					memcpy(ext, ".png", 4);
				page_png(&file, 300, 400, (unsigned)id, navy);
			}
			package_add(&entries, &count, name, &file);
			free(file.data);
		}
		sqlite3_finalize(st);
		char path[1024];
		for (char *c = state; *c; c++)
			*c = (char)tolower((unsigned char)*c);
		snprintf(path, sizeof path, "%s/dtpp_%s.%s.tpp", dir, state, cycle);
		write_package(path, count, &entries);
		free(entries.data);
	}
	sqlite3_finalize(states);
	sqlite3_close(db);
}

/* The directory package. */
static void directory(const char *dir)
{
	static const unsigned char green[3] = { 10, 90, 40 };
	sqlite3 *db = open_db(dir, "dcs.db");
	sqlite3_stmt *st = prepare(db, "SELECT effective_date FROM cycle_data LIMIT 1");
	if (sqlite3_step(st) != SQLITE_ROW)
		die("no cycle in", "dcs.db");
	int y, m, d;
	if (sscanf((const char *)sqlite3_column_text(st, 0), "%d-%d-%d", &y, &m, &d) != 3)
		die("bad effective_date in", "dcs.db");
	sqlite3_finalize(st);

	st = prepare(db, "SELECT _id, file_name FROM dcs ORDER BY _id");
	buf entries = { 0 };
	uint32_t count = 0;
	while (sqlite3_step(st) == SQLITE_ROW) {
		char name[256];
		snprintf(name, sizeof name, "%s", (const char *)sqlite3_column_text(st, 1));
		for (char *c = name; *c; c++)
			*c = (char)toupper((unsigned char)*c);
		char *ext = strstr(name, ".PNG");
		if (ext)
			memcpy(ext, ".png", 4);
		buf file = { 0 };
		page_png(&file, 300, 400, (unsigned)sqlite3_column_int(st, 0) * 2, green);
		package_add(&entries, &count, name, &file);
		free(file.data);
	}
	sqlite3_finalize(st);
	sqlite3_close(db);
	char path[1024];
	snprintf(path, sizeof path, "%s/afd_nw.%04d%02d%02d.dcs", dir, y, m, d);
	write_package(path, count, &entries);
	free(entries.data);
}

/* ---------------------------------------------------------------------------------------------
 * Chart tiles and terrain
 * ------------------------------------------------------------------------------------------- */

static void chart(const char *dir)
{
	static const unsigned char paper[3] = { 236, 226, 198 }, ink[3] = { 140, 40, 120 };
	char path[1024];
	snprintf(path, sizeof path, "%s/seattle_sec.chart2", dir);
	remove(path);
	sqlite3 *db;
	if (sqlite3_open(path, &db) != SQLITE_OK)
		die("can't make", path);
	if (sqlite3_exec(db, "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, "
			"tile_data BLOB, tile_collar_data BLOB);"
			"CREATE TABLE bounds (zoom INTEGER, minX INTEGER, maxX INTEGER, minY INTEGER, maxY INTEGER, "
			"collared INTEGER);", NULL, NULL, NULL) != SQLITE_OK)
		die(sqlite3_errmsg(db), path);
	const int zoom = 10, minX = 163, maxX = 164, minY = 664, maxY = 665;
	sqlite3_stmt *st = prepare(db, "INSERT INTO bounds VALUES (?, ?, ?, ?, ?, 0)");
	sqlite3_bind_int(st, 1, zoom);
	sqlite3_bind_int(st, 2, minX);
	sqlite3_bind_int(st, 3, maxX);
	sqlite3_bind_int(st, 4, minY);
	sqlite3_bind_int(st, 5, maxY);
	sqlite3_step(st);
	sqlite3_finalize(st);
	st = prepare(db, "INSERT INTO tiles VALUES (?, ?, ?, ?, NULL)");
	unsigned char *pix = malloc(TILE * TILE);
	for (int x = minX; x <= maxX; x++)
		for (int y = minY; y <= maxY; y++) {
			/* a grid of 32 px and a diagonal, so neighbouring tiles differ */
			for (int r = 0; r < TILE; r++)
				for (int c = 0; c < TILE; c++)
					pix[r * TILE + c] = r % 32 == 0 || c % 32 == 0 || (r == c && (x + y) % 2 == 0)
							|| (r == TILE - 1 - c && (x + y) % 2 == 1);
			buf png = { 0 };
			png_of(&png, pix, TILE, TILE, paper, ink);
			sqlite3_bind_int(st, 1, zoom);
			sqlite3_bind_int(st, 2, x);
			sqlite3_bind_int(st, 3, y);
			sqlite3_bind_blob(st, 4, png.data, (int)png.size, SQLITE_TRANSIENT);
			if (sqlite3_step(st) != SQLITE_DONE)
				die(sqlite3_errmsg(db), path);
			sqlite3_reset(st);
			free(png.data);
		}
	free(pix);
	sqlite3_finalize(st);
	sqlite3_close(db);
}

static double height_at(double lat, double lon)
{
	const double peakLat = 46.853, peakLon = -121.760, peak = 4392;
	double dy = (lat - peakLat) * 111.2, dx = (lon - peakLon) * 111.2 * cos(peakLat * M_PI / 180);
	double cone = peak * (1 - sqrt(dx * dx + dy * dy) / 20);
	double land = lon < -122.4 ? 0 : 60 + (lon + 122.4) * 400;
	return cone > land ? cone : land;
}

static void terrain(const char *dir)
{
	const int zoom = 7, x = 20, ys[2] = { 82, 83 }; /* TMS rows of 47.8 N and 46.7 N */
	char path[1024];
	snprintf(path, sizeof path, "%s/terrain", dir);
	mkdir(dir, 0755);
	mkdir(path, 0755);
	snprintf(path, sizeof path, "%s/terrain/%d", dir, zoom);
	mkdir(path, 0755);
	snprintf(path, sizeof path, "%s/terrain/%d/%d", dir, zoom, x);
	mkdir(path, 0755);
	double n = 1 << zoom;
	for (int i = 0; i < 2; i++) {
		unsigned char *grid = malloc(TILE * TILE * 2);
		int xyzRow = (int)n - 1 - ys[i];
		for (int r = 0; r < TILE; r++) {
			double yPix = (xyzRow + (r + 0.5) / TILE) / n;
			double lat = atan(sinh(M_PI * (1 - 2 * yPix))) * 180 / M_PI;
			for (int c = 0; c < TILE; c++) {
				double lon = (x + (c + 0.5) / TILE) / n * 360 - 180;
				int16_t h = (int16_t)lround(height_at(lat, lon));
				grid[(r * TILE + c) * 2] = (unsigned char)(h & 0xFF);
				grid[(r * TILE + c) * 2 + 1] = (unsigned char)((h >> 8) & 0xFF);
			}
		}
		snprintf(path, sizeof path, "%s/terrain/%d/%d/%d.ter", dir, zoom, x, ys[i]);
		write_file(path, grid, TILE * TILE * 2);
		free(grid);
	}
}

int main(int argc, char **argv)
{
	if (argc != 3) {
		fprintf(stderr, "usage: sample_downloads <downloads folder> <terrain folder>\n");
		return 2;
	}
	plates(argv[1]);
	directory(argv[1]);
	chart(argv[1]);
	terrain(argv[2]);
	return 0;
}
