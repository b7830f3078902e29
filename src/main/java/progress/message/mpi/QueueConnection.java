/*
 * Creates managed queue sessions on top of a provider queue connection. When adaptive pacing is
 * on, a transacted request is refused and the underlying session is always created transacted, so
 * the producers' batch commits have a transaction to act on. Each underlying session gets the
 * caller's name followed by "(MP Session)".
 */
package progress.message.mpi;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;

public class QueueConnection extends Connection implements progress.message.jclient.mp.QueueConnection
{
  private progress.message.jclient.QueueConnection conn = null;
  private String ConnectionName;

  public QueueConnection(javax.jms.QueueConnection connection, String connectionName) {
    super(connection,connectionName);
    setConnectionName(connectionName);
    // The cast throws ClassCastException when the connection passed in is not a provider queue
    // connection.
    conn         = (progress.message.jclient.QueueConnection)connection;
  }

  public javax.jms.QueueSession createQueueSession (boolean transacted, int acknowledgeMode) throws JMSException
  {
    return createQueueSession (transacted, acknowledgeMode, null);
  }

  public javax.jms.QueueSession createQueueSession (boolean transacted, int acknowledgeMode, String sessionName) throws JMSException
  {
    javax.jms.QueueSession session = null;
    String sessionId = "UNMANAGED/SessionID:default";
    
    if (conn == null) {
      throw new javax.jms.JMSException("Managed Client Illegal State exception. Connection is null.");
    }
    // Example: a null name gives "(MP Session)", and "orders" gives "orders(MP Session)".
    String delegateSessionName = (sessionName==null ? "" : sessionName) + "(MP Session)";
    if ( getAdaptivePacing() ) {
      if ( transacted ) {
        throw new javax.jms.JMSException("Adaptive Pacing session creation exception. Session may not be transacted.");
      }
      // always create session with transaction
      session = new QueueSession(conn.createQueueSession(true , acknowledgeMode, delegateSessionName), this, sessionId, sessionName);
    } else {
      session = new QueueSession(conn.createQueueSession(transacted, acknowledgeMode, delegateSessionName), this, sessionId, sessionName);
    }
    return session;
  }

  /**
   * Passes straight to the underlying connection, so consumers created here are not wrapped.
   */
  public ConnectionConsumer createConnectionConsumer (Queue queue, String messageSelector, ServerSessionPool serverSessionPool, int maxMessages) throws JMSException
  { 
    return ((javax.jms.QueueConnection)conn).createConnectionConsumer(queue, messageSelector, serverSessionPool, maxMessages);
  }
  
}
