/*
 * Runs a chart load: it reads the chart's metadata from its file and publishes the result into the
 * given factory. The file is looked up under the external storage Naviator/Charts folder or under
 * the app data directory, depending on the external flag.
 */
package com.velterio.skynav.tiles;

import android.os.Environment;

import com.velterio.skynav.Application;

import java.io.File;

class ChartLoader implements Runnable
{
	final ChartBitmapFactory factory;
	final boolean external;
	final String chartName;
	
	ChartLoader( ChartBitmapFactory factory, boolean external, String chartName )
	{
		this.factory = factory;
		this.external = external;
		this.chartName = chartName;
	}
	
	@Override
	public void run()
	{						
		ChartMetadata metadata = new ChartMetadata();
		File file = external ? new File( Environment.getExternalStorageDirectory(), "/Naviator/Charts/" + chartName ) : new File( Application.getInstance().dataDir, "/" + chartName );
		
		metadata.chartName = chartName;
		factory.readMetadata( file, metadata );
		
		factory.chartFileName = chartName;
		factory.useExternalStorage = external;
		factory.metadata = metadata;
		// The ready flag is assigned only after the name, storage flag and metadata have been set.
		factory.ready = true;
	}
}
