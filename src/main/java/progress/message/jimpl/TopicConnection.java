package progress.message.jimpl;

import java.applet.Applet;
import java.util.HashSet;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * A client uses a <CODE>TopicConnection</CODE> to create one or more
 * <CODE>TopicSessions</CODE> for producing and consuming messages.
 *
 * @see         javax.jms.Session
 */
public class TopicConnection extends Connection implements progress.message.jclient.TopicConnection {

    /**
     * Create a Topic connection.
     * @param      brokerURL	the broker url
     * @param      connectID	the connection id
     * @param      username 	the communication user name
     * @param      password 	the communication user password
     */
    public TopicConnection(String brokerURL, String connectID, String username, String password) throws JMSException {
        super(brokerURL, connectID, username, password, (Applet)null, (String)null, (Hashtable)null);
    }
	
    /**
     * Create a Topic connection for the specified applet.
     * @param      brokerURL	the broker url
     * @param      connectID	the connection id
     * @param      username 	the user name
     * @param      password 	the user password
     * @param      applet    the applet
     * @nodoc
     */ 	  	
    public TopicConnection(String brokerURL, String connectID, String username, String password, Applet applet) throws JMSException {
        super(brokerURL, connectID, username, password, applet, (String)null, (Hashtable)null);
    }
	
    public TopicConnection(String brokerURL, String connectID, String username, String password, Applet applet, String clientID, Hashtable env) throws JMSException {
        super(brokerURL, connectID, username, password, applet, clientID, env);
    }
	
    /**
     *  Create a <CODE>TopicSession</CODE> for the specified transaction mode.
     */
    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createTopicSession( transacted, acknowledgeMode, null );
    }

    /**
     *  Create a <CODE>TopicSession</CODE> for the specified transaction mode.
     * The <CODE>sessionName</CODE> parameter used for durable subscriptions.
     *
     * @nodoc
     */
    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException {
        checkClosed();
        TopicSession sess = new TopicSession(this, transacted, acknowledgeMode, sessionName);
        // Only non-transacted sessions take the connection's send timeout.
        if (!transacted) sess.setSendTimeout(m_sendTimeoutMs);
	return (javax.jms.TopicSession)sess;
    }
	
    public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic,
    								    String messageSelector,
    								    ServerSessionPool sessionPool,
    								    int maxMessages)
    throws JMSException {
    return createConnectionConsumer((javax.jms.Destination) topic, messageSelector, sessionPool, maxMessages);
    }

    /**
     * Connection ids are stored as Long boxes; the set grows with each saved id and is never
     * cleared here.
     */
    private HashSet m_oldCOnnectionIDs = new HashSet();

    protected final void saveOldConnectionID(long connID) {
        m_oldCOnnectionIDs.add(new Long(connID));
    }

    protected final boolean wasOldConnID(long connID) {
        // A new box is used for lookup; HashSet matches by value, so equal ids are found.
        return m_oldCOnnectionIDs.contains(new Long(connID));
    }
}
