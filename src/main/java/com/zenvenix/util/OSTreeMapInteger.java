package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

public class OSTreeMapInteger
	extends OSTreeMap
{
	/**
	 * Changing this value makes previously serialized instances of this class fail to deserialize.
	 */
	static final long serialVersionUID = -8955404075650477238L;

    /**
     * Registration runs once, when the class is initialized.
     */
    private static final ClassInfo OSCI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapInteger"));

	/*
	 * Create a B+-Tree Map indexed by Integers
	 * @param ci ClassInfo record for dynamic class loading
	 */
	public OSTreeMapInteger(ClassInfo ci)
	{
		// The 4 matches the four-byte width of an int.
		super(ci,4);
	}
	
	/*
	 * Create a B+-Tree Map with non-unique indices
	 * @param placement Placement record for database location
	 */
	public OSTreeMapInteger(Placement placement)
	{
		// Duplicate keys are allowed by default; use the two-argument constructor for a unique
		// map.
		super(placement,4,true,false);
	}
	
	/*
	 * Create a B+-Tree Map indexed by Integers
	 * @param placement Placement record for database location
	 * @param unique Unique (non-duplicate keys) if true, allow duplicate keys if false.
	 */
	public OSTreeMapInteger(Placement placement, boolean unique)
	{
		super(placement,4,true,unique);
	}

	/*
	 * Check whether the map contains key
	 * @param key key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(int key)
	{
		// A null buffer is passed, so each call builds a fresh key array.
		return super._containsKey(MapKeys.intToByteArray(key,null));
	}

	/*
	 * Check whether the map contains key
	 * @param i key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(Integer i)
	{
		// A null key throws NullPointerException on unboxing.
		return containsKey(i.intValue());
	}

	/*
	 * Get the value referenced by key
	 * @param key key of the pair
	 * @return value of the pair
	 */
	public Object get(int key)
	{
		return super._get(MapKeys.intToByteArray(key,null));
	}

	/*
	 * Get the value referenced by key
	 * @param i key of the pair
	 * @return value of the pair
	 */
	public Object get(Integer i)
	{
		return get(i.intValue());
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param key key of the pair
	 * @param value value of the pair
	 */
	public Object put(int key, Object value)
	{
		return super._put(MapKeys.intToByteArray(key,null),value);
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param i key of the pair
	 * @param value value of the pair
	 */
	public Object put(Integer i, Object value)
	{
		return put(i.intValue(),value);
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param key key of the pair
	 */
	public Object remove(int key)
	{
		return super._remove(MapKeys.intToByteArray(key,null));
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param i key of the pair
	 */
	public Object remove(Integer i)
	{
		return remove(i.intValue());
	}
	
	/*
	 * Convert a key Integer object to its corresponding byte array format.
	 */
	@Override
	public byte[] keyToByteArray(Object key, byte[] keyBuffer)
	{
		// Throws ClassCastException if key is not an Integer, and NullPointerException if it is
		// null.
		return MapKeys.intToByteArray((Integer) key, keyBuffer);
	}
	
	/*
	 * Convert a key byte array to its corresponding Integer object.
	 */
	@Override
	public Object byteArrayToKey(byte[] b)
	{
		// A new Integer is returned on every call, so compare keys with equals rather than ==.
		return new Integer(MapKeys.byteArrayToInt(b));
	}
	
}
