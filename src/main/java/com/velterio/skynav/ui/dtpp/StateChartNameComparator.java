package com.velterio.skynav.ui.dtpp;

import java.util.Comparator;

class StateChartNameComparator implements Comparator<String>
{
	final DTPPStatesActivity.StateStatusTask adapter;
	
	StateChartNameComparator(DTPPStatesActivity.StateStatusTask adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public int compare(String lhs, String rhs)
	{
		// Both sides have ".png" mapped to ".PDF" before comparing.
		return lhs.replace(".png", ".PDF").compareTo(rhs.replace(".png", ".PDF"));
	}
}
