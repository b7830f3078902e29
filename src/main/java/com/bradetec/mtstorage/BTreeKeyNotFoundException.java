package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Signals that a B-tree holds no entry for the key asked for.
 */
public class BTreeKeyNotFoundException extends IOException
{
	/**
	 * This extends IOException, so any IOException handler also catches it.
	 */
	public BTreeKeyNotFoundException()
	{
		super();
	}

	public BTreeKeyNotFoundException( String msg )
	{
		super(msg);
	}
}
