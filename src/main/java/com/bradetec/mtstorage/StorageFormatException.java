package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Signals that a file is not a storage this version can open.
 */
public class StorageFormatException extends IOException
{
	/**
	 * Catch this subclass to tell an unreadable format from other I/O failures.
	 */
	public StorageFormatException()
	{
		super();
	}

	public StorageFormatException( String msg )
	{
		super(msg);
	}
}
