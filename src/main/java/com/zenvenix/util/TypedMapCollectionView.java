/*
 * Gives a live Collection view of a TypedMap's keys, values or entries, chosen by viewWhat. Size,
 * membership and removal go straight to the map, and iteration goes through TypedMapIterator, so
 * changes show up in both directions. Adding is unsupported.
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

class TypedMapCollectionView implements Collection
{
	private TypedMap map;

	private int viewWhat;

	TypedMapCollectionView(TypedMap map, int viewWhat)
	{
		this.map = map;
		this.viewWhat = viewWhat;
	}

	public int size()
	{
		return map.size();
	}

	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	/**
	 * Methods synchronize on this view object, not on the map.
	 */
	public synchronized boolean contains(Object o)
	{

		switch (viewWhat) {
			case TypedMap.KEYS :
				return map.containsKey(o);
			case TypedMap.VALUES :
				return map.containsValue(o);
			case TypedMap.ENTRIES :
				if (o instanceof Map.Entry == false)
					return false;
				Map.Entry entry = (Map.Entry) o;
				// An entry matches when its key is present and its value equals the mapped value,
				// with null matching null.
				return map.containsKey(entry.getKey()) && (entry.getValue() == null ? map.get(entry.getKey()) == null : entry.getValue().equals(map.get(entry.getKey())));
			default :
				return false;
		}
	}

	public synchronized Iterator iterator()
	{
		return new TypedMapIterator(map, viewWhat);
	}

	public synchronized Object[] toArray()
	{
		Object[] value = new Object[size()];
		int i = 0;
		for (Iterator iter = iterator(); iter.hasNext();)
			value[i++] = iter.next();
		return value;
	}

	public Object[] toArray(Object[] a)
	{
		int size = size();
		if (a.length < size) 
		{
		    a = (Object[]) Array.
		    newInstance(a.getClass().getComponentType(), size);
		}
        Iterator it = iterator();
		for (int i = 0; i < size; i++) 
		{
			a[i] = it.next();
		}
		if (a.length > size) 
		{
		    a[size] = null;
		}
		return a;
	}

	public synchronized boolean remove(Object o)
	{
		Enumeration enumeration;
		Object key, currentValue;

		switch (viewWhat) {
			case TypedMap.KEYS :
				// The key counts as removed only when remove returns non-null, so removing a key
				// that maps to null reports false.
				return map.remove(o) != null;
			case TypedMap.VALUES :
				enumeration = map.keys();
				while (enumeration.hasMoreElements()) {
					key = enumeration.nextElement();
					currentValue = map.get(key);
					// Only the first key found with a matching value is removed, even when other
					// keys map to the same value.
					if ((currentValue == null && o == null) || (currentValue != null && currentValue.equals(o))) {
						map.remove(key);
						return true;
					}
				}
				return false;
			case TypedMap.ENTRIES :
				if (o instanceof Map.Entry == false)
					return false;
				Map.Entry entry = (Map.Entry) o;
				if (map.containsKey(entry.getKey()) && (entry.getValue() == null ? map.get(entry.getKey()) == null : entry.getValue().equals(map.get(entry.getKey())))) 
				{
					map.remove(((Map.Entry) o).getKey());
					return true;
				}
				else
					return false;
			default :
				return false;
		}
	}

	public boolean add(Object o)
	{
		throw new java.lang.UnsupportedOperationException(
			"Collection.add not supported by Map views");
	}

	public synchronized boolean containsAll(Collection c)
	{
		for (Iterator iter = c.iterator(); iter.hasNext();) 
		{
			if (!contains(iter.next())) {
				return false;
			}
		}
		return true;
	}

	public synchronized boolean removeAll(Collection c)
	{
		boolean value = false;

		for (Iterator iter = c.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			// In a values view, each element of c removes at most one mapping.
			value |= remove(obj);
		}
		return value;
	}

	public synchronized boolean retainAll(Collection c)
	{
		boolean changed = false;
		for (Iterator iter = iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (!c.contains(obj)) {
				changed = true;
				// Removal goes through the iterator, which deletes its current key from the map.
				iter.remove();
			}
		}
		return changed;

	}

	public boolean addAll(Collection c)
	{
		throw new java.lang.UnsupportedOperationException(
			"Collection.addAll not supported by Map views");
	}

	public void clear()
	{
		map.clear();
	}

	@Override
	public synchronized boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof Collection == false)
			return false;

		Collection c = (Collection) o;
		// Equality means equal size plus containsAll, so element order does not matter.
		return ((c.size() == map.size()) && containsAll(c));
	}

	@Override
	public synchronized int hashCode()
	{
		int result = 0;
		for (Iterator iter = iterator(); iter.hasNext();)
			result += iter.next().hashCode();
		return result;
	}
}
