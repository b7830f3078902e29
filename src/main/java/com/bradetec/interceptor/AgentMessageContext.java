package com.bradetec.interceptor;

import com.bradetec.interceptor.pointcuts.JMSPointCut;

import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

/**
 * Message context that implements IJMSMessageContext and retrieves the ID and Destination
 * by using appropriate attributes from the side band data. The Message can only be accessed
 * through it's sideband data and IMgram
 */

public class AgentMessageContext extends SimpleContext implements JMSPointCut.IJMSMessageContext {
	private IMgram m_msg = null;
	private ISidebandData m_sideband = null;
	
	public AgentMessageContext(IMgram msg) {
		m_msg = msg;
		// The sideband is fetched once here; msg must not be null, and a null sideband makes the
		// ID lookup and property fallback inert.
		m_sideband = msg.getSidebandDataReadOnly();
	}

	/**
	 * Return the message. It is an object of IMgram.
	 */

	public Object getMessage() {
		return m_msg;
	}
	
	/**
	 * Return the message ID.
	 */

	public String getMessageID() {
		if (m_sideband == null)
			return null;
		// The ID is the sideband's connection-and-local number rendered as decimal text, for
		// example 42 becomes "42"; it is not a JMS message ID.
		return Long.toString(m_sideband.getConnectionAndLocalID());
	}

	/**
	 * Return the message Destination.
	 */

	public String getDestination() {
		// Unlike the ID, this reads the subject directly and has no null guard on the message or
		// its subject.
		return m_msg.getSubject().getJMSName();
	}

	/**
	 * Set the name of the broker which the agent is connected to when the message is received.
	 */
	
	public void setBrokerName(String broker) {
		setProperty("BROKER_NAME_ATTR", broker);
	}

	/**
	 * Get the name of the broker which the agent is connected to when the message is received.
	 */

	public String getBrokerName() {
		return (String) getProperty("BROKER_NAME_ATTR");
	}
	
	/**
	 * Set the endpoint URL of the agent when the message is received
	 */
	public void setEndpointURL(String endpoint) {
		setProperty("ENDPOINT_URL_ATTR", endpoint);
	}
	
	/**
	 * Get the endpoint URL of the agent when the message is received
	 */
	public String getEndpointURL() {
		return (String) getProperty("ENDPOINT_URL_ATTR");
	}
	
	/**
	 * Get the name of the message producer.
	 */

	public String getMessageProducer() {
		return (String) getProperty("MESSAGE_PRODUCER_ATTR");
	}

	/**
	 * Set the name of the message producer.
	 */

	public void setMessageProducer(String producer) {
		setProperty("MESSAGE_PRODUCER_ATTR", producer);
	}

	/**
	 * Get the name of the message consumer.
	 */

	public String getMessageConsumer() {
		return (String) getProperty("MESSAGE_CONSUMER_ATTR");
	}

	/**
	 * Set the name of the message consumer.
	 */

	public void setMessageConsumer(String consumer) {
		setProperty("MESSAGE_CONSUMER_ATTR", consumer);
	}
	
	/**
	 * Override the parent to fall back to the sideband properties of the message
	 */

	public Object getProperty(String name) {
		// Values set on this context win; the sideband is consulted only when the local lookup
		// yields null.
		Object ret = super.getProperty(name);
		if (ret == null && m_sideband != null)
			ret = m_sideband.getProperty(name);
		return ret;
	}

	public boolean containsProperty(String name) {
		// A property counts as present in the sideband only when its value there is non-null.
		boolean ret = super.containsProperty(name);
		if (!ret && m_sideband != null)
			ret = m_sideband.getProperty(name) != null;
		return ret;
	}

}
