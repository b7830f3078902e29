/*
 * A LogicalNote whose getType reports this class's own NOTE_TYPE code.
 */
package com.bradetec.mtstorage.impl;

final class UpdateLogicalNote extends LogicalNote
{
	static final byte NOTE_TYPE = (byte)0x32;

	byte getType()
	{
 		return NOTE_TYPE;
	}
}
