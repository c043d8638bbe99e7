/*
 * Sorts state chart file names with ".png" mapped to ".PDF" on both sides, so an image and its PDF
 * compare by the same base name.
 */
package com.velterio.skynav.ui.dtpp;

import java.util.Comparator;

class StateFileNameComparator implements Comparator<String>
{
	final LoadStateChartsRunnable loader;
	
	StateFileNameComparator(LoadStateChartsRunnable loader)
	{
		this.loader = loader;
	}
	
	@Override
	public int compare(String lhs, String rhs)
	{
		return lhs.replace(".png", ".PDF").compareTo(rhs.replace(".png", ".PDF"));
	}
}
