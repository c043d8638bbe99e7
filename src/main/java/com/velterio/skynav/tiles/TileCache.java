/*
 * A bounded map of tile cache items kept in access order. It evicts the least recently used entry
 * on put and reports every evicted or cleared bitmap through an overridable hook.
 */
package com.velterio.skynav.tiles;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TileCache extends LinkedHashMap<CacheKey, CacheItem> {
	private static final long serialVersionUID = 4315086275010210856L;

	private int capacity;

	public TileCache() {
		// Access order true means each get or put moves the entry to the end, so iteration starts
		// at the least recently used entry.
		super(65, 1f, true);
		this.capacity = 64;
	}

	public TileCache(int cacheSize) {
		super(cacheSize + 1, 1f, true);
		this.capacity = cacheSize;
	}

	@Override
	public void clear() {
		Iterator<Map.Entry<CacheKey, CacheItem>> i = entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry<CacheKey, CacheItem> eldest = i.next();
			onBitmapRemoved(eldest.getValue().bitmap);
		}

		super.clear();
	}

	protected void onBitmapRemoved(Bitmap bitmap) {

	}

	@Override
	public CacheItem put(CacheKey key, CacheItem value) {
		// Example: with capacity 32 and 31 entries, the eldest entry is removed and reported, and
		// the new item brings the count back to 31, so the size stays below capacity.
		if (size() >= (capacity - 1)) {
			Map.Entry<CacheKey, CacheItem> eldest = entrySet().iterator().next();
			Bitmap bitmap = eldest.getValue().bitmap;
			remove(eldest.getKey());
			onBitmapRemoved(bitmap);
		}

		return super.put(key, value);
	}

	@Override
	public CacheItem remove(Object key) {
		return super.remove(key);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<CacheKey, CacheItem> eldest) {
		return size() >= capacity;
	}
	
	public void setCapacity(int size)
	{
		capacity = size;
	}
}
