/*
 * Records one update to a dbkey together with the data needed to undo it. That data is either
 * supplied directly or taken from a DeleteAction. undoAction writes the stored bytes back through
 * Storage.update under the same transaction ID. When m_noData is set there is nothing to restore:
 * undo does nothing, and getModifiedData throws.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

final class UpdateAction
	implements IAction
{
	private long m_dbkey;
	private long m_dataLength;
	private int m_classType;
	boolean m_noData;

	private byte[] m_modifiedData;
	private long m_transID;

	public long getTransactionID()
	{
		return m_transID;
	}

	/**
	 * Copies m_dataLength bytes into buf starting at offset, so buf must have that much room past
	 * the offset.
	 */
	public IObjectInfo getObject(final byte[] buf, final int offset)
	{
		System.arraycopy(m_modifiedData, 0, buf, offset, (int)m_dataLength);
		return new ObjectInfo(m_classType, (int)m_dataLength);
	}

	public IObjectInfo getObjectInfo()
	{
		return new ObjectInfo(m_classType, (int)m_dataLength);
	}

	long getDbkey()
	{
		return m_dbkey;
	}

	byte[] getModifiedData()
	{
		if (m_noData)
			throw new Error("The data is not available since this action replaced uninitialized data");
		return m_modifiedData;
	}

	long getDataLength()
	{
		return m_dataLength;
	}

	boolean noData()
	{
		return m_noData;
	}

	void init(final long transID, final long dbkey, final boolean noData, final int classType, final byte[] modifiedData, final long dataLength)
	{
		m_transID = transID;
		m_dbkey = dbkey;
		m_noData = noData;
		m_classType = classType;
		m_modifiedData = modifiedData;
		m_dataLength = dataLength;
	}

	/**
	 * Builds the action from a DeleteAction, so undoing it restores the deleted bytes; such an
	 * action always has data.
	 */
	void init(final long transID, final DeleteAction deleteAction)
	{
		m_transID = transID;
		m_dbkey = deleteAction.getDbkey();
		m_noData = false;
		m_classType = deleteAction.getClassType();
		m_modifiedData = deleteAction.getDeletedData();
		m_dataLength = deleteAction.getDataLength();
	}

	public String toString()
	{
		return getClass().getName() + ": " + m_dbkey + " length: "
			+ m_dataLength + " class type: " + m_classType + " no data: " + m_noData;
	}

	/**
	 * Restores bytes 0 to m_dataLength of the saved image to the same dbkey.
	 */
	public void undoAction(final Storage storage)
		throws IOException
	{
		if (m_noData)
			return;
		storage.update(new Long(m_transID), m_dbkey, m_modifiedData, 0, (int)m_dataLength);
	}
}
