package progress.message.jimpl;

import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.Referenceable;

import progress.message.client.prAccessor;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
*
* This class is an implementation of the javax.jms.Topic interface.
* This is a central point of access for routable topics.
*/

public class Topic extends progress.message.jclient.Topic
		   implements javax.jms.Topic, Referenceable, Serializable, Destination {
		   private String subjectString = null;
    protected String m_routingNodeName = null;
    private transient ISubject m_subject = null;
    /**
     * Holds the name as given, so toString keeps the caller's spelling; cleared whenever group or
     * routing change so the name is rebuilt.
     */
    private transient String m_createdTopicName = null;  // The topic name impacted by a possible routing prefix.
    /**
     * Set once publish checks pass, so later sends skip the group and wildcard checks but still
     * run the per-message URL check.
     */
    private transient boolean m_validatedForPublish = false;

    public Topic(String topicName) throws JMSException {
        this ( topicName, false );
    }

    Topic(String routing, ISubject subject){
	// This cast fails unless the subject is a Subject.
	m_subject = (Subject)subject;
        // Assign the routing node name to the topic's name
	m_routingNodeName = routing; 
        if ( routing == null ) {
           m_createdTopicName = subject.getJMSName();
        } else {
           m_createdTopicName = routing + "::" + subject.getJMSName();
        }
        super.setNameOnly(m_createdTopicName);
    }

    /**
     * Create a new Topic.
     *
     * @param topicName         Internal name if isInternalName is true; JMS name for all others
     * @param isInternalName    if false, the Topic name must be processed
     * @exception InvalidDestinationException  thrown if the topic
     *                          name is invalid.
     */
    public Topic(String topicName, boolean isInternalName) throws InvalidDestinationException {
       // Temporary topic names skip validation even when given as JMS names, since generated names
       // would not pass it.
       setTopicNameInternal( topicName, !isInternalName && !DestUtil.isTemporaryTopic( DestUtil.getDestinationName( topicName ) ) );
    }

    /**
     * Set the topic name.
     *
     * @param name              topic name
     * @exception JMSException  thrown if JMS fails to set the
     *                          topic name.
     */
    public void setTopicName(String name) throws JMSException {
        setTopicNameInternal(name, true);
    }

    /**
     * Set the topic name. The name is validated.
     *
     * @param name              topic name
     * @exception JMSException  thrown if JMS fails to set the
     *                          topic name.
     */
    public void setName(String name) throws JMSException {
        setTopicNameInternal( name, true );
    }

    /**
     * Set the topic name. If <code>validate</code> is set to <code>false</code>
     * the topic destination name will not be checked.
     * 
     * @param name              topic name
     * @exception InvalidDestinationException  thrown if the
     *                                  topic name is invalid.
     */
    private final void setTopicNameInternal(String name, boolean validate) throws InvalidDestinationException {
        // A routing prefix combined with a group prefix is always rejected, validated or not.
        m_routingNodeName = DestUtil.getRoutingName( name );
        if ( m_routingNodeName != null ) {
            if ( validate ) {
                DestUtil.validateRoutingName( m_routingNodeName );
            }
            if ( DestUtil.hasGroupPrefix( name, 0 ) ) {
                throw new InvalidDestinationException( prAccessor.getString( "TOPIC_INVALID_GROUP_ROUTING_COMBINATION" ) );
            }
        }
        final String topicName = DestUtil.getDestinationName( name );
        if ( validate ) {
            DestUtil.validateTopicName( topicName );
        }
        // The subject holds the name without its routing prefix; the routing part is kept
        // separately.
        m_subject = new Subject(topicName);
        m_createdTopicName = name;
        super.setNameOnly(name);
    }  

    /**
     * Get the routing node name to the topic's name.
     *
     * @return routing node name.
     */
    String getRoutingNodeName() {
        return m_routingNodeName;
    }

    /**
     * Get the name of the topic.
     *
     * @return name of the topic
     * @exception JMSException thrown if JMS fails to
     *                             get the topic name.
     */
    public String getTopicName() throws JMSException{
        return getTopicNameInternal();
    }

    /**
     * Get the name of the topic if the object is printed. 
     *
     * @return name of the topic.
     */
    public String toString() {
        return getTopicNameInternal();
    }

    /**
     * Get the name of the topic.
     * @return name of the topic.
     */
    private final String getTopicNameInternal() {
        if (m_createdTopicName != null) {
            return m_createdTopicName;
        }
        // Rebuilt as "node::name" when no created name is cached, e.g. routing "R" and subject "t"
        // give "R::t".
        return (m_routingNodeName != null ?  m_routingNodeName + "::" + m_subject.getJMSName() : m_subject.getJMSName());  
    }

    public String getFullName(){
        return getTopicNameInternal();
    }

    /**
     * Return the topic's name.
     *
     * @return The topic's name.
     */
    public String getDestinationName() throws JMSException {
	return getTopicName();
    }

    /**
     * Whether group name provided
     *
     * @return true if group name provided
     */
    public boolean hasGroup(){
    	return m_subject.hasGroup();
    }

    /**
     * Get group name.
     *
     * @return Group name
     */
     public String getGroupName(){
     	return m_subject.getGroupName();
     }
    /**
     * Initialize group name.
     *
     * @param group Group name
     */
    public void initGroupName(String group) throws InvalidDestinationException {
        // A blank or null group is allowed with routing; only a non-blank group conflicts.
        if ( group != null && hasRouting() && group.trim().length() > 0  ) { // with a non-blank group name
            throw new InvalidDestinationException( prAccessor.getString( "TOPIC_INVALID_GROUP_ROUTING_COMBINATION" ) );
        }
        DestUtil.validateGroupPrefix( group );
        ((Subject)m_subject).setGroupName(group);
	// Reset the full topic name, if necessary
        m_createdTopicName = null;
        setNameOnly(getTopicNameInternal());
    }

    /**
     * Check whether Routing provided.
     *
     * @return true if there is a routing name, false otherwise
     */
    public boolean hasRouting() {
            return m_routingNodeName != null;
    }

    /**
     * Initialize Routing name
     *
     * @param routing Routing name
     */
    public void initRouting(String routing) throws InvalidDestinationException  {
        // A blank or null routing clears the routing prefix, leaving only the subject name.
        if ( routing != null && routing.trim().length() > 0 ) { // with a non-blank routing name
            if ( m_subject.hasGroup() || DestUtil.hasGroupPrefix( routing, 0 ) ) {
                throw new InvalidDestinationException( prAccessor.getString( "TOPIC_INVALID_GROUP_ROUTING_COMBINATION" ) );
            }
            DestUtil.validateRoutingName( routing );
            m_routingNodeName = routing;
            m_createdTopicName = null;
            super.setNameOnly(routing+"::"+m_subject.getJMSName());
        } else {
            m_routingNodeName = null;
            m_createdTopicName = null;
            super.setNameOnly(m_subject.getJMSName());
        }
    }

    /**
     * Get Routing.
     *
     * @return Routing name
     */
    public String getRouting() {
        return m_routingNodeName;
    }; 

    /**
     * Whether it is temporary topic
     *
     * @return true if temporary topic
     */
    public final boolean isTemporary() {
	return m_subject.isTemporary();
    }

    /**
     * Used internally. Return {@code true} if the destination is deleted. Temporary destinations override this.
     * 
     * @return {@code true} if the destination is deleted.
     * @throws JMSException Cannot access the destination.
     */
    public boolean isDeleted() throws JMSException {
        return false;
    }

    /**
     * Is this a Queue object?
     *
     * This is used for sharing classes between publish and consume processing
     * (e.g., the MessageProducer code can be shared between queues and topics).
     * This avoids having multiple inheritance in Java.
     */
    public boolean isQueue() throws JMSException {
	return false;
    }

    /**
     * Is this a Topic object?
     *
     * This is used for sharing classes between publish and consume processing
     * (e.g., the MessageProducer code can be shared between queues and topics).
     * This avoids having multiple inheritance in Java.
     */
    public boolean isTopic() throws JMSException {
	return true;
    }

    /**
     * Is this a multi-destination?
     *
     * This is used for sharing classes between publish and consume processing
     * (e.g., the MessageProducer code can be shared between queues and topics).
     * This avoids having multiple inheritance in Java.
     */
    public boolean isMultiDestination() throws JMSException {
	return false;
    }

    /**
     * Gets JMSSubject.
     * 
     * @return JMSSubject
     */
    public ISubject getSubject() {
        return m_subject;
    }


    /**
     *  Gets the topic's lookup name without routing prefix.
     */
    public String getTopicNameOnly() {
        return m_subject.getLookupName();
    }

    /**
     * @return hashcode of the object.
     */
    public int hashCode() {
        // Routing is added in so topics with the same subject on different nodes usually hash
        // apart, matching equals.
        int hc = m_subject.hashCode();
        if ( m_routingNodeName != null ) {
           hc += m_routingNodeName.hashCode();
        }
        return hc;
    }

    /**
     * Check the equivalence of two Topic objects.
     *
     * @param obj The object to compare to
     * @return true if both are equal
     *         false if they are not equal
     */
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if(!getClass().equals(obj.getClass()))
            return false;
        return equals((Topic)obj);
    }

    /**
     * Check the equivalence of two Topic objects, both must pass equivalence
     * to allow the method to return true.
     *
     * @param topic The topic to compare to.
     * @return true if both are equal
     *         false is they are not equal
     */
    public final boolean equals(Topic topic) {
	if ( topic == null ) {
	    return false;
	}
        // Reference inequality is checked first; two nulls or the same string fall through to the
        // subject comparison.
        if ( m_routingNodeName != topic.m_routingNodeName ) {
            if ( m_routingNodeName == null ) {
		return false;
            }
            if ( !m_routingNodeName.equals( topic.m_routingNodeName ) ) {
                return false;
            }
        }
        return m_subject.equals(topic.m_subject);
    }

    /**
     * Checks that messages may be published to this topic.
     *
     * @param message the message to be sent, may be null
     * @throws JMSException if the destination is ambiguous, has a group
     *                      prefix or contains wildcard characters
     */
    public void validateForSend(javax.jms.Message message) throws JMSException {
        if ((message != null) && MessageProducer.isAmbiguousURLDestination(m_subject.getLookupName(), message) ) {
            throw new InvalidDestinationException( prAccessor.getString( "AMBIGUOUS_URL_DESTINATION" ) );
        }

	if ( m_validatedForPublish ) {
	    return;
	}

	if ( m_subject.hasGroup() ) {
	    throw new InvalidDestinationException( prAccessor.getString( "TOP_PUB_INVALID_GROUP_PREFIX" ) );
	}

	final String topicName = getTopicNameInternal();
	if ( topicName != null ) {
	    // Publishing to names containing "*" or "#" is refused because these are wildcard
	    // characters.
	    if ( topicName.indexOf( "*" ) != -1 || topicName.indexOf( "#" ) != -1 ) {
		throw new InvalidDestinationException( prAccessor.getString( "TOP_PUB_INVALID_CHARS" ) );
	    }
	}
	
	m_validatedForPublish = true;
    }
    /**
     * Checks that this topic may be consumed on the given connection.
     *
     * @param connection the consuming connection
     * @throws JMSException if this is a temporary topic not owned by the connection
     */
    public void validateForConsume(Connection connection) throws JMSException {
	// Only temporary topics are checked; a consumer must come from the connection that registered
	// the topic.
	if ( isTemporary() && !TemporaryTopic.topicExists( getDestinationName(), connection ) ) { 
	    final String msg = prAccessor.getString( "TEMPORARY_TOPIC_INVALID_ACCESS" );
	    throw JMSExceptionUtil.createJMSSecurityException( msg, null );
	}
    }
}
