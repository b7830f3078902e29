package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IBrowseToken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Identifies one browse of a queue in progress: the broker's ID of the browsing client and the
 * tracking string of the browse.
 */
public class BrowseToken implements IBrowseToken, Serializable
{
    static final long serialVersionUID = 6208853375063811186L;

	private static final short CURRENT_VERSION = 0;

	private long m_clientId;
	private String m_tracking;

	public BrowseToken(long clientId, String tracking)
	{
		m_clientId = clientId;
		m_tracking = tracking;
	}

	public long getClientId()
	{
		return m_clientId;
	}

	public String getTracking()
	{
		return m_tracking;
	}

	public String toString()
	{
		return "[clientID=" + m_clientId + ",tracking=" + m_tracking + ']';
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
        // The version goes first so readObject can choose how to read what follows.
        stream.writeShort(CURRENT_VERSION);
        stream.writeLong(m_clientId);
        stream.writeObject(m_tracking);
	}

	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
        // Under an unknown version nothing more is read. The client ID stays 0 and the tracking
        // string null, and the rest of the written data is skipped.
        switch (stream.readShort())
        {
    		case CURRENT_VERSION:
		        m_clientId = stream.readLong();
		        m_tracking = (String) stream.readObject();
		        break;

            default:
                 break;
        }
	}
}
