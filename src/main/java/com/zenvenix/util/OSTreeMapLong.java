package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

public class OSTreeMapLong
	extends OSTreeMap
{
	/**
	 * Changing this value makes previously serialized instances of this class fail to deserialize.
	 */
	static final long serialVersionUID = -4301535970582038735L;

    /**
     * Registration runs once, when the class is initialized.
     */
    private static final ClassInfo OSCI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapLong"));

	/*
	 * Create a B+-Tree Map indexed by Longs
	 * @param ci ClassInfo record for dynamic class loading
	 */
	public OSTreeMapLong(ClassInfo ci)
	{
		// The 8 matches the eight-byte width of a long.
		super(ci,8);
	}
	
	/*
	 * Create a B+-Tree Map with non-unique indices
	 * @param placement Placement record for database location
	 */
	public OSTreeMapLong(Placement placement)
	{
		// Duplicate keys are allowed by default; use the two-argument constructor for a unique
		// map.
		super(placement,8,true,false);
	}
	
	/*
	 * Create a B+-Tree Map indexed by Longs
	 * @param placement Placement record for database location
	 * @param unique Unique (non-duplicate keys) if true, allow duplicate keys if false.
	 */
	public OSTreeMapLong(Placement placement, boolean unique)
	{
		super(placement,8,true,unique);
	}

	/*
	 * Check whether the map contains key
	 * @param key key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(long key)
	{
		// A null buffer is passed, so each call builds a fresh key array.
		return super._containsKey(MapKeys.longToByteArray(key,null));
	}

	/*
	 * Check whether the map contains key
	 * @param key key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(Long key)
	{
		// A null key throws NullPointerException on unboxing.
		return containsKey(key.longValue());
	}

	/*
	 * Get the value referenced by key
	 * @param key key of the pair
	 * @return value of the pair
	 */
	public Object get(long key)
	{
		return super._get(MapKeys.longToByteArray(key,null));
	}

	/*
	 * Get the value referenced by key
	 * @param key key of the pair
	 * @return value of the pair
	 */
	public Object get(Long key)
	{
		return get(key.longValue());
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param key key of the pair
	 * @param value value of the pair
	 */
	public Object put(long key, Object value)
	{
		return super._put(MapKeys.longToByteArray(key,null),value);
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param key key of the pair
	 * @param value value of the pair
	 */
	public Object put(Long key, Object value)
	{
		return put(key.longValue(),value);
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param key key of the pair
	 */
	public Object remove(long key)
	{
		return super._remove(MapKeys.longToByteArray(key,null));
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param key key of the pair
	 */
	public Object remove(Long key)
	{
		return remove(key.longValue());
	}
	
	/*
	 * Convert a key Long object to its corresponding byte array format.
	 */
	@Override
	public byte[] keyToByteArray(Object key, byte[] keyBuffer)
	{
		// Throws ClassCastException if key is not a Long, and NullPointerException if it is null.
		return MapKeys.longToByteArray((Long) key, keyBuffer);
	}
	
	/*
	 * Convert a key byte array to its corresponding Long object.
	 */
	@Override
	public Object byteArrayToKey(byte[] b)
	{
		// A new Long is returned on every call, so compare keys with equals rather than ==.
		return new Long(MapKeys.byteArrayToLong(b));
	}
	
}
