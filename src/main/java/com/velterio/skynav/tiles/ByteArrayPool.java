/*
 * Supplies new 262144-byte arrays as items for the generic pool.
 */
package com.velterio.skynav.tiles;

import com.velterio.skynav.GenericPool;

final class ByteArrayPool extends GenericPool<byte[] >
{
	@Override
	protected byte[] onAllocatePoolItem()
	{
		return new byte[262144];
	}
}
