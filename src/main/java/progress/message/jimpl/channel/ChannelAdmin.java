package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.jclient.Channel;
import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.StreamMessage;
import progress.message.jimpl.channel.util.prAccessor;

/**
 * The channel administration the JMS classes load by name (ChannelAdminFactory): it connects the
 * channel of a message being sent, rebuilds the receiving channel from a received message, and
 * finds and restores unfinished channels from their recovery logs. It also builds the control
 * messages of the channel protocol. Each message is a StreamMessage whose
 * JMS_SonicMQ_channelType property tells its kind (0 syn-ack, 1 ack-syn-ack, 2 ack, 3 fragment,
 * 4 information request, 5 information, 6 set information, 7 set information reply, 8 error,
 * 9 close, 10 cancel, 11 complete) and whose body starts with an int field the readers skip.
 */
public class ChannelAdmin extends progress.message.jimpl.ChannelAdmin
{
    /**
     * Carries the string from describe; field order must match what initChannelFromMessage reads.
     */
    static final String CHANNEL_PROPERTY = "JMS_SonicMQ_channel";
    static final String TYPE_PROPERTY = "JMS_SonicMQ_channelType";
    static final String WINDOW_ID_PROPERTY = "JMS_SonicMQ_windowID";

    /** The leading int of every control message body. */
    static final int PROTOCOL_VERSION = 1;

    /**
     * Recovery logs by channel ID, shared by every administrator in the JVM.
     */
    private static final Hashtable s_channelInfo = new Hashtable();

    /** The sender created by connect, until the connection is made. */
    private ChannelSender m_sender;

    public ChannelAdmin()
    {
    }

    /** The recovery log of the channel, made on first use. */
    static ChannelRecoveryLog getChannelInfo(String channelID)
    {
        // Held across get and put so two callers for one ID receive the same log.
        synchronized (s_channelInfo)
        {
            ChannelRecoveryLog log = (ChannelRecoveryLog) s_channelInfo.get(channelID);
            if (log == null)
            {
                log = new ChannelRecoveryLog(channelID);
                s_channelInfo.put(channelID, log);
            }
            return log;
        }
    }

    static void removeChannelInfo(String channelID)
    {
        // A later getChannelInfo for this ID makes a new, empty log.
        s_channelInfo.remove(channelID);
    }

    // ---- the sending side ----

    /**
     * Sets up the sender of the message's channel on the connection and records in the message
     * what the receiver needs to join it.
     */
    public void connect(Message message, Connection connection) throws JMSException
    {
        progress.message.jimpl.channel.Channel channel = internalChannel();
        if (channel.isActive())
            throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_ALEADY_ESTABLISHED"));
        // An ID the application set is kept; otherwise a random UUID is used.
        if (channel.getChannelID() == null)
            channel.setChannelID(UUID.randomUUID().toString());
        ChannelSender sender = new ChannelSender(channel, connection);
        sender.initSender();
        channel.setSender(sender);
        // Kept so internalCompleteConnection can complete this sender.
        m_sender = sender;
        // The receiver reads this back with getStringProperty in initChannelFromMessage.
        message.getProperties().put(CHANNEL_PROPERTY, describe(channel, sender.getLocalQueueName()));
    }

    public void preSend() throws JMSException
    {
        internalChannel().preSend();
    }

    /** Waits until the receiver joined (within the channel's timeout), then starts the transfer. */
    public void internalCompleteConnection() throws JMSException
    {
        // Null if connect was not called here or connectionMade already ran; then only the channel
        // completes.
        if (m_sender != null)
            m_sender.completeSender();
        try
        {
            internalChannel().internalCompleteConnection();
        }
        catch (IOException e)
        {
            // The IOException is wrapped with its cause kept, under error code -3007.
            throw JMSExceptionUtil.createJMSException(e.getMessage(), "-3007", e);
        }
    }

    /** The channel now runs on its own; the administrator lets go of its sender. */
    public void connectionMade() throws JMSException
    {
        // After this, internalCompleteConnection no longer completes a sender.
        m_sender = null;
    }

    // ---- the receiving side ----

    /** Rebuilds the receiving end of the channel announced by a received message. */
    public void initChannelFromMessage(Message message, Connection connection) throws JMSException
    {
        String description = message.getStringProperty(CHANNEL_PROPERTY);
        // Only connect sets this property; without it there is no channel to rebuild.
        if (description == null)
            throw new javax.jms.IllegalStateException(prAccessor.getString("INTERNAL_ERROR"));
        // Returning the delimiters lets field tell an empty field from a filled one: "a;;b" gives
        // tokens "a", ";", ";", "b", read as "a", "", "b".
        StringTokenizer st = new StringTokenizer(description, ";", true);
        String className = field(st);
        progress.message.jimpl.channel.Channel channel;
        try
        {
            // Load and instantiation failures, and a class that is not a Channel
            // (ClassCastException), all become a JMSException.
            channel = (progress.message.jimpl.channel.Channel) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INTERNAL_ERROR"), "-3000", e);
        }
        // Read in exactly the order describe writes; an empty or non-numeric number field throws
        // an uncaught NumberFormatException.
        channel.setChannelID(field(st));
        channel.setWindowSize(Integer.parseInt(field(st)));
        channel.setFragmentSize(Integer.parseInt(field(st)));
        channel.setRetryCount(Integer.parseInt(field(st)));
        channel.setRetryInterval(Long.parseLong(field(st)));
        channel.setTimeout(Long.parseLong(field(st)));
        String uuid = field(st);
        // The ttl is read even without a UUID, keeping later fields aligned.
        int ttl = Integer.parseInt(field(st));
        // An empty field stands for the null UUID describe writes as "".
        if (uuid.length() > 0)
            channel.setUUID(uuid, ttl);
        String senderQueue = field(st);
        channel.setReceiver(new ChannelReceiver(senderQueue, channel, connection));
        // join the sender (syn-ack), which is waiting for the receiver to take the channel up
        channel.completeConnect();
        m_channel = channel;
    }

    // ---- unfinished channels ----

    public Enumeration getUnfinishedChannels(Connection connection) throws JMSException, IOException
    {
        Vector channels = new Vector();
        Enumeration ids = ChannelRecoveryLog.unfinishedChannelIDs().elements();
        // One failed restore aborts the call, and the channels already restored are not returned;
        // m_channel ends as the last one restored.
        while (ids.hasMoreElements())
            channels.addElement(restoreChannel((String) ids.nextElement(), connection));
        return channels.elements();
    }

    public Enumeration getUnfinishedChannelIDs(Connection connection) throws JMSException, IOException
    {
        return ChannelRecoveryLog.unfinishedChannelIDs().elements();
    }

    public boolean hasUnfinishedChannel(String channelID, Connection connection) throws JMSException
    {
        return ChannelRecoveryLog.hasRecord(channelID);
    }

    public boolean hasUnfinishedChannels(Connection connection) throws JMSException
    {
        return !ChannelRecoveryLog.unfinishedChannelIDs().isEmpty();
    }

    public Channel restoreChannel(String channelID, Connection connection) throws JMSException, IOException
    {
        Channel channel = ChannelRecoveryLog.restore(channelID, connection);
        // From here the administrator works on the restored channel.
        m_channel = channel;
        return channel;
    }

    // ---- control messages ----

    static StreamMessage buildSynAck(String fragmentQueueName) throws JMSException
    {
        StreamMessage msg = build(0);
        msg.writeString(fragmentQueueName);
        return msg;
    }

    static StreamMessage buildAckSynAck() throws JMSException
    {
        return build(1);
    }

    static StreamMessage buildAck(int sequenceNumber, int windowID) throws JMSException
    {
        StreamMessage msg = build(2);
        // The window ID goes in a property and the sequence number in the body.
        msg.getProperties().put(WINDOW_ID_PROPERTY, new Integer(windowID));
        msg.writeInt(sequenceNumber);
        return msg;
    }

    static StreamMessage buildFragment(byte[] fragment, boolean isEnd) throws JMSException
    {
        StreamMessage msg = build(3);
        msg.writeBoolean(isEnd);
        // A null fragment is written like an empty one: length 0 and no bytes.
        int length = fragment == null ? 0 : fragment.length;
        msg.writeInt(length);
        if (length > 0)
            msg.writeBytes(fragment);
        return msg;
    }

    static StreamMessage buildGetInformationRequest() throws JMSException
    {
        return build(4);
    }

    /** The receiver's state for the sender (ReceiverRemoteInfo reads it); the caller sets its type. */
    static StreamMessage buildInformationMsg(RFCChannelInfoGatherer v) throws JMSException
    {
        // Not built by build, so no type property is set; the body still leads with the version,
        // and the reader expects this field order.
        StreamMessage msg = new StreamMessage();
        msg.writeInt(PROTOCOL_VERSION);
        msg.writeLong(v.getCurrentPos());
        msg.writeInt(v.getFragmentSequenceNumber());
        msg.writeInt(v.getControlSenderSequenceNumber());
        msg.writeInt(v.getControlReceiverSequenceNumber());
        msg.writeBoolean(v.isAckSynAckReceived());
        return msg;
    }

    static StreamMessage buildSetInformationReply() throws JMSException
    {
        return build(7);
    }

    static StreamMessage buildError(int errorCode, String text) throws JMSException
    {
        StreamMessage msg = build(8);
        msg.writeInt(errorCode);
        msg.writeString(text);
        return msg;
    }

    /** An error with the time (ms) after which the refused channel may be tried again. */
    static StreamMessage buildError(int errorCode, String text, Long timeToLive) throws JMSException
    {
        StreamMessage msg = buildError(errorCode, text);
        // Appended after the code and text, so the leading fields match the plain error.
        msg.writeObject(timeToLive);
        return msg;
    }

    static StreamMessage buildClose() throws JMSException
    {
        return build(9);
    }

    static StreamMessage buildCancel() throws JMSException
    {
        return build(10);
    }

    static StreamMessage buildComplete() throws JMSException
    {
        return build(11);
    }

    private static StreamMessage build(int type) throws JMSException
    {
        StreamMessage msg = new StreamMessage();
        msg.getProperties().put(TYPE_PROPERTY, new Integer(type));
        // Every control body built here starts with this int, which readers skip.
        msg.writeInt(PROTOCOL_VERSION);
        return msg;
    }

    // ---- helpers ----

    private progress.message.jimpl.channel.Channel internalChannel() throws JMSException
    {
        // instanceof is false for null too, so an administrator with no channel throws here.
        if (!(m_channel instanceof progress.message.jimpl.channel.Channel))
            throw new javax.jms.IllegalStateException(prAccessor.getString("INTERNAL_ERROR"));
        return (progress.message.jimpl.channel.Channel) m_channel;
    }

    /** The channel's class, ID, settings and sender queue, as the message property carries them. */
    private static String describe(progress.message.jimpl.channel.Channel c, String senderQueue) throws JMSException
    {
        StringBuffer sb = new StringBuffer();
        // Strings are URL-encoded so a ';' inside one cannot split a field. Example: class a.B, ID
        // x;y, window 5, fragment 1024, retries 3, interval 2000, timeout 30000, no UUID, ttl 0,
        // queue q gives "a.B;x%3By;5;1024;3;2000;30000;;0;q". Class name, ID and queue must be
        // non-null, since URLEncoder rejects null.
        sb.append(encode(c.getChannelClassName())).append(';')
          .append(encode(c.getChannelID())).append(';')
          .append(c.getWindowSize()).append(';')
          .append(c.getFragmentSize()).append(';')
          .append(c.getRetryCount()).append(';')
          .append(c.getRetryInterval()).append(';')
          .append(c.getTimeout()).append(';')
          .append(c.getUUID() == null ? "" : encode(c.getUUID())).append(';')
          .append(c.getUUIDttl()).append(';')
          .append(encode(senderQueue));
        return sb.toString();
    }

    private static String field(StringTokenizer st)
    {
        // Missing trailing fields read as empty rather than throwing here.
        if (!st.hasMoreTokens())
            return "";
        String t = st.nextToken();
        if (t.equals(";"))
            return "";
        // Consumes the ';' after a value so the next call starts at the next field.
        if (st.hasMoreTokens())
            st.nextToken();
        return decode(t);
    }

    private static String encode(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e.toString());
        }
    }

    private static String decode(String s)
    {
        try
        {
            // Undoes encode, including '+' back to a space.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}
