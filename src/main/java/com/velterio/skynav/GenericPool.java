/*
 * A thread-safe pool of reusable objects; subclasses supply onAllocatePoolItem for when the pool
 * is empty.
 */
package com.velterio.skynav;

import java.util.ArrayDeque;

/**
 * Keeps recycled items for reuse; a new one is allocated only when none is free.
 */
public abstract class GenericPool<T> {

	private final ArrayDeque<T> available = new ArrayDeque<T>();

	protected abstract T onAllocatePoolItem();

	public synchronized T obtainPoolItem() {
		// poll returns null when empty. push and poll both work at the head, so the last item
		// recycled is the first reused.
		T item = available.poll();
		return item != null ? item : onAllocatePoolItem();
	}

	public synchronized void recyclePoolItem(T item) {
		if (item != null) {
			available.push(item);
		}
	}
}
