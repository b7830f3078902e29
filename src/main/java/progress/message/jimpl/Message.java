/*
 * Wraps a low-level Envelope as a JMS message. Headers, properties and reply-to values are read
 * from and written to the envelope, while this class keeps only a few caches (message ID, reply-to
 * destination and its kind) and the read-only flags. createMessage turns an incoming envelope into
 * the matching subclass by switching on its body type, and loads extension types through a
 * reflectively created factory. Destination strings mark queues with a "$Q." prefix and routing
 * nodes with a "::" separator, and the reply-to path rewrites these strings against the envelope's
 * routing list and the local connection's routing node. The consumer, session and
 * connection-consumer fields are set after construction, and acknowledge, acknowledgeAndForward,
 * getChannel and reply-to routing depend on them.
 */
package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jclient.Channel;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;
import progress.message.util.DestinationInfo;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.EPropertyCheckFailed;
import progress.message.util.PropertyChecker;
import progress.message.util.StringUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;

/**
 * Cloneable through clone and protectedClone, which copy every field shallowly and replace only
 * the envelope.
 */
public class Message implements progress.message.jclient.Message, Cloneable {

    /**
     * Gates the calls to debug(), which print to standard output.
     */
    static boolean DEBUG = false;
	/**
	 * Loaded by name in createExtMessage; multipart and XML messages can only be built when this
	 * class can be loaded and instantiated.
	 */
	private static final String XMESSAGE_FACTORY_CLASS = "progress.message.jimpl.xmessage.XMessageFactory";

    /**
     * Filled lazily by getChannel or directly by setChannel(Channel); hasChannel treats a non-null
     * value as proof of a channel.
     */
    private Channel       m_channel           = null;
    /**
     * Set only by setJMSReplyTo; while non-null, getReplyTo returns this object as-is and skips
     * all envelope parsing and routing rewrites.
     */
    private javax.jms.Destination m_replyTo   = null;
	/**
	 * Delivery count used when no connection consumer is attached; it starts at 1, so the first
	 * incrementReenqueue stores 2.
	 */
	int                   m_reenqueueCt       = 1;

    /**
     * Holds all header, property and body data; messages made through the copy constructor share
     * this same object.
     */
    protected Envelope    m_zenvelope         = null;
	boolean               m_didFreeMem        = false;
    /**
     * When true, the property setters throw MessageNotWriteableException; clearProperties resets
     * it to false.
     */
    boolean               m_propertiesReadOnly = false;
    protected boolean     m_bodyReadOnly      = false;
    /**
     * Cache filled by getJMSMessageID and overwritten by setJMSMessageID; neither writes it back
     * to the envelope.
     */
    String                m_messageID         = null;

    /*
     * APIMessage values
     */
    MessageConsumer       m_consumer           = null;
    /**
     * Set together with m_jsession and m_consumer by setConnectionConsumer; a non-null value makes
     * getReenqueued read the count from the property instead of m_reenqueueCt.
     */
    ConnectionConsumer    m_ccConsumer         = null;
    /**
     * When present, adjustAllRouting takes the local routing node from this session's connection
     * in preference to the consumer's session.
     */
    Session               m_jsession           = null;

    /**
     * Kind of the current reply-to, written by setJMSReplyTo and recomputed by getReplyTo;
     * adjustJMSReplyTo branches on it, so one of those must run first.
     */
    short                 m_replyToType = TYPE_UNDEFINED;

    /**
     * Results of getDestinationType: undefined for a null or empty string, queue for a "$Q."
     * prefix, topic for anything else.
     */
    public static final short TYPE_UNDEFINED = 0;
    public static final short TYPE_QUEUE = 1;
    public static final short TYPE_TOPIC = 2;
    
    /*
     * Java message body types
     */
    public static final short NATIVE_MESSAGE_TYPE = 0;
    /**
     * Body type codes stored in the envelope; createMessage maps each code to its subclass, with
     * XML going through the extension factory.
     */
    public static final short BASE_MESSAGE_TYPE = 1;
    public static final short BYTES_MESSAGE_TYPE = 2;
    public static final short MAP_MESSAGE_TYPE = 3;
    public static final short OBJECT_MESSAGE_TYPE = 4;
    public static final short STREAM_MESSAGE_TYPE = 5;
    public static final short TEXT_MESSAGE_TYPE = 6;
    public static final short XML_MESSAGE_TYPE = 7;


    /*
     * Constructors
     */

    public Message() {
        this(BASE_MESSAGE_TYPE);
    }

    /**
     * Builds a fresh inner message and envelope, then stamps the body type so createMessage can
     * pick the same subclass when the envelope is read back.
     */
    public Message(short bodyType) {
        m_zenvelope = new Envelope(new progress.message.zclient.Message());
        m_zenvelope.setBodyType(bodyType);
    }

    /**
     * Uses the given envelope directly, so the caller and this message see the same header,
     * property and body data.
     */
    public Message(Envelope envelope) {
        m_zenvelope = envelope;
    }


    /**
     * Copies references only, including the envelope, so header or property changes made through
     * either message appear in both, unlike clone.
     */
    protected Message(Message msg) {
    	m_bodyReadOnly = msg.m_bodyReadOnly;
    	m_ccConsumer = msg.m_ccConsumer;
    	m_channel = msg.m_channel;
    	m_consumer = msg.m_consumer;
    	m_didFreeMem = msg.m_didFreeMem;
    	m_jsession = msg.m_jsession;
    	m_messageID = msg.m_messageID;
    	m_propertiesReadOnly = msg.m_propertiesReadOnly;
    	m_replyTo = msg.m_replyTo;
    	m_replyToType = msg.m_replyToType;
    	m_zenvelope = msg.m_zenvelope;
    }


    /**
     * Dispatches on the body type. For example, BASE with extended type "XMLMessageType" becomes
     * the factory's XML message, BASE with a null or empty extended type becomes a plain Message,
     * and an unknown code raises MessageFormatException.
     */
    public static Message createMessage(Envelope envelope) throws JMSException {
        switch (envelope.getBodyType()) {
            case NATIVE_MESSAGE_TYPE:
                return new NativeMessage(envelope);
            case BASE_MESSAGE_TYPE:
            	String extType = envelope.getExtendedType();
            	if (extType != null && !extType.equals("")) {
            		Message extMsg = createExtMessage(extType, envelope);
            		// createExtMessage returns null for unrecognised extended types, and the code
            		// then falls through to a plain base Message.
            		if (extMsg != null) return extMsg;
            	}
                return new Message(envelope);
            case BYTES_MESSAGE_TYPE:
                return new BytesMessage(envelope);
            case MAP_MESSAGE_TYPE:
                // The MapMessage constructor declares IOException, which is rethrown here as a
                // JMSException so callers only deal with JMS exceptions.
                try {
                    return new MapMessage(envelope);
                } catch (IOException ioe) {
                    throw JMSExceptionUtil.createJMSException(ioe);
                }
            case OBJECT_MESSAGE_TYPE:
                return new ObjectMessage(envelope);
            case STREAM_MESSAGE_TYPE:
                return new StreamMessage(envelope);
            case TEXT_MESSAGE_TYPE:
                return new TextMessage(envelope);
            case XML_MESSAGE_TYPE:
                return Message.createExtMessage("XMLMessageType", envelope);
            default:
                throw new MessageFormatException(prAccessor.getString("MSG_INVALID_BODY_TYPE"));
        }
    }

    /**
     * super.clone shares the consumer, session, cached reply-to and cached ID with the copy; only
     * the envelope is deep-cloned, so body and property changes on the copy stay separate.
     */
    public Object clone() {
        try {
            Message msg = (Message)super.clone();
            msg.m_zenvelope = (Envelope)m_zenvelope.deepClone();
            return msg;
        } catch (CloneNotSupportedException e) {
            // Should never happen.
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * marshal runs first so a subclass that overrides it writes its body into the envelope before
     * the raw length is read.
     */
    public int getBodySize() throws JMSException {
    	marshal();
    	return m_zenvelope.getMessage().getRawBodyLength();
    }

    /**
     * Like clone, but the envelope is copied with its protectedClone rather than deepClone;
     * unprotectSuccessor below forwards to the envelope's counterpart.
     */
    public Object protectedClone() {
        try {
            Message msg = (Message)super.clone();
            msg.m_zenvelope = (Envelope)m_zenvelope.protectedClone();
            return msg;
        } catch (CloneNotSupportedException e) {
            // Should never happen.
            throw new InternalError(e.getMessage());
        }
    }

    void unprotectSuccessor() {
        m_zenvelope.unprotectSuccessor();
    }

    /**
     * Two messages are equal when their envelopes report the same original message ID. Any
     * exception during the comparison, such as a NullPointerException from a missing ID, yields
     * false.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Message) {
            Message msg = (Message)obj;
            try {
                if (!m_zenvelope.getOriginalMessageID().equals(msg.getEnvelope().getOriginalMessageID())) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public int hashCode() {
        // Uses the same original ID as equals, so messages that are equal also hash alike.
        return m_zenvelope.getOriginalMessageID().hashCode();
    }

    /*
     * JMS Header Fields
     */

    public String getJMSMessageID() throws JMSException {
        // Built once from the envelope with the "ID:" prefix and then served from the cache.
        if (m_messageID == null)
            m_messageID = m_zenvelope.getMessageID("ID:");
        
        return m_messageID;
    }

    public void setJMSMessageID(String id) throws JMSException {
        m_messageID = id;
    }

    public long getJMSTimestamp() throws JMSException {
        return m_zenvelope.getTimestamp();
    }

    public void setJMSTimestamp(long timestamp) throws JMSException {
        m_zenvelope.setTimestamp(timestamp);
    }

    /**
     * String.getBytes uses the platform default charset, and the setter below decodes with the
     * same default.
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        if (m_zenvelope.getCorrelationID() == null)
            return null;

        return m_zenvelope.getCorrelationID().getBytes();
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
        // new String with no charset decodes with the platform default, matching the getter's
        // getBytes.
        m_zenvelope.setCorrelationID(new String(correlationID));
    }

    public void setJMSCorrelationID(String correlationID) throws JMSException {
        m_zenvelope.setCorrelationID(correlationID);
    }

    public String getJMSCorrelationID() throws JMSException {
        return m_zenvelope.getCorrelationID();
    }

    public javax.jms.Destination getJMSReplyTo() throws JMSException {
        // Public form: no routing-node prefix for the current hop and no write-back to the
        // envelope.
        return getReplyTo(false, false);
    }

    /**
     * For internal uses only.
     */
    javax.jms.Destination getReplyTo(boolean internal, boolean saveToEnv) throws JMSException {
    	if (m_replyTo != null) return m_replyTo;
    	ISubject replySubject = m_zenvelope.getReplySubject();
    	// A multi-subject reply cannot be expressed as a single JMS destination, so it is refused
    	// rather than truncated.
    	if (replySubject != null && replySubject.isMultiSubject()) {
    		throw new javax.jms.IllegalStateException(prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));
    	}

        String replyTo1 = m_zenvelope.getReplyTo();
        String replyTo2 = "";
        m_replyToType = getDestinationType(replyTo1);
        // An envelope with no reply-to string gives null.
        if (m_replyToType == TYPE_UNDEFINED) return null;
        // The "$Q." prefix is stripped so the routing logic works on the bare name; it is added
        // back when the result is saved.
        if (m_replyToType == TYPE_QUEUE) replyTo1 = replyTo1.substring("$Q.".length());

    	Vector allRouting = m_zenvelope.getAllRouting();
        if (DEBUG) debug("getAllRouing returned nodes : " + allRouting);


        // adjustAllRouting changes allRouting in place and returns the same vector, and
        // getJMSReplyToInternal may remove its last element. The checks below therefore see the
        // trimmed list.
        replyTo2 = getJMSReplyToInternal(replyTo1, adjustAllRouting(allRouting));

        if (DEBUG) debug("message.getReplyTo(), replyTo2: " + replyTo2 + " replyTo1 = " + replyTo1);


        // Example: current node "A" and replyTo2 "B::q" give "A::B::q". If replyTo2 already starts
        // with "A::", or has no routing node, it is left alone.
        if (internal && allRouting != null && allRouting.size() > 0) {
            String currentNode = (String) allRouting.firstElement();
            if (currentNode.length() > 0 && DestUtil.hasRoutingNode(replyTo2)) {
	            String firstNodeInReplyTo = replyTo2.substring(0, replyTo2.indexOf("::"));
	            if (!currentNode.equals(firstNodeInReplyTo)) {
	                replyTo2 = currentNode+"::"+replyTo2;
	                if (DEBUG) debug("message.getReplyTo() internal, replyTo2: " + replyTo2 + " replyTo1 = " + replyTo1);
	            }
            }
        }

    	// The value is written back only when routing actually changed it; queues get their "$Q."
    	// prefix restored, topics are stored bare.
    	if (m_replyToType == TYPE_QUEUE) {
    	    if (saveToEnv && !replyTo2.equals(replyTo1)) {
                m_zenvelope.setReplyTo("$Q."+replyTo2);
                if (DEBUG) debug("message.getReplyTo() save to env, : " + "$Q."+replyTo2);
    	    }
    		return new Queue(replyTo2, true);
    	} else {
            if (saveToEnv && !replyTo2.equals(replyTo1)) {
                m_zenvelope.setReplyTo(replyTo2);
                if (DEBUG) debug("message.getReplyTo() save to env, : " + replyTo2);
            }
		    return new Topic(replyTo2, true);
    	}
    }
    
    /**
     * Example: routing [X, L, Y] with local node L becomes [L, Y]. The list is unchanged when L is
     * absent or already first, and lists of size 0 or 1 are never touched. The loop ends because
     * contains has already confirmed L is present.
     */
    private Vector adjustAllRouting(Vector allRouting) {
        /*
         * When the local routing node appears further down the list,
         * drop the nodes before it so that the client gets the correct
         * replyTo value.
         */
        if (allRouting == null)
            return allRouting;

        int allRoutingSize = allRouting.size();
        if (allRoutingSize > 1) {
            String localRoutingNodeName = null;
            // Without a session or consumer the local node is unknown and the list is returned
            // untrimmed.
            if (m_jsession != null) {
                localRoutingNodeName = m_jsession.getJconnection().getRoutingNodeName();
            } else if (m_consumer != null) {
                localRoutingNodeName = m_consumer.getSession().getJconnection().getRoutingNodeName();
            }

            if (localRoutingNodeName != null && allRouting.contains(localRoutingNodeName)) {
                int idx = allRouting.indexOf(localRoutingNodeName);
                if (idx > 0) {
                    while (true) {
                        String firstInVect = (String) allRouting.firstElement();
                        if (firstInVect.equals(localRoutingNodeName)) {
                            break;
                        } else {
                            allRouting.removeElementAt(0);
                        }
                    }
                }
            }

            if (DEBUG) debug("adjustAllRouing for localRoutingNodeName: " + localRoutingNodeName + ", allRouting : " + allRouting);
        }    
        
        return allRouting;
    }

    /**
     * Classifies a stored reply-to string by the rules documented on the TYPE_ constants.
     */
    public static short getDestinationType(String destination) {
    	if (destination == null || destination.length() == 0) {
    		return TYPE_UNDEFINED;
    	} else if (destination.startsWith("$Q."))
    		return TYPE_QUEUE;
    	else
    		return TYPE_TOPIC;
	}

	/**
	 * Prefixes replyTo with every routing node after the first. Example: [A, B, C] and "q" give
	 * "B::C::q". If replyTo is "C::q" and its first routing node equals the last element, C is
	 * removed first, and the result is "B::C::q" rather than "B::C::C::q". Lists shorter than 2
	 * return replyTo unchanged.
	 */
	public static String getJMSReplyToInternal(String replyTo, Vector allRouting) {
        if (allRouting == null || allRouting.size() < 2) return replyTo;
        if (DEBUG) debug("in Message.getJMSReplyToInternal(), getallrouting v = " + allRouting +
                " replyTo = " + replyTo);
        String routing = DestUtil.getRoutingName(replyTo);
        if (routing != null) {
        	int multihopIdx = routing.indexOf("::");
            // For a multihop routing name keep only its first node
            if (multihopIdx != -1) { 
                routing = routing.substring(0, multihopIdx);
                if (DEBUG) debug("in Message.getJMSReplyToInternal(), multihop replyto, routing= " + routing);
            }
            // Removing the last hop mutates the caller's vector; if fewer than two entries remain,
            // no prefixing is needed.
            if (routing.equals(allRouting.lastElement())) {
                allRouting.removeElement(allRouting.lastElement());
                if (DEBUG) debug("in Message.getJMSReplyToInternal(), after remove last allRouting = " + allRouting);
                if (allRouting.size() < 2) return replyTo;
            }
        }

        StringBuilder nodes = new StringBuilder();
        // Index 0 is skipped because it is the node the message is currently at; after
        // adjustAllRouting that is the local node whenever the local node was found.
        for (int i = 1; i < allRouting.size(); i++) {
            nodes.append((String) allRouting.elementAt(i));
            nodes.append("::");
        }
        nodes.append(replyTo);
        if (DEBUG) debug("message.getJMSReplyToInternal(), adjust routing to: " + replyTo);
        return nodes.toString();
    }


    /**
     * Stores the reply-to in the envelope: topics bare, queues with "$Q.". Null clears both the
     * envelope value and the cache, and MultiTopic or unknown destination types are refused.
     */
    public void setJMSReplyTo(javax.jms.Destination replyTo) throws JMSException {
        String dest = null;
        if (replyTo == null) {
            m_zenvelope.setReplyTo(null);
            m_replyTo = null;
            return;
        } else if (replyTo instanceof MultiTopic) { 
        	throw new InvalidDestinationException(prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));
        } else if (replyTo instanceof javax.jms.Topic) {
            if (!(replyTo instanceof progress.message.jclient.Topic)) {
                dest = ((javax.jms.Topic)replyTo).getTopicName();
                // A local Topic is built only so that its constructor validates the foreign topic
                // name; the object itself is discarded.
                new Topic(dest); // to check the topic name
            } else {
                dest = ((javax.jms.Topic)replyTo).getTopicName();
            }
            m_zenvelope.setReplyTo(dest);
            m_replyToType = TYPE_TOPIC;
        } else if (replyTo instanceof javax.jms.Queue) {
            if (replyTo instanceof Queue) {
                // Local queues contribute getFullName rather than getQueueName, so whatever extra
                // naming that method includes is kept in the stored string.
                dest = ((Queue)replyTo).getFullName();
            } else {
                dest = ((javax.jms.Queue)replyTo).getQueueName();
            }
            m_zenvelope.setReplyTo("$Q."+dest);
            m_replyToType = TYPE_QUEUE;
        } else {
            throw new InvalidDestinationException(prAccessor.getString("MSG_UNKNOWN_DEST_TYPE") +
                                           replyTo.getClass().getName());
        }
        // Caching the caller's object makes getJMSReplyTo return that same instance instead of a
        // reparsed one.
        m_replyTo = replyTo;
    }

    
    /**
     * Qualifies the stored reply-to with a routing node so that replies can find their way back
     * when a message goes to another node. Temporary queues are left as set, and temporary topics
     * use their own routing node.
     */
    void adjustJMSReplyTo(javax.jms.Destination destination, Session session, javax.jms.Destination replyTo) throws JMSException {
    	if (replyTo == null) return;
    	if (replyTo instanceof TemporaryQueue) {
    		return;
    	}

        String replyToRoutingNodeName = null;
    	
    	// A temporary topic with a routing node is always prefixed, whatever the destination; one
    	// without a routing node is left unchanged. Either way the method returns here.
    	if (replyTo instanceof TemporaryTopic) {
            Topic replyToTopic = (Topic) replyTo;
            replyToRoutingNodeName = replyToTopic.getRoutingNodeName();
            if (replyToRoutingNodeName != null) {
                m_zenvelope.setReplyTo(replyToRoutingNodeName + "::" +
                        replyToTopic.getTopicName());
    			if (DEBUG) debug("in Message.adjustJMSReplyTo() for tempT, setReplyTo: " +
                                  replyToRoutingNodeName + "::" + 
                                  replyToTopic.getTopicName());
            }
            return;
    	}

	    String routingNodeName = DestUtil.getRoutingName(destination);
	    String localRoutingNodeName = session.getJconnection().getRoutingNodeName();
        // Nothing changes when the destination has no routing node or names the local node;
        // qualification is only needed for remote destinations.
        if (routingNodeName == null || routingNodeName.equals(localRoutingNodeName)) return;

        // The casts rely on m_replyToType matching the reply-to object, which holds when
        // setJMSReplyTo stored that same object.
        if (m_replyToType == TYPE_QUEUE) {
            javax.jms.Queue replyToQueue = (javax.jms.Queue)replyTo;
            // Only an unqualified reply-to gets the local node; one that already has a routing
            // node leaves replyToRoutingNodeName null, so the envelope is not rewritten. Example:
            // local node "L" and queue "q" give "$Q.L::q".
            if (DestUtil.getRoutingName(replyToQueue.getQueueName()) == null) {
				if (localRoutingNodeName != null) {
					replyToRoutingNodeName = localRoutingNodeName;
				}
            }
            if (replyToRoutingNodeName != null) {
                m_zenvelope.setReplyTo("$Q."+replyToRoutingNodeName + "::" + replyToQueue.getQueueName()); 
                
                if (DEBUG) debug("in Message.adjustJMSReplyTo() for Queue, setReplyTo: " +
                        "$Q."+replyToRoutingNodeName + "::" + replyToQueue.getQueueName()); 
            }
        } else if (m_replyToType == TYPE_TOPIC) {
            javax.jms.Topic replyToTopic = (javax.jms.Topic)replyTo;
            if (DestUtil.getRoutingName(replyToTopic.getTopicName()) == null) {
                if (localRoutingNodeName != null) {
                    replyToRoutingNodeName = localRoutingNodeName;
                }
            }
            if (replyToRoutingNodeName != null) {
                m_zenvelope.setReplyTo(replyToRoutingNodeName + "::" +
                        replyToTopic.getTopicName());
                if (DEBUG) debug("in Message.adjustJMSReplyTo() for Topic, setReplyTo: " +
                                  replyToRoutingNodeName + "::" + 
                                  replyToTopic.getTopicName());
            }
		}
	}



    public javax.jms.Destination getJMSDestination() throws JMSException {
        // The inner message's subject takes precedence, and the envelope's own subject is the
        // fallback; the routing name is combined with the chosen subject.
        ISubject subject = m_zenvelope.getMessage().getSubject();
        if (subject == null) subject = m_zenvelope.getSubject();

        if (subject != null) {
            return DestUtil.createDestination(m_zenvelope.getRouting(), subject);
        } else {
            return null;
        }
    }

	/**
	 * Rejects an undelivered-destination property that names the routing queue, names the
	 * dead-message queue on a remote node, or equals the message's own destination. A missing
	 * property passes.
	 */
	void validateUndeliveredDestination(javax.jms.Destination dest, 
								String localNodeName)
	  			throws JMSException
	{
		String undelDestStr;

		try {
			// The property must hold a String; any other stored type surfaces as
			// InvalidDestinationException.
			undelDestStr = (String) m_zenvelope.getProperties().
					get("JMS_SonicMQ_destinationUndelivered");
		} catch (java.lang.ClassCastException ce){
	  		throw new InvalidDestinationException(prAccessor.getString("MSG_INVALID_OBJ_TYPE"));
		}

		if (undelDestStr == null)
			return;

		DestinationInfo	undelDest = new DestinationInfo(undelDestStr, localNodeName);
		String undelRouting = undelDest.getRouting();
		// An empty routing defaults to the local node, so an unqualified name and the same name
		// qualified with the local node are compared as equal.
		if (undelRouting == null || undelRouting.length() == 0)
			undelRouting = localNodeName;

		if (undelDest.isQueue()) {
			if (undelDest.getSubject().equals("SonicMQ.routingQueue")) {
				throw new InvalidDestinationException(prAccessor.getString("UNDEL_DEST_ROUTING_QUEUE"));
			} else if (undelDest.getSubject().equals("SonicMQ.deadMessage") &&
				!undelRouting.equals(localNodeName)) {
				throw new InvalidDestinationException(prAccessor.getString("UNDEL_DEST_DEAD_MESSAGE_QUEUE"));
			}

		}

		// the undelivered destination must differ from the message's destination
		Destination sonicDest = (Destination) DestinationFactory.createSonicDestination(dest);
		// A different kind (queue versus topic), a different name, a multi-subject destination or
		// a destination that cannot be converted means the two cannot clash, so the check passes.
		if (sonicDest == null || sonicDest.getSubject().isMultiSubject() ||
			sonicDest.getSubject().isQueue() != undelDest.isQueue() ||
			!sonicDest.getSubject().getJMSName().equals(undelDest.getSubject()))
			return;

	    String destRouting = sonicDest.getRouting();
		if (destRouting == null || destRouting.length() == 0)
			destRouting = localNodeName;

		// The same name and kind on a different routing node is allowed.
		if (!destRouting.equals(undelRouting))
			return;
		
		throw new InvalidDestinationException(prAccessor.getString("UNDEL_DEST_SAME_AS_MESSAGE_DEST"));
	}

	/**
	 * Example: TYPE_QUEUE, routing "n1" and subject "$Q.q" give "n1::q"; a null routing gives "q";
	 * for a topic the subject is kept whole. Queue subjects must carry the "$Q." prefix, because
	 * its length is stripped unconditionally.
	 */
	public static String createDestinationString(short type, String routing, String subject) {
        routing = (routing == null) ? "" : routing + "::";
        if (type == TYPE_QUEUE)
            return routing + subject.substring("$Q.".length());
		else
			return routing + subject;
	}

    /**
     * Local destinations supply routing and subject directly, and a protected clone keeps the
     * message's subject separate from the destination's. Foreign destinations are reduced to
     * routing and name, with queues prefixed "$Q.". Other destination types whose conversion
     * throws ClassCastException become InvalidDestinationException.
     */
    public void setJMSDestination(javax.jms.Destination destination) throws JMSException {
        if (destination instanceof Destination) {
            Destination d = (Destination)destination;
            m_zenvelope.setRouting(d.getRouting());
            // Use a protectedClone of the subject.
            m_zenvelope.getMessage().setSubject(d.getSubject().protectedClone());
        } else {
            // Just set the subject and routing name.
            String routing = DestUtil.getRoutingName(destination);
            m_zenvelope.setRouting(routing);

            try {
                if (destination instanceof javax.jms.Topic) {
                    m_zenvelope.getMessage().setSubject(DestUtil.getDestinationName(destination));
                } else {
                    m_zenvelope.getMessage().setSubject("$Q."+DestUtil.getDestinationName(destination));
                }
            } catch (ClassCastException cce) {
                throw new InvalidDestinationException(prAccessor.getString("MSG_DEST_NOT_Q"));
            }
        }
    }

    public int getJMSDeliveryMode() throws JMSException {
        return getJMSDeliveryMode(m_zenvelope.isPersistent(), m_zenvelope.isDiscardable(), m_zenvelope.isNonPersistentReplicated());
    }

    /**
     * The checks run in precedence order. Replicated wins even when the persistent flag is also
     * set, then persistent, then discardable; with no flag set the mode is NON_PERSISTENT.
     */
    public static int getJMSDeliveryMode(boolean isPersistent, boolean isDiscardable, boolean isNonPersistentReplicated) {
        if (isNonPersistentReplicated) return DeliveryMode.NON_PERSISTENT_REPLICATED;
        if (isPersistent) return javax.jms.DeliveryMode.PERSISTENT;
        if (isDiscardable) return DeliveryMode.DISCARDABLE;
        return javax.jms.DeliveryMode.NON_PERSISTENT;
    }

    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        // Each flag is true only for its own mode, so NON_PERSISTENT, or any other value, clears
        // all three.
        boolean isPersistent = (deliveryMode == javax.jms.DeliveryMode.PERSISTENT);
        boolean isDiscardable = (deliveryMode == DeliveryMode.DISCARDABLE);
        boolean isNonPersistentReplicated = (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED);

        m_zenvelope.getLabel().setPersistent(isPersistent);
        m_zenvelope.setDiscardable(isDiscardable);
        m_zenvelope.getMgram().setNonPersistentReplicated(isNonPersistentReplicated);
    }

    public boolean getJMSRedelivered() throws JMSException {
        return m_zenvelope.isSuccessor();
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        // Redelivery is held in the envelope's successor flag.
        m_zenvelope.setSuccessor(redelivered);
    }

    /**
     * Changes the flag only when internalUser is true; otherwise the call does nothing.
     */
    public void setJMSRedelivered(boolean redelivered, boolean internalUser) throws JMSException {
        if (internalUser)
        {
            m_zenvelope.setSuccessor(redelivered);
        }
    }

    public String getJMSType() throws JMSException {
        return m_zenvelope.getType();
    }

    public void setJMSType(String type) throws JMSException {
        m_zenvelope.setType(type);
    }

    public long getJMSExpiration() throws JMSException {
        return m_zenvelope.getExpirationTime();
    }

    public void setJMSExpiration(long expiration) throws JMSException {
        // Takes an absolute time, the same form acknowledgeAndForward(…, timeToLive) computes as
        // now plus the time to live.
        m_zenvelope.getLabel().setExpirationTime(expiration);
    }

    public int getJMSPriority() throws JMSException {
        return m_zenvelope.getPriority();
    }

    public void setJMSPriority(int priority) throws JMSException {
        // Only the low 8 bits are kept. For example, 4 stays 4 and 300 becomes 44.
        m_zenvelope.getLabel().setPriority((byte)(priority & 0xFF));
    }

    /*
     * JMS Property Accessors
     */

    public void clearProperties() throws JMSException {
        // The read-only flag is cleared along with the table, so the property setters work again
        // afterwards.
        m_propertiesReadOnly = false;
        m_zenvelope.getProperties().clear();
    }
    
    public boolean propertyExists(String name) throws JMSException {
        // A name counts as present whenever the envelope returns a non-null value for it.
        return (m_zenvelope.getProperty(name) != null);
    }

    public boolean getBooleanProperty(String name) throws JMSException {
        // Each typed getter hands the raw value to PropertyChecker for conversion and turns a
        // failed conversion into MessageFormatException; what an absent value converts to is
        // decided by PropertyChecker.
        Object property = m_zenvelope.getProperty(name);

        try {
            return PropertyChecker.checkBooleanProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
    }

    public byte getByteProperty(String name) throws JMSException {
        Object property = m_zenvelope.getProperty(name);

        try {
            return PropertyChecker.checkByteProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
    }
    
    public short getShortProperty(String name) throws JMSException {
        Object property = m_zenvelope.getProperty(name);

        try {
            return PropertyChecker.checkShortProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
    }
    
    public int getIntProperty(String name) throws JMSException {
        Object property = m_zenvelope.getProperty(name);
		// An absent delivery count is served by getJMSXDeliveryCount, which reports 1 in that
		// case.
		if (property == null && name != null && name.equals("JMSXDeliveryCount"))
			return getJMSXDeliveryCount();

        try {
            return PropertyChecker.checkIntProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
    }
    
    public long getLongProperty(String name) throws JMSException {
        Object property = m_zenvelope.getProperty(name);

        try {
            return PropertyChecker.checkLongProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
    }

    public float getFloatProperty(String name) throws JMSException {
        Object property = m_zenvelope.getProperty(name);

        try {
            return PropertyChecker.checkFloatProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
    }
    
    public double getDoubleProperty(String name) throws JMSException {
        Object property = m_zenvelope.getProperty(name);

        try {
            return PropertyChecker.checkDoubleProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
    }

    public String getStringProperty(String name) throws JMSException {
        Object property = m_zenvelope.getProperty(name);

        try {
            return PropertyChecker.checkStringProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
   }
    
    public Object getObjectProperty(String name) throws JMSException {
        // Returns the stored object without any conversion, or null when the name is absent.
        return m_zenvelope.getProperty(name);
    }

	public boolean isDestinationProperty(String name) 
	{
		// Only these two names may hold destinations; a null name would throw here.
		return (name.equals("JMS_SonicMQ_destinationUndelivered") ||
			name.equals("JMS_SonicMQ_undeliveredOriginalJMSDestination"));
	}

	public javax.jms.Destination getDestinationProperty(String name) throws JMSException
	{
        Object property = m_zenvelope.getProperty(name);

        try {
			// A name that is not a destination property throws MessageFormatException directly;
			// the catch below only covers conversion failures.
			if (!isDestinationProperty(name)) {
       			throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
			}

            return PropertyChecker.checkDestinationProperty(property);
        } catch (EPropertyCheckFailed e) {
            throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
        }        
    }
    
    public Enumeration getPropertyNames() throws JMSException {
        return m_zenvelope.getProperties().keys();
    }
    
    public void setBooleanProperty(String name, boolean value) throws JMSException {
        // Every typed setter follows the same order: read-only check first, then the name check,
        // then an autoboxed put into the envelope's table. A JMSX name other than JMSXGroupID or
        // JMSXGroupSeq is silently ignored, and a null or empty name throws
        // IllegalArgumentException.
        if (m_propertiesReadOnly) {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        }
        if (!isClientSettableProperty(name)) return;
        m_zenvelope.getProperties().put(name, value);
    }

    public void setByteProperty(String name, byte value) throws JMSException {
        if (m_propertiesReadOnly) {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        }
        if (!isClientSettableProperty(name)) return;
        m_zenvelope.getProperties().put(name, value);
    }

    public void setShortProperty(String name, short value) throws JMSException {
        if (m_propertiesReadOnly) {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        }
        if (!isClientSettableProperty(name)) return;
        m_zenvelope.getProperties().put(name, value);
    }

    public void setIntProperty(String name, int value) throws JMSException {
        if (m_propertiesReadOnly) {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        }
        if (!isClientSettableProperty(name)) return;
        m_zenvelope.getProperties().put(name, value);
    }

    public void setLongProperty(String name, long value) throws JMSException {
        if (m_propertiesReadOnly) {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        }
        if (!isClientSettableProperty(name)) return;
        m_zenvelope.getProperties().put(name, value);
    }

    public void setFloatProperty(String name, float value) throws JMSException {
        if (m_propertiesReadOnly) {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        }
        if (!isClientSettableProperty(name)) return;
        m_zenvelope.getProperties().put(name, value);
    }
    
    public void setDoubleProperty(String name, double value) throws JMSException {
        if (m_propertiesReadOnly) {
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        }
        if (!isClientSettableProperty(name)) return;
        m_zenvelope.getProperties().put(name, value);
    }

    public void setStringProperty(String name, String value) throws JMSException {
        if (m_propertiesReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));

        // A null value removes the property and clears the envelope's undelivered-destination
        // flag. This path runs before the name check, so it also removes JMSX names.
        if (value == null)
        {
            if (m_zenvelope.getProperties().get(name) != null)
            {
                m_zenvelope.getProperties().remove(name);
            }

            if (name.equals("JMS_SonicMQ_destinationUndelivered"))
                m_zenvelope.setUndeliveredDestination(false);

            return;
        }

        if (!isClientSettableProperty(name)) return;

        // The limit applies to StringUtil.lengthUTF minus 2, which has to fit the 65535 maximum of
        // an unsigned two-byte length.
        int utfLen = StringUtil.lengthUTF(value) - 2;

        if (utfLen > 65535) {
            throw new JMSException(prAccessor.getString("STRING_PROPERTY_TOO_LARGE"), 
                                   "-27");
        }

        // The envelope's undelivered-destination flag is kept in step with this property in every
        // setter that writes or removes it.
        if (name.equals("JMS_SonicMQ_destinationUndelivered"))
            m_zenvelope.setUndeliveredDestination(true);

        m_zenvelope.getProperties().put(name, value);
    }
    
    public void setObjectProperty(String name, Object value) throws JMSException {
        if (m_propertiesReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));

        // Only the eight JMS property value types are stored; the string length rule matches
        // setStringProperty.
        if ((value instanceof Boolean) || (value instanceof Byte) ||
            (value instanceof Short) || (value instanceof Integer) ||
            (value instanceof Long) || (value instanceof Float) || 
            (value instanceof Double) || (value instanceof String) ) 
        {
            if (!isClientSettableProperty(name)) return;

            if (value instanceof String) {

                int utfLen = StringUtil.lengthUTF((String)value) - 2;

                if (utfLen > 65535) {
                    throw new JMSException(prAccessor.getString("STRING_PROPERTY_TOO_LARGE"), 
                                           "-27");
                    }
                }

			if (name.equals("JMS_SonicMQ_destinationUndelivered"))
				m_zenvelope.setUndeliveredDestination(true);

            m_zenvelope.getProperties().put(name, value);
        } 
		else if (value == null)
		{
            if (m_zenvelope.getProperties().get(name) != null)
                m_zenvelope.getProperties().remove(name);

            if (name.equals("JMS_SonicMQ_destinationUndelivered"))
                m_zenvelope.setUndeliveredDestination(false);

            return;
		}
		else
       	{
            // Any non-null value of another type, including a Destination, is refused;
            // destinations go through setDestinationProperty.
            throw new MessageFormatException(prAccessor.getString("MSG_INVALID_OBJ_TYPE"));
    	}
    }

	/**
	 * Stores a destination as its full name string, with "$Q." for queues, under one of the two
	 * destination property names. Null removes the property, as in setStringProperty.
	 */
	public void setDestinationProperty(String name, javax.jms.Destination value) throws JMSException
	{
        if (m_propertiesReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));

		if (value == null)
		{
            if (m_zenvelope.getProperties().get(name) != null)
            {
                m_zenvelope.getProperties().remove(name);
            }

            if (name.equals("JMS_SonicMQ_destinationUndelivered"))
                m_zenvelope.setUndeliveredDestination(false);

            return;
		}

		if (!isDestinationProperty(name)) {
            throw new MessageFormatException(prAccessor.getString("MSG_INVALID_OBJ_TYPE"));
    	}

        if (!isClientSettableProperty(name)) return;

        // Converts any JMS destination to the local form before checking for MultiTopic, which
        // cannot be stored as a single name.
        value = DestinationFactory.createSonicDestination(value);
        
        if(value instanceof MultiTopic) {
        	throw new InvalidDestinationException(prAccessor.getString("MULTI_TOPIC_NOT_ALLOWED"));
        }

		String destStr = ((Destination)DestinationFactory.createSonicDestination(value)).getFullName();

		// The "$Q." prefix follows the same convention getDestinationType uses for reply-to
		// strings.
		if (value instanceof Queue) 
			destStr = "$Q." + destStr;

        m_zenvelope.getProperties().put(name, destStr);
        

        if (name.equals("JMS_SonicMQ_destinationUndelivered"))
			m_zenvelope.setUndeliveredDestination(true);
    }

    private void removeProperty(String name) {
        // Removes the entry only when it is present.
        if (m_zenvelope.getProperties().get(name) != null)
        {
            m_zenvelope.getProperties().remove(name);
        }   
    }
    
    /*
     * APIMessage
     */

    public void acknowledgeAndForward(javax.jms.Destination destination) throws JMSException {
        // Forwards with the message's current delivery mode, priority and absolute expiration.
        acknowledgeAndForwardInternal(destination, getJMSDeliveryMode(), getJMSPriority(), getJMSExpiration());
    }

    public void acknowledgeAndForward(javax.jms.Destination destination, int deliveryMode, int priority, long timeToLive) throws JMSException {
        long expiration;
        // Example: a timeToLive of 60000 at time T gives expiration T+60000; zero or a negative
        // value gives 0.
        if (timeToLive > 0)
            expiration = System.currentTimeMillis() + timeToLive;
        else
            expiration = 0; // never expires
        acknowledgeAndForwardInternal(destination, deliveryMode, priority, expiration);
    }

    /**
     * Preconditions are checked in order: the consumer must be an open queue receiver, the
     * session's acknowledge mode must be 1004, the target must be a queue, and the message must
     * not yet be acknowledged. Only then is the envelope marked, the forward sent and the message
     * acknowledged.
     */
    private void acknowledgeAndForwardInternal(javax.jms.Destination dest, int deliveryMode, int priority, long expiration) throws JMSException {

        if (m_consumer == null || !(m_consumer instanceof javax.jms.QueueReceiver)) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("NON_Q_RECEIVER"));
        }

        if (m_consumer.isClosing()) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("Q_RECEIVER_CLOSED"));
        }

        if (m_consumer.getSession().getAcknowledgeMode() != 1004) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("SINGLE_MSG_ACK_ONLY"));
        }

        if (dest == null) {
            throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
        } else if (!(dest instanceof javax.jms.Queue)) {
            throw new InvalidDestinationException(prAccessor.getString("DEST_MUST_BE_Q"));
        }

        if (m_consumer.getSession().isAcknowledged(this)) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_ALREADY_ACKNOWLEDGED"));
        }

        // Example: under fault tolerance, a persistent message forwarded as NON_PERSISTENT fails
        // with UNSUPPORTED_AAF, and a replicated message forwarded as PERSISTENT fails with
        // UNSUPPORTED_NPTF_AAF. Without fault tolerance, NON_PERSISTENT_REPLICATED is quietly
        // lowered to NON_PERSISTENT.
        if (m_consumer.getSession().getJconnection().isFaultTolerant()) {
            // two options, persistent or non-persistent replicated
            boolean nonPersistentReplicated = m_zenvelope.isNonPersistentReplicated();
            boolean ackPersistent = (m_zenvelope.getLabel().isPersistent() && !nonPersistentReplicated);
            boolean forwardPersistent = (deliveryMode == javax.jms.DeliveryMode.PERSISTENT);
            boolean forwardNonPersistentReplicated = (deliveryMode == progress.message.jclient.DeliveryMode.NON_PERSISTENT_REPLICATED);
            // disallow switching qualities
            if ((nonPersistentReplicated ^ forwardNonPersistentReplicated)) {
                throw new javax.jms.IllegalStateException(prAccessor.getString("UNSUPPORTED_NPTF_AAF"));
            } else if ((ackPersistent ^ forwardPersistent)) {
                throw new javax.jms.IllegalStateException(prAccessor.getString("UNSUPPORTED_AAF"));
            }
        } else if (deliveryMode == progress.message.jclient.DeliveryMode.NON_PERSISTENT_REPLICATED) {
            // without fault tolerance fall back to non-persistent
            deliveryMode = javax.jms.DeliveryMode.NON_PERSISTENT;
        }
        // The session acknowledgement comes last, so if the send throws, the message stays
        // unacknowledged. The forward uses the received message's persistence, its tracking handle
        // and the internal reply-to form.
        m_zenvelope.setAcknowledgeAndForward();
        QueueSender.sendAckForward(m_consumer.getSession(), (javax.jms.Queue)dest, ((QueueReceiver)m_consumer).getClientID(), m_zenvelope.getGuarTracking(), m_zenvelope.getLabel().isPersistent() || m_zenvelope.isNonPersistentReplicated(), getReplyTo(true,false), deliveryMode, priority, expiration);
        m_consumer.getSession().acknowledge(this);
    }

    /**
     * Without a consumer this does nothing; a closing session throws the session's closed
     * exception instead of acknowledging.
     */
    public void acknowledge() throws JMSException {
        if (m_consumer != null) {
            if (m_consumer.getSession().isClosing()) {
                throw m_consumer.getSession().getJMSObjectClosedException();
            }

            m_consumer.getSession().acknowledge(this);
        }
    }

    public void clearBody() throws JMSException {
        // Replacing the inner message discards the body and anything stored on it. Properties
        // other than the one removed below are kept, and the body becomes writable again.
        m_bodyReadOnly = false;
        m_zenvelope.setMessage(new progress.message.zclient.Message());
        m_zenvelope.getMgram().setBody(null);

        // remove entries if set;
        removeProperty("JMS_SonicMQ_CTS_Message"); 
    }

    public Channel getChannel() throws JMSException {
        
        // Built only once, and only when a channel exists but is not yet cached. The message must
        // have been acknowledged by the user, and getConsumer must be non-null because its
        // connection is passed along.
        if (m_channel == null && hasChannel()) {

            try {

                if (!m_zenvelope.isUserAcked())
                    throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_UNACKED"));


                ChannelAdmin channelAdmin = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin();
                channelAdmin.initChannelFromMessage(this, getConsumer().m_jconnection);

                m_channel = channelAdmin.getChannel();

            } catch (ClassNotFoundException e) {
                // Reflection failures from the admin factory become JMSExceptions with distinct
                // error codes: -2000 for a missing class, -2003 for access denied, -2002 for
                // instantiation failure.
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), 
                                               "-2000", e);
            } catch (IllegalAccessException e) {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), 
                                               "-2003", e);
            } catch (InstantiationException e) {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), 
                                               "-2002", e);
            }
        }

        return m_channel;
    }

    public void setChannel(Channel channel) throws JMSException {
        m_channel = channel;
    }

    /**
     * Copies the channel property from another message of this class, which must not yet have a
     * live channel, onto this message, which must have no channel yet. The write goes straight to
     * the table, so the read-only flag does not apply.
     */
    public void setChannel(progress.message.jclient.Message message) throws JMSException {
        Message m = (Message) message;
        
        if (m.m_channel != null) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_IS_ACTIVE"));
        }

        if (!m.propertyExists("JMS_SonicMQ_channel")) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("NO_CHANNEL_INFO"));
        }

        if (this.propertyExists("JMS_SonicMQ_channel") || m_channel != null) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("MESSAGE_ALREADY_HAS_CHANNEL"));
        }

        getProperties().put("JMS_SonicMQ_channel", m.getStringProperty("JMS_SonicMQ_channel"));
    }

    public boolean hasChannel() throws JMSException {
        // A cached channel or the presence of the channel property both count as having a channel.
        if (m_channel == null) {
            return propertyExists("JMS_SonicMQ_channel");
        }
        return true;
    }

    public boolean hasChannelReference() {
        return m_channel != null;
    }

    void clearInternalBodyData() {
        m_zenvelope.clearInternalBodyData();
    }

    /**
     * Returns the envelope's table itself, so writes through it bypass the read-only flag and the
     * name checks.
     */
    public Hashtable getProperties() {
        return m_zenvelope.getProperties();
    }

    public void setPropertiesReadOnly(boolean readOnly) {
        m_propertiesReadOnly = readOnly;
    }

    public void setBodyReadOnly(boolean readOnly) {
        m_bodyReadOnly = readOnly;
    }

    /**
     * Implemented by the subclasses; a NOP in the base class.
     */
    public void marshal() throws JMSException {
    }

    /**
     * For internal use only
     */
    public Envelope getEnvelope() {
        return m_zenvelope;
    }

    void setMessageID(long brokerID, long messageID, String prefix) {
        // m_messageID is not cleared here, so a value already cached by getJMSMessageID stays in
        // use.
        m_zenvelope.setMessageID(brokerID, messageID, prefix);
    }

    void setConsumer(MessageConsumer consumer) {
        m_consumer = consumer;
    }

    public MessageConsumer getConsumer() {
        return m_consumer;
    }

    /**
     * All three references are replaced together; passing null for any of them clears it.
     */
    public void setConnectionConsumer(ConnectionConsumer ccConsumer, Session session, MessageConsumer consumer) {
        m_ccConsumer = ccConsumer;
        m_jsession = session;
        m_consumer = consumer;
    }

    public ConnectionConsumer getConnectionConsumer() {
        return m_ccConsumer;
    }

    public Session getSession() {
        return m_jsession;
    }

    /*
     * Some protected and internal methods
     */
    private boolean isClientSettableProperty(String name) throws IllegalArgumentException {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Property names cannot be null or empty strings");
        }

        if (name.startsWith("JMSX")) {
            if (!isClientSettableJMSXProperty(name)) return false;
        }

        return true;
    }

    private boolean isClientSettableJMSXProperty(String name) {
        if (name == null) return false;
        return name.equals("JMSXGroupID") || name.equals("JMSXGroupSeq");
    }

    public boolean isBodyReadOnly() {
        return m_bodyReadOnly;
    }

    /**
     * Recognises exactly two extended types and returns null for anything else, so createMessage
     * can fall back to a plain Message. The factory is created reflectively on each call, and any
     * failure to load or instantiate it becomes EAssertFailure.
     */
    private static Message createExtMessage(String extType, Envelope env) throws JMSException {
    	if(extType == null) {
    		return null;
    	}

        if (!extType.equals("x-sonicmq-multipart") && 
        		!extType.equals("XMLMessageType")) {
        	return null;
        }
    
        IXMessageFactory factory = null;
        try {
            Class c = Class.forName(XMESSAGE_FACTORY_CLASS);
            factory = (IXMessageFactory)c.newInstance();
        } catch (Exception e) {
            throw new EAssertFailure(prAccessor.getString("LOAD_CLASS_FAILED")
                                     +XMESSAGE_FACTORY_CLASS, e);
        }
        
        if (factory == null) {
        	return null;
        }
        
        if (extType.equals("x-sonicmq-multipart")) {
			return (Message)factory.createMultipartMessage(env);
        } else if (extType.equals("XMLMessageType")) {
            return (Message)factory.createXMLMessage(env);
        } else {
        	return null;
        }
    }
    
	public String getExtendedType() throws JMSException {
		return m_zenvelope.getExtendedType();
	}

	public void setExtendedType(String type) throws JMSException {
		// Null removes the extended-type property, and only when the envelope reports one; a
		// non-null type is handed to the envelope.
		if (type == null) {
			if (m_zenvelope.getExtendedType() != null) {
                m_zenvelope.getProperties().remove("JMS_SonicMQ_ExtendedType");
			}
		} else {
			m_zenvelope.setExtendedType(type);
		}
	}

	private static void debug(String s) {
		System.out.println(s);
	}

	/**
	 * Example: with a connection consumer and a stored count of 2, the count becomes 3; without
	 * one, m_reenqueueCt goes from 1 to 2. The field is updated in both cases.
	 */
	void incrementReenqueue() {
		m_reenqueueCt = getReenqueued();
		setJMSXDeliveryCount(++m_reenqueueCt);
	}

	int getReenqueued() {
		// With a connection consumer the count comes from the JMSXDeliveryCount property;
		// otherwise it comes from the local field.
		if (getConnectionConsumer() != null) {
			return getJMSXDeliveryCount();
		} else {
			return m_reenqueueCt;
		}
	}

	void setJMSXDeliveryCount(int count) {
		m_zenvelope.getProperties().put("JMSXDeliveryCount", count);
	}

	int getJMSXDeliveryCount() { 
		Object count = m_zenvelope.getProperty("JMSXDeliveryCount");
		// An absent count reads as 1, the first delivery; a present value must be an Integer,
		// which is what setJMSXDeliveryCount stores.
		if (count == null) return 1;
		return ((Integer)count).intValue();
	}

    /**
     * Only a destination without a routing node whose name is an http or https URL gets the HTTP
     * routing; other destinations leave the envelope's routing untouched.
     */
    protected void setDefaultRoutingForURLDestination(javax.jms.Destination dest) throws JMSException {
        if (DestUtil.getRoutingName(dest) != null) {
            return;
        }
        String url = DestUtil.getDestinationName(dest);
        if (DraDestUtil.isHttpOrHttps(url)) {
            m_zenvelope.setRouting(DraDestUtil.SONIC_HTTP);
        }
    }
}
