package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Wraps an outgoing mgram with values read once at construction, so later queries do not reach
 * into the mgram.
 */
public class PayloadWrapper implements INackable
{
	public IMgram m_payload = null;
	public boolean m_isNackable;
	public byte m_priority;
	public long m_trackingNum;
	public int m_length;
	public long m_expTm;
	public ISubject m_subject;
	public boolean	m_asyncDelivery;
	public boolean	m_isQueueMessage;
	public boolean 		m_isDiscardable;
	public boolean m_isPersistent;
	public boolean m_isTransacted;
	public byte 	m_type;
	public String 	m_routing;

	public PayloadWrapper(IMgram m, int priority, long trackingNum, 
                        long expTm, String routing, ISubject subject, 
                        boolean asyncDelivery, String localNodeName)
	{
		m_payload = m;

		m_isPersistent = m.isJMSPersistent();
		m_isTransacted = m.hasTxn();
		m_type = m.getType();
		ISubject msgSubject = null;

		// Queue messages: either PTP or of mgram type 11
		if (m.isPTP() || m.getType() == 11)
		{
			m_isNackable = true;
			m_isQueueMessage = true;
			msgSubject = m.getSubject();
		}
		else if (m.isPubSub())
		{
			m_isNackable = true;
			m_isQueueMessage = false;
			msgSubject = m.getSubject();
		}
		else
		{
			m_isQueueMessage = false;
		}

		if (m.isDiscardable() || !m.isGuarenteed())
			m_isNackable = false;

		m_priority 		= m.getPriority();
		m_isDiscardable = m.isDiscardable();
		// Take subject and routing from the mgram when it carries a subject,
		// otherwise use the ones passed into the constructor
		if (msgSubject != null && msgSubject.isSubjectSet() )
		{
			m_routing = m.getRoutingHandle().getRouting();
			m_subject = msgSubject;
		}
		else
		{
			m_subject = subject;
			m_routing = routing;
		}

		// A guaranteed mgram's own tracking number overrides the one passed in; likewise its
		// time-to-expire overrides expTm.
		if (m.isGuarenteed())
		{
			m_trackingNum 	= m.getGuarenteedTrackingNum();
		}
		else
		{
			m_trackingNum = trackingNum;
		}

		if (m.isTTE())
			m_expTm				= m.getTTE();
		else
			m_expTm				= expTm;

		m_asyncDelivery = asyncDelivery;
		// this is done so we don't have to call the function everytime we need it
		m_length = m.memoryLength();
	}

	public IMgram getPayload()
	{
		return m_payload;
	}

	public byte getPriority()
	{
		return m_priority;
	}

	public long getGuarenteedTrackingNum()
	{
		return m_trackingNum;
	}
	public short getType()
	{
		return m_type;
	}

	public boolean isQueueMessage()
	{
		return m_isQueueMessage;
	}

 	/**
 	 * Unlike the other getters this reads the live mgram, not a captured value.
 	 */
 	public boolean isPubSub()
	{
		return m_payload.isPubSub();
	}

	public boolean isDiscardable()
	{
		return m_isDiscardable;
	}

	public boolean isPersistent()
	{
		return m_isPersistent;
	}

	public boolean isTransacted()
	{
		return m_isTransacted;
	}

	public boolean isNackable()
	{
		// value captured when the mgram was wrapped
		return m_isNackable;
	}

	public long getExpirationTime()
	{
		return m_expTm;
	}

	public String getRouting()
	{
		return m_routing;
	}

	public int getLength()
	{
		return m_length;
	}

	public boolean isAsyncDelivery()
	{
		return m_asyncDelivery;
	}

	public ISubject getSubject()
	{
      	return m_subject;
	}

	// the mgram memory length is used as the limiter size
	public int getLimiterSize()
	{
		return m_length;
	}

}
