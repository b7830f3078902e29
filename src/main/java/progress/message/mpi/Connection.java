/*
 * Wraps a vendor JMS connection: the constructor casts the given javax.jms.Connection to
 * progress.message.jclient.Connection, and most methods forward to it. When that delegate is null,
 * getters return null, false or -1 and setters do nothing, while the consumer and session
 * factories throw JMSException instead. createSession wraps each delegate session in a Session
 * that holds this connection, and it uses the adaptive pacing flag kept here to decide how the
 * delegate session is opened.
 */
package progress.message.mpi;

import javax.jms.JMSException;

public class Connection implements progress.message.jclient.mp.Connection
{

  // *****
  // ***** Variables
  // *****

  private progress.message.jclient.Connection conn = null;
  /**
   * Name set by the constructor or setConnectionName; kept separately from the delegate's connect
   * ID, which getConnectID reads.
   */
  private String ConnectionName;
 
  /**
   * Pacing defaults are off, a batch size of 10 and a timer of 1; createSession reads the flag at
   * call time, so changing it affects only sessions created afterwards.
   */
  private boolean ENABLE_ADAPTIVE_PACING = false;
  private int ADAPTIVE_PACING_BATCH_SIZE = 10;
  private int ADAPTIVE_PACING_TIMER = 1;

  /**
   * Appended to every delegate session name, so a null sessionName yields just "(MP Session)" and
   * "orders" yields "orders(MP Session)".
   */
  protected static final String MP_SESSION_LABEL = "(MP Session)";


  /**
   * A non-progress connection fails the cast with ClassCastException; a null connection passes it
   * and leaves every forwarding method inert.
   */
  public Connection(javax.jms.Connection connection, String connectionName)
  {
		ConnectionName = connectionName;
		conn = (progress.message.jclient.Connection) connection;
  }

  public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
	return createSession(transacted, acknowledgeMode, null);
  }

  public javax.jms.Session createSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException
  {
		javax.jms.Session session = null;
		// Every Session this connection creates receives this same fixed ID string.
		String sessionId = "UNMANAGED/SessionID:default";
	
		// Unlike the getters, session creation needs a live delegate and fails rather than
		// returning null.
		if (conn == null) throw new JMSException("Managed Client Illegal State exception." +
											 " Connection is null.");

		// The delegate session is named with MP_SESSION_LABEL appended to the sessionName (or "" for a null sessionName)
		String delegateSessionName = (sessionName == null ? "" : sessionName) + MP_SESSION_LABEL;
		
		// With pacing on, a transacted request is refused, yet the delegate is always opened
		// transacted, so consumers can group receipts into batches that they commit through the
		// session.
		if (getAdaptivePacing() == true)
		{
			if (transacted == true)
				throw new JMSException("Adaptive Pacing session creation exception." +
									   " Session may not be transacted.");
			// For example, createSession(false, AUTO_ACKNOWLEDGE, "orders") with pacing on opens
			// the delegate as createSession(true, AUTO_ACKNOWLEDGE, "orders(MP Session)").
			session = new Session(conn.createSession(true, acknowledgeMode, delegateSessionName), this, sessionId, sessionName);
		}
		else
		{
			// Without pacing, the caller's transacted flag and acknowledge mode reach the delegate
			// unchanged.
			session = new Session(conn.createSession(transacted, acknowledgeMode, delegateSessionName), this, sessionId, sessionName);
		}
		return session;

  }

  public String getClientID() throws JMSException
  {
    if (conn != null) return conn.getClientID();
    return null;
  }

  public void setClientID(String clientID) throws JMSException
  {
    if (conn != null) conn.setClientID(clientID);
  }

  public javax.jms.ConnectionMetaData getMetaData() throws JMSException
  {
    if (conn != null) return conn.getMetaData();
    return null;
  }

  public javax.jms.ExceptionListener getExceptionListener() throws JMSException
  {
    if (conn != null) return conn.getExceptionListener();
    return null;
  }

  public void setExceptionListener(javax.jms.ExceptionListener exceptionListener) throws JMSException
  {
    if (conn != null) conn.setExceptionListener(exceptionListener);
  }

  public void start() throws JMSException
  {
    if (conn != null) conn.start();
  }

  public void stop() throws JMSException
  {
    if (conn != null) conn.stop();
  }

  /**
   * The only synchronized method here, so concurrent close calls on this wrapper are serialized
   * before reaching the delegate.
   */
  public synchronized void close() throws JMSException
  {
    if (conn != null) conn.close();
  }

  public javax.jms.ConnectionConsumer createConnectionConsumer(javax.jms.Destination destination,
                                                      String messageSelector,
                                                      javax.jms.ServerSessionPool serverSessionPool,
                                                      int maxMessages) throws JMSException
  {
    // Throws like createSession instead of returning null when there is no delegate.
    if (conn == null) throw new JMSException("Managed Client Illegal State exception." +
											 " Connection is null.");
	return conn.createConnectionConsumer(destination, messageSelector, serverSessionPool, maxMessages);
  }

  public javax.jms.ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic,
                                                      String subscriptionName,
                                                      String messageSelector,
                                                      javax.jms.ServerSessionPool serverSessionPool,
                                                      int maxMessages) throws JMSException
  {
    if (conn == null) throw new JMSException("Managed Client Illegal State exception." +
											 " Connection is null.");
	return conn.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, serverSessionPool,
                                                                          maxMessages);
  }

  public String getBrokerURL()
  {
    if (conn != null) return conn.getBrokerURL();
    return null;
  }

  public String[] getStandbyBrokerReconnectURLs()
  {
    if (conn != null) return conn.getStandbyBrokerReconnectURLs();
    return null;
  }

  public String[] getBrokerReconnectURLs()
  {
    if (conn != null) return conn.getBrokerReconnectURLs();
    return null;
  }

  public String getRoutingNodeName()
  {
    if (conn != null) return conn.getRoutingNodeName();
    return null;
  }

  /**
   * -1 stands for "no delegate"; it is not a state reported by the delegate.
   */
  public int getConnectionState()
  {
    if (conn != null) return conn.getConnectionState();
    return -1;
  }

  public void setConnectionStateChangeListener(
               progress.message.jclient.ConnectionStateChangeListener
                                             connectionStateChangeListener)
  {
    if (conn != null) conn.setConnectionStateChangeListener(connectionStateChangeListener);
  }

  public boolean isFaultTolerant()
  {
    if (conn != null) return conn.isFaultTolerant();
    return false;
  }

  public boolean isSecure()
  {
    if (conn != null) return conn.isSecure();
    return false;
  }

  public progress.message.jclient.ConnectionStateChangeListener
         getConnectionStateChangeListener()
  {
    if (conn != null) return conn.getConnectionStateChangeListener();
    return null;
  }

  /**
   * Reads the delegate's connect ID, not ConnectionName.
   */
  public String getConnectID()
  {
    if (conn != null) return conn.getConnectID();
    return null;
  }

  public String getUsername()
  {
    if (conn != null) return conn.getUsername();
    return null;
  }

  public void setPingInterval(long interval)
  {
    if (conn != null) conn.setPingInterval(interval);
  }

  public void setRejectionListener(progress.message.jclient.RejectionListener
                                          rejectionListener) throws JMSException
  {
    if (conn != null) conn.setRejectionListener(rejectionListener);
  }

  public boolean hasUnfinishedChannel(String channelName) throws JMSException
  {
    if (conn != null) return conn.hasUnfinishedChannel(channelName);
    return false;
  }

  public boolean hasUnfinishedChannels() throws JMSException
  {
    if (conn != null) return conn.hasUnfinishedChannels();
    return false;
  }

  public progress.message.jclient.Channel getChannel(String channelName)
                        throws JMSException, 
                               java.io.IOException
  {
    if (conn != null) return conn.getChannel(channelName);
    return null;
  }

  public java.util.Enumeration getUnfinishedChannels()
                               throws java.io.IOException, 
                                      JMSException
  {
    if (conn != null) return conn.getUnfinishedChannels();
    return null;
  }

  public java.util.Enumeration getUnfinishedChannelIDs()
                               throws java.io.IOException, 
                                      JMSException
  {
    if (conn != null) return conn.getUnfinishedChannelIDs();
    return null;
  }

  protected void setConnectionName(String connectionName)
  {
	ConnectionName = connectionName;
  }

  public String getConnectionName()
  {
	return ConnectionName;
  }

  // *****
  // ***** Adaptive Session methods
  // *****

  public void setAdaptivePacing(boolean enableAdaptivePacing)
  {
	ENABLE_ADAPTIVE_PACING = enableAdaptivePacing;
  }  

  public boolean getAdaptivePacing()
  {
	return  ENABLE_ADAPTIVE_PACING;
  }

  public void setAdaptivePacingBatchSize(int adaptivePacingBatchSize)
  {
	ADAPTIVE_PACING_BATCH_SIZE = adaptivePacingBatchSize;
  }

  public int getAdaptivePacingBatchSize()
  {
	return ADAPTIVE_PACING_BATCH_SIZE;
  }
  
  public void setAdaptivePacingTimer(int adaptivePacingTimer)
  {
	ADAPTIVE_PACING_TIMER = adaptivePacingTimer;
  }
  
  public int getAdaptivePacingTimer()
  {
	return ADAPTIVE_PACING_TIMER;
  }

  // Default Constructor is protected.
  protected Connection()
  {
	
  }

}
