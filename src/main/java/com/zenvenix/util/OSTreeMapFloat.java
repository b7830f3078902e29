package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

public class OSTreeMapFloat
	extends OSTreeMap
{
	/**
	 * Changing this value makes previously serialized instances of this class fail to deserialize.
	 */
	static final long serialVersionUID = -6555325046654466409L;

    /**
     * Registration runs once, when the class is initialized.
     */
    private static final ClassInfo OSCI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapFloat"));

	/*
	 * Create a B+-Tree Map indexed by Floats
	 * @param ci ClassInfo record for dynamic class loading
	 */
	public OSTreeMapFloat(ClassInfo ci)
	{
		// The 4 matches the four-byte width of a float.
		super(ci,4);
	}
	
	/*
	 * Create a B+-Tree Map with non-unique indices
	 * @param placement Placement record for database location
	 */
	public OSTreeMapFloat(Placement placement)
	{
		// Duplicate keys are allowed by default; use the two-argument constructor for a unique
		// map.
		super(placement,4,true,false);
	}
	
	/*
	 * Create a B+-Tree Map indexed by Floats
	 * @param placement Placement record for database location
	 * @param unique Unique (non-duplicate keys) if true, allow duplicate keys if false.
	 */
	public OSTreeMapFloat(Placement placement, boolean unique)
	{
		super(placement,4,true,unique);
	}

	/*
	 * Check whether the map contains key
	 * @param key key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(float key)
	{
		// A null buffer is passed, so each call builds a fresh key array.
		return super._containsKey(MapKeys.floatToByteArray(key,null));
	}

	/*
	 * Check whether the map contains key
	 * @param key key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(Float key)
	{
		// A null key throws NullPointerException on unboxing.
		return containsKey(key.floatValue());
	}

	/*
	 * Get the value referenced by key
	 * @param key key of the pair
	 * @return value of the pair
	 */
	public Object get(float key)
	{
		return super._get(MapKeys.floatToByteArray(key,null));
	}

	/*
	 * Get the value referenced by key
	 * @param key key of the pair
	 * @return value of the pair
	 */
	public Object get(Float key)
	{
		return get(key.floatValue());
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param key key of the pair
	 * @param value value of the pair
	 */
	public Object put(float key, Object value)
	{
		return super._put(MapKeys.floatToByteArray(key,null),value);
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param key key of the pair
	 * @param value value of the pair
	 */
	public Object put(Float key, Object value)
	{
		return put(key.floatValue(),value);
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param key key of the pair
	 */
	public Object remove(float key)
	{
		return super._remove(MapKeys.floatToByteArray(key,null));
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param key key of the pair
	 */
	public Object remove(Float key)
	{
		return remove(key.floatValue());
	}
	
	/*
	 * Convert a key Float object to its corresponding byte array format.
	 */
	@Override
	public byte[] keyToByteArray(Object key, byte[] keyBuffer)
	{
		// Throws ClassCastException if key is not a Float, and NullPointerException if it is null.
		return MapKeys.floatToByteArray((Float) key, keyBuffer);
	}
	
	/*
	 * Convert a key byte array to its corresponding Float object.
	 */
	@Override
	public Object byteArrayToKey(byte[] b)
	{
		// A new Float is returned on every call, so compare keys with equals rather than ==.
		return new Float(MapKeys.byteArrayToFloat(b));
	}
	
}
