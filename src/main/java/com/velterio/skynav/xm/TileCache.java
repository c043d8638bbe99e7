/*
 * LRU map: get and put move an entry to the newest end, and a put that takes the size past
 * capacity removes the oldest entry. For example, with capacity 2, putting a and b, reading a,
 * then putting c drops b.
 */
package com.velterio.skynav.xm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered LinkedHashMap used as an LRU cache: adding past capacity drops the entry used
 * least recently.
 */
public class TileCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int capacity;

	public TileCache(int capacity)
	{
		super(capacity + 1, 1f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		return size() > capacity;
	}
}
