package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IConnectionMemberInfo;
import com.bradetec.mq.common.runtime.IDestination;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The state, times and destination of one connection member, with its property map (empty until
 * the broker fills it).
 */
public class ConnectionMemberDetails implements IConnectionMemberDetails, Serializable
{
    static final long serialVersionUID = -7010334893219514517L;

	private IConnectionMemberInfo m_info;
	private short m_state;
	private long m_timeConnected;
	private long m_timeOfLastStateChange;
	private IDestination m_destination;
	/**
	 * Created here so getProperties never returns null.
	 */
	private HashMap m_properties = new HashMap();

	public ConnectionMemberDetails(IConnectionMemberInfo info, int state, long timeConnected,
	                               long timeOfLastStateChange, IDestination destination)
	{
		m_info = info;
		// The state is narrowed to a short. A value outside the short range wraps, e.g. 65537
		// becomes 1.
		m_state = (short) state;
		m_timeConnected = timeConnected;
		m_timeOfLastStateChange = timeOfLastStateChange;
		m_destination = destination;
	}

	public IConnectionMemberInfo getInfo()
	{
		return m_info;
	}

	public short getState()
	{
		return m_state;
	}

	public String getStateString()
	{
		// A state outside the table reads as unknown.
		if (m_state < 0 || m_state >= STATE_TEXT.length)
			return STATE_TEXT[STATE_UNKNOWN];
		return STATE_TEXT[m_state];
	}

	public long getTimeConnected()
	{
		return m_timeConnected;
	}

	public long getTimeOfLastStateChange()
	{
		return m_timeOfLastStateChange;
	}

	public IDestination getDestination()
	{
		return m_destination;
	}

	public Map getProperties()
	{
		// The map itself, not a copy, so changes made by callers show here.
		return m_properties;
	}
}
