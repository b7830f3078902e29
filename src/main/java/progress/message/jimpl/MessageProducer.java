/*
 * Implements the JMS message producer for this client: a producer is either bound to one
 * destination when built or left unbound and given a destination on each send. Every send overload
 * ends in internalSend for queues or internalPublish for topics. Each of these works on a clone or
 * copy of the caller's message: it stamps destination, ID, delivery mode, priority and expiry on
 * the copy, marshals it, picks synchronous and acknowledged delivery from the session's
 * transaction flag and async delivery mode, hands it to the session, then copies the resulting
 * header values back onto the caller's message. Setters and getters share per-producer defaults
 * and refuse use once this producer or its session is closing. Building a queue producer first
 * asks the broker to open a sender, then registers the producer with its session, and close undoes
 * that registration.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.jclient.Constants;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultipartMessage;
import progress.message.util.DraDestUtil;
import progress.message.util.jclient.MessageUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.SessionConfig;

/**
 * MessageProducer implementation for a SonicMQ client.
 */
public class
MessageProducer
implements javax.jms.MessageProducer
{
    /** Default message priority */ 
    static final int DEFAULT_PRIORITY = 4;

    /** Session that created this object */
    Session             m_jsession              = null;
    /** Application assigned Destination (Topic or Queue)*/
    javax.jms.Destination       m_appDest               = null;
    /**
     * Sonic form of the application assigned destination.
     * This will be null unless the application assigned a default
     * destination for this producer.
     */
    Destination         m_dest              = null;
    /** The default TTL for sends from this producer */
    long                m_timeToLive            = 0;
    /** The default DeliveryMode for sends from this producer */
    int                 m_deliveryMode          = DeliveryMode.NON_PERSISTENT;
    /** The default priority for sends from this producer */
    int                 m_priority              = DEFAULT_PRIORITY;
    /** Whether message ID generation is disabled for this producer */
    boolean             m_disableMessageID          = false;
    /** Whether message timestamps are disabled for this producer */
    boolean             m_disableTimestamp         = false;

    /** Whether the connection is secure */
    protected boolean   m_isSecure          = false;

    /**
     * Is this producer to be closed or closing.
     * This member and its methods are necessary for the producer to close.
     */
    boolean             m_closing               = false;

    /** The broker ID */
    private long        m_brokerID;

    /** The message ID prefix */
    private String      m_brokerMIDPrefix;

    /** is this a fixed destination producer */
    private boolean     m_isBound               = true;

    /**
     * Are ndp-replicated persistence settings in effect.
     * Ndp-replicated upgrades NON_PERSISTENT, NON_PERSISTENT_ASYNC and
     * NON_PERSISTENT_SYNC sends to use NON_PERSISTENT_REPLICATED. This is
     * done only if connection is fault tolerant.
     */
    protected final boolean m_NPReplUpgrade;

    public
    MessageProducer(Session session, javax.jms.Destination dest)
        throws JMSException
    {
        // Connection settings are read once here, so m_isSecure and the replication upgrade stay
        // fixed for this producer's life even if the connection changes later.
        m_jsession = session;
        m_isSecure = m_jsession.m_jconnection.isSecure();
        // The upgrade needs both the connection's setting and a fault-tolerant connection; if
        // either is false, delivery modes pass through unchanged.
        m_NPReplUpgrade = m_jsession.m_jconnection.getNPReplUpgrade() &&
          m_jsession.m_jconnection.isFaultTolerant();
        m_appDest = dest;
        if (m_appDest != null) {
            // Converts the application's destination, which may come from another JMS
            // implementation, into this client's own Destination type.
            m_dest = (Destination)DestinationFactory.createSonicDestination(m_appDest);
            if (m_dest instanceof MultiTopic) {
                // A MultiTopic is replaced by a protected clone, and m_appDest is pointed at that
                // clone as well, so getDestination and every send use the clone rather than the
                // caller's object.
                m_dest = ((MultiTopic)m_dest).protectedClone();
                m_appDest = m_dest;
            }
            m_isBound = true;
        } else {
            // An unbound producer accepts only the send(Destination, ...) overloads, and
            // setDeliveryMode skips its DISCARDABLE checks for it.
            m_isBound = false;
        }
        m_brokerID = 
          m_jsession.m_jconnection.getBrokerID();
        m_brokerMIDPrefix = 
          m_jsession.m_jconnection.getBrokerMIDPrefix();
        // Only queue destinations trigger the open-sender round trip. If it throws, the
        // constructor exits before addProducer, so the session never records a producer whose open
        // failed.
        if (m_dest instanceof javax.jms.Queue)
            makeOpenRequest();
        session.addProducer(this);
    }

    public void
    setDisableMessageID(boolean value)
        throws JMSException
    {
        // Each accessor checks both this producer and its session, so closing the session makes
        // the producer unusable even if close was never called on it.
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        m_disableMessageID = value;
    }

    public boolean
    getDisableMessageID()
        throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return m_disableMessageID;
    }

    public void
    setDisableMessageTimestamp(boolean value)
        throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        m_disableTimestamp = value;
    }

    public boolean
    getDisableMessageTimestamp()
        throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return m_disableTimestamp;
    }
    
    public final void
    setDeliveryMode(int deliveryMode) throws javax.jms.JMSException
    {
        // This check runs only for bound producers, and it runs before the closed check. A closed
        // producer asked for DISCARDABLE therefore reports IllegalStateException rather than the
        // closed exception. Queues always refuse DISCARDABLE; topics refuse it only in a
        // transacted session.
        if (m_isBound && deliveryMode == DeliveryMode.DISCARDABLE)
        {
            if (m_appDest instanceof javax.jms.Queue)
                throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
            if (m_appDest instanceof javax.jms.Topic)
            {
                if (m_jsession.getTransactedFlag())
                    throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
            }
        }
        
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        m_deliveryMode = deliveryMode;
    }

    public int
    getDeliveryMode()
        throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return m_deliveryMode;
    }

    public int
    getPriority()
        throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return m_priority;
    }

    public void
    setTimeToLive(long timeToLive)
        throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        m_timeToLive = timeToLive;
    }

    public long
    getTimeToLive()
        throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        return m_timeToLive;
    }

    public void
    close()
        throws JMSException
    {
        // The flag is set before unregistering, so every later accessor or send on this producer
        // throws the closed exception; nothing is sent to the broker here.
        m_closing = true;
        m_jsession.removeProducer(this);
    }

    /**
     * Support method for necessary internal checks to ensure that a closed
     * producer cannot be used.
     */
    boolean
    isClosing()
    {
        return m_closing;
    }

    /**
     * Support method used internally by the send(Destination, Message ...)
     * methods when the destination is a queue.
     */
    public final void internalSend(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
    {
        Message jmessage = null;

        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();

        // A null queue is refused with UnsupportedOperationException. This is also how an unbound
        // producer's send(null, message) ends, because a null destination is not a Topic and so
        // falls through to this method.
        if (queue == null)
            throw new UnsupportedOperationException(prAccessor.getString("DEST_Q_NULL"));

        Destination jDest = (Destination)DestinationFactory.createSonicDestination(queue);

        // The target destination may reject the message before any copying or header work happens.
        jDest.validateForSend(message);
   
        // All changes go to a copy, so marshalling and header rewriting leave the caller's message
        // alone until the copy-back at the end. Native messages are cloned; foreign ones are
        // copied into a native message through MessageUtil.
        if (message instanceof Message) {
            Message m = (Message)message;
            jmessage = (Message) m.protectedClone();
        } else {
            jmessage = MessageUtil.copyMessage(message, m_jsession);
        }
        
        if (priority == DEFAULT_PRIORITY) {
            priority = DEFAULT_PRIORITY;
        }
        // Valid priorities run from 0 to 9. For example, 10 or -1 throws here, after the copy is
        // made but before anything is sent.
        if (priority < 0 || priority > 9) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
        }
        
        jmessage.m_zenvelope.setPtp((byte)12);
        
		// The reply-to is captured before the destination and routing are rewritten, and
		// adjustJMSReplyTo later receives the value as it stood on entry.
		javax.jms.Destination replyTo = jmessage.getReplyTo(true, true);

		jmessage.setJMSDestination(queue);
		jmessage.setDefaultRoutingForURLDestination(queue);
		jmessage.validateUndeliveredDestination(queue, m_jsession.getJconnection().getRoutingNodeName());
        
        // Adjust the JMSReplyTo for the target destination
        jmessage.adjustJMSReplyTo(queue, m_jsession, replyTo); 
        
        // When IDs are enabled, the copy's ID is cleared and rebuilt from the broker ID, the
        // connection's next sequence number and the broker prefix. Checked failures are wrapped as
        // JMSException.
        if(!m_disableMessageID){
            try {
                jmessage.setJMSMessageID(null);
                jmessage.setMessageID(m_brokerID, 
                            m_jsession.m_jconnection.getNextMessageID(),
                            m_brokerMIDPrefix);
            }
            catch (EGeneralException ge) {
                throw JMSExceptionUtil.createJMSException(ge);
            }
            catch (IOException e) {
                throw JMSExceptionUtil.createJMSException(e);
            }
        }
        // The outgoing copy is always marked as not redelivered.
        jmessage.setJMSRedelivered(false);
        
        // For example, with the upgrade on, NON_PERSISTENT, NON_PERSISTENT_ASYNC and
        // NON_PERSISTENT_SYNC all become NON_PERSISTENT_REPLICATED, while PERSISTENT and
        // DISCARDABLE are unchanged. The upgraded mode also drives the sync choice below and is
        // what gets copied back to the caller.
        if (m_NPReplUpgrade &&
            (deliveryMode == DeliveryMode.NON_PERSISTENT ||
             deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
             deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC))
          {
            deliveryMode = DeliveryMode.NON_PERSISTENT_REPLICATED;
        }
        jmessage.setJMSDeliveryMode(deliveryMode);
        jmessage.setJMSPriority(priority);
        // A multipart message gets its extended type marker; any other message has the extended
        // type set to null.
        if (jmessage instanceof MultipartMessage)
            jmessage.setExtendedType("x-sonicmq-multipart");
        else
            jmessage.setExtendedType(null);
        
        // Clears the GSA publication flag and drops JMSXDeliveryCount, so a message re-sent after
        // it was received does not carry the earlier count.
        jmessage.m_zenvelope.getMgram().getRoutingHandle().setGSAPublication(false); 
        // remove the JMSXDeliveryCount property
        jmessage.m_zenvelope.getProperties().remove("JMSXDeliveryCount");
        jmessage.marshal();

        ChannelAdmin ca = null;
        // Channel sends are refused in transacted sessions. Otherwise a ChannelAdmin is created
        // for the message's channel, connected and given preSend before the session send. Each of
        // the three reflective failures is mapped to its own message text and code.
        if (jmessage.hasChannelReference()) {
            try {
                if (m_jsession.getTransactedFlag())
                    throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_SEND_ON_TXN_SESSION"));
                ca = ChannelAdminFactory.getChannelAdminFactory().createChannelAdmin(jmessage.getChannel());
                ca.connect(jmessage, m_jsession.getJconnection());
                ca.preSend();
            }
            catch(ClassNotFoundException e) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("CHANNEL_CLASS_NOT_FOUND"), 
                    "-2000", e); 
            }
            catch (IllegalAccessException e) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("CHANNEL_CLASS_PERMISSION_DENIED"), 
                    "-2003", e); 
            }
            catch (InstantiationException e) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("CHANNEL_CLASS_LOAD_EXCEPTION"), 
                    "-2002", e); 
            }
        }

        // For example, a timeToLive of 30000 at time T gives an expiration of T+30000; zero or a
        // negative value gives 0, which JMS treats as no expiry.
        long expiration = (timeToLive > 0) ? System.currentTimeMillis() + timeToLive : 0;
        jmessage.setJMSExpiration(expiration);

        // A transacted session always sends synchronously. Otherwise the session's async delivery
        // mode and the effective delivery mode decide. The queue send is always acknowledged,
        // whatever sync is set to.
        boolean sync = false;
        if(m_jsession.getTransactedFlag()) {
            sync = true;
        } else {
            // For example, PERSISTENT goes asynchronously when async mode is enabled, but
            // synchronously when it is disabled or not set.
            if (m_jsession.getAsyncDeliveryMode() ==
                Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue()) {
                // Sonic extension Async Delivery Mode is ENABLED.
                if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
                    // SYNCHRONOUS Non-persistent send.
                    sync = true;
                } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED ||
                           deliveryMode == DeliveryMode.PERSISTENT) {
                    // ASYNCHRONOUS npr or persistent send.
                    sync = false;
                } else {
                    // ASYNCHRONOUS non-persistent or discardable send.
                    sync = false;
                }
            } else if (m_jsession.getAsyncDeliveryMode() ==
                       Constants.ASYNC_DELIVERY_MODE_DISABLED.intValue()) {
                // Sonic extension Async Delivery Mode is DISABLED.
                if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC) {
                    //ASYNCHRONOUS non-persistent send
                    sync = false;
                } else {
                    //SYNCHRONOUS non-persistent, npr or persistent send.
                    sync = true;
                }
            } else {
                // Sonic extension Async Delivery Mode NOT SET.
                if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC) {
                    // When the mode is not set, only NON_PERSISTENT_ASYNC is asynchronous; every
                    // other mode, DISCARDABLE included, is sent synchronously.
                    sync = false;
                } else if(deliveryMode == DeliveryMode.PERSISTENT) {
                    sync = true;
                } else if(deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED) {
                    sync = true;
                } else if(deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
                    sync = true;
                } else {
                    sync = true;
                }
            }
        }
        // send with acknowledge 
        m_jsession.send(queue, jmessage, sync, true); 
        // The channel connection is completed only after the session send returns; if the send
        // throws, these two calls are skipped.
        if (jmessage.hasChannelReference()) {
            ca.internalCompleteConnection();
            ca.connectionMade();
        }

        // Copying back message fields, javaDoc states these are set at completion
        // of the send().
        message.setJMSDeliveryMode(jmessage.getJMSDeliveryMode());
        // The copy-back goes through the JMS setters, which works for both native and foreign
        // messages. The delivery mode copied back is the one actually used, which may be the
        // upgraded mode.
        message.setJMSMessageID(jmessage.getJMSMessageID());
        message.setJMSTimestamp(jmessage.getJMSTimestamp());
        message.setJMSExpiration(jmessage.getJMSExpiration());
        message.setJMSPriority(jmessage.getJMSPriority());
        message.setJMSDestination(jmessage.getJMSDestination());
    }

    /**
     * Support method used internally by the send(Destination, Message ...)
     * methods when the destination is a topic.
     */
    public final void internalPublish(javax.jms.Topic topic, javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();

        // A null topic is refused with InvalidDestinationException, not the
        // UnsupportedOperationException used by the queue path.
        if (topic == null)
            throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));

        // isSonic records whether the caller passed a native message; that choice decides how
        // values are copied back after the send.
        boolean isSonic;
        Message jmessage;
        Destination jDest = (Destination)DestinationFactory.createSonicDestination(topic);
        jDest.validateForSend(message);
        if (message instanceof Message) {
            isSonic = true;
            Message m = (Message)message;
            // A native message that carries a channel is refused for topics before any cloning;
            // foreign messages get no channel check here.
            if (m.hasChannel()) {
                throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_PUSUB_UNSUPPORTED"));
            } else
                jmessage = (Message) m.protectedClone();
        } else {
            isSonic = false;
            jmessage = MessageUtil.copyMessage(message, m_jsession);
        }
        
        // The copy's envelope is used directly for delivery mode, priority, expiry and the switch
        // to publish/subscribe.
        Envelope jmessageEnv = jmessage.getEnvelope();
        
        try {
			javax.jms.Destination replyTo = jmessage.getReplyTo(true, true);	  
		    jmessage.setJMSDestination(topic);
		    jmessage.setDefaultRoutingForURLDestination(topic);
		    jmessage.validateUndeliveredDestination(topic, m_jsession.getJconnection().getRoutingNodeName());
		    // A routed destination on the copy needs a broker session version of 25 or higher;
		    // with an older broker the publish fails with InvalidDestinationException.
		    if (jmessageEnv.getRouting() != null
		    		&& m_jsession.m_jconnection.getBrokerSessionVer() < 25) {
		    	throw new InvalidDestinationException(prAccessor.getString("REMOTE_PUBSUB_NOT_SUPPORTED"));
		    }
			// Adjust the JMSReplyTo for the target destination
			jmessage.adjustJMSReplyTo(topic, m_jsession, replyTo); 
             
            // Set JMS ID info
            jmessage.setJMSMessageID(null);
            // The topic path always assigns a fresh ID, without consulting m_disableMessageID, and
            // passes a null prefix.
            jmessage.setMessageID(m_brokerID,
                          m_jsession.m_jconnection.getNextMessageID(),
                          null);
            jmessage.setJMSRedelivered(false);
        }
        catch (EGeneralException ge) {
            throw JMSExceptionUtil.createJMSException(ge);
        }
        catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }

        if (m_NPReplUpgrade &&
            (deliveryMode == DeliveryMode.NON_PERSISTENT ||
             deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
             deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC))
          {
            deliveryMode = DeliveryMode.NON_PERSISTENT_REPLICATED;
        }
        jmessageEnv.setDeliveryMode(deliveryMode);
        // The priority is written straight into the envelope byte, keeping only its low 8 bits;
        // for example, 7 is stored as 7.
        jmessageEnv.setPriority((byte)(priority & 0xFF));
        if (jmessage instanceof MultipartMessage) {
            jmessage.setExtendedType("x-sonicmq-multipart");
        }
        else {
            jmessage.setExtendedType(null);
        }
        jmessageEnv.getMgram().getRoutingHandle().setGSAPublication(false);
        // The message is marshalled while still in point-to-point form, and only then switched to
        // publish/subscribe, with the expiry written afterwards.
        jmessage.marshal();
        
        // change PTP to PUBSUB now
        jmessageEnv.ptpToPubsub();
        
        if (timeToLive > 0)
            jmessageEnv.setExpirationTime(System.currentTimeMillis() + timeToLive);
        else
            jmessageEnv.setExpirationTime(0);

        // acked starts false and is set only for persistent or replicated modes in the branches
        // below.
        boolean sync = false;
        boolean acked = false;
        // A transacted session on a broker at version 25 or above skips the table and sends
        // synchronously without acknowledgement; every other case is decided by the async delivery
        // mode.
        if(m_jsession.m_jconnection.getBrokerSessionVer() < 25 || !m_jsession.getTransactedFlag()){
            if(m_jsession.getAsyncDeliveryMode() ==
                    Constants.ASYNC_DELIVERY_MODE_ENABLED.intValue()) {
                // Sonic extension Async Delivery Mode is ENABLED.
                if (deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
                    // SYNCHRONOUS Non-persistent send.
                    sync = true;
                } else if (deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED ||
                        deliveryMode == DeliveryMode.PERSISTENT) {
                    // ASYNCHRONOUS npr or persistent send.
                    sync = false;
                    // With async mode enabled, persistent and replicated publishes are the only
                    // acknowledged ones, and they are still sent asynchronously.
                    acked = true;
                } else {
                    // ASYNCHRONOUS non-persistent or discardable send.
                    sync = false;
                }
            } else if(m_jsession.getAsyncDeliveryMode() ==
                Constants.ASYNC_DELIVERY_MODE_DISABLED.intValue()){
                // Async Delivery Mode is DISABLED.
                if(deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
                        deliveryMode == DeliveryMode.DISCARDABLE){ 
                  // ASYNCHRONOUS non-persistent or discardable send
                  sync = false; 
                }
                else {
                  // SYNCHRONOUS non-persistent, npr or persistent send.
                  sync = true; 
                }
            } else {
                // Async Delivery Mode NOT SET.
                if (deliveryMode == DeliveryMode.NON_PERSISTENT_ASYNC ||
                    deliveryMode == DeliveryMode.DISCARDABLE) {
                    // ASYNCHRONOUS non-persistent or discardable send.
                    sync = false;
                } else if (deliveryMode == DeliveryMode.NON_PERSISTENT) {
                    // synchronous only on a secure connection
                    if (m_isSecure)
                        sync = true;
                    else
                        sync = false;
                } else if (deliveryMode == DeliveryMode.PERSISTENT) {
                    // When the mode is not set, PERSISTENT sends synchronously and acknowledged on
                    // a secure connection. On an insecure transacted session, which is reachable
                    // here only with a broker below version 25, it sends asynchronously and
                    // unacknowledged; otherwise it sends synchronously and acknowledged.
                    acked = true;
                    if (m_isSecure)
                        sync = true;
                    else if (m_jsession.getTransactedFlag()) {
                        sync = false;
                        acked = false;
                    } else
                        sync = true;
                } else if(deliveryMode == DeliveryMode.NON_PERSISTENT_REPLICATED) { 
                    // A replicated non-persistent publish is both synchronous and acknowledged.
                    sync = true;
                    acked = true; 
                } else if(deliveryMode == DeliveryMode.NON_PERSISTENT_SYNC) {
                    // SYNCH non-persistent send.
                    sync = true; 
                } else {
                    // Any other mode falls back to a synchronous, unacknowledged send.
                    sync = true;
                }
            }
        } else {
            sync = true;
        }
 
        m_jsession.send(topic, jmessage, sync, acked);

        // We need to copy all message envelope values into
        // the user's message so that on completion of the send
        // they will be set correctly.
        if (isSonic) { // Sonic message: copy into its envelope
            // For a native message, envelope fields are copied straight across, including broker
            // ID, connection-local ID, subject and routing. The JMS message ID is cleared first,
            // as was done on the copy before its ID was set.
            Envelope messageEnv = ((Message)message).getEnvelope();
            messageEnv.setDeliveryMode(jmessage.getJMSDeliveryMode());
            messageEnv.setTimestamp(jmessageEnv.getTimestamp());
            message.setJMSMessageID(null);

            messageEnv.setMessageID(jmessageEnv.getBrokerID(),
                                    jmessageEnv.getConnectionAndLocalID(),
                                    null);

            messageEnv.setExpirationTime(jmessageEnv.getExpirationTime());
            messageEnv.setPriority(jmessageEnv.getPriority());
            // need to copy over the subject
            // and the routing for this operation
            messageEnv.getMessage().setSubject(jmessageEnv.getMessage().getSubject());
            messageEnv.setRouting(jmessageEnv.getRouting());
        } else { // foreign message: copy through the JMS setters
          // Copying back message fields, javaDoc states these are set at completion
          // of the send().
          message.setJMSDeliveryMode(jmessage.getJMSDeliveryMode());
          // A foreign message can only be updated through the standard JMS setters, so subject and
          // routing are not copied.
          message.setJMSTimestamp(jmessage.getJMSTimestamp());
          message.setJMSMessageID(jmessage.getJMSMessageID());
          message.setJMSExpiration(jmessage.getJMSExpiration());
          message.setJMSPriority(jmessage.getJMSPriority());
          message.setJMSDestination(jmessage.getJMSDestination());
        }

    }

  /**
   * Sends an MQ openSender message.
   */
  private void
  makeOpenRequest() throws JMSException
  {
   try {  
    // The request subject is built from the admin prefix for the connection's effective user ID
    // and application ID, followed by ".openSender".
    String userid = m_jsession.m_zconnection.getEffectiveUid();
    String appid  = m_jsession.m_zconnection.getApplicationId();
    progress.message.zclient.Message openReq = new progress.message.zclient.Message(SessionConfig.getAdminPrefix(userid, appid)
                              + ".openSender");
    String destination = DestUtil.getDestinationName(m_appDest);
    String routing = DestUtil.getRoutingName(m_appDest);
    // The body is the destination name, then a boolean flag, then the routing name only when the
    // flag is true. For example, queue "Q1" with no routing writes "Q1" and false; an HTTP(S) name
    // with no routing writes the name, true and DraDestUtil.SONIC_HTTP.
    openReq.writeUTF(destination);
    if (routing == null) {
    	// check if this destination is a Sonic HTTP(S) destination
    	if (DraDestUtil.isHttpOrHttps(destination)) {
    		routing = DraDestUtil.SONIC_HTTP;
    	} else {
    		// Tells the node at the other end that this is old-style request with no routing name.
    		openReq.writeBoolean(false);
    	}
    }
    if (routing != null) {
    	openReq.writeBoolean(true);
    	openReq.writeUTF(routing);
    }
    Envelope openEnvelope = new Envelope(openReq);
    // The request goes out on the session's ack session, using that session's connection as the
    // job resolver, and the reply is read directly from its result.
    IJobResolver openSenderResolver = m_jsession.getAckSession().getConnection();
    progress.message.zclient.Message reply = m_jsession.getAckSession().request(openEnvelope, -1, openSenderResolver);
    
    // The reply holds a success flag; on failure it then carries an error text and an integer
    // code.
    boolean success = reply.readBoolean();
    if (!success) {
      String errmsg = reply.readUTF();
      int errcode = reply.readInt();
      // Code 3005 is reported as InvalidDestinationException, and any other code as a general
      // JMSException carrying the broker's text.
      if (errcode == 3005) {
        throw new InvalidDestinationException(errmsg);
      }
      throw JMSExceptionUtil.createJMSException(errmsg, null);
    }
   }
   catch (EGeneralException e) {
      // Failures while building or reading the request are wrapped as JMSException.
      throw JMSExceptionUtil.createJMSException(e);
   }
   catch (IOException e) {
      throw JMSExceptionUtil.createJMSException(e);
   }
  }

    public final void
    setPriority(int priority)
        throws JMSException
    {
        if(isClosing() || m_jsession.isClosing()){
            throw m_jsession.getJMSObjectClosedException();
        }            

        if (priority == DEFAULT_PRIORITY) {
            priority = DEFAULT_PRIORITY;
        }
        // For example, 9 is stored and 10 throws. The stored value becomes the priority used by
        // the two send overloads that take no explicit priority.
        if ((priority < 0) || (priority > 9)) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
        }

        m_priority = priority;
    }

    public void
    send(javax.jms.Message message)
        throws JMSException, UnsupportedOperationException
    {
        // These overloads need a bound producer; an unbound producer must name the destination on
        // each send.
        if (m_appDest == null)
            throw new UnsupportedOperationException(prAccessor.getString("DEST_D_NULL"));

        // Any bound destination that is not a Topic is treated as a Queue.
        if (m_appDest instanceof javax.jms.Topic)
            internalPublish((javax.jms.Topic)m_appDest, message, m_deliveryMode, m_priority, m_timeToLive);
        else
            internalSend((javax.jms.Queue)m_appDest, message, m_deliveryMode, m_priority, m_timeToLive);
    }

    public void
    send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException, UnsupportedOperationException
    {
        if (m_appDest == null)
            throw new UnsupportedOperationException(prAccessor.getString("DEST_D_NULL"));
            
        if (m_appDest instanceof javax.jms.Topic) {
            // With an explicit delivery mode the DISCARDABLE rules are checked for each send:
            // always refused for queues, and for topics only in a transacted session.
            if(deliveryMode == DeliveryMode.DISCARDABLE && m_jsession.getTransactedFlag()){
                throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
            }
            internalPublish((javax.jms.Topic)m_appDest, message, deliveryMode, priority, timeToLive);
        }
        else {
            if(deliveryMode == DeliveryMode.DISCARDABLE){
                throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
            }
            internalSend((javax.jms.Queue)m_appDest, message, deliveryMode, priority, timeToLive);
        }
    }

    public final void
    send(javax.jms.Destination destination, javax.jms.Message message)
        throws JMSException, UnsupportedOperationException {
        // The destination-taking overloads are only for unbound producers; a bound producer throws
        // here whatever destination is passed.
        if (m_appDest != null)
            throw new UnsupportedOperationException(prAccessor.getString("DEST_D_ALREADY_SET"));
            
        // A null destination is not a Topic, so it reaches internalSend, which throws
        // UnsupportedOperationException.
        if (destination instanceof javax.jms.Topic)
            internalPublish((javax.jms.Topic)destination, message, m_deliveryMode, m_priority, m_timeToLive);
        else
            internalSend((javax.jms.Queue)destination, message, m_deliveryMode, m_priority, m_timeToLive);
    }

    public final void
    send(javax.jms.Destination destination, javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException, UnsupportedOperationException
    {
        if (m_appDest != null)
            throw new UnsupportedOperationException(prAccessor.getString("DEST_D_ALREADY_SET"));
            
        if (destination instanceof javax.jms.Topic) {
            if(deliveryMode == DeliveryMode.DISCARDABLE && m_jsession.getTransactedFlag()){
                throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
            }
            internalPublish((javax.jms.Topic)destination, message, deliveryMode, priority, timeToLive);
        }
        else {
            if(deliveryMode == DeliveryMode.DISCARDABLE){
                throw new javax.jms.IllegalStateException(prAccessor.getString("DISCARDABLE_INVALID"));
            }
            internalSend((javax.jms.Queue)destination, message, deliveryMode, priority, timeToLive);
        }
    }

    public javax.jms.Destination
    getDestination()
        throws JMSException
    {
        if (isClosing() || m_jsession.isClosing())
            throw m_jsession.getJMSObjectClosedException();
        // Returns null for an unbound producer, and the protected clone when the producer was
        // built with a MultiTopic.
        return m_appDest;
    }
    
    static final boolean
	isAmbiguousURLDestination(String dest, javax.jms.Message msg) {
    	// True only when dest names an HTTP or HTTPS destination and the message has an
    	// X-HTTP-DestinationURL property. A null dest, a missing property or a failure reading the
    	// property all give false.
    	if (dest != null && DraDestUtil.isHttpOrHttps(dest)) {
    		try {
	    		if (msg.getStringProperty("X-HTTP-DestinationURL") == null)
	    			return false;
	    		return true;
    		} catch (JMSException ignore) {
    			return false;
    		}
    	} else
    		return false;
	}
}
