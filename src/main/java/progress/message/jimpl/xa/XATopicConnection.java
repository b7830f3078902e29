package progress.message.jimpl.xa;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;

import progress.message.jclient.ConnectionFactory;
import progress.message.jimpl.TopicConnection;

public class XATopicConnection extends TopicConnection implements progress.message.jclient.xa.XATopicConnection  {

	/**
	 * Defaults for the factory methods without mode arguments. They configure the internal
	 * session, while the XA session itself always reports transacted.
	 */
	private static final boolean defaultTransactMode = true;
	private static final int defaultAcknowledgeMode = javax.jms.Session.AUTO_ACKNOWLEDGE;
	
	
   /**
    * The client ID comes from the factory, not from the arguments, so factory must not be null.
    */
   public XATopicConnection(
	   String             brokerURL, 
	   String             connectID, 
	   String             username, 
	   String             password,
	   ConnectionFactory  factory,
	   Hashtable			props) 
	throws JMSException 
	{
		// clientID is taken from the factory
		super(brokerURL, connectID, username, password, (java.applet.Applet)null, factory.getClientID(), props);
	}
   
   

	/**
     * Create an XATopicSession for transactional management.
	 *  
	 * @return XATopicSession
	 * @throws JMSException
	 */
	public javax.jms.XATopicSession createXATopicSession() throws JMSException {
		return createXATopicSession(defaultTransactMode, defaultAcknowledgeMode, null);
	}

	/**
     * Create an XATopicSession for transactional management, with a name
     * for the session.
     * 
     * @param sessionName
     *            the name of the session
     * @return XATopicSession
     * @throws JMSException
     */
	public javax.jms.XATopicSession createXATopicSession(String sessionName) throws JMSException {
		return createXATopicSession(defaultTransactMode, defaultAcknowledgeMode, sessionName);
	}
	
	public javax.jms.TopicConnection getTopicConnection() throws JMSException {
		// The XA connection serves as its own topic connection and plain connection.
		return this;
	}

	public Connection getConnection() throws JMSException {
		return this;
	}
	
	/**
     * Create an XASession for transactional management.
	 *  
	 * @return XASession
	 * @throws JMSException
	 */
	public javax.jms.XASession createXASession() throws JMSException {
		return createXASession(defaultTransactMode, defaultAcknowledgeMode, null);
	}

	/**
     * Create an XASession for transactional management, with a name
     * for the session.
     * 
     * @param sessionName
     *            the name of the session
     * @return XASession
     * @throws JMSException
     */
	public javax.jms.XASession createXASession(String sessionName) throws JMSException {
		return createXASession(defaultTransactMode, defaultAcknowledgeMode, sessionName);
	}


   
   	public javax.jms.XASession createXASession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException {
   		// A new session is returned on every call. transacted and acknowledgeMode are passed
   		// through without checks.
   		return new XASession(this, transacted, acknowledgeMode, sessionName);
   	}
   	
   	public javax.jms.XATopicSession createXATopicSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException {
   		return new XATopicSession(this, transacted, acknowledgeMode, sessionName);
   	}
	
	
}
