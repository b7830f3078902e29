package com.bradetec.mtstorage;

/**
 * What the storage tells about a stored object besides its bytes.
 */
public interface IObjectInfo
{
	/**
	 * @return the class type given when the object was allocated
	 */
	int getClassType();

	/**
	 * @return the size of the object in bytes
	 */
	int getSize();
}
