package progress.message.jimpl.aspi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import progress.message.client.EGeneralException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.DurableSubscriber;
import progress.message.jimpl.IConnectionConsumer;
import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.MessageConsumer;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

final class ConnectionConsumer implements javax.jms.ConnectionConsumer,
                                          IConnectionConsumer
{
    IMessageSelector m_selector = null;
    ServerSessionPool m_sessionPool = null;
    MessageConsumer m_msgConsumer = null;
    Connection m_jconnection = null;
    static final int TOPIC_NONDURABLE = 1;
    static final int TOPIC_DURABLE = 2;
    static final int QUEUE = 3;
    private static final String DEFAULT_JSESSION_NAME = "DefaultSession(CC)";
    int m_type = 0;
    private Session m_ackSession;
    private ServerSession m_serverSession = null;
    private IMessageHandler m_ihdr;
    private javax.jms.Session m_defaultJSession = null;

    ConnectionConsumer(
            Connection connection,
            Destination dest,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages) throws JMSException {
        // Both checks run before any session is created, so a bad argument leaves the connection
        // untouched; maxMessages is used for no other purpose.
        if (maxMessages < 1) {
            throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("INVALID_MAXMESSAGES"), null);
        }

        if (sessionPool == null) {
            throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("INVALID_SSPOOL"), null);
        }

        m_sessionPool = sessionPool;
        // All connection consumers on one connection share a single default session, created
        // lazily on first use and stored back on the connection.
        m_defaultJSession = connection.getDefaultJSession();
        if (m_defaultJSession == null) {
            m_defaultJSession = connection.createSession(
                                    false,
                                    javax.jms.Session.AUTO_ACKNOWLEDGE,
                                    DEFAULT_JSESSION_NAME
                                );
            connection.setDefaultJSession(m_defaultJSession);
        }
        
        // An XA connection marks the shared default session as coming from an XA session.
        if(connection instanceof javax.jms.XAConnection)
        	((progress.message.jimpl.Session)m_defaultJSession).setFromXASession( true );

        // The handler is kept in m_ihdr so that redeliver can queue envelopes against the same
        // handler.
        m_msgConsumer = ((progress.message.jimpl.Session) m_defaultJSession).createConsumer(
                            dest, messageSelector, m_ihdr = new IHandler());
        m_jconnection = connection;

        // Acknowledgements for messages the selector rejects go through the low-level session
        // behind the consumer.
        m_ackSession = m_msgConsumer.getZmessageHandler().getSession();
        m_selector = m_msgConsumer.getSelector();

        // Any destination that is not a Queue, a Topic included, is treated as a non-durable
        // topic.
        if (dest instanceof Queue) {
            m_type = QUEUE;
        }
        else {
            m_type = TOPIC_NONDURABLE;
        }
    }

    ConnectionConsumer(
            Connection connection,
            Topic topic,
            String subscriptionName,
            String messageSelector,
            ServerSessionPool sessionPool,
            int maxMessages) throws JMSException {
        if (maxMessages < 1) {
            throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("INVALID_MAXMESSAGES"), null);
        }

        if (sessionPool == null) {
            throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("INVALID_SSPOOL"), null);
        }

        m_sessionPool = sessionPool;
        m_defaultJSession = connection.getDefaultJSession();
        if (m_defaultJSession == null) {
            m_defaultJSession = connection.createSession(
                                        false,
                                        javax.jms.Session.AUTO_ACKNOWLEDGE,
                                        DEFAULT_JSESSION_NAME
                                    );
            connection.setDefaultJSession(m_defaultJSession);
        }
        
        if(connection instanceof javax.jms.XAConnection)
        	((progress.message.jimpl.Session)m_defaultJSession).setFromXASession( true );

        // The false argument and the shared IHandler are passed unchanged; m_type is set only
        // after the subscriber is built.
        m_msgConsumer = new DurableSubscriber(
                            connection,
                            (progress.message.jimpl.Session) m_defaultJSession,
                            subscriptionName,
                            topic,
                            messageSelector,
                            false,
                            m_ihdr = new IHandler());
        m_jconnection = connection;

        m_ackSession = m_msgConsumer.getZmessageHandler().getSession();
        m_selector = m_msgConsumer.getSelector();
        m_type = TOPIC_DURABLE;
    }

/**
 This method will return the server session pool associated with this
 <CODE>ConnectionConsumer</CODE> object
 @return The server session pool associated with this
         <CODE>ConnectionConsumer</CODE> object
 @exception javax.jms.JMSException - A JMS error has occurred

 @see javax.jms.ConnectionConsumer
*/
    public ServerSessionPool getServerSessionPool() throws JMSException {
        return m_sessionPool;
    }

/**
 This method will close a <CODE>ConnectionConsumer</CODE> object.
 @exception javax.jms.JMSException - A JMS error has occurred

 @see javax.jms.ConnectionConsumer
*/
    public void close() throws JMSException {
        // Closing only the underlying consumer is enough, because isClosing and redeliver both
        // follow its state.
        m_msgConsumer.close();
    }

    /**
     * Runs for every envelope that reaches the consumer; any envelope not passed on to a server
     * session is released in the finally block.
     */
    private class IHandler implements IMessageHandler {
/**
 Hands a received message to a session obtained from the
 server session pool.  You should not invoke this directly.
 @param session - Session object.
 @param env - Envelope object.
 
 @see progress.message.zclient.Session
 @see progress.message.zclient.Envelope
*/
        public void handleMessage(Session session, Envelope env) {
            Message msg;

            boolean needReleaseMsg = false;

            try {
                msg = extract(env);
                msg.setConnectionConsumer(ConnectionConsumer.this, (progress.message.jimpl.Session)m_defaultJSession, m_msgConsumer);
                // A null result means the message was undeliverable, but the queue credit is still
                // renewed so flow does not stall.
                msg = m_msgConsumer.checkUndeliverable(msg);
                if (msg==null) {
                    doGetRequestIfNecessary();
                    return; //undeliverable
                }
                
                // While closing, the envelope is released without acknowledgement.
                if (isClosing()
                        || ConnectionConsumer.this.m_jconnection.isClosing()) {
                    m_msgConsumer.release(env);
                    return;
                }

                // A message the selector rejects is acknowledged and released, so it is consumed
                // and never redelivered.
                if (m_selector != null && !m_selector.match(msg)) {
                    try {
                        m_msgConsumer.acknowledge(env, m_ackSession);
                        m_msgConsumer.release(env);
                    }
                    catch (Exception ex) {
                        //could not acknowledge this non-matching message to 
                        //server.
                        ex.printStackTrace();
                    }
                    return;
                }

                progress.message.jimpl.Session jsession = null;
                // m_serverSession is one field shared by all deliveries, so each call overwrites
                // it.
                m_serverSession =
                    ConnectionConsumer.this
                        .getServerSessionPool()
                        .getServerSession();

                if (m_serverSession != null) {
                    jsession = (progress.message.jimpl.Session) m_serverSession.getSession();
                }

                // Each failed check sets needReleaseMsg before throwing, so finally gives the
                // envelope back.
                if (jsession == null || m_serverSession == null) {
                    needReleaseMsg = true;
                    throw JMSExceptionUtil.createJMSException(
                        prAccessor.getString("NO_SESSION"), null);
                }

                if (jsession.isClosing()) {
                    needReleaseMsg = true;

                    throw new JMSException(
                        prAccessor.getString("NO_SESSION"));
                }

                // A session from another connection cannot acknowledge this consumer's messages,
                // so it is refused.
                if (jsession.getJconnection()
                    != ConnectionConsumer.this.m_jconnection) {
                    needReleaseMsg = true;

                    throw JMSExceptionUtil.createJMSException(
                        prAccessor.getString("NOT_SAME_CONNECTION"), null);
                }

                // Each delivery gets its own clone of the consumer, bound to the pool session, so
                // the shared consumer stays bound to the default session.
                MessageConsumer sessionMessageConsumer =
                    (MessageConsumer) ConnectionConsumer.this.m_msgConsumer
                        .clone();

                msg.setConnectionConsumer(ConnectionConsumer.this, jsession, sessionMessageConsumer);

                jsession.loadMsgFromCC(msg);
                sessionMessageConsumer.bindSession(jsession);
                jsession.setServerSession(m_serverSession);
                
                // The message goes out either on the session's own delivery thread or through
                // ServerSession.start, never through both.
                if (jsession.getUseInternalThreadForCCDelivery()) {
                    jsession.startDeliveryThread();
                } else {
                    m_serverSession.start();
                }
                doGetRequestIfNecessary();
            }
            catch (javax.jms.JMSException je) {
                needReleaseMsg = true;

                // Failures are printed only while the consumer is open; during close they are
                // expected and ignored.
                if (!ConnectionConsumer.this.isClosing()) {
                    je.printStackTrace();
                }
            }
            catch (EGeneralException ee) {
                needReleaseMsg = true;

                if (!ConnectionConsumer.this.isClosing()) {
                    ee.printStackTrace();
                }
            }
            catch (Exception e) {
                needReleaseMsg = true;

                if (!ConnectionConsumer.this.isClosing()) {
                    e.printStackTrace();
                }
            }
            finally {
                if (needReleaseMsg) {
                    m_msgConsumer.release(env);
                }
            }
        }
    }

    private Message extract(Envelope env) throws JMSException {
        Message message = Message.createMessage(env);
        // Received messages are read-only in both properties and body, as for any consumed JMS
        // message.
        message.setPropertiesReadOnly(true);
        message.setBodyReadOnly(true);
        return message;
    }

    /**
     Push an Envelope back to ConnectionConsumer.  If the ConnectionConsumer
     is not closed or closing, it will deliver this Envelope to the original
     provided ServerSessionPool
     */
    public void redeliver(Envelope env) {
        // When closing, the envelope is dropped here and is not released.
        if (!m_msgConsumer.isClosing()) {
            m_msgConsumer.getZmessageHandler().getMessageQueue()
              .addElement(env, m_ihdr);
        }
    }

    public boolean isClosing() {
        return m_msgConsumer.isClosing();
    }

    public MessageConsumer getMessageConsumer() {
        return m_msgConsumer;
    }

    /**
     * Only queue consumers take part in this: one outstanding request is used up, and a new one is
     * made that takes the local queue depth into account.
     */
    private void doGetRequestIfNecessary() throws Exception {
        if (m_type == ConnectionConsumer.QUEUE) {
            ((progress.message.jimpl.QueueReceiver) m_msgConsumer)
                .decrementOutstandingRequested();

            int msgQsize =
                m_msgConsumer.getZmessageHandler().getQueueSize();

            ((progress.message.jimpl.QueueReceiver) m_msgConsumer)
                .makeGetRequest(msgQsize);
        }
    }
}
