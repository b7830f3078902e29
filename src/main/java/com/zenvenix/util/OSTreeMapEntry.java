/*
 * Read-only key/value pair built by OSTreeMapIterator for entry enumeration; setValue always
 * throws, so changes must go through the map.
 */
package com.zenvenix.util;

import java.util.Map;

class OSTreeMapEntry
	implements Map.Entry
{
	private Object theKey;
	private Object theValue;

	OSTreeMapEntry(Object theKey, Object theValue)
	{
		this.theKey = theKey;
		this.theValue = theValue;
	}

	public Object getKey()
	{
		return theKey;
	}

	public Object getValue()
	{
		return theValue;
	}

	public Object setValue(Object value)
	{
		throw new UnsupportedOperationException("Map.Entry.setValue");
	}

	public boolean equals(Object object)
	{
        if (object instanceof Map.Entry)
		{
			Map.Entry thatEntry = (Map.Entry) object;
			// Null-safe match of key and value, so any Map.Entry type with equal contents compares
			// equal.
			return ((theKey == null ? thatEntry.getKey() == null
											   : theKey.equals(thatEntry.getKey()))
					&&
					(theValue == null ? thatEntry.getValue() == null
									   : theValue.equals(thatEntry.getValue())));
        }
		else
			return false;
	}

	public int hashCode()
	{
		// XOR of both hashes, with null counting as 0, stays consistent with equals.
		return (theKey == null ? 0 : theKey.hashCode()) ^
			   (theValue == null ? 0 : theValue.hashCode());
	}

}
