package progress.message.jimpl;

import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.Referenceable;

import progress.message.client.prAccessor;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * The Sonic JMS implementation of a Queue.
 *
 */
public
class Queue
extends progress.message.jclient.Queue
implements javax.jms.Queue,
		   Referenceable,
		   Serializable,
		   Destination
{
    protected String m_routingNodeName = null;
    protected String m_queueName = null;
    private transient ISubject m_subject = null;

	/**
	 * Construct a Queue object.
	 * 
	 * @param queueName
	 *            is a String parameter which is the name of the queue instance.
	 * @throws JMSException
	 *             if an invalid queue name
	 */
	public Queue(String queueName) throws JMSException {
		this(queueName, false);
	}

    /**
     * Package-private constructor to create a Queue that already has
     * a subject.
     * @param routing The routing node name for this queue
     * @param subject The subject for this queue.
     */
    Queue(String routing, ISubject subject) {
        m_routingNodeName = routing;
        m_subject = subject;
        if (routing == null) {
            m_queueName = subject.getJMSName();
        }
        else {
            // The routing node and JMS name are joined with "::". For example, routing "R" and
            // name "q" give "R::q".
            m_queueName = routing + "::" + subject.getJMSName();
        }
        // keep the superclass name in sync
        super.setNameOnly(m_queueName);
    }
    /**
     * Construct a Queue object
     * 
     * @param queueName
     *            is a String parameter which is the name of the queue instance.
     * @param isInternalName
     *            true if the queue name is not to be validated
     * @throws InvalidDestinationException
     *             if an invalid queue name
     */
    public Queue(String queueName, boolean isInternalName)
            throws InvalidDestinationException {
        // Temporary queue names skip validation even when they are not marked internal.
        setQueueNameInternal(queueName, (!isInternalName && !DestUtil
                .isTemporaryQueue(DestUtil.getDestinationName(queueName))));
    }

	public void setName(String name) throws JMSException {
		setQueueNameInternal(name, true);
	}

	public void setQueueName(String queueName) throws JMSException {
		setQueueNameInternal(queueName, true);
	}

    private final void setQueueNameInternal(String queueName, boolean validate)
    throws InvalidDestinationException {
        // Routing and destination parts come from the same string. m_queueName keeps the whole
        // string as given.
        m_routingNodeName = DestUtil.getRoutingName(queueName);
        String queueOnly = DestUtil.getDestinationName(queueName);
        if (validate) {
            DestUtil.validateRoutingName(m_routingNodeName);
            DestUtil.validateQueueName(queueOnly);
        }
        // The subject holds only the destination part, prefixed with "$Q.". The routing node is
        // kept apart, so equals and hashCode have to combine both.
        m_subject = new Subject("$Q." + queueOnly);
        m_queueName = queueName;
        super.setNameOnly(queueName);
    }

    /**
	 * @return returns the queue name
	 */
    public String getFullName() {
        return m_queueName;
    }

    /**
	 * @return returns the queue name
	 * @throws JMSException thrown if there is an error getting the queue name.
	 */
    public String getDestinationName() throws JMSException {
        return getQueueName();
    }

	/**
	 * @return returns the queue name
	 * @throws JMSException thrown if there is an error getting the queue name.
	 */
    public String getQueueName() throws JMSException {
        return m_queueName;
    }

    String getRoutingNodeName() throws JMSException {
        return m_routingNodeName;
    }

	/**
	 * @return a string representation of the queue name
	 */
    public String toString() {
        return m_queueName;
    }

    // Resets the name without validating it
    void resetName(String queueName) {
        // Validation is off here, so the exception is ignored and the name is taken as given.
        try {
            setQueueNameInternal(queueName, false);
        } catch (InvalidDestinationException ex) {
        }
    }

    public boolean hasGroup() {
        return false;
    }

    public String getGroupName() {
        return null;
    }

    public boolean hasRouting() {
        return (m_routingNodeName != null);
    }

    public String getRouting() {
        return m_routingNodeName;
    }

    public final boolean isTemporary() {
        return m_subject.isTemporary();
    }

    public boolean isDeleted() throws JMSException {
        return false;
    }

    public boolean isQueue() throws JMSException {
        return true;
    }

	public boolean isTopic() throws JMSException {
		return false;
	}

	public boolean isMultiDestination() throws JMSException {
		return false;
	}

    public ISubject getSubject() {
        return m_subject;
    }

    /**
     * This combines the same two fields that equals compares, so equal queues hash alike.
     */
    public int hashCode() {
        int hc = m_subject.hashCode();
        if (m_routingNodeName != null) {
            hc += m_routingNodeName.hashCode();
        }
        return hc;
    }

	/**
	 * Compares two Destinations for equality.
	 * @param obj the other object.
	 */
	public boolean equals(Object obj) {
		if ( obj == null )
            return false;
		// The classes must match exactly, so a subclass instance never equals a plain Queue.
		if ( !getClass().equals(obj.getClass()) )
			return false;

		return equals( (Queue)obj );
	}

	/**
	 * Compares two Queues for equality.
	 * @param q the other queue to check against for equivalency.
	 */
	public final boolean equals(Queue q) {
		if ( q == null )
            return false;
		// The reference check covers both names being null. If only the other name is null, equals
		// on the non-null name returns false.
		if ( m_routingNodeName != q.m_routingNodeName ) {
			if ( m_routingNodeName == null ) {
				return false;
			}
			if ( ! (m_routingNodeName.equals(q.m_routingNodeName)) ) {
				return false;
			}
		}

		return m_subject.equals(q.m_subject);
	}

    public void validateForSend(javax.jms.Message message) throws JMSException {
        // A null message skips the ambiguous URL check.
        if ((message != null) && MessageProducer.isAmbiguousURLDestination(m_subject.getJMSName(), message)) {
            throw new InvalidDestinationException(prAccessor.getString("AMBIGUOUS_URL_DESTINATION"));
        }
    }

	public void validateForConsume(Connection connection) throws JMSException {

		// A temporary queue can be consumed only while it still exists for this connection.
		// Otherwise a security exception is thrown.
		if ( isTemporary() && !TemporaryQueue.queueExists(getDestinationName(), connection) )
            throw JMSExceptionUtil.createJMSSecurityException
			    (prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"),null);
	}

}
