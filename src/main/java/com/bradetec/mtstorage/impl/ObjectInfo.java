package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

/**
 * The <code>ObjectInfo</code> class provides
 * information about an existing object in the store.
 */
public final class ObjectInfo implements IObjectInfo
	{
	/**
	 * Values are fixed by the constructor; the int size limits objects to Integer.MAX_VALUE bytes.
	 */
	int m_classType;
	int m_size;
	
	ObjectInfo( int classType, int size )
		{
		m_classType = classType;
		m_size = size;
		}

	/**
	 * Returns the class type of this object.
	 *
	 * @return the class type of this object
	 */
	public int getClassType()
		{
		return m_classType;
		}

	/**
	 * Returns the size in bytes of this object.
	 *
	 * @return the size in bytes of this object
	 */
	public int getSize()
		{
		return m_size;
		}
	}
