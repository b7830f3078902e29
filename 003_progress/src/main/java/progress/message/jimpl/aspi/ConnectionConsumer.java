/*
 * Delivers messages from one destination to a pool of server sessions, in the JMS
 * application-server style of consumption. Each constructor checks its arguments, reuses or
 * creates the connection's shared default session, and creates on it an internal consumer whose
 * handler is the inner IHandler. The destination constructor builds a regular consumer, and the
 * durable constructor builds a DurableSubscriber. For each arriving envelope, IHandler builds a
 * read-only message, checks undeliverability, closing state and the selector, then takes a
 * ServerSession from the pool, hands it the message and a cloned consumer, and starts it. Queue
 * consumers then request more messages through doGetRequestIfNecessary.
 */
package progress.message.jimpl.aspi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.XAConnection;

import progress.message.client.EGeneralException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.DurableSubscriber;
import progress.message.jimpl.IConnectionConsumer;
import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.MessageConsumer;
import progress.message.jimpl.QueueReceiver;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

final class ConnectionConsumer implements javax.jms.ConnectionConsumer,
                                          IConnectionConsumer {

    /**
     * Copied from the internal consumer after it is built; null means every message is accepted
     * without a match test.
     */
    IMessageSelector m_selector  = null;
    ServerSessionPool m_sessionPool = null;
    MessageConsumer m_msgConsumer = null;
    Connection m_jconnection = null;

    // Type of ConnectionConsumer
    final static int TOPIC_NONDURABLE = 1;
    final static int TOPIC_DURABLE = 2;
    final static int QUEUE = 3;

    private final static String DEFAULT_JSESSION_NAME = "DefaultSession(CC)";
    
    // Type of this ConnectionConsumer
    int m_type = 0;
    /**
     * Session of the internal consumer's message handler; used to acknowledge messages that fail
     * the selector before they are released.
     */
    private Session m_ackSession;

    /**
     * Holds the server session most recently taken from the pool; it is overwritten for every
     * matching message.
     */
    private ServerSession m_serverSession = null;
    private IMessageHandler m_ihdr;
    /**
     * Shared by every ConnectionConsumer on the same connection, because it is stored back on the
     * connection once created.
     */
    private javax.jms.Session m_defaultJSession = null;



    /**
     * Fails with INVALID_MAXMESSAGES when maxMessages is below 1, so 0 or a negative count is
     * rejected. Fails with INVALID_SSPOOL when the pool is null. Any destination that is not a
     * Queue, including a Topic, is typed TOPIC_NONDURABLE.
     */
    ConnectionConsumer(Connection jc,
		       Destination dest, 
                       String  messageSelector, 
		       ServerSessionPool sp, 
		       int maxMessages) throws JMSException 
    {
	if (maxMessages < 1) {
	    throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_MAXMESSAGES"), null);
	}
	
	if (sp == null) {
	    throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_SSPOOL"), null);
	}
	m_sessionPool = sp;

        // The default session is created only once per connection, as non-transacted with
        // AUTO_ACKNOWLEDGE; later consumers find it through getDefaultJSession.
        m_defaultJSession = jc.getDefaultJSession();
        if(m_defaultJSession == null) {
            m_defaultJSession = jc.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE, DEFAULT_JSESSION_NAME);
            jc.setDefaultJSession(m_defaultJSession);
        }
        // On an XA connection the shared session is flagged as coming from an XA session, even
        // though it was created non-transacted.
        if(jc instanceof XAConnection) {
            ((progress.message.jimpl.Session)m_defaultJSession).setFromXASession(true);
        }

	// Create a message consumer on the specified connection
	m_msgConsumer =((progress.message.jimpl.Session) m_defaultJSession).createConsumer(dest, messageSelector, (m_ihdr=new IHandler()));
	m_jconnection = jc;
        // Must come after the consumer is created, because both the acknowledgement session and
        // the selector are read from it.
        m_ackSession = m_msgConsumer.getZmessageHandler().getSession();
	m_selector    = m_msgConsumer.getSelector();


        if(dest instanceof Queue) {
            m_type = QUEUE;
        }
        else {
            m_type = TOPIC_NONDURABLE;
        }

    } // ConnectionConsumer()



    /**
     * Same checks and default-session setup as the other constructor, but the internal consumer is
     * a DurableSubscriber for the named subscription, so the type is always TOPIC_DURABLE.
     */
    ConnectionConsumer(Connection jc,
                       Topic topic,
                       String  subscriptionName,
                       String  messageSelector, 
		       ServerSessionPool sp, 
		       int maxMessages) throws JMSException 
    {
	if (maxMessages < 1) {
	    throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_MAXMESSAGES"), null);
	}
	
	if (sp == null) {
	    throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_SSPOOL"), null);
	}
	m_sessionPool = sp;
        


        m_defaultJSession = jc.getDefaultJSession();
        if(m_defaultJSession == null) {
            m_defaultJSession = jc.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE, DEFAULT_JSESSION_NAME);
            jc.setDefaultJSession(m_defaultJSession);
        }
        if(jc instanceof XAConnection) {
            ((progress.message.jimpl.Session)m_defaultJSession).setFromXASession(true);
        }


	// Create a message consumer on the specified connection
	m_msgConsumer = new DurableSubscriber(jc, ((progress.message.jimpl.Session)m_defaultJSession), subscriptionName, topic, messageSelector, false, (m_ihdr=new IHandler()));
	m_jconnection = jc;
        m_ackSession = m_msgConsumer.getZmessageHandler().getSession();

	m_selector    = m_msgConsumer.getSelector();

        m_type = TOPIC_DURABLE;

    } // ConnectionConsumer()



    public ServerSessionPool getServerSessionPool() throws JMSException 
    {
        return m_sessionPool;
    }


    /**
     * Closing the internal consumer is all that is needed; isClosing and redeliver both read that
     * consumer's closing state.
     */
    public void close() throws JMSException {
        m_msgConsumer.close();
    }



    
    /**
     * Runs for each envelope the internal consumer receives, and also for envelopes put back by
     * redeliver.
     */
    private class IHandler implements IMessageHandler
    {
	public void handleMessage(Session zsess, Envelope env)
        {
            // Set on each error path so that the finally block releases the envelope exactly once;
            // paths that release it themselves return without setting it.
            boolean needReleaseMsg = false;
            try {
                // The message is tagged first with the default session and the internal consumer,
                // so checkUndeliverable sees a fully attached message.
                Message msg = extract(env);
                msg.setConnectionConsumer(ConnectionConsumer.this, (progress.message.jimpl.Session)ConnectionConsumer.this.m_defaultJSession, ConnectionConsumer.this.m_msgConsumer);
                // A null result means the message was dropped as undeliverable; a queue consumer
                // still asks for a replacement before returning.
                msg = m_msgConsumer.checkUndeliverable(msg);

                //the message was nulled as undeliverable.
                //Throw it away and do nothing else.
                if(msg == null) {
                    doGetRequestIfNecessary();
                    return;
                }


                // If the consumer or the connection is shutting down, the envelope is released
                // rather than delivered.
                if(isClosing() || m_jconnection.isClosing()) {
                    m_msgConsumer.release(env);
                    return;
                }

                if ((m_selector == null) || (m_selector.match(msg))) {

                    // The pool may return null or a server session without a session; both cases
                    // throw NO_SESSION and release the envelope.
                    m_serverSession = getServerSessionPool().getServerSession();

                    progress.message.jimpl.Session jsession = null;
                    if(m_serverSession != null) {
                        jsession = (progress.message.jimpl.Session)m_serverSession.getSession();
                    }
                    if(jsession == null || m_serverSession == null) {
                        needReleaseMsg = true;
                        throw JMSExceptionUtil.createJMSException(prAccessor.getString("NO_SESSION"), null);
                    }

                    // A closing pooled session is refused the same way as a missing one.
                    if(jsession.isClosing()) {
                        needReleaseMsg = true;
                        throw new JMSException(prAccessor.getString("NO_SESSION"));
                    }    //we have a session from a sessionpool now.

                    // Verify the two Connections are the same
                    if (jsession.getJconnection() != m_jconnection) {
                        needReleaseMsg = true;
                        throw JMSExceptionUtil.createJMSException(prAccessor.getString("NOT_SAME_CONNECTION"), null);
                    }


                    //ok now we have a serversession that has a session.  We need a consumer that we can use on this session.
                    MessageConsumer sessionMessageConsumer = (MessageConsumer)m_msgConsumer.clone();

                    // Retagging the message with the pooled session and the clone makes later
                    // acknowledgement go through that session instead of the default one.
                    msg.setConnectionConsumer(ConnectionConsumer.this, jsession, sessionMessageConsumer);

                    // The message is loaded into the session before the session is started, so it
                    // is ready when delivery begins.
                    jsession.loadMsgFromCC(msg);

                    sessionMessageConsumer.bindSession(jsession);
                    jsession.setServerSession(m_serverSession);

                    // Delivery runs either on the session's internal thread or through
                    // ServerSession.start, never both.
                    if(jsession.getUseInternalThreadForCCDelivery()) {
                        jsession.startDeliveryThread();
                    }
                    else {
                        m_serverSession.start();
                    }

                    // Only reached after a successful hand-off; for queue consumers this asks for
                    // the next message.
                    doGetRequestIfNecessary();

                } // if ((m_selector == null) || (m_selector.match(msg)))
                else {

                    // msg did not match the selector, so discard it
                    try {
                        // A message rejected by the selector is acknowledged and released on the
                        // internal consumer, so it is not redelivered to this consumer.
                        m_msgConsumer.acknowledge(env, m_ackSession);
                        m_msgConsumer.release(env);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } // try
            catch (javax.jms.JMSException je) {
                // Stack traces are printed only while the consumer is open; errors raised during
                // shutdown are silent, but the envelope is still released.
                needReleaseMsg = true;
                if(!isClosing()) {
                    je.printStackTrace();
                }
            }
            catch (EGeneralException ee) {
                needReleaseMsg = true;
                if(!isClosing()) {
                    ee.printStackTrace();
                }
            }
            catch (Exception e) {
                needReleaseMsg = true;
                if(!isClosing()) {
                    e.printStackTrace();
                }
            }
            finally {
                if(needReleaseMsg) {
                    m_msgConsumer.release(env);
                }
            }
	}
    }


    /**
     * Both properties and body are made read-only, so the receiving session cannot change the
     * delivered message.
     */
    private Message extract(Envelope env) throws JMSException 
    {
	Message message = Message.createMessage(env);
	message.setPropertiesReadOnly(true);
	message.setBodyReadOnly(true);
	return message;
    }


    /**
     * Puts the envelope back on the internal handler's queue with IHandler as the handler, so it
     * goes through handleMessage again; nothing is queued once the consumer is closing.
     */
    public void redeliver(Envelope env) {
        if(!m_msgConsumer.isClosing()) {
            m_msgConsumer.getZmessageHandler().getMessageQueue().addElement(env, m_ihdr);
        }
    }


    public boolean isClosing() {
        return m_msgConsumer.isClosing();
    }

    
    public MessageConsumer getMessageConsumer() {
        return m_msgConsumer;
    }

    /**
     * Applies only to QUEUE consumers, whose internal consumer is then a QueueReceiver. For
     * example, with 3 envelopes still queued locally, it decrements the outstanding-request count
     * and calls makeGetRequest(3).
     */
    private void doGetRequestIfNecessary() throws Exception {
        if(m_type == QUEUE) {
            //we only do these for queues.
            ((QueueReceiver)m_msgConsumer).decrementOutstandingRequested();
            int msgQsize = m_msgConsumer.getZmessageHandler().getQueueSize();
            ((QueueReceiver)m_msgConsumer).makeGetRequest(msgQsize);
        }

    }




}
