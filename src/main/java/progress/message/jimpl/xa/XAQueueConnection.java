package progress.message.jimpl.xa;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;

import progress.message.jclient.ConnectionFactory;
import progress.message.jimpl.QueueConnection;

public class XAQueueConnection extends QueueConnection
    implements progress.message.jclient.xa.XAQueueConnection
{
  /*============================================================================
   * private constants
   *============================================================================*/
  /** A constant that indicates the transact mode. It is always true for XA session. */
  private static final boolean defaultTransactMode = true;
  /**
   * A constant that indicates the acknowledge mode. 
   * It is not supposed to use for XA session. We still set it to AUTO_ACKNOWLEDGE.
   */
  private static final int defaultAcknowledgeMode = javax.jms.Session.AUTO_ACKNOWLEDGE;
  
  public XAQueueConnection(
      String 			brokerURL,
      String 			connectID,
      String 			userName, 
      String 			password, 
      ConnectionFactory ctf,
      Hashtable env)
    throws JMSException 
  {
    // The connection never takes a client ID argument of its own; it uses the one held by the
    // factory, and the fifth argument to the parent is always null.
    super(brokerURL, connectID, userName, password, null, ctf.getClientID(), env);
  }
  

  /**
   * Create a queue XA session
   */
  public javax.jms.XAQueueSession createXAQueueSession()
      throws JMSException
  {	      
      // XA sessions are always created transacted with AUTO_ACKNOWLEDGE, and the session has no
      // name.
      return createXAQueueSession(defaultTransactMode, defaultAcknowledgeMode,null);
  }
  /**
   * Create a named queue XA session
  */
  public javax.jms.XAQueueSession createXAQueueSession(String sessionName)
      throws JMSException
  {
    return createXAQueueSession(defaultTransactMode, defaultAcknowledgeMode,sessionName);
  }

  public javax.jms.QueueConnection getQueueConnection() throws JMSException{
    // The connection is its own plain queue connection, so the cast cannot fail.
    return (javax.jms.QueueConnection)this;
  }

  public Connection getConnection() throws JMSException{
    return (javax.jms.Connection)this;
  }

  /**
   * Create a XA session
   */
  public javax.jms.XASession createXASession()
      throws JMSException
  {
    return createXASession(defaultTransactMode, defaultAcknowledgeMode,null);
  }

  /**
   * Create a named XA session
  */
  public javax.jms.XASession createXASession(String sessionName)
      throws JMSException
  {
    return createXASession(defaultTransactMode, defaultAcknowledgeMode,sessionName);
  }

  
  public javax.jms.XASession createXASession(boolean transacted,
                                       int acknowleageMode, String sessionName)
       throws JMSException
  {
    javax.jms.XASession xas = null;
    // Each call builds a new XASession bound to this connection; nothing is cached or reused.
    xas = new XASession(this, transacted, acknowleageMode, sessionName);
    return xas;
  }
    
  public javax.jms.XAQueueSession createXAQueueSession(boolean transacted,
      int acknowleageMode,String sessionName) throws JMSException
  {
    XAQueueSession xas = null;
    // The transacted flag and ack mode given here are also kept by XAQueueSession and later used
    // for its internal queue session.
    xas = new XAQueueSession(this, transacted, acknowleageMode, sessionName);
    return xas;
  }

  
}
