package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

public class OSTreeMapDouble
	extends OSTreeMap
{
	/**
	 * Changing this value makes previously serialized instances of this class fail to deserialize.
	 */
	static final long serialVersionUID = -7571731610235730863L;

    /**
     * Registration runs once, when the class is initialized.
     */
    private static final ClassInfo OSCI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapDouble"));

	/*
	 * Create a B+-Tree Map indexed by Doubles
	 * @param ci ClassInfo record for dynamic class loading
	 */
	public OSTreeMapDouble(ClassInfo ci)
	{
		// The 8 matches the eight-byte width of a double.
		super(ci,8);
	}
	
	/*
	 * Create a B+-Tree Map with non-unique indices
	 * @param placement Placement record for database location
	 */
	public OSTreeMapDouble(Placement placement)
	{
		// Duplicate keys are allowed by default; use the two-argument constructor for a unique
		// map.
		super(placement,8,true,false);
	}
	
	/*
	 * Create a B+-Tree Map indexed by Doubles
	 * @param placement Placement record for database location
	 * @param unique Unique (non-duplicate keys) if true, allow duplicate keys if false.
	 */
	public OSTreeMapDouble(Placement placement, boolean unique)
	{
		super(placement,8,true,unique);
	}

	/*
	 * Check whether the map contains key
	 * @param key key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(double key)
	{
		// A null buffer is passed, so each call builds a fresh key array.
		return super._containsKey(MapKeys.doubleToByteArray(key,null));
	}

	/*
	 * Check whether the map contains key
	 * @param key key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(Double key)
	{
		// A null key throws NullPointerException on unboxing.
		return containsKey(key.doubleValue());
	}

	/*
	 * Get the value referenced by key
	 * @param key key of the pair
	 * @return value of the pair
	 */
	public Object get(double key)
	{
		return super._get(MapKeys.doubleToByteArray(key,null));
	}

	/*
	 * Get the value referenced by key
	 * @param key key of the pair
	 * @return value of the pair
	 */
	public Object get(Double key)
	{
		return get(key.doubleValue());
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param key key of the pair
	 * @param value value of the pair
	 */
	public Object put(double key, Object value)
	{
		return super._put(MapKeys.doubleToByteArray(key,null),value);
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param key key of the pair
	 * @param value value of the pair
	 */
	public Object put(Double key, Object value)
	{
		return put(key.doubleValue(),value);
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param key key of the pair
	 */
	public Object remove(double key)
	{
		return super._remove(MapKeys.doubleToByteArray(key,null));
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param key key of the pair
	 */
	public Object remove(Double key)
	{
		return remove(key.doubleValue());
	}

	/*
	 * Convert a key Double object to its corresponding byte array format.
	 */
	@Override
	public byte[] keyToByteArray(Object key, byte[] keyBuffer)
	{
		// Throws ClassCastException if key is not a Double, and NullPointerException if it is
		// null.
		return MapKeys.doubleToByteArray((Double) key, keyBuffer);
	}
	
	/*
	 * Convert a key byte array to its corresponding Double object.
	 */
	@Override
	public Object byteArrayToKey(byte[] b)
	{
		// A new Double is returned on every call, so compare keys with equals rather than ==.
		return new Double(MapKeys.byteArrayToDouble(b));
	}
	
}
