/*
 * Compares chart names after rewriting ".png" to ".PDF" in the left name only, while the right
 * name is compared exactly as given.
 */
package com.velterio.skynav.ui.dtpp;

import java.util.Comparator;

class ChartNameComparator implements Comparator<String>
{
	final DTPPAirportsActivity.AirportStatusTask adapter;
	
	ChartNameComparator(DTPPAirportsActivity.AirportStatusTask adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public int compare(String lhs, String rhs)
	{
		return lhs.replace(".png", ".PDF").compareTo(rhs);
	}
}
