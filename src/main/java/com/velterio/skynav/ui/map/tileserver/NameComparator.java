/*
 * Orders tile databases by path using case-sensitive String comparison.
 */
package com.velterio.skynav.ui.map.tileserver;

import java.util.Comparator;

final class NameComparator implements Comparator<TileDatabase>
{
	@Override
	public int compare(TileDatabase first, TileDatabase second)
	{
		return first.path.compareTo(second.path);
	}
}
