package progress.message.jimpl;

import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ECredentialInUse;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.DestinationFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.Subscription;

public class DurableSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber 
{

	public static final int AppIdMaxLength = 1024;

	 /** Factory class for MessageSelector */
	private static final String MESSAGE_SELECTOR_FACTORY_CLASS = "progress.message.jimpl.parser.SelectorFactory";

	//
	// Member Vars
	//
	String					 m_clientId = null;
	String					 m_name = null;

	// topic
	javax.jms.Topic			 m_appTopic = null;
	Destination				 m_dest = null;

	
    private boolean          m_isSelectorAtBroker = false;

	// flag if connection's local delivery should be prohibited by SAP

	boolean                  m_inhibitLocalDelivery = false;
	private IMessageHandler  m_ihandler;
	// zSubscription to use in case of unsubscribe
	private Subscription	 	 m_subscription = null;
    private boolean          m_waitingForDeliveryStop = false;
    private boolean          m_enforceCWADSStrictMessagOrder = false;
    private int              m_flowToDisk = 0;

	public DurableSubscriber(Connection jconnection,
						 Session jsession,
						 String name,
						 javax.jms.Topic topic) throws JMSException {
		this(jconnection, jsession, name, topic, null, false, null, -1);
	}

	public DurableSubscriber(Connection jconnection,
						 Session jsession,
						 String name,
						 javax.jms.Topic topic,
                       long timeToLive) throws JMSException {

		this(jconnection, jsession, name, topic, null, false, null, timeToLive);
	}
	public DurableSubscriber(Connection jconnection,
						 Session jsession,
						 String name,
						 javax.jms.Topic topic,
						 String messageSelector,
						 boolean noLocal) throws JMSException {

		this(jconnection, jsession, name, topic, messageSelector, noLocal, null, -1);
	}

	public DurableSubscriber(Connection jconnection,
						 Session jsession,
						 String name,
						 javax.jms.Topic topic,
						 String messageSelector,
						 boolean noLocal,
                         long timeToLive) throws JMSException {

		this(jconnection, jsession, name, topic, messageSelector, noLocal, null, timeToLive);
	}

	public DurableSubscriber(Connection jconnection,
						 Session jsession,
						 String name,
						 javax.jms.Topic topic,
						 String messageSelector,
						 boolean noLocal,
						 IMessageHandler ihr) throws JMSException {

		this(jconnection, jsession, name, topic, messageSelector, noLocal, ihr, -1);
	}

	public DurableSubscriber(Connection jconnection,
						 Session jsession,
						 String name,
						 javax.jms.Topic topic,
						 String messageSelector,
						 boolean noLocal,
						 IMessageHandler ihr, long timeToLive) throws JMSException {

		super(jsession);
		m_jconnection = jconnection;

		// Set the topic var, if MultiTopic make copy
		setupTopic(topic);

		// Verify the protected subject does not have a temp topic
		ISubject subject = m_dest.getSubject().clearSubjectTracking();
		if(subject.hasTemporary())
			throw JMSExceptionUtil.createJMSException(prAccessor.getString("DURABLESUBSCRIPTION_INVALID_TEMP_TOPIC"), null);

		try {

			m_name = name;
			// Group subjects ignore noLocal, so local delivery is inhibited only for non-group
			// subjects.
			if (!subject.hasGroup()) {
				m_inhibitLocalDelivery = noLocal;
			}
			m_selectorString = messageSelector;
			m_isSelectorAtBroker = m_jconnection.isSelectorAtBroker();			
			// A selector is parsed on the client only when the broker does not evaluate it; a null
			// or empty selector installs no client selector.
			if ((! m_isSelectorAtBroker) && m_selectorString != null && (m_selectorString.length() > 0)) {
			    ISelectorFactory factory = null;
                try {                
                    Class c = Class.forName(MESSAGE_SELECTOR_FACTORY_CLASS);
                    factory = (ISelectorFactory)c.newInstance();
                } catch (Exception e) {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED") + MESSAGE_SELECTOR_FACTORY_CLASS, e);
                }
                if (factory != null) { 
                    m_selector = factory.createMessageSelector(m_selectorString);
                }
			}
			m_enforceCWADSStrictMessagOrder = jsession.getDurableMessageOrder();
			m_flowToDisk = jsession.getFlowToDisk();
			m_clientId = m_jconnection.getClientID();
			String appId = null;
			long parentID = 0L;
			// get the parent id and the appId
			if (jsession == jconnection.getDefaultJSession()) {
				m_isCC = true;
				parentID = m_jconnection.m_zconnection.getClientId();
                appId = SessionConfig.createDurableAppid(m_clientId, name, true);
			} else {
				parentID = jsession.m_zconnection.getClientId();
                appId = SessionConfig.createDurableAppid(m_clientId, name, false);
			}
			
			// An appId longer than 1024 characters is rejected before any connection is created.
			if (appId.length() > AppIdMaxLength)
			  throw JMSExceptionUtil.createJMSException(prAccessor.getString("APPID_TOO_LONG"), null);

			// A connection-level subscriber uses a handler with its own thread; session
			// subscribers run without one.
			m_zmessageHandler = new DefaultHandler(!m_isCC);
			m_zmessageHandler.setGuaranteed(true);

			if (m_jconnection.getMinimizeSubscriberTraffic()) {
				m_zconnection =	new progress.message.zclient.Connection(appId, null, m_zmessageHandler, true);
			} else {
				m_zconnection =	new progress.message.zclient.Connection(appId, null, m_zmessageHandler);
			}

			m_zconnection.setAckMode(m_jsession.getZAckMode());
			// The child connection is registered before connecting so every failure path can
			// remove it through handleException.
			m_jconnection.addZConnection(m_zconnection);
			m_zconnection.connect(m_jconnection.m_zconnection, parentID);

			if (ihr != null)
				m_ihandler = ihr;
			else
				m_ihandler = new IHandler();

			Label label = new Label();

			// this is a durable subscriber so make it persistent
			label.setPersistent(true);
			
			// Only a positive time to live sets an expiration; the checks in checkUnsubscribe
			// compare against -1 for "none".
			if (timeToLive > 0) {
			  label.setExpirationTime(timeToLive);
			}

			boolean sendSubscribe = checkUnsubscribe(subject, label);

			// Binding follows the subscription decision so messages for an existing, unchanged
			// subscription still reach this handler, and precedes a new submit so messages sent
			// right after it do too.
			m_zmessageHandler.bind(subject, m_ihandler);

			// if subscriptions were cancelled, we need to re-create the subscription.
			// otherwise, the existing subscription can be used.
			if(sendSubscribe) {
				m_subscription =
					m_zmessageHandler.getSession().submitJMSSubscription(subject, label,
							m_selectorString, m_isSelectorAtBroker,
							m_enforceCWADSStrictMessagOrder,m_flowToDisk, true );
			}

			// Include this subscriber in the appropriate list
			if (!m_isCC) {
				Session sess = jsession;
				sess.addDurableSubscriber(name, this);
				
				// noLocal and client-side selectors both hand unwanted messages back through the
				// session acknowledge queue, so it is started here when it does not exist yet.
				if ((noLocal || (! m_isSelectorAtBroker && m_selector != null)) && sess.getAcknowledgeQueue() == null ) {
					sess.startSAP();
				}
			} else {
				m_jconnection.addDurableCC(name, this);
			}

		} catch (EDefaultHandlerNotSet e) {
			handleException(e);
		} catch (EInvalidSubjectSyntax e) {
			handleException(e);
		} catch (ENetworkFailure e) {
			handleException(e);
		} catch (EBrokerVersionMismatch e) {
			handleException(e);
		} catch (EParameterIsNull e) {
			handleException(e);
		} catch (EConnectionLimitExceeded e) {
			// Connection-limit failures carry error code -26 together with the original message.
			handleException(e, -26, e.getMessage());
		} catch (ECredentialInUse e) {
			handleException(e);
		} catch (EUnknownBrokerHost e) {
			handleException(e);
		} catch (EAlreadyConnected e) {
			handleException(e);
		} catch (EInauthenticBroker e) {
			handleException(e);
		} catch (EUserAlreadyConnected e) {
			handleException(e);
		} catch (EAnonymousConnectionDisallowed e) {
			handleException(e);
		} catch (EInvalidApplicationId e) {
			handleException(e);
		} catch (EPasswordExpired e) {
			handleException(e);
		} catch (EUnusableConnection e) {
			handleException(e);
		} catch (ESecurityPolicyViolation e) {
			handleException(e);
		} catch (ESecurityGeneralException e) {
			handleException(e);
		} catch (InvalidSelectorException ise) {
			// Selector errors clean up the child connection and surface as
			// InvalidSelectorException rather than a generic JMSException.
			m_jconnection.removeZConnection(m_zconnection);
			if (m_zconnection != null) m_zconnection.cleanUp();
			throw ise;
		} catch (EInvalidSelectorException e) {
			m_jconnection.removeZConnection(m_zconnection);
			if (m_zconnection != null) m_zconnection.cleanUp();
			// The rebuilt message names the topic, durable name and quoted selector, or the word
			// null when there is no selector.
			throw new InvalidSelectorException(e.getMessage() + " (Topic: " + m_appTopic + ", Durable Name: " + m_name + ", Selector: " + ((m_selectorString == null) ? "null" : "\"" + m_selectorString + "\"") + ")");
		} catch (EGeneralException e) {
			handleException(e);
		} catch (JMSException e) {
			handleException(e);
		}
	}

	/**
	 * Validates the topic, rejects routed topics on another node and unset subjects, and replaces
	 * a multi-topic with a protected clone so later changes to the caller's topic do not reach
	 * this subscriber.
	 */
	private final void setupTopic(javax.jms.Topic topic)
		throws JMSException {

		// Set the topic var, if MultiTopic make copy
		if (topic == null)
			throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));

		m_appTopic = topic;
		m_dest = (Destination) DestinationFactory.createSonicDestination(m_appTopic);

		// If this is a routed address, verify that the destination is local.
		// A subscription to a remote destination is not allowed.
		if(m_dest.hasRouting()) 
		{
			String routingNodeName = m_dest.getRouting();
			String localRoutingNodeName = m_jconnection.getRoutingNodeName();
			
			// A null or empty routing node name is treated as local.
			if(routingNodeName != null &&
					!routingNodeName.equals(localRoutingNodeName) &&
					!routingNodeName.equals("")) 
			{
				throw new InvalidDestinationException(prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
			}
		    		
		}
		// make sure the subject is set
		ISubject subject = m_dest.getSubject();
		if(!subject.isSubjectSet())
		throw JMSExceptionUtil.createJMSException(new EInvalidSubjectSyntax(prAccessor.getString("STR128")));

		if (subject.isMultiSubject()) {
			m_dest = ((MultiTopic) m_dest).protectedClone();
			m_appTopic = (MultiTopic) m_dest;
		}
	}

  	/**
  	 * Decides whether a new durable subscription must be submitted. Brokers at session version 28
  	 * or later always get a fresh submission; older brokers keep an existing subscription only
  	 * when subject, selector, expiration, strict ordering, flow-to-disk and selector location all
  	 * match.
  	 */
  	private final boolean checkUnsubscribe(ISubject newSubject, Label label) throws JMSException, EGeneralException {
		// cancel this subscription if one already exists and selector or
		// subject or expiration or persistency have changed.
		if(m_zconnection.getBrokerSessionVer() >= 28)
			return true; // new subscription will be submitted
		
		// The "#" subject is passed so every subscription held under this appId is returned,
		// whatever its topic.
		Subscription[] subs = m_zconnection.getSubscriptions(new progress.message.zclient.Subject("#"), true);
		if(subs.length == 0)
			return true; // new subscription
        
		if(subs.length == 1) // durable subscription already exists
		{
			ISubject oldSubject = subs[0].getSubject();
			String oldSelectorString = subs[0].getMessageSelector();
			
			boolean newSelectorExists = (m_selectorString != null) && (!m_selectorString.equals(""));
			
			boolean sameGroup = false;
			if(newSubject.strictlyEquals(oldSubject)) {
				// The old selector counts as matching when it is null, when both are empty, when
				// the old one is empty and no new one is given, or when the two strings are equal;
				// any other combination falls through to cancel the old subscription.
				if (oldSelectorString == null || ((oldSelectorString.equals("") == false || newSelectorExists == false) &&
						(oldSelectorString.equals("") || oldSelectorString.equals(m_selectorString)))) {
					
					if ( subs[0].getExpiration() != null) {
					  // existing subscription has an expiration
				      return true;
					}
					
					if ( label.getExpirationTime() != -1) {
                      // new subscription has an expiration
                      return true;
                    }
					if( m_enforceCWADSStrictMessagOrder == subs[0].getDurableStrictMessageOrder() 
						&& m_flowToDisk == subs[0].getFlowToDisk()) {
						
						if (m_isSelectorAtBroker != subs[0].getSelectorAtBroker()) {
							return true;
						}
					}  else {
						return true;
					} 
					m_subscription = subs[0];
					return false; // new subscription not needed as nothing has changed - NOP
				}
			}
			// Reached when the subject or selector differs; the old subscription is cancelled
			// before a new one is submitted so only one stays active.
			subs[0].cancel();
			return true; // new subscription as old one was cancelled
		}
		// should never get here.
		if (m_zconnection != null) m_zconnection.cleanUp();
		// More than one subscription under this appId is not expected; the connection is cleaned
		// up before failing.
		throw JMSExceptionUtil.createJMSException("", null);
	}

    /**
     * Removes and cleans up the child connection on any constructor failure, then rethrows
     * JMSExceptions unchanged and wraps all others.
     */
    private void handleException(Exception e)
        throws JMSException
    {
        m_jconnection.removeZConnection(m_zconnection);
        if (m_zconnection != null) m_zconnection.cleanUp();

        // Note: we need to convert all our exceptions to JMSExceptions.
        // If it is already a JMSException just rethrow it.
        if ( e instanceof JMSException ) {
            throw (JMSException) e;
        } else {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

	/**
	 * Same as the other handleException but attaches the given reason and numeric error code to
	 * wrapped exceptions.
	 */
	private void handleException(Exception e, int errorCode, String reason)
			throws JMSException {
		m_jconnection.removeZConnection(m_zconnection);
        if (m_zconnection != null) m_zconnection.cleanUp();

        // Note: we need to convert all our exceptions to JMSExceptions.
        // If it is already a JMSException just rethrow it.
        if ( e instanceof JMSException ) {
            throw (JMSException) e;
        } else {
            throw JMSExceptionUtil.createJMSException(reason, "" + errorCode, e);
        }
	}

    //---------------------------------------------------------------------------------
	// Public JMS API
    //---------------------------------------------------------------------------------

	/** @see Topic */
	public javax.jms.Topic getTopic()
		throws JMSException {

		return(m_appTopic);
	}


	public boolean getNoLocal()
		throws JMSException {
		// Throws once either this subscriber or its session is closing.
		if (this.isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}
		return(m_inhibitLocalDelivery);
	}

    /**
     * Return the prefetch count. Prefetch count is specific to the PTP domain;
     * in case of DurableSubscriber, it will be -1.
     */
    public int getPrefetchCount()
    {
        // it's not supported
        return -1; // just return -1
    }

    /**
     * Return the prefetch threshold. Prefetch threshold is specific to the PTP domain;
     * in case of DurableSubscriber, it will be -1.
     */
    public int getPrefetchThreshold()
    {
        // it's not supported
        return -1; // just return -1
    }

    /**
     * throws IllegalStateException as PrefetchCount is specific to PTP domain.
     */
    public void setPrefetchCount(int count) throws JMSException {
      // not supported in PubSub. Prefetch count is a PtP domain specific attribute
      throw new javax.jms.IllegalStateException("Prefetch Settings are PTP domain specific settings");
    }

    /**
     * throws IllegalStateException as Prefetch thresold value is specific to PTP domain.
     */
    public void setPrefetchThreshold(int threshold) throws JMSException {
      // not supported in PubSub. Prefetch threshold is a PtP domain specific attribute
      throw new javax.jms.IllegalStateException("Prefetch Settings are PTP domain specific settings");
    }

	//---------------------------------------------------------------------------------
	// Package Private 
	//---------------------------------------------------------------------------------

	@Override
	void closeInternalConsumer()
		throws JMSException  {

		if (m_started)
			stop();

		// Go through all registered blocked consumers and see if they
		// can close now.
		if (!m_isCC) {
			// When a session still holds messages from this consumer, close is deferred by marking
			// it pending and is retried later.
			if (!m_jsession.okToCloseConsumer(this)) {
				m_pendingClose = true;
				return;
			}
		} else {
			// A connection-level subscriber is consumed from every session, so each session must
			// agree before it closes; this check is skipped when the whole connection is closing.
			if (!m_jconnection.isClosing()) {
				Enumeration sessions = m_jconnection.getSessions();

				while (sessions.hasMoreElements()) {
					Session sess = (Session) sessions.nextElement();

					if (!sess.okToCloseConsumer(this)) {
						m_pendingClose = true;
						return;
					}
				}
			}
		}

		// OK to close
		m_pendingClose = false;
		try{
			// remove any pending delayed ack session registered.
			m_jsession.setDelayedAcknowledgeMessage(null);
		}catch (JMSException je) {
		    // A not-connected failure while clearing the delayed ack means the destination is
		    // already closed, which is acceptable during close; any other failure propagates.
		    Exception e = je.getLinkedException();
			if (e != null && e instanceof ENotConnected) {
				// destination allready closed. No need to throw an exception
				// here as it is pending on close
			}else{
				throw je;
			}
		}
		// disconnect

		m_jconnection.removeZConnection(m_zconnection);

		boolean needToRestartDeliveryThread = false;
		// if message listener callback exists stop the Session deliveryThread unless
		// we are running from the same thread as DeliveryThread
		if (!m_isCC && m_jsession.isDeliveryThreadStarted() &&
				m_jsession.m_thread != Thread.currentThread()) {
            needToRestartDeliveryThread = true;
			m_waitingForDeliveryStop = true;
            try{
            	m_jsession.stopDeliveryThread();
            } finally{
            	m_waitingForDeliveryStop = false;
            }
		}
		
		m_zmessageHandler.unbind(m_dest.getSubject());

		try {
			if (!m_isCC) {
				synchronized (getReceivedMessagesQueue()) {
					getReceivedMessagesQueue().removeAllMessages();
					getReceivedMessagesQueue().notifyAll();
				}
				m_jsession.removeDurableSubscriber(m_name);
			} else {
				m_jconnection.removeDurableCC(m_name);
			}
			try {
				m_zconnection.disconnect(false);
			} catch (ENotConnected e) {
				// This error can be Ignored here, as we are in the process of closing.
			}

			// The delivery thread is restarted only when it was stopped here and the session
			// itself is not also closing.
			if (!m_isCC && needToRestartDeliveryThread && !(m_jsession.isClosing())) {
				m_jsession.startDeliveryThread();
			}
		} catch (ESecurityPolicyViolation e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EUnusableConnection e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (ENotConnected e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (ENetworkFailure e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EDefaultHandlerNotSet e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EGeneralException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	/**
	 * Closes this subscriber while waiting for the session; closeImpl
	 * synchronizes on m_closeSyncObject so that only one thread closes it.
	 */
	@Override
	public void close()
		throws JMSException {

   		m_jsession.beginWaitForSession();

   		try {
	   		closeImpl();
   		} finally {
   			m_jsession.endWaitForSession();
   		}

	}

	private void closeImpl()
	throws JMSException {
	    synchronized(m_closeSyncObject) {

            // don't even check for closing if waiting for delivery thread stop
            // otherwise we will end up in a recursive deadlock -
            // closeImpl::stopDeliveryThread::closeImpl ...
            if (isClosing() && !isClosePending() && m_waitingForDeliveryStop) {
            	m_jsession.stopDeliveryThread();
            	return;
            }

            if (isClosing() && !isClosePending())
                return;

			try {
				// if it's transacted make sure to process batch
				if( ((Session)m_jsession).m_transacted && m_jsession.getAckListEnabled() ) {
					sendBatch(false, true);
				}
			}catch(JMSException ignoredException){
				// ignored; closing continues
			}
            
            m_closing = true;
            closeInternalConsumer();
        }
	}

	@Override
	void acknowledge(Envelope env)
			throws JMSException {
		// Transacted sessions either batch the ack or ack under the child connection id; otherwise
		// a live zclient session is required.
		if (m_jsession.getTransactedFlag()) {
			if (m_jsession.getAckListEnabled()) {
				batchAck(env);
			}else{
				acknowledge(env,  m_zconnection.getClientId());
			}
		}else{
			progress.message.zclient.Session zs = m_zmessageHandler.getSession();
			if (zs == null)
				throw JMSExceptionUtil.createJMSException(new ENotConnected());

			acknowledge(env, zs);
		}
	}

	@Override
	void batchAck(Envelope env) throws JMSException {
		try {
			long clientId = m_zconnection.getClientId();
			if (m_jsession.getTransactedFlag())  {
				m_jsession.getAckSession().batchAck(env, clientId);
			} else {
				m_zmessageHandler.getSession().batchAck(env, clientId);
			}
		} catch (ENetworkFailure e) {
			throw JMSExceptionUtil.createJMSException(e);
		} catch (EGeneralException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	@Override
	void processUndeliverable(Envelope env, int errorCode)
		throws JMSException{
		// No-op
	}

	@Override
	public Message checkUndeliverable(Message msg) throws JMSException
	{
    	return msg;
	}
	/**
	 * This is called by the connection when unsubscribed is executed.
	 */
	void unsubscribe()
			throws JMSException, ENetworkFailure, ENotConnected, ESecurityPolicyViolation, EGeneralException {
			// Cancels the subscription this subscriber submitted, or the unchanged one it reused.
			m_subscription.cancel();
	}


	//---------------------------------------------------------------------------------
	// private classes
	//---------------------------------------------------------------------------------
	private class IHandler implements IMessageHandler {
	    public void handleMessage(progress.message.zclient.Session s, Envelope env) {
	    	Message msg = null;
    		// Messages rejected by noLocal or the selector are not delivered but are put on the
    		// session acknowledge queue so they are still acknowledged.
    		if (m_inhibitLocalDelivery && env.getBrokerID() == m_jconnection.getBrokerID()) {
                long connID = m_jconnection.getConnectionID();
                long msgID = env.getConnectionAndLocalID();
                // A message is dropped as local only when the high bits of its
                // connection-and-local id (shifted right by 16) equal this connection's id, and
                // only for the same broker; for example an id of 0x50003 maps to connection 5.
                if ((msgID >> 16) == connID) {
					// add the message back to acknowledge queue because we should not receive this message
                    try {
                        msg = extract(env);
                        msg.setConsumer(DurableSubscriber.this);
						SessionAcknowledgeQueue msgQueue = m_jsession.getAcknowledgeQueue();

						synchronized(msgQueue) {
							msgQueue.addMessage(msg);
						}
                    }
                    catch (Exception ex) {
                        // ack Q's not being used, probably trying to clean up.
                        ex.printStackTrace();
                    }
					return;
                }
            }
            try {
            	msg = extract(env);
            	if (m_selector != null) {
					// add the message back to acknowledge queue if not selected and should not receive
            		if (!m_selector.match(msg)) {
	                    try {
	                        msg.setConsumer(DurableSubscriber.this);
							SessionAcknowledgeQueue msgQueue = m_jsession.getAcknowledgeQueue();

							synchronized(msgQueue) {
								msgQueue.addMessage(msg);
							}
	                    }
	                    catch (Exception ex) {
	                        // ack Q's not being used, probably trying to clean up.
	                        ex.printStackTrace();
	                    }
	                    return;
                	}
                }
            	enqueueReceivedMessage(env, msg);
            }
            catch (JMSException jms_ex) {
                // currently we have no way to raise exceptions in the handlers.
            }
        }
	}

    private class DefaultHandler extends MessageHandler {
		DefaultHandler(boolean noThread) {
			super(null, true, noThread);
			this.setName("DurableSubscriber msg handler");
		}

		@Override
		public void handleMessage(progress.message.zclient.Session s, Envelope env) {
			// While closing, the envelope is marked handled so it is not redelivered.
			if(isClosing()) {
				// have to mark this message as handled since we are closing, and don't want to
				// re-deliver.
				env.handlerDone(m_zmessageHandler.isGuaranteed(), true);
			} else {
				env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
			}
		}
    }
    
    @Override
    public void release(Message msg) {
    	// Releasing marks the envelope handled under the handler's guaranteed setting.
    	msg.getEnvelope().handlerDone(m_zmessageHandler.isGuaranteed(), true);
    }
    
    @Override
    public void release(Envelope env) {
    	env.handlerDone(m_zmessageHandler.isGuaranteed(), true);
    }
}
