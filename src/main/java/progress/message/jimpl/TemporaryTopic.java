package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

/**
*
* This class is an implementation of the javax.jms.TemporaryTopic interface.
*
* A temporary topic is a special purpose topic for Request/Reply
* scenarios. A TemporaryTopic is a unique Topic object created for the
* duration of the Connection in which it is created and is destroyed
* when the Connection is closed. A TemporaryTopic is capable of
* consuming messages only from the Connection it was created on.
* However, any message producer can publish messages to a temporary
* topic.
*
* <P>If an application uses multiple sessions in a single
* connection, each session should have its own temporary topics.
*/

public class TemporaryTopic extends Topic implements javax.jms.TemporaryTopic {
    private Connection m_tConnection;
    private boolean m_deleted = false;

    /**
    *  Creates a TemporaryTopic object with a generated name.
    *  Temporary destinations are capable of consuming
    *  messages only from the Connection it was created on. However, any
    *  message producer can publish messages to a temporary topic.
    *
    *  @param session Session this TemporaryTopic associated with
    *  @exception JMSException        thrown if JMS fails to create a TemporaryTopic 
    *                             object due to internal errors
    */

    public TemporaryTopic(Session session)
            throws JMSException {
        super(generateTemporaryTopicName(session), true);

        // The connection is stored before registering so delete can always find where to remove
        // the name.
        m_tConnection = session.m_jconnection;

        // Register with the connection, then take over its routing node name
        m_tConnection.addTemporaryTopic(getTopicName(), this);
        // The routing node name is set after construction, so getFullName prefixes it whenever the
        // connection has one.
        m_routingNodeName = session.getJconnection().getRoutingNodeName();
    }

    /**
    *  Deletes a TemporaryTopic object.
    */

    public void delete() throws JMSException {
	// A local copy is read once so a second delete finds null and skips removal.
	Connection connection = m_tConnection;
	if(connection !=null ) {
	    connection.removeTemporaryTopic(getTopicName());
	}
	m_tConnection = null;
        m_deleted = true;
    }

    public String getFullName(){
        // Unlike the queue, any non-null routing node name is prefixed, as in "node::name".
        return (m_routingNodeName != null ?  m_routingNodeName + "::" + getSubject().getJMSName() : getSubject().getJMSName());
    }

    /**
    * generate temporary destination name
    *
    * @param session Session the temporary topic is created for
    * @return temporary destination name 
    */
    private static String generateTemporaryTopicName(Session session) {
    // The name joins the prefix, user id and application id with no separator, then appends "."
    // and a random int that may be negative.
    String name =  SessionConfig.getDirectedSubjectPrefix("TemporaryTopics") + 
		   session.m_jconnection.m_zconnection.getEffectiveUid() + 
		   session.m_zconnection.getApplicationId();
	name =  name+"."+ProgressSecureRandom.theSecureRandom().nextInt();
	return name;
    }

    /**
     * True only if this connection registered a temporary topic with that exact name; Topic uses
     * this to restrict consumers to the owning connection.
     */
    static boolean topicExists(String name, Connection tConnection) {
        Object obj = null;
	obj = tConnection.getTemporaryTopic(name);
	if(obj != null) {
	    return true;
	}

	return false;
    }
    
    public final boolean isDeleted() {
        return m_deleted;
    } 

    public void validateForSend(javax.jms.Message message) throws JMSException {
	// Superclass checks run first, so a deleted topic with wildcards reports the wildcard error.
	super.validateForSend(message);
        if (isDeleted()) {
	    throw new javax.jms.InvalidDestinationException(prAccessor.getString("TOP_PUB_DELETED_TEMPORARY_TOPIC"));
        }
    }

    public final void validateForConsume(Connection connection) throws JMSException {
        if (isDeleted()) {
            // Consuming from a deleted temporary topic raises a security exception, not an
            // invalid-destination one.
            throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TOP_PUB_DELETED_TEMPORARY_TOPIC"), null);
        }
        super.validateForConsume(connection);
    }
}
