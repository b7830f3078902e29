package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

public class OSTreeMapString
	extends OSTreeMap
{
	/**
	 * Changing this value makes previously serialized instances of this class fail to deserialize.
	 */
	static final long serialVersionUID = -7878770145810582235L;

    private static final ClassInfo OSCI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSTreeMapString"));

	/*
	 * Create a B+-Tree Map indexed by Strings
	 * @param ci ClassInfo record for dynamic class loading
	 */
	public OSTreeMapString(ClassInfo ci)
	{
		super(ci,28);
	}
	
	/*
	 * Create a B+-Tree Map with non-unique indices
	 * @param placement Placement record for database location
	 */
	public OSTreeMapString(Placement placement)
	{
		// Unlike the numeric maps, which pass true, the third argument here is false.
		super(placement,28, false,false);
	}
	
	/*
	 * Create a B+-Tree Map indexed by Strings
	 * @param placement Placement record for database location
	 * @param unique Unique (non-duplicate keys) if true, allow duplicate keys if false.
	 */
	public OSTreeMapString(Placement placement, boolean unique)
	{
		super(placement,28,false,unique);
	}

	/*
	 * Check whether the map contains key
	 * @param key key of the pair
	 * @return true if the key is present
	 */
	public boolean containsKey(String key)
	{
		// A null key is not rejected; it is passed on as a null char array with length 0.
		int length = (key == null) ? 0 : key.length();
		return super._containsKey(MapKeys.stringToByteArray(getChars(key,length),length,null));
	}

	/*
	 * Get the value referenced by key
	 * @param key key of the pair
	 * @return value of the pair
	 */
	public Object get(String key)
	{
		int length = (key == null) ? 0 : key.length();
		return super._get(MapKeys.stringToByteArray(getChars(key,length),length,null));
	}

	/*
	 * Put the key/value pair to the B+-Tree
	 * @param key key of the pair
	 * @param value value of the pair
	 */
	public Object put(String key, Object value)
	{
		int length = (key == null) ? 0 : key.length();
		return super._put(MapKeys.stringToByteArray(getChars(key,length),length,null),value);
	}

	/*
	 * Remove the key/value pair from the B+-Tree
	 * @param key key of the pair
	 */
	public Object remove(String key)
	{
		int length = (key == null) ? 0 : key.length();
		return super._remove(MapKeys.stringToByteArray(getChars(key,length),length,null));
	}

	/*
	 * Convert a key String object to its corresponding byte array format.
	 */
	@Override
	public byte[] keyToByteArray(Object key, byte[] keyBuffer)
	{
		// Throws ClassCastException for a non-String key. A null key is converted the same way as
		// in put.
		String str = (String) key;
		int length = (str == null) ? 0 : str.length();
		return MapKeys.stringToByteArray(getChars(str,length), length, keyBuffer);
	}
	
	/*
	 * Convert a key byte array to its corresponding String object.
	 */
	@Override
	public Object byteArrayToKey(byte[] b)
	{
		// The char array is sized to the byte length, e.g. 28 chars for a 28-byte key buffer.
		return MapKeys.byteArrayToString(b, new char[b.length]);
	}
	
	/*
	 * Get a character array corresponding to a string.
	 * @param str String to convert to character array
	 * @param length number of characters to copy
	 * @return Character array of the string, or null if str is null
	 */
	private char[] getChars(String str, int length)
	{
		// Null stays null so callers can pass it straight through with length 0.
		if ( str == null)
			return null;
		char arr[] = new char[length];
		// Copies exactly length chars; every caller passes str.length(), so the whole string is
		// copied.
		str.getChars(0,length,arr,0);
		return arr;

	}
}
