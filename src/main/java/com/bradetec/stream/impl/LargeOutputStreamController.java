/*
 * Opens a JMS connection setup for publishing streams. One session owns a producer on the stream
 * topic, and a second session consumes the notification topic. The controller creates at most one
 * LargeOutputStream at a time, passes it the send session and the notification destination, and
 * sends each of its messages through sendMessage. Notification messages are forwarded to a
 * registered listener. Connection exceptions are recorded on the active stream and passed to a
 * registered error listener. Closing the controller closes the active stream and both sessions.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicOutputStreamController;
import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.SonicStreamExceptionListener;
import com.bradetec.stream.SonicStreamListener;
import com.bradetec.stream.StreamStatus;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Controller that creates output streams and sends their messages.
 */
public class LargeOutputStreamController
    implements  SonicOutputStreamController,
                ExceptionListener,
                MessageListener {

    /**
     * Pause after each send, read from the "sleeponsend" system property in seconds and turned
     * into milliseconds; for example "2" gives 2000, and the default "0" gives no pause. A
     * non-numeric value makes new Integer throw during class initialisation.
     */
    private static final int SLEEP_TIME =
        new Integer(System.getProperty("sleeponsend","0")).intValue()*1000;

    private boolean                         DEBUG2, DEBUG1;
    private String                          m_debugName;
    private Connection                      m_con;
    private Session                         m_sendSession;
    private Session                         m_receiveSession;
    private MessageProducer                 m_producer;
    private MessageConsumer                 m_consumer;
    private int                             m_segmentSize;
    private String                          m_streamTopic;
    private Destination                     m_streamDest;
    private String                          m_notifyTopic;
    private Destination                     m_notifyDest;
    private int                             m_deliveryMode;
    /**
     * The only stream that may be open; createStream refuses a new one while this is set.
     */
    private LargeOutputStream               m_currentStream;
    private SonicStreamExceptionListener    m_errorListener;
    private SonicStreamListener             m_notificationListener;
    private boolean                         m_closed;
/**
 * Create the controller with destinations taken from the environment.
 */
public LargeOutputStreamController(Hashtable env, Connection con)
    throws SonicStreamException
{
    // Null destinations make the constructor take topic names from env instead.
    this(env, con, null, null);
}
/**
 * Create LargeOutputStreamController, used during publishing
 * @param env java.util.Hashtable
 */
public LargeOutputStreamController(Hashtable env, Connection con,
                                    Destination streamDest, Destination notifyDest)
    throws SonicStreamException
{
    try {
        m_debugName = "LargeOutputStreamController";
        m_streamDest = streamDest;
        // A destination passed in must be a Topic, because its name is read through the cast.
        if (m_streamDest != null)
            m_streamTopic = ((Topic)m_streamDest).getTopicName();
        else
            m_streamTopic = (String)env.get("StreamTopicProperty");
        m_notifyDest = notifyDest;
        if (m_notifyDest != null)
            m_notifyTopic = ((Topic)m_notifyDest).getTopicName();
        else
            m_notifyTopic = (String)env.get("StreamNotifictionTopicProperty");

        // Segment size and delivery mode must be in env as Integer values; a missing entry fails
        // with a NullPointerException on intValue.
        m_segmentSize = ((Integer)env.get("SegmentSizeProperty")).intValue();
        m_deliveryMode = ((Integer)env.get("DeliveryModeProperty")).intValue();
        Integer debugFlags = (Integer)env.get("DebugFlagsProperty");
        if (debugFlags != null)
            setDebug(debugFlags.intValue());
        // Registered before the sessions are created, so connection failures reach onException and
        // then the current stream.
        con.setExceptionListener(this);
        String appName = (String)env.get("ApplicationNameProperty");
        // The connection must be the vendor connection class cast here; its createSession takes a
        // name built from the application name.
        m_sendSession = ((progress.message.jclient.Connection)con).
                createSession(false, Session.DUPS_OK_ACKNOWLEDGE,
                    appName+"-OutSend(Stream)");
        if (m_streamDest == null)
            m_streamDest = m_sendSession.createTopic(m_streamTopic);
        m_producer = m_sendSession.createProducer(m_streamDest);
        m_producer.setDeliveryMode(m_deliveryMode);

        // set up receiving
        m_receiveSession = ((progress.message.jclient.Connection)con).
                createSession(false, Session.DUPS_OK_ACKNOWLEDGE,
                    appName+"-OutReceive(Stream)");
        if (m_notifyDest == null) {
            // With no notification destination or topic name, a temporary topic is used; streams
            // send it as reply-to, so receivers can still answer.
            if (m_notifyTopic == null)
                m_notifyDest = m_receiveSession.createTemporaryTopic();
            else
                m_notifyDest = m_receiveSession.createTopic(m_notifyTopic);
        }
        m_consumer = m_receiveSession.createConsumer(m_notifyDest);
        // The listener is set before con.start() so no notification is delivered before it is in
        // place.
        m_consumer.setMessageListener(this);
        con.start();
        if (DEBUG1) {
            debug("created; m_streamDest= "    + m_streamDest);
            debug("created; m_streamTopic= "   + m_streamTopic);
            debug("created; m_notifyDest= "    + m_notifyDest);
            debug("created; m_notifyTopic= "   + m_notifyTopic);
            debug("created; m_segmentSize= "   + m_segmentSize);
            debug("created; m_deliveryMode= "  + m_deliveryMode);
        }
    }
    catch (JMSException ex) {
        SonicStreamException sse = Util.createStreamException(
                                                ex,
                                                "Controller Initialization failed ");
        throw sse;
    }
}
public void registerExceptionListener(SonicStreamExceptionListener list) {
    m_errorListener = list;
}
public void registerNotificationListener(SonicStreamListener list) {
    m_notificationListener = list;
}
/**
 * Create LargeOutputStream.
 * @param id java.lang.String
 */
public SonicStream createStream(String id)
                    throws SonicStreamException {

    // Fails if the controller is closed or another stream is still open; the new stream becomes
    // the current one.
    checkClosed();
    checkStreamActive();
    LargeOutputStream ss = new LargeOutputStream(id, m_segmentSize, this);
    // Flags are set after construction, so the stream's constructor runs with its debug flags off.
    ss.setDebug(DEBUG1, DEBUG2);
    m_currentStream = ss;
    return ss;
}
/**
 * Release a stream.
 * @param ss SonicStream
 */
public void releaseStream(SonicStream ss) throws SonicStreamException {
    // A stream that is not the current one is ignored and not closed.
    if (m_currentStream == ss) {
        m_currentStream.close();
        if (DEBUG1) debug("Closed " + ss.getStreamId());
        m_currentStream = null;
    }
}
/**
 * Close the stream controller and all streams associated with it.
 */
public void close() throws SonicStreamException {
    if (m_closed)
        return;
    // If the stream's close throws, the exception propagates before the sessions are closed and
    // m_closed stays false.
    if (m_currentStream != null) {
        m_currentStream.close();
        if (DEBUG1) debug("Closed " + m_currentStream.getStreamId());
        m_currentStream = null;
    }

    // Errors while closing the sessions are ignored; under JMS, closing a session also closes its
    // producer or consumer.
    try {m_sendSession.close();} catch (JMSException ex) {}
    try {m_receiveSession.close();} catch (JMSException ex) {}
    m_closed = true;
}
/**
 * Get status info for current stream (if any).
 * @return StreamStatus
 */
public StreamStatus getCurrentStreamStatus()
{
    // The field is read once into a local, so a concurrent release between the null check and the
    // call cannot cause a NullPointerException.
    SonicStream m_ss = m_currentStream;
    if (m_ss== null)
        return null;
    else
        return m_ss.getStreamStatus();
}
/**
 * Receive asynchronous notification message.
 * @param msg Message
 */
public void onMessage(Message msg) {
    String      strid = null;
    // If the property cannot be read, the listener gets a null stream id along with the message.
    try {strid = msg.getStringProperty("SonicStream_streamId");}
    catch (JMSException jex) {}
    if (m_notificationListener != null)
        m_notificationListener.onStreamNotification(strid, msg);
}
/**
 * Receive asynchronous exception.
 * @param ex JMSException
 */
public void onException(JMSException ex) {
    if (DEBUG1) debug("onException " + ex.toString());
    SonicStreamException sse = Util.createStreamException(ex);
    // Saving the error on the stream makes its next write, flush or close throw.
    if (m_currentStream != null)
        m_currentStream.saveError(sse);
    // The error listener is called even with no active stream, in which case the stream argument
    // is null.
    notifyErrorListener(m_currentStream, sse);
}
/**
 * Return message producer, for use by LargeOutputStream.
 * @return javax.jms.MessageProducer
 */
MessageProducer getProducer()
{
	return m_producer;
}
/**
 * Return send session, for use by LargeOutputStream.
 * @return javax.jms.Session
 */
Session getSendSession()
{
	return m_sendSession;
}
/**
 * Get notification destination of this controller.
 *
 * @return javax.jms.Destination
 */
public Destination getNotificationDestination() {
    return m_notifyDest;
}
/**
 * Get stream destination of this controller.
 *
 * @return javax.jms.Destination
 */
public Destination getStreamDestination() {
    return m_streamDest;
}
/**
 * Send JMS message.
 * @param msg javax.jms.Message
 */
void sendMessage(Message msg) throws JMSException {
    // Each send is followed by the SLEEP_TIME pause, which slows a whole stream by that delay per
    // message.
    m_producer.send(msg);
    Util.sleep(SLEEP_TIME);
    if (DEBUG2)
        Util.debug( msg.getStringProperty("SonicStream_streamId"),
                    "Send message. Message index: "+
                    msg.getLongProperty("SonicStreamX_seq"));
}
/**
 * Set DEBUG flags.
 */
private void setDebug(int flags) {
    DEBUG1 = false;
    DEBUG2 = false;
    // Bit 1 turns on DEBUG1 only, and bit 2 turns on both. For example, flags 2 and flags 3 both
    // set DEBUG1 and DEBUG2.
    if ((flags&1) > 0)
        DEBUG1 = true;
    if ((flags&2) > 0)
        { DEBUG2 = true; DEBUG1 = true; }
}
/**
 * Write debug message.
 */
private void debug(String str) {Util.debug(m_debugName, str);}
/**
 * Validate operations for closed controller.
 */
private void checkClosed() throws SonicStreamException {
    if (m_closed)
        throw new SonicStreamException(
                    "Controller has been closed",
                    1);
}
/**
 * Validate operations for controller.
 */
private void checkStreamActive() throws SonicStreamException {
    // Only one stream may be open at a time; it must be released before another is created.
    if (m_currentStream != null)
        throw Util.createStreamException(
                    "Stream already active " + m_currentStream.getStreamId(),
                    1);
}
/**
 * Call user listener.
 */
private void notifyErrorListener(SonicStream ss, SonicStreamException sse) {
    if (DEBUG1) debug(" NotifyListener: got exception " + sse.toString() +
                        (m_errorListener != null ? " ;calling StreamListener " : ""));
    if (m_errorListener != null)
        m_errorListener.onStreamException(ss, sse);

}
}
