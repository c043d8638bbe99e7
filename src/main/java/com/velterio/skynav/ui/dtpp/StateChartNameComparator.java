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
		// Only the left side has ".png" mapped to ".PDF"; the right side is compared as given.
		return lhs.replace(".png", ".PDF").compareTo(rhs);
	}
}
