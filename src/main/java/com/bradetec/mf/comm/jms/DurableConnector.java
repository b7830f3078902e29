/*
 * Keeps a JMS topic connection from a consumer to its broker alive, publishing with retries and
 * re-creating subscriptions after each reconnect. The constructor tries one connection on the
 * calling thread, wraps the result in a ConnectionProxy, and starts a ConnectThread that connects
 * in the background whenever the state held by a ConnectionStateManager under the key
 * "ConnectorClient" calls for it; that state moves 0 to 1 before a connect, 1 to 2 after success,
 * and back to 0 on failure. Broker exceptions are queued by a per-connection listener, handed to a
 * processor thread and routed to the proxy, which resets the state and connection and wakes the
 * connect thread through the DurableConnector monitor. That same monitor guards the proxy's
 * connection, session, publisher and subscription map, while consumer callbacks run on short-lived
 * daemon threads. cleanupPending and cleanup stop retries, callbacks and the background thread.
 */
package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFConnectAbortedException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.MgmtMsgTooBigException;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnauthorizedClient;
import progress.message.client.EUnknownBrokerHost;
import progress.message.client.EUserAlreadyConnected;
import progress.message.jclient.Connection;
import progress.message.jclient.ConnectionStateChangeListener;
import progress.message.jclient.TopicConnection;
import progress.message.jimpl.Topic;

/**
 * Instances are used at once by caller threads, the connect thread, one exception processor thread
 * per connection and short-lived handler threads. The instance monitor is both the lock for proxy
 * state and the condition the connect thread waits on, so any code that calls notifyAll on it also
 * wakes that thread.
 */
public final class DurableConnector
{
    /**
     * Static and not final: any constructor that sees the tracing system property switches it on
     * for every instance in the JVM, and nothing sets it back to false.
     */
    private static boolean DEBUG_TRACE_CONNECTION_STATE = false;
    private static final boolean DEBUG_TRACE_PUBLISH = false;
    private static final boolean DEBUG_TRACE_SUBSCRIBE = false;
    
    /**
     * Supplies the connection factory, the trace mask and logging, and receives the onFailure,
     * onDisconnect and onReconnect callbacks; the constructor also compares its class with
     * ConnectorClient to decide whether to block.
     */
    private IDurableConnectorConsumer m_consumer;
    /**
     * Used as the prefix of log messages and in the connect thread's name; several messages use
     * its lower-case form, so it must not be null.
     */
    private String m_consumerType;
    /**
     * Assigned after every successful connect and whenever the connection reports state 0; publish
     * prefixes reply subjects with it, and getLocalRoutingNodeName exposes it only while the state
     * is 2.
     */
    private String m_localRoutingNodeName;
    /**
     * Assigned once in the constructor and never replaced; reconnects swap the connection, session
     * and publisher inside this one proxy instead.
     */
    private ConnectionProxy m_connectionProxy;
    
    /**
     * Stays null if the constructor throws before starting the thread, which is why cleanup checks
     * it.
     */
    private ConnectThread m_connectThread;
    /**
     * Refreshed after each successful publish.
     */
    private long m_lastPublishTime = System.currentTimeMillis();
    /**
     * Set by cleanupPending and never cleared. publish loops, logFailure, the exception handler
     * and the callback threads all check it so that nothing is retried or reported once shutdown
     * has begun.
     */
    private boolean m_isCleanupPending = false;
    /**
     * Last failure seen by logFailure, after unwrapping any linked exception; it is compared with
     * the next failure to suppress repeated full log entries and is cleared after each successful
     * connect.
     */
    private Exception m_lastConnectionException;
    /**
     * True once a failure has been logged in full; from then on an identical failure produces only
     * the shorter retry message when trace bit 0x40 is set.
     */
    private boolean m_connectionRetryLogged = false;
    /**
     * Passed explicitly on every publish and also set as the default of each publisher created by
     * setupContext.
     */
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    /**
     * Recorded by the constructor or the connect thread when a failure is treated as permanent;
     * publish rethrows it instead of retrying when no publisher exists.
     */
    private JMSException m_permanentFailureException;
    /**
     * One manager per instance; every read and transition in this class uses the single key
     * "ConnectorClient".
     */
    private ConnectionStateManager m_stateManager;
    /**
     * Built from the consumer, so the size limit it applies in publish comes from that consumer.
     */
    private MessageSizeValidator m_msgSizeValidator;
    
    //Durable subscription TTL (for both management broker durable subscriptions and intra-containers durable subs)
    public final static long DURABLE_SUBSCRIPTION_TTL;
    
    // Default durable subscription lifetime of 2 hours
    private static final long DURABLE_SUBSCRIPTION_TTL_DEFAULT = 1000 * 60 * 120;

    //System property overriding the durable subscription TTL
    private static final String DURABLE_SUBSCRIPTION_TTL_PROPERTY = "bradetec.mf.durableSubscriptionTTL";

    //System property that can be set to defer creation of management connection when the container is started.
    private static final String SKIP_INITIAL_CONNECT_PROPERTY = "bradetec.mf.skipInitialConnect";

    static
    {
        //configure durable subscription ttl
		String durableSubscriptionTTL = System.getProperty( DURABLE_SUBSCRIPTION_TTL_PROPERTY );
		// Parsed once at class load and shared by every instance; a non-numeric property value
		// makes Long.parseLong throw, which fails class initialization. Default is 1000 * 60 * 120
		// = 7,200,000 ms.
		DURABLE_SUBSCRIPTION_TTL = durableSubscriptionTTL == null ? DURABLE_SUBSCRIPTION_TTL_DEFAULT : Long.parseLong( durableSubscriptionTTL );
    }

    /**	Constructor for the DurableConnector class.

    @param consumer
            the consumer connecting to the management broker
    @param consumerType
            text describing the consumer, used in log messages and thread names
    @param timeout
            the amount of time to wait for the connection to be established.
    
     */
    public DurableConnector(IDurableConnectorConsumer consumer, String consumerType, long timeout) throws InterruptedException
    {
        // Taken first so the wait budget computed further down includes the time spent in the
        // initial connect attempt.
        long startTime = System.currentTimeMillis();
        // Read on every construction, but only a value of "true", in any case, has an effect, and
        // that effect is static.
        String tr = System.getProperty("enableDurableConnectorConnectionTracing" );
        
        if( (tr != null) && tr.equalsIgnoreCase("true") )
        {
            DEBUG_TRACE_CONNECTION_STATE = true;
        }
        
        m_consumer = consumer;
        m_consumerType = consumerType;
        m_msgSizeValidator = new MessageSizeValidator(m_consumer);
        // initialConnect requires the state read from this manager to be 0; any other value makes
        // it throw RuntimeException and ends construction.
        m_stateManager = new ConnectionStateManager();
        
        // The listener only writes log entries, and only when trace bit 0x40... is not involved;
        // it logs when the consumer's trace mask has bit 0x80 set.
        ConnectionStateListener connStateListener = new ConnectionStateListener();
        m_stateManager.registerStateListener(connStateListener, "ConnectorClient");
                
        // Stays null when the skip property is set or the first attempt fails with a retryable
        // JMSException; a null here is what makes the connect thread start by connecting.
        TopicConnection connection = null;
        try
        {
            //check to see if an initial connect is needed
            String skipInitialConnect = System.getProperty(SKIP_INITIAL_CONNECT_PROPERTY, "false");

            // Only the exact value "false" (any case) triggers the initial connect; any other
            // value defers connecting to the ConnectThread.
            if (skipInitialConnect.toLowerCase().equals("false"))
            {
                connection = initialConnect();
            }
        }
        catch (final BadParamConnectionException e)
        {
            // Bad parameters are not retried: the constructor fails with an MFRuntimeException
            // that keeps the message and linked cause, and no connect thread is ever started.
            MFRuntimeException re = new MFRuntimeException(e.getMessage());
            if (e.getLinkedException() != null)
            {
                re.setLinkedException(e.getLinkedException());
            }
            throw re;
        }
        catch (JMSException e)
        {
            // Any other JMSException is logged through logFailure and construction carries on with
            // a null connection, leaving the retries to the connect thread.
            if (DEBUG_TRACE_CONNECTION_STATE)
                System.out.println("DurableConnector: JMSException thrown during attempt to establish initial connection: " + e.getMessage());
            logFailure(e);
        }

        // The proxy is built even for a null connection; the connect thread's constructor reads
        // that null to decide it must connect first.
        m_connectionProxy = new ConnectionProxy(connection);

        //initial attempt to establish connection (if it fails, we will try again in the Connect thread)
        if (connection != null)
        {
            try
            {
                // No subscriptions can exist yet, since subscribe needs a constructed instance, so
                // this mainly creates the session and the publisher that publish needs.
                m_connectionProxy.setupContext(connection);
            }
            catch (final JMSException je)
            {
                if (DEBUG_TRACE_CONNECTION_STATE)
                    System.out.println("JMSException thrown during initial attempt to establish connection context, je = " + je.getMessage());
                // Recorded so later publish attempts fail fast instead of looping until the
                // timeout.
                m_permanentFailureException = je;
                // The proxy's cleanup closes the connection and marks the proxy inactive;
                // m_connectThread is still null here, so no background thread exists to undo.
                m_connectionProxy.cleanup();
                RuntimeException rte = new RuntimeException("JMSException encountered while trying to establish initial connection context");
                rte.initCause(je);
                throw rte;
            }
        }
        
        // Reads the proxy's connection now: an adopted initial connection means the thread starts
        // without reconnecting.
        m_connectThread = new ConnectThread(m_connectionProxy);
        // start() happens while this thread holds the monitor, so the connect thread's notifyAll
        // cannot be missed before wait() begins.
        synchronized (m_connectThread)
        {
            // Any consumer that is not exactly ConnectorClient, including subclasses, returns
            // straight after this start without waiting.
            m_connectThread.start();
            
            // a ConnectorClient blocks until the connection is established or the timeout expires
            if( m_consumer.getClass().equals(ConnectorClient.class) )
            {
                // When the initial connect succeeded there is nothing to wait for, and the
                // constructor returns at once.
                if (connection == null)
                {
                    try
                    {
                        if( timeout == 0 )
                        {
                            // A timeout of 0 means wait with no limit until the connect thread
                            // notifies.
                            m_connectThread.wait(timeout);
                        }
                        else
                        {
                            // Time already spent in the constructor is subtracted; if it is
                            // already used up, the constructor does not wait.
                            long waitTime = timeout - (System.currentTimeMillis() - startTime);
                            // For example, a timeout of 5000 ms with 1200 ms already spent gives a
                            // wait of 3800 ms; with 6000 ms already spent the constructor returns
                            // without waiting.
                            if (waitTime > 0)
                            {
                                // Only one wait is made: the connect thread notifies only after it
                                // holds a connection, from its finally block, and a failure that
                                // ends that thread leaves this wait running until the time is up,
                                // so the constructor can return while still unconnected.
                                m_connectThread.wait(waitTime);
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Interruption shuts down the thread and proxy before reporting the
                        // aborted connect, so nothing keeps running for a caller whose constructor
                        // failed.
                        cleanup();
                        throw new MFConnectAbortedException(
                                "Connect attempt to management broker interrupted.");
                        
                    }
                }
            }
        }
    }
    
    /**
     * Applies at once to publish, which passes the mode on every call; the publisher's own default
     * only changes at the next setupContext.
     */
    public void setDeliveryMode(int deliveryMode)
    {
        m_deliveryMode = deliveryMode;
    }
    
    /**
     * Only sets the flag: running publish loops stop at their next check and pending callbacks are
     * skipped, but the connect thread and connection are left alone.
     */
    public void cleanupPending()
    {
        m_isCleanupPending = true;
    }
    
    /**
     * The flag is set first so that failures caused by the teardown below are neither logged nor
     * reported. The thread is stopped before the proxy is torn down; the thread's own exit also
     * cleans the proxy, so the proxy cleanup can run twice, the second time with a null
     * connection.
     */
    public void cleanup()
    {
        cleanupPending();
        if (m_connectThread != null)
        {
            m_connectThread.cleanup();
        }
        if (m_connectionProxy != null)
        {
            m_connectionProxy.cleanup();
        }
    }
    
    /**
     * Retries until the message is published, the deadline passes, cleanup is pending, another
     * thread has filled requestArray[3], or a permanent failure is recorded. Only publishing and
     * the deadline produce a visible outcome; the cleanup and answered cases return normally
     * without publishing.
     */
    public void publish(String subject, Message message, long timeout, long ttl, Object[] requestArray)
            throws JMSException, MgmtMsgTooBigException
    {
        Throwable traceEx = null;
        // Deadline example: a timeout of 3000 ms started at time t expires at t + 3000. Because
        // the check comes before the first publish attempt, a timeout of 0 or less throws on the
        // first pass.
        long timeoutAtTime = System.currentTimeMillis() + timeout;
        
        while (true)
        {
            try
            {
                // Read without the outer lock on each pass, so a reconnect between passes is
                // picked up; it is null while the connection is down or its context is being
                // rebuilt.
                TopicPublisher publisher = m_connectionProxy.getTopicPublisher();

                // timeout expired; a missing publisher means the connection was down
                if (System.currentTimeMillis() >= timeoutAtTime)
                {
                    // A missing publisher means the connection was never set up or was reset, so a
                    // comms timeout is reported rather than a plain invoke timeout.
                    throw (publisher == null) ? new InvokeTimeoutCommsException(subject)
                            : new InvokeTimeoutException(subject);
                }
                
                // prefix the reply subject with the current local routing node name
                String replyTo = message.getStringProperty("JMS_SonicMQ_mf_reply_subject" );
                if( replyTo != null )
                {
                    int index = replyTo.indexOf("::");

                    // With no "::" the index is -1, so adding 1 yields 0 and the whole subject is
                    // kept; otherwise it skips the separator. For example "nodeA::reply" becomes
                    // "<local>::reply".
                    index += (index == -1) ? 1: 2;
                    // Rewritten on every retry; because the old prefix up to "::" is stripped each
                    // time, repeated passes do not stack prefixes.
                    message.setStringProperty("JMS_SonicMQ_mf_reply_subject",
                            m_localRoutingNodeName + "::" + replyTo.substring(index));
                }            
                
                // Runs after the reply subject has been rewritten, so the checked size includes
                // the new prefix.
                m_msgSizeValidator.validate(message, subject);
                
                // nothing more to publish once the request entry at index 3 has been set
                synchronized( requestArray )
                {
                    // Another thread sets slot 3 when the request has been answered; requestArray
                    // must therefore have at least 4 entries, and publishing stops once slot 3 is
                    // non-null.
                    if( requestArray[3] != null )
                        break;
                }
    
                // A null publisher here throws NullPointerException, which is caught below and
                // treated as a connection not yet available.
                synchronized (publisher)
                {
                    // Locking the publisher keeps concurrent callers from using it at the same
                    // time. The topic is built per call because the publisher was created without
                    // a destination, and the publisher's default priority is reused.
                    publisher.publish(new Topic(subject, true), message, m_deliveryMode,
                            publisher.getPriority(), ttl);
                }
                
                // Loop exits only here after a real publish.
                m_lastPublishTime = System.currentTimeMillis();
                break;
            }
            catch (JMSException e)
            {
                // Unauthorized-client failures are not retried; every other JMSException is
                // reported to the proxy and retried every 250 ms until the timeout or until
                // cleanup is pending.
                if( e.getLinkedException() instanceof EUnauthorizedClient )
                    throw e;
                
                // During shutdown a failure ends the loop silently, so callers see a normal return
                // without the message having been sent.
                if( m_isCleanupPending )
                {
                    break;
                }
                else
                {
                    // Calls the proxy handler on this thread rather than through the queued
                    // listener, so a publish failure can itself reset the connection state and
                    // wake the connect thread.
                    if( m_connectionProxy != null )
                        m_connectionProxy.onException(e);
                    
                    // Waits on the instance monitor, which also receives the notifyAll from
                    // onException and the connect thread, so the next attempt can come sooner than
                    // 250 ms.
                    synchronized (this)
                    {
                        try
                        {
                            wait(250);
                        }
                        catch (InterruptedException ie)
                        {
                            // don't care
                        }
                    }
                    // don't keep looping forever when cleanup is pending...
                    if( m_isCleanupPending )
                        break;
                }
            }
            catch (NullPointerException npe)
            {
                // A permanent failure recorded by the connect thread ends the retry loop by
                // rethrowing that failure.
                if (m_permanentFailureException != null)
                {
                    // Turns a duplicate-identity, unauthorized or other permanent setup failure
                    // into an immediate error instead of a loop that lasts until the deadline.
                    throw m_permanentFailureException;
                }
                else if (m_isCleanupPending)
                {
                    // The null publisher during shutdown also ends the loop with a normal return.
                    break;
                }
                else
                {
                    // Same 250 ms back-off as the JMSException path, again cut short by any
                    // notifyAll on the instance monitor.
                    synchronized (this)
                    {
                        try
                        {
                            wait(250);
                        }
                        catch (InterruptedException ie)
                        {
                            // don't care
                        }
                    }
                    // don't keep looping forever when cleanup is pending...
                    if( m_isCleanupPending )
                        break;
                }
            }
        }
    }
    
    /**
     * The Subscription builds its topic at once, so a bad subject fails here with
     * MFRuntimeException. The proxy stores it and binds it now if a session exists, otherwise at
     * the next setupContext; the returned IConsumer's close removes it again.
     */
    public IConsumer subscribe(
        String subject,
        String subscriptionName,
        MessageListener msgListener,
        IGlobalComponentListener globalComponentListener
        ) throws JMSException
    {
        Subscription subscription = new Subscription(subject, subscriptionName, msgListener, globalComponentListener);
        if (m_connectionProxy != null)
        {
            m_connectionProxy.subscribe(subscription);
        }
        return subscription;
    }

    /**
     * Package-level access to the background thread object, the same object the constructor waits
     * on.
     */
    Thread getConnectThread()
    {
        return m_connectThread;
    }
    
    /**
     * Only state 2 exposes the name; in every other state the result is null even though the field
     * may still hold the last value.
     */
    String getLocalRoutingNodeName()
    {
        String localRoutingNodeName = null;
        short currentConnectionState = m_stateManager.getState("ConnectorClient");

        switch( currentConnectionState )
        {
            case 2:
                localRoutingNodeName = m_localRoutingNodeName;
                break;
            default:
                localRoutingNodeName = null;
                break;
        }
        return localRoutingNodeName;
    }
    
    /**
     * Decided by the state manager alone: state 2 counts as connected even before setupContext has
     * created a publisher, which isConnectAttemptRequired checks separately.
     */
    public boolean isConnected()
    {
        boolean isConnected = false;
        short currentState = m_stateManager.getState("ConnectorClient");
        
        if( currentState == 2 )
        {
            isConnected = true;
        }
        
        return isConnected;
    }

    /**
     * Returns true when the failure was logged in full. Example: two ENetworkFailure exceptions
     * with the same message in a row log in full only the first time; the second adds a retry line
     * only when trace bit 0x40 is set. Synchronized on the instance monitor, the same one that
     * guards the proxy.
     */
    private synchronized boolean logFailure(Exception currentException)
    {
        // examine lower level exception if higher level thrown
        if (currentException instanceof JMSException)
        {
            if (((JMSException) currentException).getLinkedException() != null)
                currentException = ((JMSException) currentException).getLinkedException();
        }
        // Local copies are compared and updated, then written back at the end so both fields
        // change together.
        Exception lastException = m_lastConnectionException;
        boolean retryLogged = m_connectionRetryLogged;
        boolean log = false;

        // A failure is logged in full only when it differs in class or message from the previous
        // one, so a broker that stays down does not flood the log.
        if (lastException == null) // first attempt
            log = true;
        // differing exception class
        else if (!currentException.getClass().getName().equals(
                lastException.getClass().getName()))
            log = true;
        // same exception class but differing message
        else if ((currentException.getMessage() != null)
                && !currentException.getMessage().equals(lastException.getMessage()))
            log = true;

        // The last exception is not recorded during cleanup, so the repeat check is not updated
        // then.
        if( m_isCleanupPending )
            return false;
		
        if (log)
        {
            // Trace bit 0x40 selects a full stack trace instead of a one-line message.
            if( (m_consumer.getTraceMask() & 0x40) > 0 )
            {
                m_consumer.logMessage(
                    m_consumerType + " connect failure, trace follows...",
                    currentException, 7 );
            }
            else
            {
                StringBuffer sb = new StringBuffer( m_consumerType + " connect failure: " );
                // Unknown-host and network failures log only their message text; every other
                // failure logs toString, which includes the class name.
                if (currentException instanceof EUnknownBrokerHost)
                    sb.append(currentException.getMessage());
                else if (currentException instanceof ENetworkFailure)
                    sb.append(currentException.getMessage());
                else
                    sb.append( currentException.toString() );
                m_consumer.logMessage( sb.toString(), 2 );
            }
            // Marks that a full failure has been logged, so later repeats of the same failure can
            // use the short retry message.
            retryLogged = true;
            
            // Logged after every full failure entry, at a different level from the failure itself.
            m_consumer.logMessage("..." + m_consumerType.toLowerCase() + 
                    " connect failed, retrying...", 3);
        }
        else if( retryLogged && ((m_consumer.getTraceMask() & 0x40) > 0) )
        {
            // Short form for repeated failures, written only with trace bit 0x40 set and only
            // after at least one full entry.
            m_consumer.logMessage("..." + m_consumerType.toLowerCase() +  
                    " connect retry failed, retrying...", 7);
        }
		// Stored after the return for pending cleanup, so shutdown failures never become the
		// baseline for the next comparison.
		m_lastConnectionException = currentException;
		m_connectionRetryLogged = retryLogged;
		return log;
    }

    /**
     * Called from Subscription.close; the field is copied to a local first and every error is
     * swallowed, so closing a subscription never throws.
     */
    private void unsubscribe(Subscription subscription)
    {
        ConnectionProxy connectionProxy = m_connectionProxy;
        if (connectionProxy != null)
        {
            try
            {
                connectionProxy.unsubscribe(subscription);
            }
            catch( Throwable t )
            {
                // don't care...
            }
        }
    }

    /**
     * Returns whatever connection the proxy holds now, which is null between a reset and the next
     * successful setupContext; a reference kept by a caller is not updated after a reconnect.
     */
    public Connection getConnection()
    {
        return m_connectionProxy.getTopicConnection();
    }

    /**
     * Runs on the constructor's thread before the connect thread exists. Success leaves the state
     * at 2 and returns the open connection; failures reset the state to 0 and throw
     * BadParamConnectionException, MFSecurityException or the original JMSException.
     */
    private TopicConnection initialConnect() throws JMSException, BadParamConnectionException
    {
        short currentState = m_stateManager.getState("ConnectorClient");
        
        // The initial connect is only valid from state 0; the state goes 0 to 1 before the factory
        // call and 1 to 2 after it succeeds.
        if( currentState == 0 )
        {
            try 
            {
                // Refused transitions are ignored, so the attempt goes ahead even if the manager
                // did not move to 1; the check after the connect then catches the mismatch.
                m_stateManager.requestStateChange(currentState, 
                        (short) 1, 
                        "ConnectorClient");
            } catch (RecoverableStateChangeException sce){
                // should never get here 
            } catch (NonRecoverableStateChangeException sce) {
                // should never get here
            }
            
            if( DEBUG_TRACE_CONNECTION_STATE )
                System.out.println("DurableConnector.initialConnect: just before invoking " +
                        "createTopicConnection, currentState = " +
                        m_stateManager.getState("ConnectorClient"));
            TopicConnection connection = null;
    
            try
            {
                // The cast to the broker library's TopicConnection is what makes
                // getRoutingNodeName and the state-change listener available later.
                connection = (TopicConnection) m_consumer.getConnectionFactory().createTopicConnection();
                currentState = m_stateManager.getState("ConnectorClient");
                if( DEBUG_TRACE_CONNECTION_STATE )
                    System.out.println("DurableConnector.initialConnect: after createTopicConnection, " +
                    "currentState = " + currentState );
                // The state must still be 1 before it moves to 2; any other value ends
                // construction with a RuntimeException.
                if( currentState == 1 )
                {
                    try 
                    {
                        m_stateManager.requestStateChange(currentState, 
                                (short) 2, 
                                "ConnectorClient");
                        if( DEBUG_TRACE_CONNECTION_STATE )
                            System.out.println("DurableConnector.initialConnect: after requesting state change, " +
                            "current conn State = " + m_stateManager.getState("ConnectorClient") );
                    } catch (RecoverableStateChangeException sce){
                        // should never get here
                        if( DEBUG_TRACE_CONNECTION_STATE )
                            System.out.println("DurableConnector.initialConnect: there's no way that we should be here..." );
                    } catch (NonRecoverableStateChangeException sce) {
                        // should never get here
                        if( DEBUG_TRACE_CONNECTION_STATE )
                            System.out.println("DurableConnector.initialConnect: there's no way that we should be here..." );
                    }
                }
                else
                {
                    if( DEBUG_TRACE_CONNECTION_STATE )
                        System.out.println("DurableConnector.initialConnect: a RuntimeException before connect attempt..." );
                    throw new RuntimeException("Unexpected connection state after successful connect attempt; connection state == " +
                            currentState );
                }

                // Captured before the success log so the name is ready when the constructor
                // returns.
                m_localRoutingNodeName = connection.getRoutingNodeName();
                
                // The socket text comes from the library's implementation class, so the factory
                // must produce that implementation or this cast throws ClassCastException.
                m_consumer.logMessage( 
                        m_consumerType +
                        " connection (re)established (" +
                        ((progress.message.jimpl.Connection) connection)
                                .getZConnection().getSocket().toString() +
                        ')', 
                    3 );
                // Clearing the repeat-suppression fields makes the next failure after a good
                // connection log in full again.
                m_lastConnectionException = null;
                m_connectionRetryLogged = false;
                if( DEBUG_TRACE_CONNECTION_STATE )
                    System.out.println("DurableConnector.initialConnect: before exiting method, " +
                    "currentState = " + m_stateManager.getState("ConnectorClient"));
                return connection;
            } 
            
            catch (JMSException je)
            {
                if (DEBUG_TRACE_CONNECTION_STATE)
                    System.out.println("DurableConnector.initialConnect: during createTopicConnection attempt, " +
                    "JMSException thrown, je = " + je.getMessage() );
                
                // When there is no linked exception the class name stays empty, which by itself
                // fails the "progress.message" prefix test below.
                Exception e = je.getLinkedException();
                String classname = "";
                if (e != null)
                {
                    classname = e.getClass().getName();
                }
                // A null linked exception, parameter or identity errors, and exceptions not from
                // progress.message are treated as non-retryable bad parameters.
                if ((e == null)
                        || e instanceof EInvalidSubjectSyntax
                        || e instanceof EParameterIsNull
                        || e instanceof EInvalidUserId
                        || e instanceof EInvalidApplicationId
                        || e instanceof EUserAlreadyConnected
                        || !classname.startsWith("progress.message"))
                {
                    if( DEBUG_TRACE_CONNECTION_STATE )
                        System.out.println("DurableConnector.initialConnect: reset to initial state, e = " + e );
                    // reset connection state before throwing exception
                    currentState = m_stateManager.getState("ConnectorClient");
                    
                    // The state is read before the reset, so the message built below reports the
                    // value from before the reset, normally 1.
                    resetConnectionStateOnException(currentState);
                    try
                    {
                        // connection is always null here because createTopicConnection threw;
                        // close() then raises NullPointerException, which is swallowed.
                        connection.close();
                    }
                    catch (Throwable t)
                    {
                        // don't care
                    }
                    
                    // Duplicate identity gets a fixed message, while the other bad-parameter
                    // failures carry the linked message.
                    if( e instanceof EUserAlreadyConnected )
                    {
                        throw new BadParamConnectionException("User already connected", e);
                    }
                    else
                    {
                        // Example: a linked message "bad user" read in state 1 becomes "bad user;
                        // connection state=1", an empty or null message gives just "connection
                        // state=1", and no linked exception gives "Unknown connection setup
                        // failure; connection state=1".
                        throw new BadParamConnectionException((e == null) ? 
                                ("Unknown connection setup failure; connection state=" + currentState) :
                                ((((e.getMessage() == null) || (e.getMessage().length() == 0)) ? "" : (e
                                        .getMessage() + "; ")) + "connection state=" + currentState),
                                e);    
                    }
                }
                else if (e instanceof ESecurityPolicyViolation
                        || e instanceof ESecurityGeneralException
                        || e instanceof EPasswordExpired
                        || e instanceof EUnauthorizedClient
                        || e instanceof EAnonymousConnectionDisallowed)
                {
                    if( DEBUG_TRACE_CONNECTION_STATE )
                        System.out.println("DurableConnector.initialConnect: doubt that we are here..., e = " + e );
                    // reset connection state before throwing exception
                    currentState = m_stateManager.getState("ConnectorClient");
                    resetConnectionStateOnException(currentState);
                    try
                    {
                        connection.close();
                    }
                    catch (Throwable t)
                    {
                        // don't care
                    }
                    // Security failures are reported as MFSecurityException with the broker's
                    // exception linked; the constructor does not catch that type, so it leaves the
                    // constructor as is.
                    MFSecurityException securityException = new MFSecurityException(
                            "Failed to connect to the management broker due to authentication failure; connection state="
                                    + currentState);
                    securityException.setLinkedException(e);
                    throw securityException;
                }
                else
                {
                    if( DEBUG_TRACE_CONNECTION_STATE )
                        System.out.println("DurableConnector.initialConnect: simply rethrowing the exception..." );
                    // reset connection state before rethrowing the exception
                    currentState = m_stateManager.getState("ConnectorClient");
                    
                    resetConnectionStateOnException(currentState);
                    // Other broker exceptions are rethrown after the state is reset to 0, so the
                    // constructor logs them and the ConnectThread retries.
                    throw je;
                }
            }    
        }
        else
        {
            // Reached whenever the state is not 0 at entry; no transition has been requested at
            // that point.
            throw new RuntimeException("Unexpected connection state before connect attempt; connection state == " +
                    currentState );
        }
    }

    /**
     * Unlike initialConnect it makes no state transitions and no failure classification;
     * createConnection does both around this call.
     */
    private TopicConnection subsequentConnect() throws JMSException, BadParamConnectionException
    {
        TopicConnection connection = (TopicConnection) m_consumer.getConnectionFactory().createTopicConnection();

        m_localRoutingNodeName = ((progress.message.jclient.Connection) connection)
        .getRoutingNodeName();

        return connection;
    }

    /**
     * Moves states 1, 2 and 0 back to 0 and ignores refused transitions; any other state counts as
     * unexpected and throws.
     */
    private void resetConnectionStateOnException( short currentState )
    {
        // reset connection state before rethrowing the exception
        if( currentState == 1 )
        {
                try 
                {
                    m_stateManager.requestStateChange(currentState, 
                            (short) 0, 
                            "ConnectorClient");
                } catch (RecoverableStateChangeException sce){
                    // might get here if attempting to reconnect after loss of connection
                } catch (NonRecoverableStateChangeException sce) {
                    // should never get here
                }
        }
        else if( currentState == 2 )
        {
            try 
            {
                m_stateManager.requestStateChange(currentState, 
                        (short) 0, 
                        "ConnectorClient");
            } catch (RecoverableStateChangeException sce){
                // might get here if attempting to reconnect after loss of connection
            } catch (NonRecoverableStateChangeException sce) {
                // should never get here
            }
        }
        else if ( currentState == 0 )
        {
            try 
            {
                // A 0 to 0 request is still issued; as with the other branches, any refusal is
                // ignored.
                m_stateManager.requestStateChange(currentState, 
                        (short) 0, 
                        "ConnectorClient");
            } catch (RecoverableStateChangeException sce){
                // should never get here
            } catch (NonRecoverableStateChangeException sce) {
                // should never get here
            }
        }
        else
            throw new RuntimeException("Unexpected connection state after unsuccessful connect attempt; connection state=" +
                    currentState );
    }
    
    /**
     * Lets callers tell non-retryable parameter errors apart from other JMSExceptions; every catch
     * of it comes before the general JMSException catch, since it is a subclass.
     */
    private static final class BadParamConnectionException extends JMSException
    {
        private BadParamConnectionException(String msg, Exception e)
        {
            // The cause is kept as the JMS linked exception, so callers can inspect the broker
            // error through getLinkedException.
            super(msg);
            super.setLinkedException(e);
        }
    }

    /**
     * Holds the current connection and its session, publisher and subscriptions, and is rebuilt in
     * place on each reconnect. It is registered with the broker only through its inner listeners,
     * whose deactivation cuts off callbacks from an old connection; publish calls its onException
     * directly.
     */
    private final class ConnectionProxy
        implements ExceptionListener, ConnectionStateChangeListener
    {
        /**
         * Null between a reset and the next setupContext; onException uses that null to ignore
         * late reports.
         */
        private TopicConnection connection;
        private ProxyExceptionListener proxyExceptionListener;
        private ProxyConnectionStateChangeListener proxyConnectionStateChangeListener;
        private TopicSession session;
        private TopicPublisher publisher;
        /**
         * Maps each Subscription to an Object[] of {session, subscriber}. Subscription does not
         * override equals or hashCode, so entries are keyed by identity and the same subject can
         * be subscribed twice.
         */
        private HashMap subscriptions = new HashMap();
        /**
         * Cleared only by cleanup; afterwards subscribe and unsubscribe do nothing, and
         * setupContext sets it back to true.
         */
        private boolean isActive = true;
    
        private ConnectionProxy(TopicConnection connection)
        {
            this.connection = connection;
        }
    
        /**
         * Unsynchronized read; callers may see the connection just before or after a concurrent
         * reset.
         */
        public TopicConnection getTopicConnection()
        {
            return connection;
        }
    
        /**
         * Unsynchronized read used by publish; null means no complete context exists right now.
         */
        public TopicPublisher getTopicPublisher()
        {
            return publisher;
        }
    
        public void setupContext(TopicConnection connection) throws JMSException
        {
            // All proxy state is guarded by the outer DurableConnector monitor, the same one the
            // ConnectThread waits on.
            synchronized (DurableConnector.this)
            {
                // Listeners tied to the previous connection are disabled first so its late
                // callbacks are ignored.
                if (proxyExceptionListener != null)
                {
                    proxyExceptionListener.deactivate();
                }
                if (proxyConnectionStateChangeListener != null)
                {
                    proxyConnectionStateChangeListener.active = false;
                }
                proxyExceptionListener = new ProxyExceptionListener();
                this.proxyConnectionStateChangeListener = new ProxyConnectionStateChangeListener();

                this.connection = connection;
                // If createTopicSession throws, session stays null and publisher keeps its
                // previous value, which after a reset is null, so publish keeps waiting.
                session = null;

                // Subscriptions are recreated on the new session before the publisher is set, so
                // publish() still sees null until the context is complete.
                session = this.connection.createTopicSession(false, Session.DUPS_OK_ACKNOWLEDGE);
                createSubscriptions();
                // A publisher with no destination, so each publish call names its own topic.
                TopicPublisher publisher = session.createPublisher(null);
                publisher.setDeliveryMode(m_deliveryMode);
                // Listeners are attached only after the subscriptions and publisher were created,
                // so failures during setup come back as exceptions to the caller rather than as
                // callbacks.
                connection.setExceptionListener(proxyExceptionListener);
                ((Connection) connection).setConnectionStateChangeListener(proxyConnectionStateChangeListener);
                // The publisher is set last; a non-null publisher is what isConnected() treats as
                // fully connected.
                this.publisher = publisher;
                isActive = true;
            }
        }
    
        /**
         * Differs from a reset only in also disabling subscribe and unsubscribe.
         */
        private void cleanup()
        {
            resetForReconnectAttempt();
            isActive = false;
        }
    
        /**
         * Called under the instance monitor from updateConnectionState and cleanup. It cuts off
         * the old listeners, tears down the connection, and nulls the publisher, session and
         * connection that publish and onException check.
         */
        private void resetForReconnectAttempt()
        {
            synchronized (DurableConnector.this)
            {
                if (proxyExceptionListener != null)
                {
                    proxyExceptionListener.deactivate();
                }
                if( proxyConnectionStateChangeListener != null )
                {
                    proxyConnectionStateChangeListener.active = false;
                }
                progress.message.jimpl.Connection connection =
                    (progress.message.jimpl.Connection) this.connection;
                
                if (connection != null)
                {
                    // Subscribers are closed and durable subscriptions removed only when the
                    // connection state is below 2; the connection itself is closed in either case.
                    if (connection.getConnectionState() < 2)
                    {
                        try
                        {
                            connection.stop();
                        }
                        catch( Throwable t )
                        {
                            // don't care...
                        }
                        // A snapshot is iterated, although the map itself is left unchanged here.
                        Object[] subscriptions = this.subscriptions.keySet().toArray();
                        for (int i = 0; i < subscriptions.length; ++i)
                        {
                            Subscription subscription = (Subscription) subscriptions[i];
                            Object[] details = (Object[]) this.subscriptions.get(subscription);
                            try
                            {
                                ((TopicSubscriber) details[1]).close();
                            }
                            catch( Throwable t)
                            {
                                // don't care...
                            }
                            // Only durable subscriptions are removed from the broker. The map
                            // keeps every entry with its old session, so the next
                            // createSubscriptions sees the mismatch and recreates each subscriber.
                            if (subscription.subscriptionName != null)
                            {
                                try
                                {
                                    ((TopicSession) details[0]).unsubscribe(subscription.subscriptionName);
                                }
                                catch( Throwable t )
                                {
                                    // don't care...
                                }
                            }
                        }
                    }
                    try
                    {
                        // Closed whatever the state, and errors are ignored, because the
                        // connection is dropped from the proxy right after.
                        connection.close();
                    }
                    catch( Throwable t )
                    {
                        // don't care...
                    }
                }
                // Publisher is cleared first of the three, so a publish that reads it after this
                // point backs off instead of publishing.
                publisher = null;
                session = null;
                this.connection = null;
            }
        }
    
        /**
         * The entry is stored before any subscriber is created; if createSubscriptions then
         * throws, the entry stays in the map unbound and is retried at the next setupContext.
         */
        private void subscribe(Subscription subscription) throws JMSException
        {
            synchronized (DurableConnector.this)
            {
                if (isActive)
                {
                    // The subscriber entry is {session, subscriber}, both null until
                    // createSubscriptions fills it in. If no session exists yet, the entry waits
                    // for the next setupContext.
                    subscriptions.put(subscription, new Object[] {null, null});
                    if (session != null)
                    {
                        createSubscriptions();
                    }
                }
            }
        }

        /**
         * The entry is removed before any close is tried, so a later rebuild will not recreate it
         * even if closing fails.
         */
        private void unsubscribe(Subscription subscription)
        {
            synchronized (DurableConnector.this)
            {
                if (isActive)
                {
                    Object[] details = (Object[]) subscriptions.remove(subscription);
                    if (details != null)
                    {
                        try
                        {                        
                            ((TopicSubscriber) details[1]).close();
                        }
                        catch( Throwable t )
                        {
                            // don't care...
                        }
                        try
                        {
                            ((TopicSession) details[0]).unsubscribe(subscription.subscriptionName);
                        }
                        catch( Throwable t )
                        {
                            // don't care...
                        }
                    }
                }
            }
        }
    
        /**
         * Binds every entry that has no subscriber or one from an older session to the current
         * session. A failure stops the pass part way, leaving later entries unbound until the next
         * call; JMSSecurityException and duplicate-identity failures are rethrown, other JMS
         * failures are swallowed.
         */
        private void createSubscriptions() throws JMSException
        {
            synchronized (DurableConnector.this)
            {
                // Kept outside the loop so the catch block below can name the subscription that
                // was being processed when the failure occurred.
                String subscriptionName = null;
                IGlobalComponentListener globalComponentListener = null;
                boolean stopped = false;
                try
                {
                    // Stopping delivery only when a session exists also decides, through the
                    // stopped flag, whether the connection is restarted.
                    if (session != null)
                    {
                        // Delivery is paused while subscribers are rebuilt and resumed in finally.
                        connection.stop();
                        stopped = true;
                    }
                    Object[] entries = subscriptions.entrySet().toArray();
                    for (int i = 0; i < entries.length; ++i)
                    {
                        Map.Entry entry = (Map.Entry) entries[i];
                        Subscription subscription = (Subscription) entry.getKey();
                        Object[] details = (Object[]) entry.getValue();
                        // This local shadows the field; comparisons with the current session use
                        // this.session explicitly.
                        TopicSession session = (TopicSession) details[0];
                        TopicSubscriber subscriber = (TopicSubscriber) details[1];
                        if( subscriber != null )
                        {
                            // Entries already bound to the current session are kept; subscribers
                            // from an older session are closed and recreated.
                            if( session != this.session )
                            {
                                 try
                                 {
                                     subscriber.close();
                                 }
                                 catch( Throwable t )
                                 {
                                     // don't care...
                                 }
                            }
                            else
                            {
                                // entry already exists, move along...
                                continue;
                            }
                        }
                        if (this.session != null)
                        {
                            subscriptionName = subscription.subscriptionName;
                            globalComponentListener = subscription.globalComponentListener;
                            if( subscription.subscriptionName == null )
                            {
                                // A non-durable subscriber is bound to the session and ends with
                                // it, so nothing needs to be removed from the broker on reset.
                                subscriber = this.session.createSubscriber(subscription.topic);
                            }
                            else
                            {
                                try
                                {
                                    // Use durable subscription TTL (both management broker durable subs and intra-container durable subs)
                                    subscriber = ((progress.message.jclient.TopicSession)this.session).createDurableSubscriber(
                                        subscription.topic, subscription.subscriptionName, DURABLE_SUBSCRIPTION_TTL );
                                }
                                catch (JMSException e)
                                {
                                    Exception le = e.getLinkedException();
                                    if (le != null)
                                    {
                                        if (le instanceof EUserAlreadyConnected)
                                        {
                                            if (globalComponentListener != null)
                                            {
                                                // The second "/"-separated token of the subscription
                                                // name is reported as the component name; the name
                                                // needs at least two tokens or nextToken throws.
                                                StringTokenizer st = new StringTokenizer(subscriptionName, "/" );
                                                // Example: a subscription name "domain/comp1/x"
                                                // reports "comp1" to the listener.
                                                st.nextToken();
                                                globalComponentListener
                                                        .globalComponentAlreadyExists(st.nextToken());
                                                // With a global listener present, the duplicate
                                                // entry is left unbound and the remaining
                                                // subscriptions are still created.
                                                details[0] = null;
                                                details[1] = null;
                                            }
                                            else
                                            {
                                                throw e;
                                            }
                                            continue;
                                        }
                                    }
                                    // Reached for a linked exception other than duplicate
                                    // identity, or none at all; the outer catch then classifies
                                    // it.
                                    throw e;
                                }
                            }
                            // The listener is attached before the entry is bound, so messages can
                            // arrive as soon as the entry counts as current.
                            subscriber.setMessageListener(subscription.listener);
                            details[0] = this.session;
                            details[1] = subscriber;
                        }
                    }
                }
                catch (JMSSecurityException e)
                {
                    // Listed before the general JMSException catch because it is a subclass;
                    // security failures always reach the caller.
                    throw e;
                }
                catch (JMSException e)
                {
                    Exception le = e.getLinkedException();
                    if (le != null)
                    {
                        if (le instanceof EUserAlreadyConnected)
                        {
                            // Written at level 1 before rethrowing, so the log names the
                            // subscription whose identity clashed.
                            m_consumer.logMessage(m_consumerType + "connection: Identity already in use: "
                                    + subscriptionName, 1);
                            m_consumer.logMessage("Aborting container", 1);
                            throw e;
                        }
                    }
                    // Other JMS failures are swallowed, leaving the remaining entries unbound
                    // until the next createSubscriptions call.
                    return;
                }
                finally
                {
                    // Restarted only if this call stopped it, so a call that began without a
                    // session never starts the connection.
                    if (this.session != null)
                    {
                        if (stopped)
                            connection.start();
                    }
                }            
            }
        }
    
        /**
         * The proxy's own test for a complete context, used by isConnectAttemptRequired when the
         * state says 2.
         */
        private boolean isConnected()
        {
            synchronized (DurableConnector.this)
            {
                return publisher != null;            
            }
        }
              
        /**
         * A fresh listener is made by every setupContext, each with its own daemon thread; the
         * previous one is deactivated, which ends its thread and drops anything still queued.
         */
        private class ProxyExceptionListener implements ExceptionListener
        {
            /**
             * The cap keeps a flood of broker exceptions from growing the queue without limit.
             */
            private final int MAX_LIST_SIZE = 50;
            /**
             * Volatile because the processor thread reads it outside the lock when deciding
             * whether to forward a dequeued exception.
             */
            private volatile boolean m_activeObject = true;
            private ArrayList m_exceptionList = new ArrayList();
            
            ProxyExceptionListener()
            {
               // The thread starts as soon as the listener is constructed and exits once
               // m_activeObject is false and it has been woken.
               Thread exceptionProcessor = new Thread( "com.bradetec.mf.comm.jms.ConnectionProxy.ProxyExceptionListener Exception Processor thread" )
               {
                       public void run()
                       {
                               while( m_activeObject )
                               {
                                       processExceptions();
                               }
                       }
               };
               // Daemon, so a listener whose deactivate is never called does not keep the JVM
               // alive.
               exceptionProcessor.setDaemon( true );
               exceptionProcessor.start();
            }

            public void onException(JMSException exception)
            {
                // onException must not block, so add the exception to the list and process them on another thread.
                // if the list reaches the max size then the oldest one is thrown out.
               synchronized( this )
               {
                       // After deactivate, late broker callbacks are dropped without being queued.
                       if( m_activeObject )
                       {
                           // The connection is captured at enqueue time so the processor thread
                           // can drop exceptions raised by a connection that has since been
                           // replaced.
                           m_exceptionList.add( new ConnException( exception, connection ) );
                           // The list is capped: when it reaches 50 entries the oldest is
                           // discarded, so at most 49 exceptions are queued at once.
                           if( m_exceptionList.size() >= MAX_LIST_SIZE )
                           {
                               m_exceptionList.remove( 0 );
                           }
                           // Wakes the processor thread waiting in processExceptions.
                           notifyAll();
                       }
               }
            }

            /**
             * Handles one exception per call; the caller's loop calls it again until the listener
             * is deactivated. The proxy callback runs outside this listener's lock, so onException
             * can keep queuing while it runs.
             */
            private void processExceptions()
            {
                ConnException connException = null;
                synchronized( this )
                {
                    while( m_exceptionList.size() == 0 ) //wait until we have notification that we have an exception to process
                    {
                            try
                            {
                                    // Waits on this listener, not the outer monitor, so only
                                    // onException and deactivate wake it.
                                    this.wait();
                                    // deactivate() notifies so the processor thread exits rather
                                    // than waiting forever.
                                    if( !m_activeObject )
                                    {
                                        return;
                                    }
                            } 
                            catch( InterruptedException ie )
                            {
                                    // kill the thread
                                    return;
                            }
                    }
                    // pull the first entry off the list
                    connException = (ConnException)m_exceptionList.remove( 0 );
                }
                // Re-checked after dequeuing, because deactivation may have happened while the
                // lock was released.
                if (m_activeObject)
                {
                    // pull out the info and process it.
                        ConnectionProxy.this.onException(connException.m_exception, connException.m_connectionProducer );
                }
            }
            
            /**
             * Synchronized so the notifyAll reaches a processor thread blocked in wait.
             */
            private synchronized void deactivate()
            {
               m_activeObject = false;
               notifyAll();
            }

            /**
             * Deactivation on finalization lets the processor thread end if the listener becomes
             * unreachable without being deactivated.
             */
            public void finalize()
            {
               deactivate();
            }
        }
        
        /**
         * Pairs an exception with the connection held when it was queued, for the staleness check
         * in the proxy.
         */
        private class ConnException
        {
            private JMSException m_exception;
            private TopicConnection m_connectionProducer;
            
            ConnException( JMSException exception, TopicConnection connectionProducer )
            {
               m_exception = exception;
               m_connectionProducer = connectionProducer;
            }
        }
        
        /**
         * Entry point for queued exceptions; it adds the connection-identity check and otherwise
         * behaves like the single-argument form.
         */
        private void onException(JMSException exception, TopicConnection exceptionProducer)
        {
            synchronized (DurableConnector.this)
            {
                // Exceptions from an older or already-reset connection are ignored, so a late
                // report cannot tear down a newer connection.
                if( (exceptionProducer == null) || (exceptionProducer != connection) )
                {
                    return;
                }
                onException(exception);
            }
        }
    
        /**
         * Also called directly by publish. It logs the drop unless cleanup is pending, resets the
         * state and connection under the instance monitor, wakes the connect thread, and then
         * routes the exception to a consumer callback outside the lock.
         */
        public void onException(JMSException exception)
        {
            synchronized (DurableConnector.this)
            {
                // An exception arriving after a reset is ignored completely, so neither the state
                // nor the callbacks are triggered twice.
                if (connection == null) // connection already reset
                    return;                                    
                
                if (DEBUG_TRACE_CONNECTION_STATE)
                    System.out.println("ConnectionProxy.onException: JMSException, e = " + exception.getMessage() );
                
                 if( ! m_isCleanupPending )
                 {
                    // The linked broker exception, when present, is what the trace entry shows.
                    Exception currentException = exception;
                    
                    // examine lower level exception if higher level thrown
                    if( exception.getLinkedException() != null )
                        currentException = exception.getLinkedException();
                    
                    m_consumer.logMessage(m_consumerType + " connection dropped", 2);
                    if ((m_consumer.getTraceMask() & 0x40) > 0)
                        m_consumer.logMessage(m_consumerType + " connection failure, trace follows...", 
                                currentException, 7);
                    // Logged before the reconnect itself, which happens later on the connect
                    // thread.
                    m_consumer.logMessage("...trying to reconnect...", 3);
                 }
                 if( DEBUG_TRACE_CONNECTION_STATE )
                     System.out.println("DurableConnector.ConnectionProxy.onException: before update, current state = " 
                             + m_stateManager.getState("ConnectorClient") );
                 // May tear the connection down, which nulls the publisher and deactivates the
                 // listener that delivered this exception.
                 updateConnectionState();
                 if (DEBUG_TRACE_CONNECTION_STATE)
                 {
                     System.out.println("DurableConnector.ConnectionProxy.onException: after update, current state = "
                             + m_stateManager.getState("ConnectorClient"));
                 }
                 
                 // Wakes the ConnectThread, which waits on the DurableConnector monitor, so it
                 // re-checks the state and reconnects.
                 DurableConnector.this.notifyAll();
            }
            
            // The operator precedence matters: && binds tighter than ||, so a
            // javax.jms.IllegalStateException qualifies whatever its linked exception is.
            Exception e = exception.getLinkedException();            
            // Illegal-state, connection-limit, network and I/O failures count as a disconnect and
            // go to the connection listener; any other exception goes to the consumer as a
            // failure. This runs outside the monitor so the callbacks cannot block other threads
            // holding it.
            if (exception instanceof javax.jms.IllegalStateException 
                || e != null &&
                (e instanceof EConnectionLimitExceeded 
                 || e instanceof ENetworkFailure 
                 || e instanceof IOException))
            {
                // The connection listener is optional; with none registered, disconnect-type
                // exceptions produce no callback here.
                IConnectionListener connectionListener = m_consumer.getConnectionListener();
                if( connectionListener != null )
                {
                    connectionListener.onDisconnect();
                }
            }
            else
            {
                // Every other exception reaches the consumer as a failure, on the thread that
                // called onException.
                m_consumer.onFailure(exception);
            }
        }
    
        /**
         * Forwards connection state changes to the proxy until its flag is cleared by setupContext
         * or a reset.
         */
        private class ProxyConnectionStateChangeListener implements ConnectionStateChangeListener
        {
            private boolean active = true;

            public ProxyConnectionStateChangeListener()
            {
                // default constructor...
            }
            
            public void connectionStateChanged(int state)
            {
                if (active)
                {
                    // Forwarded on the library's callback thread without taking the instance
                    // monitor.
                    ConnectionProxy.this.connectionStateChanged(state);
                }
            }            
        }
        
        public void connectionStateChanged( int connectionState )
        {
            // refresh the routing node name on state 0
            if( connectionState == 0 )
            {
                // connection may already be null after a reset; the cast then still succeeds and
                // the getRoutingNodeName call throws NullPointerException.
                m_localRoutingNodeName = ((progress.message.jclient.Connection) connection)
                    .getRoutingNodeName();
            }
        }

        /**
         * Moves any state other than 0 and 3 to 0 and, if the manager accepts, resets the proxy; a
         * refused change leaves the connection as it is.
         */
        private void updateConnectionState()
        {
            short currentConnState = m_stateManager.getState("ConnectorClient");
            boolean success = false;
            
            if( DEBUG_TRACE_CONNECTION_STATE )
                System.out.println("DurableConnector.ConnectionProxy.updateConnectionState: currentConnState = " + 
                    currentConnState );
            
            switch( currentConnState )
            {
                case 0:
                case 3:
                    break;
                default:
                    try 
                    {
                        // Only a successful transition to state 0 tears the connection down;
                        // states 0 and 3 are left untouched, so repeated exceptions reset the
                        // connection only once.
                        success = m_stateManager.requestStateChange(currentConnState, 
                                (short) 0, 
                                "ConnectorClient");
                        if( success )
                        {
                            // The outer field holds the only proxy this instance ever creates, so
                            // this resets the proxy running this method.
                            m_connectionProxy.resetForReconnectAttempt();
                        }
                    } catch (RecoverableStateChangeException nrsce) {
                         // the exception means that the state change didn't work
                    } catch (NonRecoverableStateChangeException nrsce) {
                        // the exception means that the state change didn't work
                    }         
                    break;
            }
            if( DEBUG_TRACE_CONNECTION_STATE )
                System.out.println("DurableConnector.ConnectionProxy.updateConnectionState: prior to return, currentConnState = " +
                    m_stateManager.getState("ConnectorClient") );
        }
    }

    /**
     * Loops while active: connects when required, rebuilds the proxy context, notifies waiters,
     * fires onReconnect in state 2, and then sleeps on the instance monitor until something
     * changes. Bad-parameter, security and permanent context failures end the loop by returning.
     */
    private final class ConnectThread extends Thread
    {
        /**
         * Decides whether the next pass opens a new connection or only re-checks; recomputed from
         * the state after each pass.
         */
        private boolean needsToConnect;
        /**
         * Cleared only by cleanup; read without a lock by stayConnected.
         */
        private boolean isActive = true;

        private ConnectThread(ConnectionProxy connectionProxy)
        {
            super("Durable Connect [" + m_consumerType + "]");
            // A connection made in the constructor is only adopted; the thread does not connect
            // again until the state drops.
            if( connectionProxy.getTopicConnection() == null)
                needsToConnect = true;
            else
                needsToConnect = false;
            super.setDaemon(true);
        }

        public void run()
        {
            // Kept across passes so setupContext can use the connection and proxy chosen by the
            // connect step of the same pass.
            TopicConnection connection = null;
            boolean needToSetProxy;
            ConnectionProxy connProxy = null;
            
            while (stayConnected())
            { 
                // Reset each pass so context setup only follows a fresh connect, never the adopted
                // initial connection.
                needToSetProxy = false;
                if (needsToConnect)
                {
                    needToSetProxy = true;
                    short currentConnState = m_stateManager.getState("ConnectorClient");

                    if( DEBUG_TRACE_CONNECTION_STATE )
                        System.out.println("DurableConnector.ConnectThread.run: currentConnState = " + 
                                currentConnState );
                    connection = null;
                    
                    try
                    {
                        switch( currentConnState )
                        {
                            case 0:
                                if( DEBUG_TRACE_CONNECTION_STATE )
                                    System.out.println("DurableConnector.ConnectThread.run: create connection, current " +
                                    "connection state = " + currentConnState );
                                // Returns null after a recoverable failure, which leads to the
                                // one-second sleep and another pass.
                                connection = createConnection(currentConnState);
                                // Always the single proxy held by the outer field.
                                connProxy = m_connectionProxy;
                                break;
                            default:
                                if( DEBUG_TRACE_CONNECTION_STATE )
                                    System.out.println("DurableConnector.ConnectThread.run: Unexpected connection state " + 
                                    "during connect attempt, current connection state = " + currentConnState );
                                // The state is logged only with trace bit 0x80, but the exception
                                // below is thrown in every case.
                                if( (m_consumer.getTraceMask() & 0x80) > 0 )
                                {
                                    m_consumer.logMessage(
                                        "Unexpected " + m_consumerType.toLowerCase() + 
                                        " connection state during connect attempt, state=" +
                                            currentConnState, 7);
                                }
                                // A RuntimeException is not caught by the JMSException catches
                                // below, so it ends run without the proxy cleanup after the loop.
                                throw new RuntimeException("Unexpected " + m_consumerType.toLowerCase() +
                                        " connection state encountered while attempting to establish connection in background, state=" +
                                        currentConnState);
                        }
                    }
                    catch (final BadParamConnectionException e)
                    {
                        // Failure callbacks run on separate daemon threads so consumer code cannot
                        // block or re-enter this thread, which then exits.
                        Thread failureHandler = new Thread("Durable Connector - Failure Handler")
                        {
                            public void run()
                            {
                                if( m_isCleanupPending )
                                    return;
                                // The consumer gets the BadParamConnectionException itself, with
                                // the broker error as its linked exception.
                                m_consumer.onFailure(e);
                            }
                        };
                        failureHandler.setDaemon(true);
                        failureHandler.start();
                        // Returning ends run at once, skipping the proxy cleanup after the loop;
                        // the failure handler is the only follow-up.
                        return;
                    }
                    catch (final MFSecurityException e)
                    {
                        Thread securityHandler = new Thread("Durable Connector - Security Failure Handler")
                        {
                            public void run()
                            {
                                if( m_isCleanupPending )
                                    return;
                                // Security failures end the background connect just like bad
                                // parameters, reported through onFailure.
                                m_consumer.onFailure(e);
                            }
                        };
                        securityHandler.setDaemon(true);
                        securityHandler.start();
                        return;
                    }
                    catch( JMSException je )
                    {
                        // Any other connect failure is handled here: the state goes back to 0 and
                        // the consumer learns of the disconnect, after which the null connection
                        // leads to a retry.
                        short currConnState = m_stateManager.getState("ConnectorClient");
                        if( DEBUG_TRACE_CONNECTION_STATE )
                            System.out.println("DurableConnector.ConnectThread.run: JMS exception thrown, curr connection state = " +
                                    currConnState + ", je = " + je.getMessage() );
                        resetConnectionStateOnException(currConnState);
                        if( DEBUG_TRACE_CONNECTION_STATE )
                            System.out.println("DurableConnector.ConnectThread.run: after reset on exception, " +
                                        "current conn state = " + currConnState );
                        // Leaving the loop during shutdown still runs the proxy cleanup after it.
                        if( m_isCleanupPending )
                            break;

                        Thread disconnectThread = new Thread("Durable Connector - Disconnect Handler")
                        {
                            public void run()
                            {
                                if( m_isCleanupPending )
                                    return;
                                // This is the consumer's own onDisconnect, which is separate from
                                // the IConnectionListener the proxy calls.
                                m_consumer.onDisconnect();
                            }
                        };
                        disconnectThread.setDaemon(true);
                        disconnectThread.start();
                    }
                    
                    if( DEBUG_TRACE_CONNECTION_STATE )
                        System.out.println("DurableConnector.ConnectThread.run: connection = " + connection +
                                ", curr conn state = " + m_stateManager.getState("ConnectorClient") +
                                ", needToSetProxy = " + needToSetProxy );
                    // A failed attempt retries after 1 second while the thread is still active.
                    if (connection == null)
                    {
                        try
                        {
                            // The fixed one-second pause between background attempts; an interrupt
                            // only shortens it.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            // don't care
                        }
                        continue;
                    }
                }

                try
                {
                    if (needToSetProxy)
                    {
                        // Skipped when the initial connection was adopted or the thread only woke
                        // up to re-check, since the context then already exists.
                        connProxy.setupContext(connection);
                    }
                }
                catch( JMSException e )
                {
                    if( DEBUG_TRACE_CONNECTION_STATE )
                        System.out.println("DurableConnector.ConnectThread.run: JMSException thrown while trying to " +
                                "establish context, connection state = " + m_stateManager.getState("ConnectorClient") +
                                ", e = " + e.getMessage() );
                    Exception ex = e;
                    final Exception le = e.getLinkedException();
                    if (le != null)
                    {
                        if( DEBUG_TRACE_CONNECTION_STATE )
                            System.out.println("DurableConnector.ConnectThread.run: Linked exception message = " + 
                                    le.getMessage() );
                        // Duplicate identity and unauthorized clients end the background connect;
                        // only the unauthorized case is logged here.
                        if ((le instanceof EUserAlreadyConnected)
                                || (le instanceof EUnauthorizedClient))
                        {
                            if (!(le instanceof EUserAlreadyConnected))
                            {
                                m_consumer.logMessage(
                                        m_consumerType
                                                + "connection: Unauthorized access",
                                        1);
                            }
                            // Duplicate identity or an unauthorized client is permanent: publish()
                            // rethrows it and this thread stops.
                            m_permanentFailureException = e;
                            // The consumer gets the linked broker exception rather than the JMS
                            // wrapper.
                            Thread duplicateHandler = new Thread("Durable Connector - Duplicate Handler") {
                                public void run()
                                {
                                    m_consumer.onFailure(le);
                                }
                            };
                            duplicateHandler.setDaemon(true);
                            duplicateHandler.start();
                            return;
                        }
                        else
                        {
                            // Other broker errors during context setup are logged, the new
                            // connection is closed, and the state is reset so the next pass
                            // reconnects. The finally block below still runs on this continue.
                            logFailure(le);
                            try
                            {
                                connection.close();
                            }
                            catch( Throwable t )
                            {
                                // don't care...
                            }
                            // reset connection state before retrying
                           short currentState = m_stateManager
                                    .getState("ConnectorClient");
                           resetConnectionStateOnException(currentState);
                           continue;
                        }
                    }
                    else if (ex instanceof javax.jms.IllegalStateException)
                    {                            
                        // An IllegalStateException with no linked cause is treated as retryable in
                        // the same way.
                        logFailure(ex);
                        try
                        {
                            connection.close();
                        }
                        catch( Throwable t )
                        {
                            // don't care...
                        }
                        // reset connection state before retrying
                       short currentState = m_stateManager.getState("ConnectorClient");

                       resetConnectionStateOnException(currentState);
                       continue;
                    }
                    else
                    {
                        // A JMSException with no linked cause that is not an IllegalStateException
                        // is treated as permanent: publish will rethrow it.
                        m_permanentFailureException = e;
                        
                        final String errMsg = e.getMessage();
                        final Exception exception = ex;
                        Thread duplicateHandler = new Thread("Durable Connector - Duplicate Handler") {
                            public void run()
                            {
                                // Log and failure callback run in order on one daemon thread.
                                m_consumer.logMessage(errMsg, exception,
                                        1);
                                m_consumer.onFailure(exception);
                            }
                        };
                        duplicateHandler.setDaemon(true);
                        duplicateHandler.start();
                        return;
                    }
                }
                finally
                {
                    // Wakes the constructor waiting on this thread object, whether context setup
                    // succeeded or not.
                    synchronized (this)
                    {
                        // Notifies the thread object itself, which is the monitor the constructor
                        // waits on.
                        notifyAll();
                    }
                    synchronized (DurableConnector.this)
                    {
                        // Also wakes any publish that is backing off on the instance monitor.
                        DurableConnector.this.notifyAll(); // connectThread.wait on
                                                            // alternate thread
                    }
                }
                // Also true on the first pass after an adopted initial connection, so onReconnect
                // fires then as well, not only after a real reconnect.
                short currConnState = m_stateManager.getState("ConnectorClient");
                if( currConnState == 2 )
                {
                    Thread reconnectHandler = new Thread("Durable Connector - Reconnect Handler")
                    {
                        public void run()
                        {
                            if( m_isCleanupPending )
                                return;
                            // Passes the routing node name current when the handler runs.
                            m_consumer.onReconnect(m_localRoutingNodeName);
                        }
                    };
                    reconnectHandler.setDaemon(true);
                    reconnectHandler.start();
                }

                synchronized (DurableConnector.this)
                {                    
                    try
                    {
                        // Checked under the instance monitor so an exception handler cannot change
                        // the state and notify between this check and the wait.
                        needsToConnect = isConnectAttemptRequired();
                        if( !needsToConnect )
                        {
                            // Sleeps until an exception handler or cleanup notifies the outer
                            // monitor.
                            DurableConnector.this.wait();                    
                            if (DEBUG_TRACE_CONNECTION_STATE)
                                System.out.println("DurableConnector.ConnectorThread.run: ConnectThread notified, current connection state = "
                                        + m_stateManager.getState("ConnectorClient"));
                            
                            // Cleanup wakes the thread through this monitor; checking right after
                            // the wait lets the thread exit without reconnecting.
                            if (!stayConnected())
                                break;                                
                            needsToConnect = isConnectAttemptRequired();
                        }
                        
                        if (DEBUG_TRACE_CONNECTION_STATE)
                            System.out.println("DurableConnector.ConnectorThread.run: lost connection, need to reconnect = "
                                    + needsToConnect);
                    }
                    catch (InterruptedException ie)
                    {
                        // After an interrupt the loop continues with the previous value of
                        // needsToConnect; cleanup clears isActive before interrupting, so that
                        // loop then ends.
                        if ((m_consumer.getTraceMask() & 0x80) > 0)
                        {
                            m_consumer.logMessage("InterruptedException thrown while "
                                    + m_consumerType.toLowerCase()
                                    + " ConnectThread waiting, state="
                                    + m_stateManager.getState("ConnectorClient"),
                                    7);
                        }
                        if (DEBUG_TRACE_CONNECTION_STATE)
                            System.out.println("DurableConnector.ConnectorThread.run: InterruptedException thrown while ConnectThread waiting, state="
                                            + m_stateManager.getState("ConnectorClient"));
                    }
                }
            }
            // Runs only when the loop ends, either through cleanup or a break during shutdown, not
            // on the return paths above.
            if (m_connectionProxy != null)
            {
                m_connectionProxy.cleanup();
            }
        }

        /**
         * State moves 0 to 1 before connecting and 1 to 2 after success; a network or
         * connection-limit failure moves it back to 0 and returns null so the loop retries.
         */
        private TopicConnection createConnection(short currentState) throws JMSException
        {
            try 
            {
                // Refused transitions are ignored; the state check after the connect catches a
                // mismatch.
                m_stateManager.requestStateChange(currentState, 
                        (short) 1, 
                        "ConnectorClient");
            } catch (RecoverableStateChangeException sce){
                // should never get here
            } catch (NonRecoverableStateChangeException sce) {
                // should never get here
            }
            TopicConnection connection = null;
            try
            {
                    // Throws on failure before any state change, so the catch below sees the state
                    // still at 1.
                    connection = subsequentConnect();
                short currentConnState = m_stateManager.getState("ConnectorClient");
                // Any state other than 1 after a successful connect throws a RuntimeException,
                // which passes through the JMSException catch.
                if( currentConnState == 1 )
                {
                    try 
                    {
                        m_stateManager.requestStateChange(currentConnState, 
                                (short) 2, 
                                "ConnectorClient");
                    } catch (RecoverableStateChangeException sce){
                        // should never get here
                    } catch (NonRecoverableStateChangeException sce) {
                        // should never get here
                    }
                }
                else
                    throw new RuntimeException("Unexpected connection state after successful connect attempt; connection state == " +
                            currentConnState );

                // Same success log and reset of the repeat-suppression fields as initialConnect.
                m_consumer.logMessage(
                                m_consumerType +
                                " connection (re)established (" +
                                ((progress.message.jimpl.Connection) connection)
                                        .getZConnection().getSocket().toString() +
                                ')', 
                            3 );
                m_lastConnectionException = null;
                m_connectionRetryLogged = false;  
            }   
            catch (JMSException je)
            {
                if (DEBUG_TRACE_CONNECTION_STATE)
                    System.out.println("DurableConnector.createConnection: JMSException, linked exception....je.msg = " + 
                            je.getMessage() );
               Exception e = je.getLinkedException();
               // An IllegalStateException is checked first, whatever its linked exception.
               if (je instanceof javax.jms.IllegalStateException)
               {
                   handleIllegalStateException((javax.jms.IllegalStateException) je);
                   return null;
               }
               else if (e != null &&
                       (e instanceof ENetworkFailure
                               || e instanceof EConnectionLimitExceeded))
               {
                   // logFailure unwraps the linked exception itself, so passing the wrapper is
                   // enough.
                   logFailure(je);
                   try 
                   {
                       // Requested as 1 to 0 without re-reading the state, unlike the other
                       // failure paths.
                       m_stateManager.requestStateChange((short) 1, 
                               (short) 0, 
                               "ConnectorClient");
                   } catch (RecoverableStateChangeException sce){
                       // should never get here
                   } catch (NonRecoverableStateChangeException sce) {
                       // should never get here
                   }
                   // connection is still null at this point, which signals the caller to retry.
                   return connection;
               }
               else
               {
                   // Every branch of handleConnectException throws, so this path never returns a
                   // value.
                   handleConnectException(je);
               }
            }
            return connection;
        }

        /**
         * Uses the same classification as initialConnect, but there is no connection to close. The
         * message format also differs: a null linked message gives "null; connection state = 1".
         */
        private void handleConnectException(JMSException je) throws JMSException
        {
            Exception e = je.getLinkedException();
            String classname = "";
            if (e != null)
            {
                classname = e.getClass().getName();
            }
            if ((e == null)
                    || e instanceof EInvalidSubjectSyntax
                    || e instanceof EParameterIsNull
                    || e instanceof EInvalidUserId
                    || e instanceof EInvalidApplicationId
                    || e instanceof EUserAlreadyConnected
                    || !classname.startsWith("progress.message"))
            {
                // reset connection state before rethrowing the exception
                short currentState = m_stateManager.getState("ConnectorClient");
                
                resetConnectionStateOnException(currentState);
                throw new BadParamConnectionException(
                        (e == null) ? (
                                "Unknown connection setup failure; connection state = " + currentState) :
                            (e.getMessage() + "; connection state = " + currentState), e);
            }
            else if (e instanceof ESecurityPolicyViolation
                    || e instanceof ESecurityGeneralException
                    || e instanceof EPasswordExpired
                    || e instanceof EUnauthorizedClient
                    || e instanceof EAnonymousConnectionDisallowed)
            {
                // reset connection state before throwing exception
               short currentState = m_stateManager.getState("ConnectorClient");
    
               resetConnectionStateOnException(currentState);
    
               MFSecurityException securityException = new MFSecurityException(
                       "Failed to connect to the management broker due to authentication failure; connection state="
                               + currentState);
               securityException.setLinkedException(e);
               throw securityException;
            }
            else
            {
                throw je;
            }
        }
        
        /**
         * Logs the failure and resets the state, after which createConnection returns null so the
         * loop retries.
         */
        private void handleIllegalStateException(javax.jms.IllegalStateException ex)
        {
            logFailure(ex);
            // reset connection state so that the connect attempt is retried
            short currentState = m_stateManager.getState("ConnectorClient");
    
            resetConnectionStateOnException(currentState);
        }        
    
        private boolean stayConnected()
        {
            return isActive;
        }
    
        /**
         * Notifies both monitors: the thread object for a waiting constructor and the instance for
         * this thread's own wait. Waits at most 2000 ms for the thread to finish.
         */
        private void cleanup()
        {
            synchronized (this)
            {
                isActive = false;
                notifyAll();
            }
            synchronized (DurableConnector.this)
            {
                DurableConnector.this.notifyAll();
            }
            try
            {
                // Waits at most 2 seconds for the thread to exit, then interrupts it if it is
                // still running.
                join(2 * 1000);
            }
            catch (InterruptedException ie)
            {
                if( DEBUG_TRACE_CONNECTION_STATE )
                    System.out.println("DurableConnector.ConnectThread.cleanup: InterruptedException thrown " +
                            "while joined...");
            }
            if (isAlive())
            {
                interrupt();
            }
        }

        /**
         * Only state 0, or state 2 without a complete proxy context, asks for a connect; state 1,
         * state 3 and any other value do not.
         */
        private  boolean isConnectAttemptRequired()
        {
            short currentConnectionState = m_stateManager.getState("ConnectorClient");

            boolean connectAttemptRequired = false;
            switch( currentConnectionState )
            {
                case 0:
                    connectAttemptRequired = true;
                    break;
                // State 2 without a publisher means the context was never set up or was torn down,
                // so another attempt is needed.
                case 2:
                    if( !m_connectionProxy.isConnected() )
                        connectAttemptRequired = true;
                    break;
                case 3:
                    connectAttemptRequired = false;
                    break;
                default:
                    break;
            }
            return connectAttemptRequired;
        }
    }
    
    /**
     * Public so it can be registered with the state manager; it only logs transitions, and only
     * when trace bit 0x80 is set.
     */
    public final class ConnectionStateListener implements IStateListener
    {
        public ConnectionStateListener()
        {
            // default constructor...
        }

        public void stateChanging( short currentState, short intendedState )
        {
            if( (m_consumer.getTraceMask() & 0x80) > 0 )
            {
                m_consumer.logMessage(
                        m_consumerType + " connection state changing from state="
                                + currentState + " to state= " + intendedState, 7);
            }
        }

        public void stateChanged( short previousState, short currentState)
        {
            if( (m_consumer.getTraceMask() & 0x80) > 0 )
            {
                m_consumer.logMessage(
                        m_consumerType + " connection state successfully changed from state="
                                + previousState + " to state= " + currentState, 7);
            }
        }

        public void stateChangeFailed( short currentState, short intendedState )
        {
            if( (m_consumer.getTraceMask() & 0x80) > 0 )
            {
                m_consumer.logMessage(
                        m_consumerType + " connection state failed to change from state="
                                + currentState + " to state= " + intendedState, 7);
            }            
        }
    }   
    
    /**
     * Identity is the key in the proxy's map, so each subscribe call creates a separate entry even
     * for the same subject and name. The proxy reads these package-level fields directly.
     */
    private final class Subscription implements IConsumer
    {
        javax.jms.Topic topic;
        String subscriptionName;
        private MessageListener listener;
        IGlobalComponentListener globalComponentListener;

        private Subscription( String subject, String subscriptionName,
                MessageListener listener, IGlobalComponentListener globalComponentListener )
        {
            try
            {
                // The topic is created once and reused for every rebuild after a reconnect.
                topic = new Topic(subject, true);
            }
            catch (JMSException e)
            {
                // A JMSException from building the topic becomes an MFRuntimeException with no
                // message of its own, only the linked cause.
                MFRuntimeException re = new MFRuntimeException();
                re.setLinkedException(e);
                throw re;
            }
            this.subscriptionName = subscriptionName;
            this.listener = listener;
            this.globalComponentListener = globalComponentListener;
        }

        public void close()
        {
            // Goes through the outer unsubscribe, which swallows errors and does nothing once the
            // proxy has been cleaned up.
            unsubscribe(this);
        }
    }
    
}
