package progress.message.jimpl;

import java.util.Hashtable;

import javax.jms.JMSException;

/** 
 * A <code>QueueConnection</code> is an active client's connection to its 
 * SonicMQ broker.  Fuctionality is described by JMS specification in terms
 * of grouped by construct type.
 */
public class QueueConnection extends Connection implements progress.message.jclient.QueueConnection
{

    public QueueConnection(String url, String connection, String uid, String pswd)
           throws JMSException
    {
        // The applet, client id and properties are passed as null.
        super(url, connection, uid, pswd, null, null, null);
    }


    public QueueConnection(String url, String connection, String uid, String pswd, java.applet.Applet app)
           throws JMSException
    {
        super(url, connection, uid, pswd, app, null, null);
    }

    
    public QueueConnection(String url, String connection, String uid, String pswd, java.applet.Applet app, String clientId, Hashtable props)
              throws JMSException
       {
           super(url, connection, uid, pswd, app, clientId, props);
       }

    public javax.jms.QueueSession createQueueSession(boolean transacted,
         int acknowledgeMode) throws JMSException {
         return createQueueSession(transacted, acknowledgeMode, null);
    }

    /**
     * 
     * @param   transacted      If true, session is transacted
     * @param   acknowledgeMode  Used if session transaction is not
     * @param   sessName    The name of the session  
     *
     * @return a new <code>QueueSession</code>
     */
    public javax.jms.QueueSession createQueueSession(
            boolean transacted, int acknowledgeMode, String sessName) throws JMSException {
        // Throws if this connection is already closed.
        checkClosed();
        QueueSession sess = new QueueSession(this,transacted,acknowledgeMode,sessName);
        // Only a session that is not transacted takes the connection's send timeout.
        if (!transacted) {
            sess.setSendTimeout(super.m_sendTimeoutMs);
        }
        return sess;    
    }
    
    public javax.jms.ConnectionConsumer createConnectionConsumer(final javax.jms.Queue queue,
            final String selector, final javax.jms.ServerSessionPool sessionPool, final int maxMessages)
          throws javax.jms.JMSException {

        // Passed on as a general destination to the shared connection consumer factory.
        return createConnectionConsumer((javax.jms.Destination)queue, selector,
            sessionPool, maxMessages);

    }


}
