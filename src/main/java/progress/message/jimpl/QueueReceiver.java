package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EConnectionNotResumable;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnauthorizedToReceiveFromQueue;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;

/**
 * Receiver for one local queue. It keeps its own child connection and pulls messages from the
 * broker with explicit get requests, using credit counted in m_outstandingRequested against the
 * prefetch count and threshold.
 */
public class QueueReceiver extends MessageConsumer 
		implements progress.message.jclient.QueueReceiver, IDoubtResolver {
	
	javax.jms.Queue m_jqueue = null;	// Queue
	String m_queueName = null;	// Q name

	// Handler/callback
	private IMessageHandler m_ihandler;

	private Subscription m_subscription= null; 
    /**
     * Messages requested from the broker but not yet delivered. It is guarded by m_rxQueue,
     * floored at 0 on every decrement, and reset to 0 on start, stop and resolution.
     */
    int m_outstandingRequested = 0 ;
    private int m_prefetchCount =
        3;
    private int m_prefetchThreshold =
        1;

	/**
	 * Set by the broker's queueEmpty/queueNotEmpty answers to a no-wait get. It tells
	 * receiveNoWait whether to take only what is already queued locally or to wait for an
	 * announced message.
	 */
	private boolean m_brokerQueueEmpty = false;
	private Object m_mutex = new Object();
	/**
	 * True while a no-wait get awaits the broker's answer. It is cleared under m_mutex by
	 * DefaultHandler, which also wakes the waiter.
	 */
	private boolean m_requestPending = false;

    private progress.message.zclient.Message m_getMessage = null;
    private Envelope m_getEnvelope = null;
    private Envelope m_getEnvelopeFT = null;
    private progress.message.zclient.Message m_getMessageNoWait = null;
    private Envelope m_getEnvelopeNoWait = null;
    private Envelope m_getEnvelopeNoWaitFT = null;

	/**
	 * A one-element array so that the same object serves as both the started flag and the monitor
	 * that receivers wait on.
	 */
	boolean[] m_deliveryStarted = new boolean[] {false};
	/**
	 * Upper bound in milliseconds that receiveNoWait waits for a message the broker said is
	 * available.
	 */
	private static long RX_NOWAIT_CONTINGENCY_TIMEOUT = 
		15000L ;

	// Package Protected Methods

	/**
	 * Constructor
	 *
	 * @param s progress.message.jclient.Session
	 * @param queue javax.jms.Queue
	 * @exception InvalidDestinationException
	 * @exception JMSSecurityException
	 * @exception JMSException
 	 */
	public QueueReceiver(Session s,  javax.jms.Queue queue) throws JMSException {
		this(null, s, queue, null, null);
	}

	public QueueReceiver(Session s,  javax.jms.Queue queue, String selector) 
		throws JMSException {
		this(null, s, queue, selector, null);
	}

    public QueueReceiver(Connection conn, 
						 Session s,  
						 javax.jms.Queue queue, 
						 String selector,
						 IMessageHandler ihr) 
		throws JMSException { 		
		super( s);
		if (queue == null)
            throw new InvalidDestinationException(
            		prAccessor.getString("DEST_Q_NULL"));

        // Only local queues may be consumed. A routing name that is null, empty or equal to this
        // connection's node is accepted; any other name is refused.
        String routingNodeName = DestUtil.getRoutingName(queue);
        String localRoutingNodeName = s.m_jconnection.getRoutingNodeName();

        // routing name equals local node routing names so we can use this queue
        if (routingNodeName != null && !routingNodeName.equals(localRoutingNodeName)) {
            if (!routingNodeName.equals("")) // ignore empty routing names

                throw new InvalidDestinationException(
                		prAccessor.getString("QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE"));
        }

        long parentID = 0;
        String appID = null;

		// A plain receiver hangs off its session's connection. A connection consumer (m_isCC)
		// hangs off the given connection and uses a distinct application id prefix.
		if (conn == null) {
			m_jconnection = s.m_jconnection;
			parentID = s.m_zconnection.getClientId();
	        appID = "$QR$";
		}
		else {
			m_isCC = true;
			m_jconnection = conn;
			parentID = conn.m_zconnection.getClientId();
			appID = "$CC$" + "$QR$";
		}


        try {
        	m_jqueue = queue;
			m_zmessageHandler = new DefaultHandler(!m_isCC);
			m_zmessageHandler.setGuaranteed(true);
			m_zconnection = new progress.message.zclient.Connection(appID, null, m_zmessageHandler);
			m_jconnection.addZConnection(m_zconnection);
			
			m_zconnection.setAckMode(m_jsession.getZAckMode());
			
			m_zconnection.connect(m_jconnection.m_zconnection, parentID);
			try {
                // Stored before the open so the error text can show it, and so initiateResolution
                // can reopen with the same selector.
                m_selectorString = selector; // for makeopen for resolver
				makeOpenRequestThrowJMS(selector) ; // throw JMSException
			} catch (JMSException jex) {
				// The open failed, so the child connection is detached and disconnected here.
				// Without this, it would stay registered on the parent.
				m_jconnection.removeZConnection(m_zconnection) ;
				m_zconnection.disconnect(true) ;
				throw jex ;
			}

			//bind to admin messages for this connection
			String subj = "$QSYS.client."
					+ m_zconnection.getEffectiveUid() + "."
					+ m_zconnection.getApplicationId() + ".*";
			m_zmessageHandler.bind(subj);

			// For now, just pass through if pass-thru-mode
			if (ihr != null) {
				m_ihandler = ihr;
			} else {
				m_ihandler = new IHandler();
			}

			//Bind this consumer's delivery subject		
			m_queueName = DestUtil.getDestinationName( m_jqueue.getQueueName());
			String subject = deliverySubject(m_queueName);
			
            // The dead message queue binds the "$Q.#" wildcard instead of its own delivery
            // subject.
            if (m_queueName.equals("SonicMQ.deadMessage")) {
                m_zmessageHandler.bind("$Q.#", m_ihandler);
			} else {
				m_zmessageHandler.bind(subject, m_ihandler);
			}
			
            // Connection values override the defaults only when valid: a count above 0, and a
            // threshold of 0 or more.
            int prefetchCount = m_jsession.getJconnection().getPrefetchCount() ; 
            if (prefetchCount > 0)
                m_prefetchCount = prefetchCount ; 
                
            int prefetchThreshold = m_jsession.getJconnection().getPrefetchThreshold() ; 
            if (prefetchThreshold >=0 )
                m_prefetchThreshold = prefetchThreshold ;

            // XA sessions always fetch one message at a time, requesting again only when nothing
            // is queued or outstanding.
            if (m_jsession.isGetFromXASession()) {
                m_prefetchCount = 1 ;
                m_prefetchThreshold = 0 ;
            }
            
            // Must run after the prefetch count is final, because that count is written into the
            // prebuilt get messages.
            prepareGetRequest();
			if (! this.m_isCC) {
				s.addQueueReceiver(this) ;
			} else {
				conn.addQueueReceiver(this) ;			
			}
            // Under fault tolerance, this receiver reopens itself through initiateResolution after
            // a reconnect.
            if (m_jconnection.isFaultTolerant()) {
                m_zconnection.setApplicationLevelResolver(this);
            }
	    } catch (ESecurityPolicyViolation espv) {
	        if (m_zconnection != null) 
	            m_zconnection.cleanUp() ; 
            throw JMSExceptionUtil.createJMSSecurityException( 
					prAccessor.getString("NOT_AUTH_RECV") + m_jqueue.getQueueName(), espv);
        } catch (EParameterIsNull epis) {
	        if (m_zconnection != null) 
	            m_zconnection.cleanUp() ; 
            throw JMSExceptionUtil.createJMSException(epis);		
	    } catch (EInvalidSubjectSyntax eiss) {
	        if (m_zconnection != null) 
	            m_zconnection.cleanUp() ; 
            throw JMSExceptionUtil.createJMSException(eiss);		
	    } catch (ENetworkFailure enf) {
	        if (m_zconnection != null) 
	            m_zconnection.cleanUp() ; 
            throw JMSExceptionUtil.createJMSException(enf) ; 
	    } catch (EUnusableConnection euc) {
	        if (m_zconnection != null) 
	            m_zconnection.cleanUp() ; 
            throw JMSExceptionUtil.createJMSException(euc) ; 
		} catch (EGeneralException ege) {
	        if (m_zconnection != null) 
	            m_zconnection.cleanUp() ; 
            throw JMSExceptionUtil.createJMSException(ege) ; 
		} catch (JMSException jmse ) {
	        if (m_zconnection != null) 
	            m_zconnection.cleanUp() ; 
            throw jmse ; 
		}
    }

	/**
	 * Used to indicate that the client wants to close this reciever.
	 *
	 * @exception JMSException
	 */
	@Override
	void closeInternalConsumer() throws JMSException {
		// Need to determine if this consumer should be closed/unbinded now.
		// It needs to be closed if there are no other consumers on this 
		// session or on any of this session's connections sessions.
		if (! m_isCC ) {
			// Another consumer still needs this one, so delivery is stopped and the unbind is
			// deferred by marking m_pendingClose.
			if (! m_jsession.okToCloseConsumer(this)) {
				// mark this consumer for unbind at a later point. 
				this.stop() ;
				m_pendingClose = true ;
				return ;
			} 
		} else {
			// When the connection itself is closing, the per-session check is skipped and the
			// consumer closes at once.
			if (! m_jconnection.isClosing()) {
				Enumeration e = m_jconnection.getSessions() ;
				while (e.hasMoreElements()) {
					Session sess = (Session)e.nextElement() ;
					if (! sess.okToCloseConsumer(this)) {
						// mark this consumer for unbind at a later point. 
						this.stop() ;
						m_pendingClose = true ;
						return ;
					}
				}
			}
		}
		m_pendingClose = false ;

		try {
            try {
                // ENotConnected is tolerated during close so a dropped broker does not prevent
                // local cleanup. Any other failure is rethrown.
                m_jsession.setDelayedAcknowledgeMessage(null);
            } catch (JMSException jmse) {
                Exception jex = jmse.getLinkedException() ;
                if ((jex == null) || (! (jex instanceof ENotConnected))) {
                    throw jmse ;
                }
            }
            m_jconnection.removeZConnection(m_zconnection) ;
			try {
                if (m_subscription != null)
    		    	m_subscription.cancel();
            } catch (ENotConnected enc) {}

			String subject = deliverySubject(m_jqueue.getQueueName());
			// Both bindings are removed: the one without a handler and the one made with
			// m_ihandler.
			m_zmessageHandler.unbind(subject);
			m_zmessageHandler.unbind(subject, m_ihandler);

	        // Local stop only; stopDelivery is not sent to the broker here.
	        stop(false) ; 

            if (! m_isCC) {
    		    // Queued messages are discarded, and any thread blocked in receive is woken so it
    		    // can see the closed state.
    		    synchronized (this.getReceivedMessagesQueue()) {
                    this.getReceivedMessagesQueue().removeAllMessages() ; 
                    this.getReceivedMessagesQueue().notifyAll() ; 
    		    }
                m_jsession.removeConsumer(this);
            } else {
    	        m_jconnection.removeNondurableCC(this);
            }
            try {
            	m_zconnection.disconnect(false) ;
            } catch (ENotConnected enc) {}
		} catch (EParameterIsNull epin) {
            throw JMSExceptionUtil.createJMSException(epin);		
		} catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);		
		} catch (ESecurityPolicyViolation espv) {
            throw JMSExceptionUtil.createJMSSecurityException(espv);		
		} catch (EGeneralException ege) {
            throw JMSExceptionUtil.createJMSException(ege);		
		} 
	}

	@Override
	void start() throws JMSException {
	    start(true) ; 
	}
    /** Start with delivery to remote, but local MT work is still the same. */
	void start_with_remote() throws JMSException {
	    synchronized (m_closeSyncObject) {
            synchronized (m_deliveryStarted) {
	    	    super.start() ; 
                m_deliveryStarted[0] = true;
                m_deliveryStarted.notifyAll() ; 
    		}
        }
	}
	/**
	 * When remote is true, the superclass start runs under m_closeSyncObject; otherwise only the
	 * local started flag is set.
	 */
	void start(boolean remote) throws JMSException {
		try {
			//The assumption here is we are stopped so no one is getting on recQueue
			if (remote)
			    start_with_remote() ; 
			else {
			    synchronized (m_deliveryStarted) {
                    m_started = true ; 
					m_deliveryStarted[0] = true;
					m_deliveryStarted.notifyAll() ; 
		    	}
			}
	        boolean requiresAGet = false ; 
	        synchronized (m_rxQueue) {
                // Any credit left over from before the stop is discarded, so the next get is
                // counted from zero.
                m_outstandingRequested = 0 ; //clear any false info
                // A get is sent only when someone will consume: a connection consumer, a listener,
                // or a thread blocked in receive with nothing queued.
                requiresAGet = (m_isCC || this.getMessageListener() != null || 
							   (inSynchronousReceive() && m_rxQueue.size() == 0));
	        }
			if (requiresAGet) {
				makeGetRequest();                    
			}
		} catch (EUnusableConnection euc) {
            throw JMSExceptionUtil.createJMSException(euc);		
        } catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);		
		} catch (ESecurityPolicyViolation espv) {
            throw JMSExceptionUtil.createJMSSecurityException(espv);		
		} catch (EGeneralException ege) {
            throw JMSExceptionUtil.createJMSException(ege);		
		}
	}
	@Override
	void stop() throws JMSException {
	    stop(true) ; 
	}
	void stop(boolean remote) throws JMSException {
		try {
			synchronized (m_deliveryStarted) {
			    // With remote true, the broker is told to stop delivery before the flag is cleared
			    // and waiters are woken.
			    if (remote) m_zconnection.stopDelivery(); 
				m_deliveryStarted[0] = false;
				m_deliveryStarted.notifyAll() ; 
			}
			m_outstandingRequested = 0 ;
        } catch (EUnusableConnection euc) {
            throw JMSExceptionUtil.createJMSException(euc);		
		} catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);		
 		} catch (ESecurityPolicyViolation espv) {
            throw JMSExceptionUtil.createJMSSecurityException(espv);		
		} catch (EGeneralException ege) {
            throw JMSExceptionUtil.createJMSException(ege);		
		}
	}
	

	// Public Methods

	/**
     * Gets the destination associated with this QueueReceiver.
     *
     * @return  this receiver's queue 
     *
     * @exception JMSException  if a JMS error occurs
     */

    public javax.jms.Queue getQueue() throws JMSException {
		if (isClosing())
            throw m_jsession.getJMSObjectClosedException() ;
		return m_jqueue ;
	}

	/**
	 * Acknowledge this message, and possibly all others delivered to this
	 * session's connection which have not yet been acknowledged.
	 */
	@Override
	public void acknowledge(Envelope env) throws JMSException {
		try {
			// Transacted sessions with the ack list enabled batch their acks instead of
			// acknowledging each queue message immediately.
			if (m_jsession.getAckListEnabled() && m_jsession.getTransactedFlag()) {
				this.batchAck(env) ; 
			} else {
                m_jsession.getAckSession().acknowledgeQmsg(
                        env, m_zconnection.getClientId(), m_zconnection);
			}
		} catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);		
		} catch (ETransactionFailure etf) {
            throw JMSExceptionUtil.createJMSException(etf);		
		} catch (ESecurityPolicyViolation espv) {
            throw JMSExceptionUtil.createJMSSecurityException(espv);		
		} catch (EGeneralException ege) {
            throw JMSExceptionUtil.createJMSException(ege);		
		}
	}

	
	/**
	 * Acknowledge this message, 
	 * @param env the Envelope who's message we want to ack.
	 */
	 @Override
	 void batchAck(Envelope env) throws JMSException {
		try {
			if (m_jsession.getTransactedFlag()) {
                m_jsession.getAckSession().batchAck(
                        env, m_zconnection.getClientId());
			} else {
                m_zmessageHandler.getSession().batchAck(
                        env, m_zconnection.getClientId());
			}
		} catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);		
		} catch (EGeneralException ege) {
            throw JMSExceptionUtil.createJMSException(ege);		
		}
	 }


	/**
	 * Called from a MesageListener, if it decides not to process the 
	 * message
	 */
	@Override
	public void release(Message msg) {
		// Returns the message to the underlying handler unprocessed, passing the guaranteed flag.
		msg.getEnvelope().handlerDone((m_zmessageHandler.isGuaranteed()), true);
	}

	/**
	 * Called from a MesageListener, if it decides not to process the 
	 * message
	 */
	@Override
	public void release(Envelope env) {
		env.handlerDone((m_zmessageHandler.isGuaranteed()), true);
	}


	/**
	 * As the name implies, this is the packethandler/callback for delivery.
	 */
	 private class IHandler implements IMessageHandler {
		
		public void handleMessage(progress.message.zclient.Session session, Envelope env) {
			Message msg = null;
			// Messages that are not queue messages are marked to be acknowledged as queue
			// messages, since this consumer acknowledges through acknowledgeQmsg.
			setAckAsQMsgIfNecessary(env);
			
			try {
				msg = extract( env);
				synchronized (m_rxQueue) {
					// Each delivered message consumes one unit of credit, but never below 0.
					m_outstandingRequested = (m_outstandingRequested >= 1)
											 ? m_outstandingRequested-1
											 : 0;
					m_rxQueue.receiveMessage( msg);
				}
			} 
			catch (JMSException jmse) {
				}

		}	
	}
	
	private void setAckAsQMsgIfNecessary(Envelope env) {
		if ( env != null && !env.isQueueMessage() ) {
			env.setPubSubMsgAckedAsQMsg();
		}
	}
	
	/**
     * Receives the next message produced for this receiver.
     *
     * <P>This call blocks indefinitely until a message is produced
     * or until this receiver is closed.  
     *
     * <P>If this receiver gets closed during this method invocation
     * then this thread throws JMSException
     *
     * @return  the next message produced for the receiver or null. 
     */
    @Override
    public javax.jms.Message receive() throws JMSException {

		Message msg = null;

		// Throw the illegal state exception if the Session's closing.
		m_jsession.checkDeliveryMode(1);

		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}

    	// Have to wait for delivery to be be turned On by Start()
        m_jsession.setDelayedAcknowledgeMessage(null) ; 
    	// Blocks until start or close. Interruption is reported as a JMSException.
    	synchronized (m_deliveryStarted) {
    		while (! m_deliveryStarted[0] && ! isClosing()) {
    			try {
   					m_deliveryStarted.wait() ;
    	        } catch (java.lang.InterruptedException ex) {
    	            throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", ex) ;

    	        }
    		}
        }
		
    	try {
			makeGetRequest();                    
		} catch (EGeneralException ege) {
			throw JMSExceptionUtil.createJMSException(ege) ; 
		}
		
		if (isClosing()) {
            throw JMSExceptionUtil.createJMSException(
            		prAccessor.getString("Q_RECEIVER_CLOSED"), new Integer(-5).toString() , null);
		}
			
		while (true) {
		    	// guard against sync getting out of wack. 
		    	// we get one message, but entire request gets nuked
		    	// so need to listen for a long time.
		    	setInSynchronousReceive() ; 
		    	try {
		    		msg = this.getReceivedMessagesQueue().nextMessage() ;
		    	} finally {
		    		clearInSynchronousReceive() ; 
		    	}
				// A null from the queue means the wait was ended by close, and the receive returns
				// null.
				if (isClosing() || msg == null) return null ; 
	
		    if (msg != null)  {
		    	msg = checkUndeliverable(msg);
		    }
		
		    if (msg != null) 
		    	return receiveInternal(msg) ; 
			// The message was undeliverable, so credit is requested again before waiting for the
			// next one.
			try {
				// in case client calls receive after being undeliverable
		    	makeGetRequest();                    
			} catch (EGeneralException ege) {
				throw JMSExceptionUtil.createJMSException(ege) ; 
			}

		}
    }      

    /**
     * Receives the next message that arrives within the specified timeout interval.
     *
     * <P>This call blocks until a message arrives, the
     * timeout expires, or this receiver is closed.
     *
     * <P>With a
     * <CODE>timeOut</CODE> of zero, this receive blocks indefinitely.
     *
     * @param timeOut the timeout value (in milliseconds)
     * @return  the next message produced for the receiver or null.
     */
    @Override
    public javax.jms.Message receive(long timeOut) throws JMSException {
		// A timeout of 0 means wait indefinitely.
		if (timeOut == 0)
			return receive() ;

		long epoc ;
		Message msg = null;
		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}

		// Throw the illegal state exception if the session's closing.
		m_jsession.checkDeliveryMode(1);
        m_jsession.setDelayedAcknowledgeMessage(null) ; 
		// Have to wait here for delivery to be turned On by Start()
		epoc = System.currentTimeMillis() ;
		synchronized (m_deliveryStarted) {
			long waitTime = timeOut;					
    		while (! m_deliveryStarted[0] && ! isClosing()) {
    			try {
    				m_deliveryStarted.wait(waitTime) ;
    				// Time spent waiting for start counts against the timeout. For example, with a
    				// 1000 ms timeout and 300 ms spent waiting, 700 ms remain for the rest.
    				if (System.currentTimeMillis() - epoc >= timeOut) {
    					// stop waiting for "started" once the timeout has passed
    					return null ;
    				}
    	        } catch (java.lang.InterruptedException ex) {
    	            throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", ex) ;

    	        }
       			waitTime = timeOut - (System.currentTimeMillis() - epoc) ;
    		}
		}

		try {
			// calling the public makeGetRequest ensures we've got at least
			// the requested number, but maybe more. 
			makeGetRequest();                    
		} catch (EGeneralException ege) {
			throw JMSExceptionUtil.createJMSException(ege) ; 
		}		
		
		// After the get request, need to stop waiting if timeout passed. 
		timeOut = timeOut - (System.currentTimeMillis() - epoc) ;
		if (timeOut <= 0)
			return null ;
		
		if (isClosing()) {
			return null ;
		}
		
		// this will be used to deduct time from timeOut after additional 
		//   get requests. 
		epoc = System.currentTimeMillis() ;
		
		while (true) {
            setInSynchronousReceive() ; 
            try {
                // Waits at most the remaining timeout, which is recomputed after each
                // undeliverable message before another get is sent.
                msg = this.getReceivedMessagesQueue().nextMessage(timeOut) ;
            } finally {
                clearInSynchronousReceive() ; 
            }
			if (msg == null)
				return null ;
			msg = checkUndeliverable(msg);
			if (msg != null) 
				return receiveInternal(msg) ; 
			if (isClosing()) {
				return null ; 
			}
			// deduct time from timeout 
			timeOut = timeOut - (System.currentTimeMillis() - epoc) ;
			if (timeOut <= 0)
				return null ;
			
			// make a request for more, cuz race might have lost ours
			epoc = System.currentTimeMillis() ;
			try {
				makeGetRequest();                    
			} catch (EGeneralException ege) {
				throw JMSExceptionUtil.createJMSException(ege) ; 
			}		
		}
    }      

    /**
     * Receives the next message if one is immediately available.
     *
     * <p><P>If this receiver gets closed during this method invocation
     * then this thread throws JMSException
     *
     * @return  the next message produced for this message consumer, or
     * null if one is not available.
     */
    @Override
    public javax.jms.Message receiveNoWait() throws JMSException {
		Message msg = null;

		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}

		// Throw the illegal state exception if the session's closing.
		m_jsession.checkDeliveryMode(1) ; 
        m_jsession.setDelayedAcknowledgeMessage(null) ; 
		// Get from internal data structures.
		synchronized (m_deliveryStarted) {
			// Returns null at once if delivery is not started. Otherwise it first tries locally
			// queued messages without a broker round trip.
			if (m_deliveryStarted[0]) {
				msg = this.getReceivedMessagesQueue().nextMessageIfAny() ; 
			} else {
				return null ;
			}
		}

		// if we don't get anything, then we may need to goto the network
		while (true) {	
            if (msg == null) {
				synchronized (m_deliveryStarted) {
				    // Delivery may have been stopped while this thread was outside the lock.
				    if (!m_deliveryStarted[0]) return null ; 
				}
				try {
					// Blocks until the broker answers queueEmpty or queueNotEmpty, or the
					// connection drops.
					makeGetRequestNoWait(); //send and wait for the broker's answer
				} catch (EGeneralException ege) {
					throw JMSExceptionUtil.createJMSException(ege) ; 
				}

				// An empty broker queue means only an already arrived message can be taken.
				// Otherwise the announced message is awaited for up to 15000 ms.
				if (m_brokerQueueEmpty)
					msg = this.getReceivedMessagesQueue().nextMessageIfAny() ;
                else 
					msg = this.getReceivedMessagesQueue()
							.nextMessage(RX_NOWAIT_CONTINGENCY_TIMEOUT) ;
            }
			
			if (msg != null) {
				msg = checkUndeliverable(msg) ; 
				// An undeliverable message is skipped for the next local one. If none is queued,
				// the loop goes back to the broker.
				if (msg == null){	
					msg = this.getReceivedMessagesQueue().nextMessageIfAny() ;
					continue ; 
				}
			}

            // msg may still be null here when nothing arrived in time.
            return receiveInternal(msg) ; 
		}
    }

		
	/**
    * Sets the message consumer's message listener.
    * @param listener the message listener object
    */
    @Override
    public void setMessageListener(MessageListener listener) throws JMSException {
    	super.setMessageListener(listener) ; 
    	// A listener gets no messages unless credit is requested, so a get is sent at once if
    	// delivery is already running.
    	if (listener != null) {
    	    boolean deliveryStarted = false ; 
    	    synchronized (m_deliveryStarted) {
    	        deliveryStarted = m_deliveryStarted[0] ;
    	    }
    	    if (deliveryStarted) {
    		    try {
    		        makeGetRequest() ; 
    		    } catch (EGeneralException ege) {
                    throw JMSExceptionUtil.createJMSException(ege) ; 
    		    }
    	    }
    	} 
    }

    /**
	* Sets the prefetch count. Set this to 1 to prevent prefetch.
    * @param count the prefetch count, 1 or more.
    * @throw JMSException if the count is invalid
    */
	
    public void setPrefetchCount(int count) throws JMSException
    {

		// XA sessions and connection consumers keep fixed prefetch settings, so these calls are
		// ignored without error.
		if (m_jsession.isGetFromXASession()|| m_isCC)
			return; // prefetch count cannot be changed here
	
		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}


		// The count must be at least 1 and not below the current threshold.
		if ((count < 1) || (count < m_prefetchThreshold)) 
		{
			throw new JMSException(prAccessor.getString("INVALID_PREFETCH_COUNT"));
		}
		synchronized (m_rxQueue) {
			m_prefetchCount = count;
			// The get messages embed the count, so they are rebuilt under the same lock that
			// makeGetRequest reads credit under.
			prepareGetRequest();
		}    
    }

    /**
     * get the prefetch count
     *
     */
	
    public int getPrefetchCount()
    {
        return m_prefetchCount;
    }

    /**
	* Sets the prefetch threshold.
    *
    * @param threshold the prefetch threshold, not more than the prefetch count
	* @exception JMSException
    */
	
    public void setPrefetchThreshold(int threshold) throws JMSException
    {
		if (m_jsession.isGetFromXASession()|| m_isCC)
			return; // prefetch threshold cannot be changed here
		if (isClosing() || m_jsession.isClosing()) {
			throw m_jsession.getJMSObjectClosedException();
		}

        // The threshold may not exceed the prefetch count. No lower bound is checked here.
        if (threshold > m_prefetchCount) {
            throw new JMSException(
                    prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
        }

		synchronized (m_rxQueue) {
			m_prefetchThreshold = threshold;
 		}  
    }

    /**
     * get the prefetch threshold
     *
     */
	
    public int getPrefetchThreshold()
    {
        return m_prefetchThreshold;
    }
	
	
	//------------------------------------------//
	//                                          //
	//  Connection Level (for this Destination) //
	//  Methods                                 //
	//                                          //
	//------------------------------------------//

	private void makeOpenRequestThrowJMS(String selectorString) 
		throws JMSException {
	    try {
            // Converts the broker's open failures into JMS exceptions. Error id 3005 maps to
            // InvalidDestinationException.
            makeOpenRequest(selectorString, DestUtil.getDestinationName(m_jqueue)) ; // throw EGeneralException	
	    } catch (EInvalidSelectorException ise) {
	    	throw new InvalidSelectorException(ise.getMessage() 
	    			+ " (Queue: " + DestUtil.getDestinationName(m_jqueue)
	    			+ ", Selector: "
					+ ((m_selectorString == null) ? "null" : 
						"\"" + m_selectorString + "\"") + ")");
		} catch (EUnauthorizedToReceiveFromQueue urq) {
	        throw JMSExceptionUtil.createJMSSecurityException( 
			   prAccessor.getString("NOT_AUTH_RECV") + DestUtil.getDestinationName(m_jqueue), null);
	    } catch (EExclusiveQueueOpen eqo) { //merely exclusive 
            throw JMSExceptionUtil.createJMSException(eqo.getMessage(), null);
	    } catch (EGeneralException ege) { //what else happened on open?
			if (ege.getErrorId() == 3005) {
				throw new javax.jms.InvalidDestinationException(ege.getMessage());
			} else {
				throw JMSExceptionUtil.createJMSException(ege.getMessage(), null);
			}
		} catch (IOException ioe) {
	        throw JMSExceptionUtil.createJMSException(ioe);		
		}
	}

    
    /**
     * Asks the broker to open this receiver. The request body is the destination name, then the
     * selector, with an empty string standing for no selector.
     */
    private void makeOpenRequest(String selectorString, String destName) 
    	throws EGeneralException, IOException {		
		
		if (this.isClosing()) return ; 

	    progress.message.zclient.Message openReq = new progress.message.zclient.Message(openSubject()) ;
		openReq.writeUTF(destName);
	    openReq.writeUTF((selectorString == null) ? "" : selectorString);
	    
	    Envelope openEnvelope = new Envelope(openReq) ;
        IJobResolver openReceiverResolver =
        m_zmessageHandler.getSession().getConnection();
        progress.message.zclient.Message reply = m_zmessageHandler.getSession().
                request( openEnvelope, -1, openReceiverResolver);
        // The reply starts with a success boolean. On failure, an error text and a code follow: 1
        // for selector, 2 for security, 3 for exclusive and 3005 for destination; any other code
        // is reported with id 0.
        if (! reply.readBoolean()) {
            String errmsg = reply.readUTF() ; 
            int errcode = reply.readInt() ; 
            if (errcode == 1) /* seLector */{
                throw new EInvalidSelectorException(errmsg) ; 
            } else if (errcode == 2) /* Security */ {
		        throw new EUnauthorizedToReceiveFromQueue(destName) ; 
            } else if (errcode == 3) /* Exclusive */ {
	            throw new EExclusiveQueueOpen(errmsg) ; 
	        } else if (errcode == 3005) {
	        	throw new EGeneralException(errcode, errmsg);
            } else {
                throw new EGeneralException(0, errmsg) ;  
            }
        }

    }
	
	/**
	 *	makeCloseRequest
	 * this asks the broker to close this qreceiver for 
	 * this Destination
 	 *
	 *
  	 */
  	private void makeCloseRequest() 
  		throws JMSException, EGeneralException {
  		
        progress.message.zclient.Message closeReq = new progress.message.zclient.Message( closeSubject()) ;
		
		try {
			closeReq.writeUTF(DestUtil.getDestinationName(m_jqueue));
		} catch (IOException ioe) {
			throw JMSExceptionUtil.createJMSException(ioe);		
		}
        
	    Envelope closeEnvelope = new Envelope(closeReq) ;
	    progress.message.zclient.Session zs = m_zmessageHandler.getSession();
	    // A null session is treated as a dropped broker connection.
	    if (zs != null) {
	        IJobResolver closeReceiverResolver =
	        zs.getConnection();
	        zs.request(
	                closeEnvelope, -1, closeReceiverResolver);
	    } else {
            // maybe because the broker disconnected.
	        ENotConnected enc = new ENotConnected();
            throw JMSExceptionUtil.createJMSException(enc);
	    }
	    
  	}

    
    /**
     * Requests more messages from the broker if the locally queued and
     * outstanding messages have fallen to the prefetch threshold.
     */
    public void makeGetRequest() throws EGeneralException {
        makeGetRequest(-1) ; 
    }
	/**
	 * A size of -1 means the current local queue size is used. A get is sent only when queued plus
	 * outstanding messages are at or below the threshold, and each get adds prefetchCount credit.
	 * For example, with count 3 and threshold 1, 1 queued and 0 outstanding sends a get and
	 * outstanding becomes 3. A later call with 1 queued and 3 outstanding sends nothing.
	 */
	public  void makeGetRequest(int msgQsize) throws EGeneralException {
	    synchronized (m_closeSyncObject) {
    		// Holding m_closeSyncObject keeps a get from being published while the receiver is
    		// being closed.
    		if (this.isClosing()) return ; 
    	    boolean requiresAGet = false ; 
    	    synchronized (m_rxQueue) {
    	    	if (msgQsize == -1) msgQsize = m_rxQueue.size(); 
    	        if ((msgQsize + m_outstandingRequested) > m_prefetchThreshold) {
                } else {
                	requiresAGet = true ; 
               		m_outstandingRequested += m_prefetchCount ; 
		        }
    	    }
		    if (requiresAGet)
                m_zmessageHandler.getSession().publish(m_getEnvelope, 0, false);        
	    }        
	}
	void makeGetRequestNoWait() throws EGeneralException, JMSException {
	    if (this.isClosing()) return ; 
		// Have to wait for response to this request
		synchronized (m_rxQueue) {
			// The flag is set before publishing, so an answer processed before this thread reaches
			// the wait clears it and the wait is skipped.
			m_requestPending = true ;
			// A no-wait get adds one unit of credit, which the queueEmpty answer takes back when
			// no message follows.
			m_outstandingRequested++ ;
		}
		m_zmessageHandler.getSession().publish(m_getEnvelopeNoWait, 0, false); 
		
		synchronized (m_mutex)
		{
			if (m_requestPending)
			{
			// Wait for response to this request
                try
                {
    				m_mutex.wait();
                }
                catch (java.lang.InterruptedException ex)
                {
                    throw JMSExceptionUtil.createJMSException(prAccessor.getString("STR006"), "-24", ex) ;

                }
			}
		}
	}
	
	/**
	 * This Class wraps the request method so that MT thread 
	 * doesn't block.
	 * 
	 *
	 */
	private class DefaultHandler extends MessageHandler {
    	DefaultHandler(boolean noThread) {
    	    super(null, true, noThread);
    	    setName("Queue Receiver msg handler");
        }

        @Override
        public void handleMessage(progress.message.zclient.Session s, Envelope env) {
        	// Ordinary subjects are queue deliveries and go to m_ihandler. Only system subjects
        	// are answers or notices for this receiver.
        	ISubject isubj = env.getMessage().getSubject();
        	if (! isubj.isAnySystem()) {
        		m_ihandler.handleMessage(s, env);
        		return ;
        	}

            String subject = isubj.getSubjectString();
			// No message will follow this answer, so the unit of credit added by the no-wait get
			// is returned here.
			if (subject.endsWith(".queueEmpty"))
			{

				m_brokerQueueEmpty = true;

				synchronized (m_rxQueue) {
		            m_outstandingRequested = (m_outstandingRequested >= 1)
										  ? m_outstandingRequested-1
										  : 0 ;
				}
				
				synchronized (m_mutex)
				{
					m_requestPending = false ;
					m_mutex.notify();
				}
			}
			else if (subject.endsWith(".queueNotEmpty"))
			{
				m_brokerQueueEmpty = false;

				synchronized (m_mutex)
				{
					m_requestPending = false ;
					m_mutex.notify();
				}
			}
			else if (subject.equals("$SYS.client.brokerConnectionDropped"))
			{
				// A dropped broker marks the receiver closing, so makeGetRequest stops sending. It
				// also wakes blocked receivers, and releases a pending receiveNoWait as if the
				// queue were empty.
				synchronized (QueueReceiver.this.getReceivedMessagesQueue())
                {
                    //this is to get past the check in makeGetRequest();
                    QueueReceiver.this.m_closing = true ; 
                    QueueReceiver.this.getReceivedMessagesQueue().notifyAll() ;
				}
                
                m_brokerQueueEmpty = true;

				synchronized (m_mutex)
				{
					m_requestPending = false ;
					m_mutex.notify();
				}
			}

			// The system message is acknowledged as done but not released.
			env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
        }
	}

    long getClientID() {
	    return m_zconnection.getClientId() ; 
	}
	
	
	//------------------------------------------//
	//                                          //
	//  Misc Methods                            //
	//                                          //
	//------------------------------------------//
	
	
    String deliverySubject(String queueName) {
        StringBuffer sb = new StringBuffer("$Q.")
    		.append(queueName) ;  
    	return sb.toString();
    }

	String openSubject() {
		String userID = m_zconnection.getEffectiveUid() ;
		String appID = m_zconnection.getApplicationId() ;
		return SessionConfig.getAdminPrefix(userID,appID) + "." + "openReceiver" ;
	}
	
 	String closeSubject() {
 		String userID = m_zconnection.getEffectiveUid() ;
		String appID = m_zconnection.getApplicationId() ;
		return SessionConfig.getAdminPrefix(userID, appID) + "." + "closeReceiver" ;   		
 	} 
	
	void prepareGetRequest() throws JMSException {
		String getSubject = null ; 
		try {
			getSubject = deliverySubject(DestUtil.getDestinationName(m_jqueue));
		} catch (JMSException jmse) {
			throw JMSExceptionUtil.createJMSException(jmse) ;
		} 
    	m_getMessage = new progress.message.zclient.Message(getSubject);
    	// The get body is an operation short (1 for a blocking get, 2 for a no-wait get) followed
    	// by the prefetch count.
    	m_getMessage.writeShort(1); // get
   	 	m_getMessage.writeInt(m_prefetchCount);
    	m_getEnvelope = new Envelope(m_getMessage);
    	m_getEnvelope.setPtp((byte)0x0D) ; 
    	
    	m_getMessageNoWait = new progress.message.zclient.Message(getSubject);
    	m_getMessageNoWait.writeShort(2); // get without waiting
   	 	m_getMessageNoWait.writeInt(m_prefetchCount);
    	m_getEnvelopeNoWait = new Envelope(m_getMessageNoWait);
    	m_getEnvelopeNoWait.setPtp((byte)0x0D) ; 
    	
    	// Separate copies are used by initiateResolution for the re-sends after a reconnect.
    	m_getEnvelopeFT = (Envelope)m_getEnvelope.clone();
    	m_getEnvelopeNoWaitFT = (Envelope)m_getEnvelopeNoWait.clone(); 
	}

	 public void decrementOutstandingRequested() {	     
         synchronized (m_rxQueue) {
            m_outstandingRequested = (m_outstandingRequested >= 1)
                                ? m_outstandingRequested-1
                                : 0;
         }
	 }
	 
	 
	 private Hashtable m_in_synchronous_receive = new Hashtable();
	 
	 /**
	  * Threads currently blocked in receive are tracked per thread. start and initiateResolution
	  * issue a get for them only when the queue is empty.
	  */
	 private void setInSynchronousReceive() {
	     m_in_synchronous_receive.put(Thread.currentThread(), new Integer(0)) ; 
	 }
     private void clearInSynchronousReceive() {
         m_in_synchronous_receive.remove(Thread.currentThread()) ; 
     }
     private boolean inSynchronousReceive() {
         return !m_in_synchronous_receive.isEmpty() ; 
     }

    // IDoubtResolver implementation
    IDoubtResolverCompletionListener m_doubtlistener = null;
    public void setCompletionListener(IDoubtResolverCompletionListener listener)
    {
        m_doubtlistener = listener;            
    }

    /**
     * Reopens this receiver after a reconnect. When closing or close-pending, completion is
     * reported immediately and nothing is reopened.
     */
    public void initiateResolution() throws EGeneralException 
    {
		// If we're closing, do nothing.
        if (this.isClosing() || this.isClosePending())
        {
            // Not waiting for resolving to complete
            if(m_doubtlistener != null) 
                m_doubtlistener.completed(this, 0);

            return ;
        }

        //Request for more when Reopen
        m_outstandingRequested = 0;
        
        try
        {
            String dest = DestUtil.getDestinationName(m_jqueue);
            makeOpenRequest(m_selectorString, dest);            
            
            if (m_deliveryStarted[0])
            {
                // A receiveNoWait thread is still waiting on m_mutex, so its no-wait get is sent
                // again to obtain the answer it expects.
                if (m_requestPending)                   
                {
                    // Closes and Open can't both be done on process thread. So treat extra get as ordinary one.
                    m_zmessageHandler.getSession().publish(m_getEnvelopeNoWaitFT, 0, false );
                }

                boolean requiresAGet = false;
                synchronized (m_rxQueue) 
                {
                    requiresAGet = m_isCC || m_jlistener != null || (inSynchronousReceive() && m_rxQueue.size() == 0);
                    if(requiresAGet)
                        m_outstandingRequested = m_prefetchCount ;
                }

                if (requiresAGet)
                {                                   
                    m_zmessageHandler.getSession().publish(m_getEnvelopeFT, 0, false);                    
                }
            }
        }
        catch (EExclusiveQueueOpen ege)
        {
            // Exclusive-open and authorization refusals mean the connection cannot be resumed.
            // Other failures become general exceptions, and the completion listener is not
            // notified.
            throw new EConnectionNotResumable(ege);
        }
        catch (EUnauthorizedToReceiveFromQueue eun)
        {
            throw new EConnectionNotResumable(eun);
        }
        catch (javax.jms.JMSException jmse)
        {
            throw new EGeneralException(0, jmse.getMessage());
        }
        catch (java.io.IOException ioe)
        {
            throw new EGeneralException(0, ioe.getMessage());
        }
        
        if(m_doubtlistener != null) 
            m_doubtlistener.completed(this, 0);
    }
    public void onDisconnectDuringResolution() { }

    @Override
    public void processUndeliverable(Envelope env, int errorCode) throws JMSException{
        try {
            // The broker is told first, then the envelope is released locally.
            m_zmessageHandler.getSession().processUndeliverable(env, errorCode,
                    m_zconnection.getClientId());
            release(env) ;
        } catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);
        } catch (ESecurityPolicyViolation espv) {
            throw JMSExceptionUtil.createJMSSecurityException(espv);
        } catch (EGeneralException ege) { 
            throw JMSExceptionUtil.createJMSException(ege);
        }
    }
}
