package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Signals that a storage is missing when it is opened, or already there when it is created.
 */
public class StorageFileDoesNotExistException extends IOException
{
	/**
	 * Catch this subclass to tell a missing or existing storage from other I/O failures.
	 */
	public StorageFileDoesNotExistException()
	{
		super();
	}

	public StorageFileDoesNotExistException( String msg )
	{
		super(msg);
	}
}
