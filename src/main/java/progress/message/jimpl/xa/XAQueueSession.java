package progress.message.jimpl.xa;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;

import progress.message.jimpl.QueueConnection;

public class XAQueueSession extends XASession
    implements progress.message.jclient.xa.XAQueueSession
{
  /** the JMS connection that created the queue session */
  private QueueConnection m_connection = null;
  private boolean m_transacted;
  private int m_acknowledgeMode ;
  
  
  XAQueueSession(QueueConnection connection, boolean transacted, int acknowledgeMode,String sessionName) throws JMSException
  {
  
    /** Construct a XA session*/
    super(connection, transacted, acknowledgeMode, sessionName);
    m_connection = connection;    
    /** construct a xa queue session with the parameters used for the JMS transaction */
    m_transacted = transacted;
    m_acknowledgeMode = acknowledgeMode;
  }

  public Session getSession() throws JMSException 
  {
      return getQueueSession();
  }
  
  public QueueSession getQueueSession() throws JMSException
  {
    // While this XA session is closing, return the current inner session, even if it is null,
    // rather than create a new one.
    if ( isClosing() ) 
	return ((QueueSession)m_session);
    // The inner queue session is created lazily and made again whenever the previous one is
    // closing, so callers may get a different object after a close.
    if ( (m_session == null) || m_session.isClosing() ) 
    {
		String sessname = getSessionName();
		// A null session name becomes an empty prefix, so the inner session is named just "(XA JMS
		// Session)".
		sessname = (sessname == null ? "" : sessname) 
		    + "(XA JMS Session)";
      m_session = new progress.message.jimpl.QueueSession(
		  m_connection,
		  m_transacted,
		  m_acknowledgeMode,
		  sessname);
      // These settings copy the XA session's options and listeners onto every newly made inner
      // session; a new setting must be added here too, or a rebuilt inner session will drop it.
      m_session.setFromXASession(true);
	  m_session.setEnforceLocallyTransactedOnXAEnlistment(
	   getEnforceLocallyTransactedOnXAEnlistment());
	   m_session.setUseInternalThreadForCCDelivery(getUseInternalThreadForCCDelivery());
	   m_session.setAfterDeliveryListener(getAfterDeliveryListener());
	   m_session.setBeforeDeliveryListener(getBeforeDeliveryListener());
	   m_session.setServerSessionReleaseListener(getServerSessionReleaseListener());
      m_session.addEventHandler(this);
    }
    return ((QueueSession)m_session);
  }
  
  public void close() throws JMSException{
    super.close();
	// The inner queue session is closed only after the parent close has run.
	closeQsession();
  }
  
  // Mask to provide the API used by client
  public void setDeferredAck(boolean value) throws JMSException{
    ((progress.message.jimpl.QueueSession)getQueueSession()).setDeferredAckInXATxn(value);
  }

  // Mask to provide the API used by client
  public boolean isDeferredAck() throws JMSException{
    return ((progress.message.jimpl.QueueSession)getQueueSession()).isDeferredAckInXATxn();
  }
  
  private synchronized void closeQsession() throws JMSException{
    if (m_session == null) return;
    // The handler is removed first so the closing inner session sends no events back to this
    // object.
    m_session.removeEventHandler(this); // stop receiving events from the queue session before closing it
    m_session.closeInternal();
  }
  
}
