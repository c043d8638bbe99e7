/*
 * Keeps objects in access order and evicts the least recently used one on put. The evicted object
 * goes to onEntryRemoved, which subclasses override to release resources, and clear reports every
 * entry the same way.
 */
package com.velterio.skynav.tiles;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectCache extends LinkedHashMap<CacheKey, Object> {

	private static final long	serialVersionUID	= 4315086275010210856L;
	private int capacity = 64;

	public ObjectCache() {
		super(65, 1.0f, true);
	}

	public ObjectCache(int capacity) {
		super(capacity + 1, 1.0f, true);
		this.capacity = capacity;
	}

	@Override
	public void clear() {
		for (Map.Entry<CacheKey, Object> eldest : this.entrySet()) {
			onEntryRemoved(eldest.getValue());
		}
		super.clear();
	}

	protected void onEntryRemoved(Object value) {
		//by overriding this, the users can release their Object resources
	}

	@Override
	public Object put(CacheKey key, Object value) {
		// Evicting at capacity - 1 keeps the map below capacity: with 64, a put at 63 entries
		// drops the eldest first.
		if (size() >= this.capacity - 1) {
			Map.Entry<CacheKey, Object> eldest = entrySet().iterator().next();
			Object obj = eldest.getValue();
			this.remove(eldest.getKey());
			onEntryRemoved(obj);
		}

		return super.put(key, value);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<CacheKey, Object> eldest) {
		return size() >= this.capacity;
	}
}
