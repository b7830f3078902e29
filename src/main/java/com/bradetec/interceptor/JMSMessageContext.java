package com.bradetec.interceptor;

import com.bradetec.interceptor.pointcuts.JMSPointCut;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * implementation of IJMSMessageContext. It supports all the required properties
 * for JMS message interceptors in a JMS message.
 */

public class JMSMessageContext extends SimpleContext implements JMSPointCut.IJMSMessageContext {
	private Message m_msg = null;
	
	public JMSMessageContext(Message msg) {
		m_msg = msg;
	}
	
	/**
	 * Return the message. It is an object of javax.jms.Message
	 */
	public Object getMessage() {
		return m_msg;
	}
	
	public String getMessageID() {
		String id = null;
		try {
			// A JMSException is swallowed so callers see null rather than an error.
			id = m_msg.getJMSMessageID();
		} catch (JMSException e) {
			// ignore to return null
		}
		return id;
	}

	public String getDestination() {
		Destination dest = null;
		try {
			dest = m_msg.getJMSDestination();
		} catch (JMSException e) {
			// ignore to return null
		}
		// The destination is reported through its toString form, so the text depends on the
		// provider's Destination class.
		return dest == null ? null : dest.toString();
	}

	public void setBrokerName(String broker) {
		setProperty("BROKER_NAME_ATTR", broker);
	}

	public String getBrokerName() {
		return (String) getProperty("BROKER_NAME_ATTR");
	}
	
	public void setEndpointURL(String endpoint) {
		setProperty("ENDPOINT_URL_ATTR", endpoint);
	}
	
	public String getEndpointURL() {
		return (String) getProperty("ENDPOINT_URL_ATTR");
	}
	
	public String getMessageProducer() {
		return (String) getProperty("MESSAGE_PRODUCER_ATTR");
	}

	public void setMessageProducer(String producer) {
		setProperty("MESSAGE_PRODUCER_ATTR", producer);
	}

	public String getMessageConsumer() {
		return (String) getProperty("MESSAGE_CONSUMER_ATTR");
	}

	public void setMessageConsumer(String consumer) {
		setProperty("MESSAGE_CONSUMER_ATTR", consumer);
	}
	
	
	public Object getProperty(String name) {
		// Local context properties take precedence; the JMS message properties are only a
		// fallback, and read failures yield null.
		Object ret = super.getProperty(name);
		if (ret == null) {
			try {
				ret = m_msg.getObjectProperty(name);
			} catch (JMSException e) {
				// ignore and return null
			}
		}
		return ret;
	}

	public boolean containsProperty(String name) {
		boolean ret = super.containsProperty(name);
		if (ret == false) {
			try {
				// A message property with a null value is treated as absent.
				if (m_msg.getObjectProperty(name) != null)
					ret = true;
			} catch (JMSException e) {
				// ignore and return false
			}
		}
		return ret;
	}
}
