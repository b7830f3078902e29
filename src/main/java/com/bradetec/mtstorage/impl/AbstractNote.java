package com.bradetec.mtstorage.impl;

/**
 * Base of the log notes. It keeps the note ID, which is the note's position in the log: the
 * logger sets it when the note is written, and the log reader when the note is read back.
 */
abstract class AbstractNote implements INote
{
	private long m_noteID;

	/**
	 * Until it is set, the ID is 0.
	 */
	public void setNoteID(long newNoteId)
	{
		m_noteID = newNoteId;
	}

	public long getNoteID()
	{
		return m_noteID;
	}
}
