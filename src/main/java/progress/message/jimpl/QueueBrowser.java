/*
 * Browses a queue's messages without consuming them. It opens a private child connection, asks the
 * broker to open a browse with an optional selector, and pulls messages in credit-limited batches.
 * The constructor subscribes to the queue's delivery subject and to an end-of-browse subject,
 * sends the open request, then sends the first get request. IHandler fills m_rxQueue and
 * EOBHandler marks the end, while QueueEnumeration drains m_rxQueue and tops up credit through
 * makeGetRequest before each wait. m_rxQueue is also the monitor that guards the buffer, the
 * outstanding count and the prefetch settings, and close or a reconnect notice empties it and
 * wakes waiters.
 */
package progress.message.jimpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

public class QueueBrowser implements progress.message.jclient.QueueBrowser
{
    Session m_jsession         	= null;
    javax.jms.Queue m_jqueue       	= null;
    String           m_queueName    = null;
    /**
     * Receives delivered queue messages; bound to the delivery subject in the constructor and
     * unbound in close.
     */
    private IMessageHandler m_ihandler;
    /**
     * Receives the broker's end-of-browse notice on the subject built by endOfBrowseSubject.
     */
    private IMessageHandler m_EOBhandler;
    /**
     * Buffer of browsed messages waiting for the enumeration; its monitor also guards
     * m_outstandingRequested and the prefetch fields.
     */
    BrowseMessagesQueue m_rxQueue     = new BrowseMessagesQueue();
    String           m_selectorString   = null;
    
    /**
     * Handler of the child connection; passes queue messages to m_ihandler and deals with system
     * subjects itself.
     */
    private MessageHandler m_zmessageHandler = null;

    private Subscription  m_subscription 	   = null;
    private Subscription  m_EOBsubscription    = null;

    /**
     * Child connection named "$QB$" created for this browser alone; registered with the parent JMS
     * connection until close or reconnect.
     */
    progress.message.zclient.Connection   m_zconnection 		= null; 
    private Connection    m_jconnection 		= null;

    /**
     * Messages asked for by get requests but not yet delivered. makeGetRequest raises it by
     * m_prefetchCount, and it drops by one for each delivered message, failed conversion or
     * end-of-browse notice.
     */
    private int              m_outstandingRequested ;
    /**
     * makeGetRequest asks for more only when queued plus outstanding messages are at or below
     * this; the setters keep it no greater than m_prefetchCount.
     */
    private int 		     m_prefetchThreshold       =  0;
    /**
     * Number of messages each get request asks for; setPrefetchCount keeps it at least 1 and not
     * below the threshold.
     */
    private int 		     m_prefetchCount           =  1;
    /**
     * Prebuilt get request reused by every makeGetRequest; prepareGetRequest rebuilds it when the
     * prefetch count changes.
     */
    private progress.message.zclient.Message m_getMessage = null;
    private Envelope 	     m_getEnvelope 		   = null;
   
    /**
     * Set by close and by cleanseOnReconnect; makes a second close return at once and makes a
     * waiting nextMessage() return null.
     */
    boolean m_closing 					= false;
    /**
     * Set only when the broker connection starts reconnecting; the browser is then unusable and
     * enumerations throw NoSuchElementException.
     */
    boolean m_closedByReconnect  		= false;
    /**
     * Set when the end-of-browse notice arrives and cleared by getEnumeration; lets
     * hasMoreElements answer false once the buffer is drained.
     */
    private boolean m_endOfBrowse 		= false;
    
    /**
     * Application id and effective uid of the child connection, used to build the admin and
     * end-of-browse subjects.
     */
    private String  m_appid;
    private String  m_uid;

    /**
     * Create a <code>QueueBrowser</code> object to look at messages on
     * the specified queue.
     *
     */
    public QueueBrowser(Session s, javax.jms.Queue queue) throws JMSException
    {
        // Delegates with a null selector, which the open request sends as an empty string.
        this(s, queue, null);
    }


    /**
     * Create a <code>QueueBrowser</code> object to look at messages on
     * the specified queue.
     *
     */
    public QueueBrowser(Session s, javax.jms.Queue queue, String messageSelector)
           throws JMSException
    {
        if (queue == null) {
	    throw new InvalidDestinationException(prAccessor.getString("DEST_Q_NULL"));
	}

        // A queue routed elsewhere cannot be browsed: only a null or empty routing name, or one
        // equal to this connection's routing node, passes.
        String routingname = DestUtil.getRoutingName(queue);
        String thisroutingname = s.m_jconnection.getRoutingNodeName();

          if (routingname != null && !routingname.equals(thisroutingname)&& !routingname.equals("")){
	   throw new InvalidDestinationException(
	    prAccessor.getString("QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE"));
		}


        m_jsession         = s;
        m_jconnection 		= m_jsession.m_jconnection;
        m_selectorString   = messageSelector;

        try {

            m_jqueue         = queue;

            m_zmessageHandler = new DefaultHandler();
            // This guaranteed flag is passed back in every handlerDone call made for this
            // browser's envelopes.
            m_zmessageHandler.setGuaranteed(true);    // browse

            // The child connection is registered with the parent JMS connection, then connected
            // through the parent's connection using the session's client id as parent id.
            m_zconnection = new progress.message.zclient.Connection("$QB$", null, m_zmessageHandler);
            
            m_jconnection.addZConnection(m_zconnection);
            
            long parentID = m_jsession.m_zconnection.getClientId();
            m_zconnection.connect(m_jconnection.m_zconnection, parentID);

            m_appid = m_zconnection.getApplicationId();
            m_uid = m_zconnection.getEffectiveUid();
            
            m_zconnection.startDelivery();
            m_ihandler = new IHandler();
            
            m_queueName = DestUtil.getDestinationName(m_jqueue);
            
            String subject = deliverySubject(m_queueName);
            m_subscription = m_zmessageHandler.getSession().subscribe(subject);
            // For the dead message queue the handler is bound to the wildcard "$Q.#" rather than
            // the single delivery subject, while the subscription still uses the delivery subject.
            if (m_queueName.equals("SonicMQ.deadMessage"))
              m_zmessageHandler.bind("$Q.#", m_ihandler);
            else
              m_zmessageHandler.bind(subject, m_ihandler);
            
            // Registered before any broker request; the JMSException path below undoes this with
            // removeBrowser.
            s.addBrowser(this);
            
            // Waits for the broker's reply; a rejected selector or queue surfaces here as a
            // JMSException.
            makeOpenRequest(messageSelector);
            
            // create end of browse api
            String EOBsubject = endOfBrowseSubject();
            m_EOBhandler = new EOBHandler();
            m_EOBsubscription = m_zmessageHandler.getSession().subscribe(EOBsubject);
            m_zmessageHandler.bind(EOBsubject, m_EOBhandler);
            
            // The get request is built once here and reused; with threshold 0 and count 1 the
            // first makeGetRequest sends it, leaving one message outstanding.
            prepareGetRequest();
            
            // now that we're subscribed, we can ask for messages
            makeGetRequest();
        } catch (ESecurityPolicyViolation espv) {
        	 // Client-library failures only clean up the child connection, while a JMSException,
        	 // for example from the open request, also cancels the subscription and unregisters
        	 // the browser and the child connection.
        	 if (m_zconnection != null) m_zconnection.cleanUp();
        	 throw JMSExceptionUtil.createJMSException(espv);
        } catch (EParameterIsNull epis) {
        	 if (m_zconnection != null) m_zconnection.cleanUp();
        	 throw JMSExceptionUtil.createJMSException(epis);
        } catch (EInvalidSubjectSyntax eiss) {
        	 if (m_zconnection != null) m_zconnection.cleanUp();
        	 throw JMSExceptionUtil.createJMSException(eiss);
        } catch (ENetworkFailure enf) {
        	 if (m_zconnection != null) m_zconnection.cleanUp();
        	 throw JMSExceptionUtil.createJMSException(enf);
        } catch (EUnusableConnection euc) {
        	 if (m_zconnection != null) m_zconnection.cleanUp();
        	 throw JMSExceptionUtil.createJMSException(euc);
        } catch (EGeneralException ege){
        	if (m_zconnection != null) m_zconnection.cleanUp();
        	throw JMSExceptionUtil.createJMSException(ege);
        } catch (JMSException je) {
        	m_jsession.removeBrowser(this);
        	if (m_subscription != null) {
        		try { m_subscription.cancel(); } catch (Exception e) {}
        	}
        	if (m_zconnection != null) {
        		m_jconnection.removeZConnection(m_zconnection);
        		m_zconnection.cleanUp();
        	}
        	throw je;
        }
    }
    

    /**
     * Close the browser.
     */
    public void close() throws JMSException {
        // Repeated close calls do nothing, as does close after cleanseOnReconnect has torn the
        // browser down.
        if (m_closing || m_closedByReconnect) return;
        m_closing = true;
        // The child connection is unregistered first; each later broker step ignores ENotConnected
        // so teardown continues when the link is already gone.
        m_jconnection.removeZConnection(m_zconnection); 
       
        try {
            try {
                makeCloseRequest();
            } catch (ENotConnected enc) {}

            try {
                m_subscription.cancel();
            } catch (ENotConnected enc) {}
            String subject = deliverySubject(m_jqueue.getQueueName());
            m_zmessageHandler.unbind(subject, m_ihandler);
            
            // close end of browse api
            try {
                if (m_EOBsubscription != null)
                   m_EOBsubscription.cancel();
             } catch (ENotConnected enc) {}
            String EOBSubject = endOfBrowseSubject();
            m_zmessageHandler.unbind(EOBSubject, m_EOBhandler);

            // Emptying the buffer and waking every waiter makes blocked reads return, and the
            // enumeration then sees m_closing.
            synchronized (m_rxQueue) {
                m_rxQueue.removeAllMessages();       
                m_rxQueue.notifyAll();
            }
            try {
                m_zconnection.disconnect(false);
            } catch (ENotConnected enc) {}
            m_jsession.removeBrowser(this);
            
        } catch (EParameterIsNull epin) {
            throw JMSExceptionUtil.createJMSException(epin);
        } catch (ENetworkFailure enf) {
            throw JMSExceptionUtil.createJMSException(enf);
        } catch (ESecurityPolicyViolation espv) {
            throw JMSExceptionUtil.createJMSException(espv);
        } catch (EGeneralException ege) {
            throw JMSExceptionUtil.createJMSException(ege);
        }
    }
    
    /**
     * Start queue browser delivery.
     *
     */
    void start() throws JMSException {
        // Resumes delivery on the child connection only; here a security violation maps to a JMS
        // security exception, unlike in the constructor.
        try {
            m_zconnection.startDelivery();
        } catch (EUnusableConnection euc) {
            throw JMSExceptionUtil.createJMSException(euc);
        } catch (ENetworkFailure enf) {
            throw  JMSExceptionUtil.createJMSException(enf);
        } catch (ESecurityPolicyViolation espv) {
            throw  JMSExceptionUtil.createJMSSecurityException(espv);
        } catch (EGeneralException ege) {
            throw JMSExceptionUtil.createJMSException(ege);
        }
    }

    
    /**
     * Stop queue browser delivery.
     *
     */
    void stop() throws JMSException {
        // Pauses delivery on the child connection only, with the same exception mapping as start.
        try {
            m_zconnection.stopDelivery();
        } catch (EUnusableConnection euc) {
            throw JMSExceptionUtil.createJMSException(euc);
        } catch (ENetworkFailure enf) {
            throw  JMSExceptionUtil.createJMSException(enf);
        } catch (ESecurityPolicyViolation espv) {
            throw  JMSExceptionUtil.createJMSSecurityException(espv);
        } catch (EGeneralException ege) {
            throw JMSExceptionUtil.createJMSException(ege);
        }
    }

    /**
     * Clean up state upon reconnect to Sonic In this case
     * the client should call close.
     */
    private void cleanseOnReconnect() {
    	 // Both flags are set so later close calls return at once and enumerations throw; no
    	 // broker requests are sent, and the child connection is only unregistered.
    	 m_closing = true;
    	 m_closedByReconnect = true;
    	 m_jconnection.removeZConnection(m_zconnection);
    	
    	 synchronized (m_rxQueue) {
             m_rxQueue.removeAllMessages();
             m_rxQueue.notifyAll();
         }
    	 
    	 m_jsession.removeBrowser(this);
    }

    public javax.jms.Queue getQueue() throws JMSException {
        return m_jqueue;
    }

    /**
     * Get this queue browser's message selector expression.
     */
    public String getMessageSelector() throws JMSException {
        return m_selectorString;
    }

    /**
     * Get an enumeration for browsing the current queue messages in the
     * order they would be received.

     */
    public Enumeration getEnumeration() throws JMSException {

        // A browser lost to reconnect raises IllegalStateException, not the closed-object
        // exception used when the browser or session is closing.
        if (isClosedByReconnect()) {
      	   throw new javax.jms.IllegalStateException(prAccessor.getString("BROWSER_CLOSED_DURING_RECONNECT"), (new Integer(-5000)).toString());
         }
         if (isClosing() || m_jsession.isClosing()) {
            throw m_jsession.getJMSObjectClosedException();
         }
       
        // Each new enumeration resets the shared end-of-browse flag; all enumerations share
        // m_rxQueue and the credit counter, so two in use at once draw from one stream.
        m_endOfBrowse = false;
        
        return new QueueEnumeration();
    }
    
    /**
     * Set the number of messages to prefetch for the <code>QueueBrowser</code>
     *
    */
    public void setPrefetchCount(int count) throws JMSException {
    	if (isClosedByReconnect()) {
      	   throw new javax.jms.IllegalStateException(prAccessor.getString("BROWSER_CLOSED_DURING_RECONNECT"), (new Integer(-5000)).toString());
         }
         if (isClosing() || m_jsession.isClosing()) {
            throw m_jsession.getJMSObjectClosedException();
         }
         
         // Count must be at least 1 and not below the threshold; for example, threshold 2 rejects
         // count 1. The get request is rebuilt under the lock so the next makeGetRequest asks for
         // the new count.
         if((count < 1) || (count < m_prefetchThreshold)) {
        	throw new JMSException(prAccessor.getString("INVALID_PREFETCH_COUNT"));
         }
    	synchronized(m_rxQueue) {
    	  m_prefetchCount = count;
    	  prepareGetRequest();
    	}
    }
    
    /**
     * Get the number of messages to prefetch for the <code>QueueBrowser</code>
     *
     * @return the number of messages to prefetch for the <code>QueueBrowser</code>
     * 
    */
    public int getPrefetchCount() {
    	return m_prefetchCount;
    }
    
    /**
     * Set the prefetch lower threshold for the <code>QueueBrowser</code>
     *
    */
    public void setPrefetchThreshold(int threshold) throws JMSException {
    	if (isClosedByReconnect()) {
      	   throw new javax.jms.IllegalStateException(prAccessor.getString("BROWSER_CLOSED_DURING_RECONNECT"), (new Integer(-5000)).toString());
         }
         if (isClosing() || m_jsession.isClosing()) {
            throw m_jsession.getJMSObjectClosedException();
         }
    
       // Only a threshold above the current count is rejected; with count 5, threshold 5 passes
       // and 6 fails.
       if(threshold > m_prefetchCount) {
    	 throw new JMSException(prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
       }
       synchronized(m_rxQueue) {
         m_prefetchThreshold = threshold;
       }
    }
    
    /**
     * Get the prefetch lower threshold for the <code>QueueBrowser</code>
     *
     * @return the prefetch lower threshold of the <code>QueueBrowser</code>
     * 
    */
    public int getPrefetchThreshold() {
    	return m_prefetchThreshold;
    }
    
    void release(Message msg){
    	// Gives the envelope carried by the browsed message back through handlerDone.
    	msg.getEnvelope().handlerDone(m_zmessageHandler.isGuaranteed(), false);
    }
    
    
    /**
     * Runs on delivery: converts the envelope, queues the message and returns one unit of credit.
     * A message that fails conversion still lowers m_outstandingRequested and wakes waiters, so
     * credit is not lost, and the finally block releases the envelope on both paths.
     */
    private class IHandler implements IMessageHandler {
        public void handleMessage(progress.message.zclient.Session session, Envelope env) {
            javax.jms.Message msg = null; 
           try {
                msg = extract(env);
                synchronized(m_rxQueue) {
                	m_rxQueue.enqueue(msg);
                	m_jsession.incrementReceivedMessageCount();
                	m_outstandingRequested--;
                	m_rxQueue.notifyAll();
                }
            } catch (JMSException e) {
            	synchronized(m_rxQueue) {
            		m_outstandingRequested--;
            		m_rxQueue.notifyAll();
            	}
            	return;
            } finally {
            	if (msg != null) release((Message)msg);
            	else env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
            }
        } 
    }
    
    /**
     * Marks the browse finished and wakes one waiter; the end notice is counted against
     * outstanding credit like a message.
     */
    private class EOBHandler implements IMessageHandler {
        public void handleMessage(progress.message.zclient.Session session, Envelope env) {
                m_endOfBrowse = true;
                m_outstandingRequested--;
                m_rxQueue.receiveEndOfBrowse();
                env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
        } 
    }

    /**
     * Browsed messages get read-only properties and a read-only body.
     */
    private Message extract(Envelope env) throws JMSException {
    	Message message = progress.message.jimpl.Message.createMessage(env);
    	message.setPropertiesReadOnly(true);
    	message.setBodyReadOnly(true);
        return message;
    }
    
    private void makeOpenRequest(String selector) throws  JMSException, EGeneralException {

        IJobResolver jobResolver;
        
        // The admin subject comes from the child connection's uid and application id; the request
        // carries the queue name, then the selector.
        String openSubject = SessionConfig.getAdminPrefix(m_uid, m_appid) + ".openBrowser";

        progress.message.zclient.Message openReq = new progress.message.zclient.Message(openSubject);

         try {
        	 openReq.writeUTF(DestUtil.getDestinationName(m_jqueue));
             openReq.writeUTF((selector == null) ? "" : selector);
    
             Envelope openEnvelope = new Envelope(openReq);

             jobResolver = m_zmessageHandler.getSession().getConnection();
             
             // The reply starts with a success flag. On failure it carries an error text and a
             // code: 1 maps to InvalidSelectorException with the queue and selector appended, 3005
             // to InvalidDestinationException, and any other code to a plain JMSException.
             progress.message.zclient.Message reply = m_zmessageHandler.getSession().request(openEnvelope, -1, jobResolver);
           
             if(!(reply.readBoolean())) {
                String errmsg = reply.readUTF();
                int    errcode = reply.readInt();
                if (errcode == 1) {
                   throw new InvalidSelectorException(errmsg + " (Queue: " + DestUtil.getDestinationName(m_jqueue)
                                                      + ", Selector: " +  ((m_selectorString == null) ? "null" : "\"" + m_selectorString + "\"") + ")");
                } else if (errcode == 3005) {
                    throw new InvalidDestinationException(errmsg);
                } else {
                    throw JMSExceptionUtil.createJMSException(errmsg, null);
                }
             }
         } catch (IOException e) { throw JMSExceptionUtil.createJMSException(e); }
            
   
    }


    private void makeCloseRequest() throws JMSException, EGeneralException {

        IJobResolver jobResolver;

        String closeSubject = SessionConfig.getAdminPrefix(m_uid, m_appid) + ".closeBrowser";

        progress.message.zclient.Message closeReq = new progress.message.zclient.Message(closeSubject);
         try {
        	 closeReq.writeUTF(DestUtil.getDestinationName(m_jqueue));
         } catch (IOException e) { throw JMSExceptionUtil.createJMSException(e); }

         Envelope closeEnvelope = new Envelope(closeReq);

         jobResolver = m_zmessageHandler.getSession().getConnection();
         // Sent with requestEnvelope, and no reply is read, unlike the open request.
         m_zmessageHandler.getSession().requestEnvelope(closeEnvelope, -1, jobResolver);
    }

    /**
     * Tops up credit. With threshold 2 and count 5, 1 queued plus 1 outstanding is 2, so a request
     * goes out and outstanding becomes 6; with 3 queued and 0 outstanding nothing is sent. The
     * count is raised under the lock, and the publish happens after the lock is released.
     */
    void makeGetRequest()  throws EGeneralException { 
    	boolean requiresAGet = false;
    	
    	synchronized (m_rxQueue) {
    	  // if we haven't run out of credit yet
          if (m_rxQueue.size() + m_outstandingRequested <= m_prefetchThreshold) {
            // send a request for more messages
        	requiresAGet = true;
        	// account for outstanding messages in the m_outstandingRequested counter
        	m_outstandingRequested+=m_prefetchCount;	 
          }
    	}
        if(requiresAGet)
          // publish the pre-built get request (it carries the prefetch count)
          m_zmessageHandler.getSession().publish(m_getEnvelope, 0, false);
    }

    /**
     * User subjects go to m_ihandler, which releases the envelope itself. System subjects are
     * released here, and the reconnecting notice first tears the browser down.
     */
    private class DefaultHandler extends MessageHandler {
    	
    	DefaultHandler() {
    		super(null,true,true);
    	}
    	
	    public void handleMessage(progress.message.zclient.Session s, Envelope env) {
	    	String subject = env.getMessage().getSubject().getSubjectString();
	        if (!(SessionConfig.isSystemSubject(subject))) {
	        	m_ihandler.handleMessage(s,env);
	        } else {
	        	if(subject.equals("$SYS.client.brokerConnectionReconnecting")) {
	        		cleanseOnReconnect();
	        	}
	        	env.handlerDone(m_zmessageHandler.isGuaranteed(), false);
	        }
	    	
	    }
    }
    
    /**
     * Reads from the shared buffer; nextElement is synchronized on each enumeration object, while
     * hasMoreElements is not.
     */
    class QueueEnumeration implements Enumeration {
      
      public synchronized Object nextElement() {

      	if (isClosedByReconnect()) {
      		m_endOfBrowse = true;
      		throw new NoSuchElementException(prAccessor.getString("BROWSER_CLOSED_DURING_RECONNECT"));
      	}
      	Object msg = null;
      	
      	try {
      	    // Credit is topped up before waiting; a failure is printed and ignored, so the wait
      	    // below may time out.
      	    makeGetRequest();
      	} catch (EGeneralException ege) {ege.printStackTrace();/*nothing to do*/};
      	
      	// Waits once, for up to 10000 ms; if nothing arrives, the null from nextMessage is what
      	// gets returned.
      	msg = m_rxQueue.nextMessage(10000);

      	if(isClosedByReconnect()) {
      		m_endOfBrowse = true;
      		throw new NoSuchElementException(prAccessor.getString("BROWSER_CLOSED_DURING_RECONNECT"));
      	}
        // After close, any message taken is dropped and null is returned.
        if (isClosing()) {
           return null;
        }
       
        return msg;
      }
        
      public boolean hasMoreElements() {
        // A queued message answers at once; otherwise, a reached end of browse ends the
        // enumeration.
        if(!m_rxQueue.isEmpty()) return true;
        
        // wait for more messages
        if (m_endOfBrowse) return false;

        // After reconnect it answers true, so the following nextElement throws
        // NoSuchElementException.
        if (isClosedByReconnect()) return true;
    	
        try {
        	makeGetRequest();
        } catch (EGeneralException ege) {ege.printStackTrace();/*nothing to do*/};
        
        // Waits up to 5000 ms. A timeout without the end-of-browse notice still answers true, so
        // the caller keeps asking and nextElement waits again.
        if (m_rxQueue.anyMessage(5000)) {
        	return true;
        } else if (m_endOfBrowse) {
        	return false;
        } else {
        	return true;
        }
      }
    }
    
    boolean isClosing() { return m_closing; }
    boolean isClosedByReconnect() { return m_closedByReconnect; }
    
    /**
     * Delivery subject for a queue; for example, queue orders gives "$Q.orders".
     */
    String deliverySubject(String queueName) { return "$Q."+queueName; }
    /**
     * Same subjects that makeOpenRequest and makeCloseRequest build inline.
     */
    String openSubject() { return SessionConfig.getAdminPrefix(m_uid, m_appid) + ".openBrowser"; }
    String closeSubject() { return SessionConfig.getAdminPrefix(m_uid, m_appid)  + ".closeBrowser"; }
    /**
     * Subject on which EOBHandler listens for the end-of-browse notice.
     */
    String endOfBrowseSubject() { return QueueUtil.getQueueClientPrefix(m_uid, m_appid) + ".endOfBrowse";  }

    /**
     * Builds the reusable get request: the delivery subject, a short 3, then the prefetch count as
     * an int, in an envelope given setPtp 13. If the queue name cannot be read, the error is
     * printed and the subject stays null.
     */
    void prepareGetRequest() {
    	String getSubject = null;
	  try {
		  getSubject = deliverySubject(DestUtil.getDestinationName(m_jqueue));
	  } catch (JMSException e) {e.printStackTrace();}
	  
	  m_getMessage = new progress.message.zclient.Message(getSubject);
	  
	  m_getMessage.writeShort(3);
	  // ask for up to the prefetch count
	  m_getMessage.writeInt(m_prefetchCount);
	 
	  m_getEnvelope = new Envelope(m_getMessage);
	 
	  m_getEnvelope.setPtp((byte)13);
	 
    }

    /**
     * Its synchronized methods share one monitor with the synchronized(m_rxQueue) blocks outside,
     * so notify here and notifyAll there wake the same waiters. An interrupt while waiting becomes
     * an InternalError.
     */
    class BrowseMessagesQueue extends progress.message.util.Queue {
 
        public synchronized void receiveMessage(Message msg) {
            this.enqueue(msg);
            this.notify();
        }
        
        /**
         * Wakes a single waiter so a blocked hasMoreElements can see the end-of-browse flag.
         */
        public synchronized void receiveEndOfBrowse() {
        	this.notify();
        }

        /**
         * Untimed wait, repeated until a message arrives or the browser is closing or closed by
         * reconnect, in which case it returns null.
         */
        public synchronized Message nextMessage() {
            while(this.isEmpty()) {
                try {
                    this.wait();
                } catch (java.lang.InterruptedException e) {
                    throw new InternalError();
                }
                if (isClosedByReconnect()) { 
                    return null; 
                }
                if (isClosing()) {
                   return null;
                }

            }
            return (Message)this.dequeue();
        }

        /**
         * Waits at most once; a wakeup with nothing queued, such as the end-of-browse notice,
         * returns null before the timeout ends.
         */
        public synchronized Message nextMessage(long timeout) {
            if (this.isEmpty()) {
               try {
                 this.wait(timeout);
               } catch (java.lang.InterruptedException e) {
                   throw new InternalError();
               }
            }            
            if (this.isEmpty()) {
               return null; 
            }
            return(Message)this.dequeue();
        }
        
        /**
         * Same single wait as nextMessage(long), but the message stays queued.
         */
        public synchronized boolean anyMessage(long timeout) {
            if (this.isEmpty()) {
               try {
                 this.wait(timeout);
               } catch (java.lang.InterruptedException e) {
                   throw new InternalError();
               }
            }           
            if (this.isEmpty()) {
               return false; 
            }
            return true;
        }

        public synchronized Message nextMessageIfAny () {
            if (this.isEmpty()) {
                return null;
            }
            return(Message)this.dequeue();
        }
        
        /**
         * Dequeues exactly the size read at entry; holding the monitor keeps handlers from adding
         * messages meanwhile.
         */
        public synchronized void removeAllMessages() {
            int length = this.size();
            for (int i = 0; i < length; i++) {
        	   this.dequeue();
            }
        }
    }

}
