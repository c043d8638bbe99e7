/*
 * Stand-in for the app's native library libnaviator.so, the one that
 * spatialite/SpatialDatabase, spatialite/SpatialCursor and tiles/TerrainTileServer load with
 * System.loadLibrary("naviator"). That library is not in the tree; this file implements every
 * native method those three classes declare, under their exact JNI names and signatures.
 *
 * Databases: every call is handed on to the system's SQLite (Debian's libsqlite3), and the
 * SpatiaLite extension (Debian's libsqlite3-mod-spatialite, "mod_spatialite") is loaded on each
 * open, so X(), Y(), AsBinary(), GeomFromText(), BuildMBR(), MBRIntersects() and the idx_* R-tree
 * tables work. Handles are the sqlite3 and sqlite3_stmt pointers, 0 meaning failure.
 * sqlite3_open_encrypted opens the file as it is: the app passes empty keys and no decryption is
 * written. sqlite3_exec returns the error text, or null on success.
 *
 * Terrain: a grid format of this stand-in's own.
 *   <directory>terrain/<zoom>/<x>/<y>.ter, where directory is the folder TerrainTileServer passes
 *   (dataDir with a trailing '/'), and zoom, x and y number the 256 x 256 pixel Web Mercator tiles
 *   the way TileUtility does: x from the west edge (180 W), y from the south edge (TMS rows).
 *   A file holds exactly 256 * 256 signed 16-bit little-endian heights in metres (131072 bytes,
 *   no header), row-major; row 0 lies on the tile's north edge and column 0 on its west edge, so
 *   sample (col, row) is the height at tile pixel (col, row) counted from the north-west corner,
 *   the pixel grid of TileUtility.metersToTilePixels. -32768 marks a sample without data.
 *   A point is looked up in the deepest zoom (16 down to 0) that has a file for it; a tile
 *   without its own file is drawn from the nearest ancestor that has one.
 * getElevation(directory, latitude, longitude) takes degrees (as all its callers pass them) and
 * returns metres, bilinearly interpolated, or -32768 where there is no data. applyHillshade
 * shades land (height > 0) by the grid's slopes (twice exaggerated), lit from the north-west,
 * over a tint by height, and leaves water and missing data untouched; it returns false when no
 * level has data for the tile. applyTerrainWarning colours terrain at or above altitude - 30 m
 * red and terrain within 300 m below the altitude yellow, the rest transparent (altitude in
 * metres, as the map passes it). Bitmaps are read and written through their Java methods
 * (getWidth, getHeight, getPixels, setPixels), so this works on Robolectric's Bitmap as well.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sqlite3.h>

#define TILE 256
#define NO_DATA (-32768)

/* ---------------------------------------------------------------------------------------------
 * Strings
 * ------------------------------------------------------------------------------------------- */

/* Java string to standard UTF-8 (JNI's own UTF form differs for NUL and non-BMP characters).
 * The result is malloc'ed; NULL for a null string. */
static char *utf8_of(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	jsize n = (*env)->GetStringLength(env, s);
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	char *out = malloc((size_t)n * 3 + 1);
	size_t o = 0;
	for (jsize i = 0; i < n; i++) {
		uint32_t cp = c[i];
		if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF) {
			cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
			i++;
		}
		if (cp < 0x80) {
			out[o++] = (char)cp;
		} else if (cp < 0x800) {
			out[o++] = (char)(0xC0 | (cp >> 6));
			out[o++] = (char)(0x80 | (cp & 0x3F));
		} else if (cp < 0x10000) {
			out[o++] = (char)(0xE0 | (cp >> 12));
			out[o++] = (char)(0x80 | ((cp >> 6) & 0x3F));
			out[o++] = (char)(0x80 | (cp & 0x3F));
		} else {
			out[o++] = (char)(0xF0 | (cp >> 18));
			out[o++] = (char)(0x80 | ((cp >> 12) & 0x3F));
			out[o++] = (char)(0x80 | ((cp >> 6) & 0x3F));
			out[o++] = (char)(0x80 | (cp & 0x3F));
		}
	}
	out[o] = 0;
	(*env)->ReleaseStringChars(env, s, c);
	return out;
}

/* UTF-8 text of the given byte length (-1: NUL-terminated) to a Java string; NULL stays null.
 * Malformed bytes become U+FFFD. */
static jstring string_of(JNIEnv *env, const char *text, int bytes)
{
	if (text == NULL)
		return NULL;
	const unsigned char *u = (const unsigned char *)text;
	size_t n = bytes < 0 ? strlen(text) : (size_t)bytes;
	jchar *out = malloc((n + 1) * sizeof(jchar));
	size_t o = 0;
	for (size_t i = 0; i < n; ) {
		uint32_t cp;
		int extra;
		if (u[i] < 0x80) { cp = u[i]; extra = 0; }
		else if ((u[i] & 0xE0) == 0xC0) { cp = u[i] & 0x1F; extra = 1; }
		else if ((u[i] & 0xF0) == 0xE0) { cp = u[i] & 0x0F; extra = 2; }
		else if ((u[i] & 0xF8) == 0xF0) { cp = u[i] & 0x07; extra = 3; }
		else { cp = 0xFFFD; extra = 0; }
		i++;
		for (int k = 0; k < extra; k++, i++) {
			if (i >= n || (u[i] & 0xC0) != 0x80) { cp = 0xFFFD; break; }
			cp = (cp << 6) | (u[i] & 0x3F);
		}
		if (cp >= 0x10000) {
			cp -= 0x10000;
			out[o++] = (jchar)(0xD800 + (cp >> 10));
			out[o++] = (jchar)(0xDC00 + (cp & 0x3FF));
		} else {
			out[o++] = (jchar)cp;
		}
	}
	jstring s = (*env)->NewString(env, out, (jsize)o);
	free(out);
	return s;
}

/* ---------------------------------------------------------------------------------------------
 * SpatialDatabase
 * ------------------------------------------------------------------------------------------- */

static jlong open_db(JNIEnv *env, jstring file, int flags)
{
	char *path = utf8_of(env, file);
	sqlite3 *db = NULL;
	if (path == NULL)
		return 0;
	int rc = sqlite3_open_v2(path, &db, flags, NULL);
	if (rc != SQLITE_OK) {
		fprintf(stderr, "native stand-in: cannot open %s: %s\n", path, db ? sqlite3_errmsg(db) : sqlite3_errstr(rc));
		sqlite3_close(db);
		free(path);
		return 0;
	}
	sqlite3_busy_timeout(db, 5000);
	sqlite3_db_config(db, SQLITE_DBCONFIG_ENABLE_LOAD_EXTENSION, 1, NULL);
	char *err = NULL;
	if (sqlite3_load_extension(db, "mod_spatialite", NULL, &err) != SQLITE_OK) {
		fprintf(stderr, "native stand-in: cannot load mod_spatialite for %s: %s\n", path, err ? err : "");
		sqlite3_free(err);
	}
	free(path);
	return (jlong)(intptr_t)db;
}

JNIEXPORT jlong JNICALL Java_com_velterio_skynav_spatialite_SpatialDatabase_sqlite3_1open(
		JNIEnv *env, jobject self, jstring dbFile)
{
	return open_db(env, dbFile, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE);
}

JNIEXPORT jlong JNICALL Java_com_velterio_skynav_spatialite_SpatialDatabase_sqlite3_1open_1read_1only(
		JNIEnv *env, jobject self, jstring dbFile)
{
	return open_db(env, dbFile, SQLITE_OPEN_READONLY);
}

JNIEXPORT jlong JNICALL Java_com_velterio_skynav_spatialite_SpatialDatabase_sqlite3_1open_1encrypted(
		JNIEnv *env, jobject self, jstring inFile, jstring keyType, jstring keyName, jstring keyValue,
		jstring cipherAlgorithm)
{
	return open_db(env, inFile, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE);
}

JNIEXPORT void JNICALL Java_com_velterio_skynav_spatialite_SpatialDatabase_sqlite3_1close(
		JNIEnv *env, jobject self, jlong handle)
{
	sqlite3_close_v2((sqlite3 *)(intptr_t)handle);
}

JNIEXPORT jstring JNICALL Java_com_velterio_skynav_spatialite_SpatialDatabase_sqlite3_1exec(
		JNIEnv *env, jobject self, jlong handle, jstring stmt)
{
	sqlite3 *db = (sqlite3 *)(intptr_t)handle;
	if (db == NULL)
		return (*env)->NewStringUTF(env, "database not open");
	char *sql = utf8_of(env, stmt);
	char *err = NULL;
	jstring result = NULL;
	if (sql != NULL && sqlite3_exec(db, sql, NULL, NULL, &err) != SQLITE_OK)
		result = string_of(env, err ? err : sqlite3_errmsg(db), -1);
	sqlite3_free(err);
	free(sql);
	return result;
}

/* ---------------------------------------------------------------------------------------------
 * SpatialCursor
 * ------------------------------------------------------------------------------------------- */

#define STMT(h) ((sqlite3_stmt *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1prepare(
		JNIEnv *env, jobject self, jlong handle, jstring sql)
{
	sqlite3 *db = (sqlite3 *)(intptr_t)handle;
	if (db == NULL)
		return 0;
	char *text = utf8_of(env, sql);
	sqlite3_stmt *stmt = NULL;
	if (text == NULL)
		return 0;
	if (sqlite3_prepare_v2(db, text, -1, &stmt, NULL) != SQLITE_OK) {
		fprintf(stderr, "native stand-in: %s in: %s\n", sqlite3_errmsg(db), text);
		stmt = NULL;
	}
	free(text);
	return (jlong)(intptr_t)stmt;
}

JNIEXPORT jint JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1step(
		JNIEnv *env, jobject self, jlong statement)
{
	return sqlite3_step(STMT(statement));
}

JNIEXPORT jint JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1reset(
		JNIEnv *env, jobject self, jlong statement)
{
	return sqlite3_reset(STMT(statement));
}

JNIEXPORT void JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1finalize(
		JNIEnv *env, jobject self, jlong statement)
{
	sqlite3_finalize(STMT(statement));
}

JNIEXPORT jint JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1column_1count(
		JNIEnv *env, jobject self, jlong statement)
{
	return sqlite3_column_count(STMT(statement));
}

JNIEXPORT jstring JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1column_1name(
		JNIEnv *env, jobject self, jlong statement, jint col)
{
	return string_of(env, sqlite3_column_name(STMT(statement), col), -1);
}

JNIEXPORT jstring JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1column_1text(
		JNIEnv *env, jobject self, jlong statement, jint col)
{
	const char *text = (const char *)sqlite3_column_text(STMT(statement), col);
	return string_of(env, text, sqlite3_column_bytes(STMT(statement), col));
}

JNIEXPORT jbyteArray JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1column_1blob(
		JNIEnv *env, jobject self, jlong statement, jint col)
{
	const void *data = sqlite3_column_blob(STMT(statement), col);
	int n = sqlite3_column_bytes(STMT(statement), col);
	if (data == NULL && sqlite3_column_type(STMT(statement), col) == SQLITE_NULL)
		return NULL;
	jbyteArray array = (*env)->NewByteArray(env, n);
	if (array != NULL && n > 0)
		(*env)->SetByteArrayRegion(env, array, 0, n, (const jbyte *)data);
	return array;
}

JNIEXPORT jdouble JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1column_1double(
		JNIEnv *env, jobject self, jlong statement, jint col)
{
	return sqlite3_column_double(STMT(statement), col);
}

JNIEXPORT jint JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1column_1int(
		JNIEnv *env, jobject self, jlong statement, jint col)
{
	return sqlite3_column_int(STMT(statement), col);
}

JNIEXPORT jlong JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1column_1int64(
		JNIEnv *env, jobject self, jlong statement, jint col)
{
	return sqlite3_column_int64(STMT(statement), col);
}

JNIEXPORT jboolean JNICALL Java_com_velterio_skynav_spatialite_SpatialCursor_sqlite3_1is_1null(
		JNIEnv *env, jobject self, jlong statement, jint col)
{
	return sqlite3_column_type(STMT(statement), col) == SQLITE_NULL ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------------------------------------
 * Terrain grid files
 * ------------------------------------------------------------------------------------------- */

#define MAX_ZOOM 16

/* Path of a tile file; returns an open file or NULL. */
static FILE *open_tile(const char *dir, int zoom, int x, int y)
{
	char path[4096];
	if (zoom < 0 || x < 0 || y < 0 || x >= (1 << zoom) || y >= (1 << zoom))
		return NULL;
	snprintf(path, sizeof path, "%sterrain/%d/%d/%d.ter", dir, zoom, x, y);
	return fopen(path, "rb");
}

static int16_t read_le16(const unsigned char *p)
{
	return (int16_t)(p[0] | (p[1] << 8));
}

/* Reads a whole tile into heights[256 * 256]; 0 when the file is missing or short. */
static int load_tile(const char *dir, int zoom, int x, int y, int16_t *heights)
{
	FILE *f = open_tile(dir, zoom, x, y);
	if (f == NULL)
		return 0;
	unsigned char *raw = malloc(TILE * TILE * 2);
	size_t n = fread(raw, 1, TILE * TILE * 2, f);
	fclose(f);
	if (n == TILE * TILE * 2) {
		for (int i = 0; i < TILE * TILE; i++)
			heights[i] = read_le16(raw + 2 * i);
	}
	free(raw);
	return n == TILE * TILE * 2;
}

/* One sample of an open tile file. */
static int sample_at(FILE *f, int col, int row)
{
	unsigned char b[2];
	if (fseek(f, ((long)row * TILE + col) * 2, SEEK_SET) != 0 || fread(b, 1, 2, f) != 2)
		return NO_DATA;
	return read_le16(b);
}

/* Bilinear blend of four samples; NO_DATA when any of them has none. */
static float blend(int p1, int p2, int p3, int p4, float tx, float ty)
{
	if (p1 == NO_DATA || p2 == NO_DATA || p3 == NO_DATA || p4 == NO_DATA)
		return NO_DATA;
	float top = (1 - tx) * p1 + tx * p2;
	float bottom = (1 - tx) * p3 + tx * p4;
	return (1 - ty) * top + ty * bottom;
}

/* World pixel position at a zoom: x from the west edge, y from the north edge. */
static void world_pixel(double lat, double lon, int zoom, double *px, double *py)
{
	double size = (double)TILE * (1 << zoom);
	double s = sin(lat * M_PI / 180.0);
	if (s > 0.9999) s = 0.9999;
	if (s < -0.9999) s = -0.9999;
	*px = (lon + 180.0) / 360.0 * size;
	*py = (0.5 - log((1 + s) / (1 - s)) / (4 * M_PI)) * size;
}

static float elevation_at(const char *dir, double lat, double lon)
{
	for (int zoom = MAX_ZOOM; zoom >= 0; zoom--) {
		double px, py;
		world_pixel(lat, lon, zoom, &px, &py);
		int tx = (int)floor(px / TILE);
		int tyTop = (int)floor(py / TILE);
		int ty = (1 << zoom) - 1 - tyTop;
		FILE *f = open_tile(dir, zoom, tx, ty);
		if (f == NULL)
			continue;
		double lx = px - (double)tx * TILE;
		double ly = py - (double)tyTop * TILE;
		int x1 = (int)lx, y1 = (int)ly;
		float fx = (float)(lx - x1), fy = (float)(ly - y1);
		if (x1 > TILE - 1) x1 = TILE - 1;
		if (y1 > TILE - 1) y1 = TILE - 1;
		int x2 = x1 + 1 > TILE - 1 ? TILE - 1 : x1 + 1;
		int y2 = y1 + 1 > TILE - 1 ? TILE - 1 : y1 + 1;
		float h = blend(sample_at(f, x1, y1), sample_at(f, x2, y1), sample_at(f, x1, y2), sample_at(f, x2, y2), fx, fy);
		fclose(f);
		return h;
	}
	return NO_DATA;
}

/*
 * Heights of one tile on a (TILE + 2) square grid with a one-sample border (for slopes), taken
 * from the tile's own file or, failing that, resampled from the nearest ancestor that has one.
 * Returns 0 when no level has data.
 */
static int tile_grid(const char *dir, int zoom, int x, int y, float *grid)
{
	int16_t *src = malloc(sizeof(int16_t) * TILE * TILE);
	int found = 0;
	int z = zoom, ax = x, ay = y;
	for (; z >= 0; z--, ax >>= 1, ay >>= 1) {
		if (load_tile(dir, z, ax, ay, src)) {
			found = 1;
			break;
		}
	}
	if (!found) {
		free(src);
		return 0;
	}
	int shift = zoom - z;
	double scale = 1.0 / (1 << shift);
	/* top-left of this tile inside the ancestor, in ancestor pixels (rows from the north) */
	int tyTop = (1 << zoom) - 1 - y;
	int ayTop = (1 << z) - 1 - ay;
	double ox = ((double)x * TILE) * scale - (double)ax * TILE;
	double oy = ((double)tyTop * TILE) * scale - (double)ayTop * TILE;
	for (int r = -1; r <= TILE; r++) {
		for (int c = -1; c <= TILE; c++) {
			double sx = ox + c * scale, sy = oy + r * scale;
			if (sx < 0) sx = 0;
			if (sy < 0) sy = 0;
			if (sx > TILE - 1) sx = TILE - 1;
			if (sy > TILE - 1) sy = TILE - 1;
			int x1 = (int)sx, y1 = (int)sy;
			int x2 = x1 + 1 > TILE - 1 ? TILE - 1 : x1 + 1;
			int y2 = y1 + 1 > TILE - 1 ? TILE - 1 : y1 + 1;
			grid[(r + 1) * (TILE + 2) + (c + 1)] = blend(src[y1 * TILE + x1], src[y1 * TILE + x2],
					src[y2 * TILE + x1], src[y2 * TILE + x2], (float)(sx - x1), (float)(sy - y1));
		}
	}
	free(src);
	return 1;
}

/* Writes argb[256 * 256] into the bitmap through Bitmap.setPixels. */
static void set_pixels(JNIEnv *env, jobject bitmap, const jint *argb)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	jint w = (*env)->CallIntMethod(env, bitmap, getWidth);
	jint h = (*env)->CallIntMethod(env, bitmap, getHeight);
	if (w > TILE) w = TILE;
	if (h > TILE) h = TILE;
	jintArray array = (*env)->NewIntArray(env, TILE * TILE);
	(*env)->SetIntArrayRegion(env, array, 0, TILE * TILE, argb);
	(*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, TILE, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, array);
	(*env)->DeleteLocalRef(env, cls);
}

/* Reads the bitmap's current pixels through Bitmap.getPixels. */
static void get_pixels(JNIEnv *env, jobject bitmap, jint *argb)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
	jint w = (*env)->CallIntMethod(env, bitmap, getWidth);
	jint h = (*env)->CallIntMethod(env, bitmap, getHeight);
	if (w > TILE) w = TILE;
	if (h > TILE) h = TILE;
	jintArray array = (*env)->NewIntArray(env, TILE * TILE);
	(*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, TILE, 0, 0, w, h);
	(*env)->GetIntArrayRegion(env, array, 0, TILE * TILE, argb);
	(*env)->DeleteLocalRef(env, array);
	(*env)->DeleteLocalRef(env, cls);
}

/* Ground metres per pixel of a tile at its centre latitude. */
static double metres_per_pixel(int zoom, int y)
{
	int tyTop = (1 << zoom) - 1 - y;
	double n = M_PI - 2.0 * M_PI * (tyTop + 0.5) / (1 << zoom);
	double lat = atan(sinh(n));
	return 2 * M_PI * 6378137.0 / ((double)TILE * (1 << zoom)) * cos(lat);
}

/* Colour by height in metres: greens low, tans and browns higher, white on the peaks. */
static void tint(float h, double *r, double *g, double *b)
{
	static const float stops[][4] = {
		{0, 112, 160, 96}, {300, 160, 184, 112}, {800, 208, 192, 136},
		{1500, 176, 136, 96}, {2500, 200, 190, 180}, {4000, 250, 250, 250}
	};
	int n = sizeof stops / sizeof stops[0];
	*r = stops[0][1]; *g = stops[0][2]; *b = stops[0][3];
	if (h >= stops[n - 1][0]) {
		*r = stops[n - 1][1]; *g = stops[n - 1][2]; *b = stops[n - 1][3];
		return;
	}
	for (int i = 1; i < n; i++) {
		if (h < stops[i][0]) {
			float t = (h - stops[i - 1][0]) / (stops[i][0] - stops[i - 1][0]);
			*r = stops[i - 1][1] + t * (stops[i][1] - stops[i - 1][1]);
			*g = stops[i - 1][2] + t * (stops[i][2] - stops[i - 1][2]);
			*b = stops[i - 1][3] + t * (stops[i][3] - stops[i - 1][3]);
			return;
		}
	}
}

JNIEXPORT void JNICALL Java_com_velterio_skynav_tiles_TerrainTileServer_nativeInit(JNIEnv *env, jclass cls)
{
	/* nothing to set up: every call opens the files it needs */
}

JNIEXPORT jfloat JNICALL Java_com_velterio_skynav_tiles_TerrainTileServer_getElevation(
		JNIEnv *env, jclass cls, jstring directory, jdouble lat, jdouble lon)
{
	char *dir = utf8_of(env, directory);
	if (dir == NULL)
		return NO_DATA;
	float h = elevation_at(dir, lat, lon);
	free(dir);
	return h;
}

JNIEXPORT jshortArray JNICALL Java_com_velterio_skynav_tiles_TerrainTileServer_getTileData(
		JNIEnv *env, jclass cls, jstring directory, jint zoom, jint x, jint y)
{
	char *dir = utf8_of(env, directory);
	if (dir == NULL)
		return NULL;
	int16_t *heights = malloc(sizeof(int16_t) * TILE * TILE);
	jshortArray result = NULL;
	if (load_tile(dir, zoom, x, y, heights)) {
		result = (*env)->NewShortArray(env, TILE * TILE);
		if (result != NULL)
			(*env)->SetShortArrayRegion(env, result, 0, TILE * TILE, heights);
	}
	free(heights);
	free(dir);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_velterio_skynav_tiles_TerrainTileServer_applyHillshade(
		JNIEnv *env, jobject self, jobject bitmap, jstring directory, jint x, jint y, jint zoom)
{
	if (bitmap == NULL)
		return JNI_FALSE;
	char *dir = utf8_of(env, directory);
	if (dir == NULL)
		return JNI_FALSE;
	const int W = TILE + 2;
	float *grid = malloc(sizeof(float) * W * W);
	jint *argb = malloc(sizeof(jint) * TILE * TILE);
	jboolean ok = JNI_FALSE;
	if (tile_grid(dir, zoom, x, y, grid)) {
		get_pixels(env, bitmap, argb);
		/* slopes are exaggerated twice so that the relief shows at the map's zooms */
		double step = metres_per_pixel(zoom, y);
		/* light from azimuth 315 degrees, 45 degrees above the horizon */
		double zenith = M_PI / 4, azimuth = 315.0 * M_PI / 180.0;
		for (int r = 0; r < TILE; r++) {
			for (int c = 0; c < TILE; c++) {
				float h = grid[(r + 1) * W + (c + 1)];
				if (h == NO_DATA || h <= 0)
					continue;
				float e = grid[(r + 1) * W + (c + 2)], w = grid[(r + 1) * W + c];
				float n = grid[r * W + (c + 1)], s = grid[(r + 2) * W + (c + 1)];
				if (e == NO_DATA) e = h;
				if (w == NO_DATA) w = h;
				if (n == NO_DATA) n = h;
				if (s == NO_DATA) s = h;
				double dzdx = (e - w) / step;	/* rising eastward */
				double dzdy = (n - s) / step;	/* rising northward */
				double slope = atan(sqrt(dzdx * dzdx + dzdy * dzdy));
				/* aspect: compass direction the slope faces (downhill) */
				double aspect = atan2(-dzdx, -dzdy);
				double shade = cos(zenith) * cos(slope) + sin(zenith) * sin(slope) * cos(azimuth - aspect);
				if (shade < 0) shade = 0;
				double red, green, blue;
				tint(h, &red, &green, &blue);
				/* flat ground keeps its tint; slopes facing the light brighten, others darken */
				double k = 0.4 + 0.6 * shade / cos(zenith);
				int R = (int)(red * k), G = (int)(green * k), B = (int)(blue * k);
				if (R > 255) R = 255;
				if (G > 255) G = 255;
				if (B > 255) B = 255;
				argb[r * TILE + c] = (jint)(0xFF000000u | (R << 16) | (G << 8) | B);
			}
		}
		set_pixels(env, bitmap, argb);
		ok = JNI_TRUE;
	}
	free(argb);
	free(grid);
	free(dir);
	return ok;
}

JNIEXPORT void JNICALL Java_com_velterio_skynav_tiles_TerrainTileServer_applyTerrainWarning(
		JNIEnv *env, jobject self, jobject bitmap, jstring directory, jint x, jint y, jint zoom, jshort altitude)
{
	if (bitmap == NULL)
		return;
	char *dir = utf8_of(env, directory);
	if (dir == NULL)
		return;
	const int W = TILE + 2;
	float *grid = malloc(sizeof(float) * W * W);
	jint *argb = calloc(TILE * TILE, sizeof(jint));
	if (tile_grid(dir, zoom, x, y, grid)) {
		for (int r = 0; r < TILE; r++) {
			for (int c = 0; c < TILE; c++) {
				float h = grid[(r + 1) * W + (c + 1)];
				if (h == NO_DATA)
					continue;
				if (h >= altitude - 30)
					argb[r * TILE + c] = (jint)0xB0FF0000u;	/* red: at or above the altitude */
				else if (h >= altitude - 300)
					argb[r * TILE + c] = (jint)0x90FFFF00u;	/* yellow: within 300 m below */
			}
		}
	}
	/* every pixel is written, so a reused bitmap keeps nothing of its last render */
	set_pixels(env, bitmap, argb);
	free(argb);
	free(grid);
	free(dir);
}
