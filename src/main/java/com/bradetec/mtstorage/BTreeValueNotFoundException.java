package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Signals that a B-tree key holds no (further) value.
 */
public class BTreeValueNotFoundException extends IOException
{
	/**
	 * This extends IOException, so any IOException handler also catches it.
	 */
	public BTreeValueNotFoundException()
	{
		super();
	}

	public BTreeValueNotFoundException( String msg )
	{
		super(msg);
	}
}
