package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.util.StateManager;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import progress.message.jclient.DeliveryMode;

/**
 * Sends ping requests to the FT peer, answers the peer's pings, and drives this container's FT
 * state transitions from the replies.
 */
class PingThread extends Thread implements MessageListener
{
    /**
     * Both peers must use the same property names and type codes, otherwise requests and replies
     * are ignored.
     */
    private static final String MESSAGE_TYPE = "MESSAGE_TYPE";
    private static final short REQUEST_MESSAGE = 1;
    private static final short REPLY_MESSAGE = 2;
    private static final String SENDER_FT_STATE = "SENDER_FT_STATE";
    
    private StateManager m_FTStateMgr;

    private ContainerImpl m_containerImpl;

    // state of jms for sending/receiving ping to/from peer
    private Connection m_pingConnection;
    private Session m_pingSession;
    private String m_pingTopicName;
    private String m_pingTopicName4peer;
    private Topic m_pingTopic;
    private Topic m_pingTopic4peer;
    private MessageProducer m_sender;
    private MessageConsumer m_receiver;
    
    // timeout and interval settings
    private volatile int m_pingInterval;
    private volatile int m_pingTimeout;
    
    // FT state info
    private String m_ftRole;
    private boolean m_backupStartActive;
    
    // request/reply information
    // note that only one outstanding request is allowed at a time
    // and so sending a new request must wait for the last
    // request/reply exchange to be resolved
    private Object m_reqRepLock = new Object();  
    /**
     * Written by the sender thread; a reply is accepted only when its correlation ID matches the
     * last value written.
     */
    private volatile String m_requestID;
    private volatile boolean m_hasReplied = false;
    private volatile Message m_reply = null;
    /**
     * Time of the most recent peer request; request() compares it with its own send time to decide
     * whether to retry.
     */
    private volatile long m_lastPeerPingRequest;
    /**
     * While true, replies are still exchanged but handleReply is skipped, so no state change is
     * requested.
     */
    private volatile boolean m_isSuspended = false;    
    
    /**
     * Constructor of PingThread
     * @param connection  Connection for the ping
     * @param pingTopicName  Name of the ping topic
     * @param pingTopicName4peer  Name of the peer's ping topic
     * @param faultDetectInterval  The interval of the fault detect
     * @param faultDetectTimeout   The timeout value of the fault detect
     * @param ftRole  The role of the fault-tolerant agent
     * @param backupStartActive   Whether the backup may become active when the peer does not respond
     * @param stateMgr  State manager 
     * @param containerImpl  ContainerImpl
     * @throws JMSException
     */
    PingThread(Connection connection, String pingTopicName, String pingTopicName4peer, 
            int faultDetectInterval, int faultDetectTimeout, 
            String ftRole, boolean backupStartActive, 
            StateManager stateMgr,
            ContainerImpl containerImpl) throws JMSException
    {
        super("PingThread on topic " + pingTopicName);
        
        // we are provided a reference to the parent container impl; this
        // is unfortunate since it suggest more tight coupling then ideal for
        // this design, but we need to be able to call some way
        // back into the container in order to do the actual work related
        // to the ping (failover, etc.)
        m_containerImpl = containerImpl;
        
        // pull a reference to the state manager for the FT state
        m_FTStateMgr = stateMgr;
        
        // set the ping interval and the ping timeout, these are all specified
        // in seconds but we'll convert to ms when we use them
        m_pingInterval = faultDetectInterval;
        m_pingTimeout = faultDetectTimeout;
                
        // pick up the rest of the current base configuration for the ping
        m_ftRole = ftRole;
        m_backupStartActive = backupStartActive;
 
        // finally, get the ball rolling
        m_pingConnection = connection;
        m_pingTopicName = pingTopicName;
        m_pingTopicName4peer = pingTopicName4peer;
        // The channel is built and the connection started inside the constructor, so onMessage may
        // run before the thread itself starts.
        setupPingChannel();
    }

    /**
     * Get the connection for the ping
     * @return  The connection
     */
    Connection getConnection()
    {
    	return m_pingConnection;
    }
    
    /**
     * Setup the ping channel
     * @throws JMSException
     */
    private synchronized void setupPingChannel() throws JMSException
    {
        // be sure that the ping channel is cleaned up from any previous activity
        // in case we are being restarted, but maybe we need to check for the
        // nullity of the different variables to ensure we don't alarm folks
        // for example if session is null m_receiver, etc. are null as well
        // so why bother telling folks about that in the trace?
    	cleanupPingChannel();


        // the ping cannot be set up without a fault detect connection
        if (m_pingConnection == null)
            throw new JMSException("fault detect connection is null");
        
        // create a non-transational session based on the fault detect
        // connection
        m_pingSession = m_pingConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        
        // create the topic used for sending messages to the peer
        m_pingTopic4peer = m_pingSession.createTopic(m_pingTopicName4peer);
        
        // the sender uses a non-persistent replicated delivery mode
        // at the highest priority
        m_sender = m_pingSession.createProducer(null);
        // This delivery mode is specific to the messaging client imported here; priority 9 is the
        // highest JMS priority.
        m_sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT_REPLICATED);
        m_sender.setPriority(9);
        
        // create the topic used for receiving messages from the peer
        m_pingTopic = m_pingSession.createTopic(m_pingTopicName);
        
        // turn the channel on in order to start receiving any ping requests
        // from the peer
        m_receiver = m_pingSession.createConsumer(m_pingTopic);
        m_receiver.setMessageListener(this);
        
        // Starting the connection begins delivery to this listener; it must come after
        // setMessageListener so no early ping is missed.
        m_pingConnection.start();        
    }
    
    /**
     * Set the ping interval
     * @param pingInterval  The new interval value
     */
    void setPingInterval(int pingInterval)
    {
        m_pingInterval = pingInterval;
    }
    
    /**
     * Set the ping timeout
     * @param pingTimeout  The new timeout value
     */
    void setPingTimeout(int pingTimeout)
    {
        m_pingTimeout = pingTimeout;
    }
    
    /**
     * Set the topic name for the peer
     * @param peerPingTopicName  The new name
     * @throws JMSException
     */
    void setPingTopicNameForPeer(String peerPingTopicName) throws JMSException
    {
        // hang onto the name of the topic for the peer so that we can adjust on
        // the fly if necessary
        m_pingTopicName4peer = peerPingTopicName;
        // Only the topic object is rebuilt here; the producer has no fixed destination, so the
        // next send goes to the new topic.
        if (m_pingSession != null) //if ctor were called, this is needed
            m_pingTopic4peer = m_pingSession.createTopic(m_pingTopicName4peer);
    }
    
    /**
     * Send a ping request
     * @return  A reply message
     * @throws JMSException
     * @throws InterruptedException
     */
    private Message request() throws JMSException, InterruptedException
    {		
        // create a new message used to ping the peer; we'll then publish
        // this message to peer in order to test the status of that
        // container
        TextMessage request = m_pingSession.createTextMessage();
        request.setShortProperty(MESSAGE_TYPE, REQUEST_MESSAGE);
        // getState(null) is the sender's FT state, which the peer reads in handleReply.
        request.setShortProperty(SENDER_FT_STATE, this.m_FTStateMgr.getState(null));

        // keep trying to get something back every timeout interval until
        // it is time to get out; we'll either fail from timeout or from 
        // receiving some sort of response
        while (true)
        {
            synchronized(m_reqRepLock)
            {
                // send the request and capture the message ID for future
                // reference, we also must reset the flag for whether we've replied
                m_sender.send(m_pingTopic4peer, request);
                long requestTime = System.currentTimeMillis();
                m_hasReplied = false;
                // The message ID is assigned by send, so the expected ID can only be recorded
                // after sending. The lock is held throughout, so a reply cannot be matched before
                // m_requestID is set.
                m_requestID = request.getJMSMessageID();
                
                if ((m_containerImpl.m_agent.getTraceMask().intValue() & 0x800) > 0 &&
                    (m_containerImpl.m_agent.getTraceMask().intValue() & 1) > 0)
                    m_containerImpl.logMessage(null, "FT container ping request sent, ID=" + m_requestID+", timeout=" + m_pingTimeout, 7);
                
                // The timeout is in seconds, so a value of 5 waits 5000 ms. wait gives up the
                // lock, which lets onMessage deliver the reply. A timeout of 0 would wait with no
                // limit.
                m_reqRepLock.wait(m_pingTimeout * 1000);
                if (m_hasReplied)
                    return m_reply;

                //receipt of another peer ping is the criterion to retry this one....
                if(m_lastPeerPingRequest > System.currentTimeMillis() || m_lastPeerPingRequest < requestTime)
					return null; //timeout...
                //...otherwise, just retry the ping
            }
        }
    }
    
    /**
     * Ping loop thread
     * See java.lang.Thread.
     */
    public void run()
    {
        try
        {
            JMSException lastJMSException = null;
            // 'isInterrupted()' checks whether this thread has been
            // interrupted without clearing the flag
            
            while (!isInterrupted())
            {
                try 
                {
                    // get and handle the reply for this request when the 
                    // request completes with a reply and/or timeout
                    Message reply = request();
                    // The reply is still consumed while suspended, so the request/reply cycle
                    // keeps running without acting on the result.
                    if (!m_isSuspended)
                    {
                    	handleReply(reply);
                    }
                    
                    // A success after earlier failures logs a recovery message once, then clears
                    // the failure marker.
                    if (lastJMSException != null)
                    {
                        m_containerImpl.logMessage(null, "...FT container ping request sent", 2);
                        lastJMSException = null;
                    }
                }
                // exceptions from the JMS layer should be gobbled up and ignored
                // until another message can be sent and received
                catch (JMSException jmsE)
                {                        
                    //only the first failure is reported unless FT tracing is on,
                    //otherwise, the user will get the same error message on every ping
                    if ((m_containerImpl.m_agent.getTraceMask().intValue() & 0x800) > 0) 
                    {
                    	if ((m_containerImpl.m_agent.getTraceMask().intValue() & 1) > 0)
                    	{
	                        m_containerImpl.logMessage(null, "Failed to send FT container ping request, trace follows...", jmsE, 7);
	                        m_containerImpl.logMessage(null, "retrying ...", 7);
                    	}
                    	else 
                    	{
                    	    m_containerImpl.logMessage(null, "Failed to send FT container ping request, retrying...", 7);
                    	}
                    }
                    else 
                    {
                        // Without FT tracing, only the first failure in a run of failures is
                        // logged, to avoid a message on every ping.
                        if (lastJMSException == null)
                            m_containerImpl.logMessage(null, "Failed to send FT container ping request, retrying ...", 2);
                    }
                    
                    lastJMSException = jmsE;
                }
                
                // sleep for the ping interval, this delay will make the ping
                // occur only every so often
                sleep(m_pingInterval * 1000);
            }
        }
        catch (InterruptedException ie)
        {
            // we are being interrupted from outside, mark the interrupted
            // state of the thread and clean up any resources hanging around
            Thread.currentThread().interrupt();

            cleanupPingChannel();
        }
    }
    
    /**
     * Handle the reply message
     * @param reply  A reply message
     */
    private void handleReply(Message reply)
    {
        // based on the perspective given from the current state of the
        // peer, we will determine the result and should proceed;
        // 99 stands for a peer that did not reply in time
        short peerFTState = -1;
        if (reply == null)
        {
            // 99 is a local marker for a peer that did not reply; it is never sent on the wire.
            peerFTState = 99;
            if ((m_containerImpl.m_agent.getTraceMask().intValue() & 0x800) > 0)
                m_containerImpl.logMessage(null, "FT container ping timeout", 7);
        }
        else
        {
        	try
            {
                // If this read fails, peerFTState stays -1, no case matches, and no transition is
                // requested.
                peerFTState = reply.getShortProperty(SENDER_FT_STATE);
                if ((m_containerImpl.m_agent.getTraceMask().intValue() & 0x800) > 0)
                {
                    // The peer state is used as an index into STATE_TEXT, so an out-of-range value
                    // from the peer throws here.
                    m_containerImpl.logMessage(null, "FT container ping reply received, ID=" + reply.getJMSCorrelationID() + ", peer state=" + IFaultTolerantState.STATE_TEXT[peerFTState], 7);
                }
            }
            catch (JMSException jmsE)
            {
                IContainer container = ContainerImpl.getContainer();
                if ((m_containerImpl.m_agent.getTraceMask().intValue() & 0x800) > 0)
                {
                	container.logMessage(null, "Failed to get the FT container peer state, trace follows...", jmsE, 7);
                	container.logMessage(null, "retrying...", jmsE, 7);
                }
                else
                	container.logMessage(null, "Failed to get the FT container peer state, retrying...", 2);
            }
        }
        
        try
        {
            // each agent has different expectations, so we branch based on
            // the agent role and then work for those specific requirements
            if (m_ftRole.equalsIgnoreCase("PRIMARY"))
            {
                switch (m_FTStateMgr.getState(null))
                {
                    // EXPECTATION: from state 1 the primary becomes active (2)
                    // unless the backup is already active, in which case the
                    // primary moves to state 3
                    case (1):
                    {
                        switch (peerFTState)
                        {
                            case(1):
                            case(3):
                            case(99):
                            {
                                // The failing-over flag is set just before the request and always
                                // cleared in the finally block below.
                                m_containerImpl.setFailingOver(true);
                                m_FTStateMgr.requestStateChange(
                                    (short) 1, 
                                    (short) 2, 
                                    null);
                                break;
                            }
                            case(2):
                            {
                                m_FTStateMgr.requestStateChange(
                                        (short) 1, 
                                        (short) 3, 
                                        null);
                                break;
                            }
                        }
                        
                        break;
                    }
                    // EXPECTATION: from state 3 the primary becomes active (2)
                    // when the backup is not active and failover is allowed
                    case (3):
                    {
                        switch (peerFTState)
                        {
                            case(1):
                            case(3):
                            case(99):
                            {
                                // A null result from getAllowFailover counts as not allowed.
                                Boolean allowFailover = null;
                                if(m_containerImpl != null){
                                	allowFailover = m_containerImpl.getAllowFailover();
                                }
                                if(allowFailover != null && allowFailover.booleanValue()){
                                    m_containerImpl.setFailingOver(true);
                                    m_FTStateMgr.requestStateChange(
                                            (short) 3, 
                                            (short) 2, 
                                            null);
                                }
                                break;
                            }
                        }
                        
                        break;
                    }
                }
            }
            else if (m_ftRole.equalsIgnoreCase("BACKUP"))
            {
                switch (m_FTStateMgr.getState(null))
                {
                    // EXPECTATION: from state 1 the backup moves to state 3 when
                    // the primary is active, and becomes active (2) when the
                    // primary does not reply and the backup may start active
                    case (1):
                    {
                        switch (peerFTState)
                        {
                            case(2):
                            {
                                m_FTStateMgr.requestStateChange(
                                        (short) 1, 
                                        (short) 3, 
                                        null);
                                break;
                            }
                            case(99):
                            {
                                // Without backupStartActive, a backup in state 1 stays there when
                                // the primary is silent.
                                if (m_backupStartActive)
                                {
                                    m_containerImpl.setFailingOver(true);
                                    m_FTStateMgr.requestStateChange(
                                        (short) 1, 
                                        (short) 2, 
                                        null);
                                }
                                break;
                            }
                        }
                        
                        break;
                    }
                    // EXPECTATION: the active backup moves to state 3 when
                    // the primary is active as well
                    case (2):
                    {
                        switch (peerFTState)
                        {
                            // If both sides are active, the backup gives way and moves to state 3.
                            case(2):
                            {
                                m_FTStateMgr.requestStateChange(
                                    (short) 2, 
                                    (short) 3, 
                                    null);
                                break;
                            }
                        }
                        
                        break;
                    }
                    // EXPECTATION: from state 3 the backup becomes active (2)
                    // when the primary is in state 3 or does not reply and
                    // failover is allowed
                    case (3):
                    {
                        switch (peerFTState)
                        {
                            case(3):
                            case(99):
                            {
                                Boolean allowFailover = null;
                                if(m_containerImpl != null){
                                	allowFailover = m_containerImpl.getAllowFailover();
                                }
                                if(allowFailover != null && allowFailover.booleanValue()){
                                    m_containerImpl.setFailingOver(true);
                                    m_FTStateMgr.requestStateChange(
                                        (short) 3, 
                                        (short) 2, 
                                        null);
                                }
                                break;
                            }
                        }
                        
                        break;
                    }
                }
            }
        }
        catch (RecoverableStateChangeException re)
        {
            m_containerImpl.logMessage( null, re, 2);
        }
        catch (NonRecoverableStateChangeException nre)
        {
            m_containerImpl.logMessage( null, nre, 2);
        }
        finally
        {
            // Runs on every path, including when no transition was requested, so the flag never
            // stays set after this method.
            m_containerImpl.setFailingOver(false);        
        }
    }
    
    /**
     * Handle the message based on the status while
     * this Thread is running.
     * See javax.jms.MessageListener.
     */
    public void onMessage(Message msg)
    {
    	try
        {
            if (msg == null) return;
            
            if (msg.getShortProperty(MESSAGE_TYPE) == REQUEST_MESSAGE)
            {
                // Recorded before replying; request() on the sending thread reads it to decide
                // whether a timed-out ping should be retried.
                m_lastPeerPingRequest = System.currentTimeMillis();
                Message request = msg;
                
                // record the ID of the request so the reply can be correlated to it
                String requestID = request.getJMSMessageID();
                
                if ((m_containerImpl.m_agent.getTraceMask().intValue() & 0x800) > 0 &&
                    (m_containerImpl.m_agent.getTraceMask().intValue() & 1) > 0)
                    m_containerImpl.logMessage(null, "FT container ping request received, ID=" + requestID+", timeout=" + m_pingTimeout, 7);
                
                // since we are getting a request, just reply with the current state
                // outside of any synchronized area for the fastest response time possible                    
                Message reply = m_pingSession.createTextMessage();
                reply.setShortProperty(MESSAGE_TYPE, REPLY_MESSAGE);
                reply.setShortProperty(SENDER_FT_STATE, m_FTStateMgr.getState(null));
                reply.setJMSCorrelationID(requestID);
                
                // finally, send the reply to requestor so they have some idea as to
                // what is going on with this container
                m_sender.send(m_pingTopic4peer, reply);
                
                if ((m_containerImpl.m_agent.getTraceMask().intValue() & 0x800) > 0 &&
                    (m_containerImpl.m_agent.getTraceMask().intValue() & 1) > 0)
                    m_containerImpl.logMessage(null, "FT container ping reply sent, ID=" + requestID, 7);
            }

            if (msg.getShortProperty(MESSAGE_TYPE) == REPLY_MESSAGE)
            {
                // inspect the message to be sure it is actually a reply
                // to the outstanding request, and if so notify the request
                // that we have received a reply
                Message reply = msg;
                String correlationID = reply.getJMSCorrelationID();
                synchronized(m_reqRepLock)
                {
                    // A reply without a correlation ID throws NullPointerException here, which the
                    // JMSException handler below does not catch.
                    if (correlationID.equals(m_requestID))
                    {
                        // when we have decided that a reply message is meant for
                        // the request that is outstanding then we notify any waiting 
                        // threads that they can continue, but in order to do this
                        // we must get the object lock first
                        m_reply = reply;
                        m_hasReplied = true;
                        // notify wakes the single thread waiting in request(); only one request is
                        // outstanding at a time.
                        m_reqRepLock.notify();
                    }
                }
                
            }
        }
        catch (JMSException jmsE)
        {
			IContainer container = ContainerImpl.getContainer();
            if ((m_containerImpl.m_agent.getTraceMask().intValue() & 0x800) > 0 &&
                (m_containerImpl.m_agent.getTraceMask().intValue() & 1) > 0)
            {
            	m_containerImpl.logMessage(null, "FT container ping failure, trace follows...", jmsE, 7);
                m_containerImpl.logMessage(null, "retrying...", 7);
        	}
        	else
                container.logMessage(null, "FT container ping failure, retrying...", 2);
        }}

    /**
     * Suspend the current active state
     */
    synchronized void suspendActiveState()
    {
        try
        {
            // m_isSuspended becomes the result of the 2-to-3 request, so a refused change leaves
            // the thread unsuspended.
            m_isSuspended =  m_FTStateMgr.requestStateChange(
                (short) 2, (short) 3, null);
        	
            if (!m_isSuspended)
            {
                IContainer container = ContainerImpl.getContainer();
                container.logMessage(null, "Failed to suspend the container from " + IFaultTolerantState.STATE_TEXT[m_FTStateMgr.getState(null)], 2);
            }
        }
        catch (RecoverableStateChangeException re)
        {
            m_containerImpl.logMessage( null, re, 2);
        }
        catch (NonRecoverableStateChangeException nre)
        {
            m_containerImpl.logMessage( null, nre, 2);
        }
    }

    /**
     * Resume after the container has been suspended
     */
    synchronized void resumeAfterSuspend()
    {
    	m_isSuspended =  false;
    }   


    /**
     * End the Thread
     * See java.lang.Thread.
     */
    public void interrupt()
    {
        // status has changed; stop ping thread
        super.interrupt();
        
        // clean up the resources no matter what is going on at the moment
        cleanupPingChannel();
    }
   
    /**
     * Clean up the JMS resources
     */
    private synchronized void cleanupPingChannel()
    {
        // get rid of any outstanding message listener
        if (m_receiver != null)
        {
            // The consumer is closed first so no new message arrives while the producer and
            // session are being closed.
            try
            {
                // close the consumer so that we don't attempt to get new
                // asynch ping info
                m_receiver.close();
            }
            catch (JMSException e)
            {                        
                e.printStackTrace();
            }
            finally
            {
                // we destroy the thing we closed so if we are asked to restart
                // we'll have the opportunity to recreate it again
                m_receiver = null;                    
            }
        }
        
        // get rid of the publisher resource
        if (m_sender != null)
        {
            try
            {
                // get rid of the server side sender resource
                m_sender.close();
            }
            catch (JMSException e)
            {                        
                e.printStackTrace();
            }
            finally
            {
                // we destroy the thing we closed so if we are asked to restart
                // we'll have the opportunity to recreate it again
                m_sender = null;                    
            }        
        }
        
        // finally clean up the session
        if (m_pingSession != null)
        {
            try
            {
                // Closing the session also closes anything still attached to it, so that is
                // covered if an earlier close failed. The connection is not closed here and stays
                // open.
                m_pingSession.close();
            }
            catch (JMSException e)
            {                        
                e.printStackTrace();
            }
            finally
            {
                // we destroy the thing we closed so if we are asked to restart
                // we'll have the opportunity to recreate a session again
            	m_pingSession = null;                    
            }
        } 
    }
}
