package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

/**
*
* This class is a implementation of the javax.jms.TemporaryQueue interface.
*
* A temporary queue is a special purpose queue for Request/Reply
* scenarios. A TemporaryQueue is a unique Queue object created for the
* duration of the Connection in which it is created and is destroyed
* when the Connection is closed. A TemporaryQueue is capable of 
* consuming messages only from the Connection it was created by. 
* However, any message producer can publish messages to a temporary
* queue.
*
* <P>If an application uses multiple sessions in a single
* connection, each session should have its own temporary queues.
*/

public class TemporaryQueue extends Queue implements javax.jms.TemporaryQueue {

    private Connection m_connection;
    private boolean m_isGlobal;
    private transient boolean m_deleted = false;
    /**
    * Creates a TemporaryQueue object with a generated name.
    * Temporary queues are capable of consuming messages
    * only from the Connection it was created by. However, any message 
    * producer can publish messages to a temporary queue.
    *
    * @param qSession Session the TemporaryQueue is associated with.
    * @exception JMSException         thrown if JMS fails to create a
    *                             TemporaryQueue object due to internal errors
    */
    public TemporaryQueue(Session qSession, boolean isGlobal, String uniqueId) throws JMSException {
        // A maxSize of -1 is passed through to the connection unchanged when no size is given.
        this(qSession, uniqueId, -1, isGlobal);
    }

    public TemporaryQueue(Session qSession, String uniqueId, int maxSize, boolean isGlobal) throws JMSException {
        // The name is generated before the superclass runs, so a bad uniqueId fails before
        // anything is registered.
        super(generateTemporaryQueueName(qSession, uniqueId), true);
        setupTempQueue(null, qSession, maxSize, isGlobal);
    }


    /**
    * Creates a TemporaryQueue object with the specified name.
    * Temporary destinations are capable of consuming
    * messages only from the Connection it was created by. However, any 
    * message producer can publish messages to a temporary queue.  
    *
    * @param name Name of the queue.
    * @param qSession Session the TemporaryQueue is associated with.
    *
    * @exception JMSException     thrown due to internal failure or if the
    *                             name has already been used to create
    *                             another TemporaryQueue object.
    */
    public TemporaryQueue(String name, Session qSession, boolean isGlobal) throws JMSException {
        super(name, true);
        setupTempQueue(name, qSession, -1, isGlobal);
    }

    public TemporaryQueue(String name, Session qSession, int maxSize, boolean isGlobal) throws JMSException {
        super(name, true);
        setupTempQueue(name, qSession, maxSize, isGlobal);
    }

    private void setupTempQueue(String qName, Session qSession, int maxSize, boolean isGlobal) throws JMSException {

	m_connection = qSession.m_jconnection;
	m_isGlobal = isGlobal;

        // The name is taken from the superclass so the registry key matches what getQueueName
        // reports; if that lookup fails the passed name is kept, which is null for generated
        // names.
        try { qName = getQueueName(); } catch(JMSException x) {
        }
	// A name already registered on this connection is rejected, so two temporary queues never
	// share one registry entry.
	if(queueExists(qName, m_connection)) {
	    throw JMSExceptionUtil.createJMSException("QUEUE_NAME_ALREADY_EXISTS", null);
	}
	
	// Only global queues record the connection's routing node, which getFullName then prefixes as
	// "node::name".
	if(m_isGlobal){
	    m_routingNodeName = qSession.getJconnection().getRoutingNodeName(); 
	}
        // Registration comes last so a duplicate or failed name check leaves the connection's
        // registry untouched.
        m_connection.addTemporaryQueue(qName, this, maxSize);
	
    }
	     
    /**
    * Get the full routable name that includes routing name when needed.
    *
    * @return The routable name.
    */
    public String getFullName(){
        // Non-global queues return the bare queue name even if a routing node name is set.
        return (isGlobal() ?  m_routingNodeName + "::" + m_queueName : m_queueName);
    }

    /**
    * Gets whether this destination is global.
    *
    * @return True if this destination is global, or false if it is not.
    */
    public boolean isGlobal(){
        return m_isGlobal;
    }

    /**
    * Deletes a TemporaryQueue object.
    */
    public void delete() throws JMSException {
        // Deleting twice is harmless: the second call finds no connection and only sets the flag
        // again.
        if(m_connection != null) {
	    try {
                // On a fault-tolerant connection a failed removal is ignored and the queue is
                // still marked deleted below.
                m_connection.removeTemporaryQueue(getQueueName());
	    } catch (JMSException x) { 
	        // Fault-tolerant connections swallow the failure so the session can still close.
	        if (!m_connection.isFaultTolerant()) {
		    throw x;
		}
	    }
	}
	
        // The connection is dropped and the flag set even when removal failed on a fault-tolerant
        // connection, so later sends and consumes are refused.
        m_connection = null;
        m_deleted = true;
    }

    /** 
    * generate temporary queue name
    * @param qSession Session the temporary queue is created for
    * @param uniqueId optional suffix appended to the generated name
    * @return temporary queue name
    */  
    static String generateTemporaryQueueName(Session qSession, 
                                             String uniqueId) throws InvalidDestinationException {
        // uniqueId is validated as a queue name because it becomes the name's suffix.
        if (null != uniqueId) {
            DestUtil.validateQueueName(uniqueId);
        }
        String connectionID = qSession.m_jconnection.m_zconnection.getEffectiveUid();
        String applID = qSession.m_zconnection.getApplicationId();
	String subject = SessionConfig.getDirectedSubject(connectionID, applID, "*", "*", "TemporaryQueues");
	// A secure random int, possibly negative, keeps names distinct within one user and
	// application; e.g. subject "S" and 42 give "S.42", and uniqueId "x" gives "S.42x".
	String name = subject+"."+ProgressSecureRandom.theSecureRandom().nextInt();
        if (null != uniqueId) {
            name = name + uniqueId;
        }
	return name;
    }
    
    /**
     * True only when this connection holds a temporary queue under that exact name.
     */
    static boolean queueExists(String name, Connection connection) {
        Object obj = null;
	obj = connection.getTemporaryQueue(name);
	if(obj != null) {
	    return true;
	}

	return false;
    }

    public final boolean isDeleted() {
        return m_deleted;
    }


    public void validateForSend(javax.jms.Message message) throws JMSException {
       // The deleted check runs first, so a deleted queue reports the temporary-queue error, not
       // any superclass error.
       if (isDeleted()) {
           throw new javax.jms.InvalidDestinationException(
                       prAccessor.getString("DELETED_TEMPORARY_QUEUE"));
       }
       super.validateForSend(message);
    }

    public void validateForConsume(Connection connection) throws JMSException {
       if (isDeleted()) {
           throw new javax.jms.InvalidDestinationException(
                       prAccessor.getString("DELETED_TEMPORARY_QUEUE"));
       }
       super.validateForConsume(connection);
    }
}
