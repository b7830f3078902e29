package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A browsed message as the broker sends it: the message's bytes and the version of their layout
 * (version 1 and later are read with TTL conversion by JMSObjectFactory).
 */
public class BrowseMessage implements IMessage, Serializable
{
    static final long serialVersionUID = -3377618906417043364L;

	/**
	 * Every new message is written with version 1, and readers branch on the version.
	 */
	private static final short CURRENT_VERSION = 1;

	private short m_version;
	private byte[] m_mgram;

	public BrowseMessage(byte[] mgram)
	{
		m_version = CURRENT_VERSION;
		m_mgram = mgram;
	}

	public byte[] getMgram()
	{
		return m_mgram;
	}

	public short getVersion()
	{
		return m_version;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeShort(m_version);
        // The length goes before the bytes so readObject can size its array. A null mgram throws
        // NullPointerException here.
        stream.writeInt(m_mgram.length);
        stream.write(m_mgram);
	}

	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
        // The version is kept as read, not reset to CURRENT_VERSION, so JMSObjectFactory sees the
        // sender's layout.
        m_version = stream.readShort();
        m_mgram = new byte[stream.readInt()];
        stream.readFully(m_mgram);
	}
}
