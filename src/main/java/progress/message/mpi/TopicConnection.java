package progress.message.mpi;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * A TopicConnection is an active connection to a publish/subscribe JMS provider. 
 * A client uses a TopicConnection to create one or more TopicSessions for producing and consuming messages.
 * <br> This extends the delegate base class and implements the managed client interface topic connection.
 * 
 * @see progress.message.jclient.TopicConnection
 */
public class TopicConnection extends Connection implements progress.message.jclient.mp.TopicConnection
{	
	/** Delegate JMS client Topic connection */	
	private progress.message.jclient.TopicConnection conn = null;

	/** Connection Name */
	private String ConnectionName;
	
       /**
        * Create a connection with a connection name.
        * 
        * @param topicConnection delegate JMS jclient TopicConnection interface
        * @param connectionName user defined Connection Name 
        */
	public TopicConnection(javax.jms.TopicConnection topicConnection, String connectionName)
	{
		super(topicConnection, connectionName);
		// The connection name is set again after the superclass constructor also received it.
		setConnectionName(connectionName);	
		// The cast throws ClassCastException unless a jclient TopicConnection is passed.
		this.conn = (progress.message.jclient.TopicConnection)topicConnection;
	}

    /**
     * Creates a TopicSession object.
     * 
     * @param acknowledgeMode the acknowledgement mode of the session
     * @param transacted flag to determine if the session is transacted or not
     * 
     * @exception JMSException Thrown on JMS error
     */
    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    	throws JMSException
    {    
            // A null name makes the delegate session name just "(MP Session)".
            return createTopicSession(transacted, acknowledgeMode, null);
    }

   /**
    * Creates a TopicSession object.
    * With adaptive pacing the delegate session is always transacted and the caller may not request a transacted session.
    * 
    * @param acknowledgeMode the acknowledgement mode of the session
    * @param transacted flag to determine if the session is transacted or not
    * @param sessionName user defined session Name
    * 
    * @exception JMSException Thrown on JMS error
    */
	public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode, String sessionName)
            throws JMSException
	{    	
		javax.jms.TopicSession session = null;
		String sessionId = "UNMANAGED/SessionID:default";
		
		
		if (conn == null)
        {
        	throw new JMSException("Managed Client Illegal State exception. Connection is null.");
        }
		else
		{
			// create delegate session
			String delegateSessionName = ((sessionName == null) ? "":sessionName) + "(MP Session)";

			// The pacing flag is read from this connection when each session is created.
			if(getAdaptivePacing())
			{
				if(transacted)
				{
					throw new JMSException("Adaptive Pacing session creation exception. Session may not be transacted.");
				}
				// The delegate is made transacted even though the caller asked for a
				// non-transacted session, because the pacers commit it; asking for transacted is
				// rejected so callers do not also try to commit.
				session = new TopicSession(conn.createTopicSession(true,acknowledgeMode,delegateSessionName), this, sessionId, sessionName);
			}
			else
			{
				// Without pacing the caller's transacted flag is passed through unchanged.
				session = new TopicSession(conn.createTopicSession(transacted,acknowledgeMode,delegateSessionName), this, sessionId, sessionName);
			}

		}
		
		
		return session;
    }

    /**
     * Creates a ConnectionConsumer on the delegate connection.
     */
    public ConnectionConsumer
    createConnectionConsumer(Topic topic,
    						 java.lang.String messageSelector,
    						 ServerSessionPool serverSessionPool,
    						 int maxMessages)
     throws JMSException
    {
        // No null check: a null delegate here throws NullPointerException, not a JMSException.
        return((javax.jms.TopicConnection)conn).createConnectionConsumer(topic,
                                                                         messageSelector,
                                                                         serverSessionPool,
                                                                         maxMessages);
    }

}
