/*
 * Build-time tool (not part of the native library): writes the EGM96.dat asset that EGM96.java
 * reads, from the EGM96 15' geoid grid that Debian's proj-data ships as egm96_15.gtx.
 *
 * egm96_15.gtx: a 40-byte big-endian header (doubles: south-west latitude, south-west longitude,
 * latitude step, longitude step; int32: rows, columns), then rows * columns big-endian float32
 * geoid heights in metres, rows from the south, columns eastward from the south-west longitude.
 *
 * EGM96.dat: 721 rows from 90N southward by 1440 columns eastward from 0E, 0.25 degrees apart,
 * big-endian int16 geoid heights in hundredths of a metre.
 *
 * Usage: egm96dat <egm96_15.gtx> <EGM96.dat>
 */
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ROWS 721
#define COLS 1440

static uint64_t be64(const unsigned char *p)
{
	uint64_t v = 0;
	for (int i = 0; i < 8; i++)
		v = (v << 8) | p[i];
	return v;
}

static double be_double(const unsigned char *p)
{
	uint64_t v = be64(p);
	double d;
	memcpy(&d, &v, sizeof d);
	return d;
}

static int32_t be_int(const unsigned char *p)
{
	return (int32_t)(((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3]);
}

static float be_float(const unsigned char *p)
{
	uint32_t v = (uint32_t)be_int(p);
	float f;
	memcpy(&f, &v, sizeof f);
	return f;
}

int main(int argc, char **argv)
{
	if (argc != 3) {
		fprintf(stderr, "usage: %s egm96_15.gtx EGM96.dat\n", argv[0]);
		return 2;
	}
	FILE *in = fopen(argv[1], "rb");
	if (in == NULL) {
		perror(argv[1]);
		return 1;
	}
	unsigned char header[40];
	if (fread(header, 1, sizeof header, in) != sizeof header) {
		fprintf(stderr, "%s: short header\n", argv[1]);
		return 1;
	}
	double south = be_double(header), west = be_double(header + 8);
	double dlat = be_double(header + 16), dlon = be_double(header + 24);
	int rows = be_int(header + 32), cols = be_int(header + 36);
	if (rows != ROWS || cols != COLS || dlat != 0.25 || dlon != 0.25 || south != -90.0) {
		fprintf(stderr, "%s: not the EGM96 15' grid (%d x %d from %g,%g step %g,%g)\n",
				argv[1], rows, cols, south, west, dlat, dlon);
		return 1;
	}
	size_t n = (size_t)rows * cols * 4;
	unsigned char *grid = malloc(n);
	if (fread(grid, 1, n, in) != n) {
		fprintf(stderr, "%s: short grid\n", argv[1]);
		return 1;
	}
	fclose(in);

	/* column of 0E in the source grid */
	int shift = (int)lround(-west / dlon);
	unsigned char *out = malloc((size_t)ROWS * COLS * 2);
	for (int r = 0; r < ROWS; r++) {
		int srcRow = ROWS - 1 - r;
		for (int c = 0; c < COLS; c++) {
			int srcCol = ((c + shift) % COLS + COLS) % COLS;
			float metres = be_float(grid + ((size_t)srcRow * COLS + srcCol) * 4);
			long v = lround(metres * 100.0);
			if (v > 32767) v = 32767;
			if (v < -32768) v = -32768;
			uint16_t u = (uint16_t)(int16_t)v;
			out[((size_t)r * COLS + c) * 2] = (unsigned char)(u >> 8);
			out[((size_t)r * COLS + c) * 2 + 1] = (unsigned char)(u & 0xFF);
		}
	}
	FILE *f = fopen(argv[2], "wb");
	if (f == NULL || fwrite(out, 1, (size_t)ROWS * COLS * 2, f) != (size_t)ROWS * COLS * 2 || fclose(f) != 0) {
		perror(argv[2]);
		return 1;
	}
	free(out);
	free(grid);
	return 0;
}
