package com.sollario.subscriptionsdk.sql;

import java.util.LinkedHashMap;

/**
 * A map that keeps insertion order and can also be read by position.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Walks the values in insertion order, so a read costs time linear in index. A negative index
	 * or one at or beyond size() throws.
	 */
	public V getByIndex(int index)
	{
		int i = 0;
		for (V value : values())
		{
			if (i++ == index)
			{
				return value;
			}
		}
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
	}
}
