/*
 * Accepts only names ending in ".chart" and ignores the directory; the match is case-sensitive.
 */
package com.velterio.skynav.tiles;

import java.io.File;
import java.io.FilenameFilter;

final class ChartFileFilter implements FilenameFilter
{
	@Override
	public boolean accept( File dir, String filename )
	{
		return filename.endsWith( ".chart" );
	}
}
