package com.bradetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import progress.message.jclient.BytesMessage;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.TextMessage;
import progress.message.jclient.XMLMessage;
import progress.message.jimpl.Message;
import progress.message.msg.IMgram;
import progress.message.zclient.Envelope;

/**
 * Turns a JMS message into an HTTP message (a request to send, or the response to a request
 * received): the headers from the message's header fields and properties, the content type from
 * the message type, and the content from the body. Subclasses say where the headers go.
 */
public abstract class Mgram2Http
{
    /** The HTTP method the message asks for (its X-HTTP-RequestMethod property), or null. */
    protected String m_method = null;
    protected byte[] m_content = null;
    protected int m_contentOffset = 0;
    protected int m_contentLength = 0;
    protected String m_contentType = null;
    /** Message properties that cannot be HTTP headers, by name. */
    protected Hashtable m_invalidHeaders = new Hashtable();

    /**
     * One-entry cache compared by identity, so the many getters on one mgram build its JMS message
     * once; alternating between two mgrams rebuilds it each time.
     */
    private IMgram m_lastMgram = null;
    private Message m_lastMessage = null;

    public abstract void setProperty(String key, String value);

    /** The JMS message of the mgram. */
    protected Message getJMSMessage(IMgram mgram) throws JMSException
    {
        if (mgram != m_lastMgram)
        {
            m_lastMessage = Message.createMessage(new Envelope(mgram));
            m_lastMgram = mgram;
        }
        return m_lastMessage;
    }

    /** The HTTP name of the message type (MESSAGE, TEXT, XML, BYTES, MULTIPART), or null when it cannot be sent over HTTP. */
    public String getMessageType(IMgram mgram)
    {
        try
        {
            Message m = getJMSMessage(mgram);
            // XMLMessage is tested before TextMessage, so an XML message that is also a text
            // message is reported as XML.
            if (m instanceof XMLMessage)
                return Http2Mgram.TYPE_XML;
            if (m instanceof TextMessage)
                return Http2Mgram.TYPE_TEXT;
            if (m instanceof BytesMessage)
                return Http2Mgram.TYPE_BYTES;
            if (m instanceof MultipartMessage)
                return Http2Mgram.TYPE_MULTIPART;
            // Exact class match: only a plain Message is MESSAGE; any other subclass not listed
            // above falls through to null.
            if (m.getClass() == Message.class)
                return Http2Mgram.TYPE_MESSAGE;
        }
        catch (JMSException e)
        {
            HttpConstants.DEBUG(e, 1);
        }
        return null;
    }

    /** True when the message asks for an HTTP GET. */
    public boolean isGetRequest(IMgram mgram)
    {
        // Case-insensitive; a missing property gives false.
        return "GET".equalsIgnoreCase(getStringProperty(mgram, "X-HTTP-RequestMethod"));
    }

    /** A message property as a string, or null. */
    public String getStringProperty(IMgram mgram, String name)
    {
        try
        {
            Object o = getJMSMessage(mgram).getObjectProperty(name);
            return (o == null) ? null : o.toString();
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    public String getMessageID(IMgram mgram)
    {
        try
        {
            return getJMSMessage(mgram).getJMSMessageID();
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    public String getDeliveryMode(IMgram mgram)
    {
        try
        {
            // NON_PERSISTENT and any unrecognised mode both fall to the default, as does a JMS
            // error.
            switch (getJMSMessage(mgram).getJMSDeliveryMode())
            {
                case javax.jms.DeliveryMode.PERSISTENT:
                    return "PERSISTENT";
                case DeliveryMode.NON_PERSISTENT_REPLICATED:
                    return "NON_PERSISTENT_REPLICATED";
                case DeliveryMode.DISCARDABLE:
                    return "DISCARDABLE";
                default:
                    return "NON_PERSISTENT";
            }
        }
        catch (JMSException e)
        {
            return "NON_PERSISTENT";
        }
    }

    public String getType(IMgram mgram)
    {
        try
        {
            return getJMSMessage(mgram).getJMSType();
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    public String getCorrelationID(IMgram mgram)
    {
        try
        {
            return getJMSMessage(mgram).getJMSCorrelationID();
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    public int getPriority(IMgram mgram)
    {
        try
        {
            return getJMSMessage(mgram).getJMSPriority();
        }
        catch (JMSException e)
        {
            // 4 is the JMS default priority.
            return 4;
        }
    }

    /** The time left before the message expires, in milliseconds; 0 when it does not expire. */
    public long getTimeToLive(IMgram mgram)
    {
        try
        {
            long expiration = getJMSMessage(mgram).getJMSExpiration();
            if (expiration <= 0)
                return 0;
            // An expired message gives 1, not 0, because 0 means "never expires". Expiration 1000
            // ms ago: -1000, so 1.
            return Math.max(1, expiration - System.currentTimeMillis());
        }
        catch (JMSException e)
        {
            return 0;
        }
    }

    public long getTimestamp(IMgram mgram)
    {
        try
        {
            return getJMSMessage(mgram).getJMSTimestamp();
        }
        catch (JMSException e)
        {
            return 0;
        }
    }

    private static String queueName(Destination d) throws JMSException
    {
        return (d instanceof javax.jms.Queue) ? ((javax.jms.Queue) d).getQueueName() : null;
    }

    private static String topicName(Destination d) throws JMSException
    {
        // A destination that is both a Queue and a Topic counts only as a queue, so queueName and
        // topicName never both return a name.
        return (d instanceof javax.jms.Topic && !(d instanceof javax.jms.Queue))
               ? ((javax.jms.Topic) d).getTopicName() : null;
    }

    public String getDestinationQueue(IMgram mgram)
    {
        try
        {
            return queueName(getJMSMessage(mgram).getJMSDestination());
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    public String getDestinationTopic(IMgram mgram)
    {
        try
        {
            return topicName(getJMSMessage(mgram).getJMSDestination());
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    public String getReplyToQueue(IMgram mgram)
    {
        try
        {
            return queueName(getJMSMessage(mgram).getJMSReplyTo());
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    public String getReplyToTopic(IMgram mgram)
    {
        try
        {
            return topicName(getJMSMessage(mgram).getJMSReplyTo());
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    public String getNotifyUndeliv(IMgram mgram)
    {
        return getStringProperty(mgram, "JMS_SonicMQ_notifyUndelivered");
    }

    public String getPreserveUndeliv(IMgram mgram)
    {
        return getStringProperty(mgram, "JMS_SonicMQ_preserveUndelivered");
    }

    /** The destination for the message if it cannot be delivered ("$Q." before a queue name), or null. */
    public String getDestinationUndeliv(IMgram mgram)
    {
        return getStringProperty(mgram, "JMS_SonicMQ_destinationUndelivered");
    }

    public String getGroupID(IMgram mgram)
    {
        return getStringProperty(mgram, "JMSXGroupID");
    }

    public String getGroupSeq(IMgram mgram)
    {
        return getStringProperty(mgram, "JMSXGroupSeq");
    }

    /** Message properties that are not copied into HTTP headers. */
    protected boolean isIgnoredJMSProperty(String key)
    {
        return HttpHelper.isIgnoredJMSProperty(key);
    }

    /** The message properties that could not be HTTP headers. */
    public Hashtable getInvalidHeaders()
    {
        return m_invalidHeaders;
    }

    /**
     * The name must be an HTTP token: no controls, space, non-ASCII or separators. The value may
     * not hold CR or LF, which would split the header, nor characters above 255, which have no
     * ISO-8859-1 byte.
     */
    private static boolean isValidHeader(String name, String value)
    {
        if (name == null || name.length() == 0 || value == null)
            return false;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c <= ' ' || c >= 127 || c == ':' || c == '(' || c == ')' || c == '<' || c == '>'
                || c == '@' || c == ',' || c == ';' || c == '\\' || c == '"' || c == '/'
                || c == '[' || c == ']' || c == '?' || c == '=' || c == '{' || c == '}')
                return false;
        }
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\r' || c == '\n' || c > 255)
                return false;
        }
        return true;
    }

    /**
     * Copies the message properties, apart from ignored ones, into headers; properties that
     * cannot be headers are kept aside (getInvalidHeaders). Also notes the HTTP method asked for.
     */
    protected void handleCopyAllProperties(IMgram mgram)
    {
        try
        {
            Message m = getJMSMessage(mgram);
            // Read before the loop, so it is set even when the message has no other properties.
            m_method = getStringProperty(mgram, "X-HTTP-RequestMethod");
            for (Enumeration e = m.getPropertyNames(); e.hasMoreElements(); )
            {
                String name = (String) e.nextElement();
                if (isIgnoredJMSProperty(name))
                    continue;
                Object o = m.getObjectProperty(name);
                String value = (o == null) ? null : o.toString();
                // A property whose value is null is dropped: it becomes neither a header nor an
                // invalid entry.
                if (isValidHeader(name, value))
                    setProperty(name, value);
                else if (value != null)
                    m_invalidHeaders.put(name, value);
            }
        }
        catch (JMSException e)
        {
            // On a JMS error the headers copied before it stay set.
            HttpConstants.DEBUG(e, 0);
        }
    }

    /** The content type of the message: its Content-Type property, else one for its type. */
    protected String contentTypeOf(IMgram mgram)
    {
        // An explicit Content-Type property wins for every message type; without it, multipart and
        // plain messages get null here.
        String ct = getStringProperty(mgram, "Content-Type");
        if (ct != null)
            return ct;
        String type = getMessageType(mgram);
        if (Http2Mgram.TYPE_XML.equals(type))
            return "text/xml";
        if (Http2Mgram.TYPE_TEXT.equals(type))
            return "text/plain";
        if (Http2Mgram.TYPE_BYTES.equals(type))
            return "application/octet-stream";
        return null;
    }

    protected void handleContentType(IMgram mgram)
    {
        String ct = contentTypeOf(mgram);
        if (ct != null)
            setContentType(ct);
    }

    /** Sets the content type; for text the charset becomes the one the requester used. */
    protected void handleEncodedContentType(IMgram mgram, String encoding)
    {
        String ct = contentTypeOf(mgram);
        if (ct == null)
            return;
        String type = getMessageType(mgram);
        // Only text and XML carry a charset to replace; a bytes content type is kept as given.
        if (encoding != null && (Http2Mgram.TYPE_TEXT.equals(type) || Http2Mgram.TYPE_XML.equals(type)))
            ct = HttpHelper.resetCharset(ct, encoding);
        setContentType(ct);
    }

    /** Takes the body of the message as the content (text in the charset of the content type). */
    protected void handleContent(IMgram mgram) throws MessageHandlingException
    {
        try
        {
            Message m = getJMSMessage(mgram);
            byte[] data;
            if (m instanceof TextMessage)
            {
                String text = ((TextMessage) m).getText();
                // The charset comes from the content type set beforehand, so the content type must
                // be handled first for the bytes to match the header. Without a charset,
                // ISO-8859-1 is used.
                String charset = (m_contentType == null) ? null : HttpHelper.extractCharset(m_contentType);
                data = (text == null) ? new byte[0] : text.getBytes(charset == null ? "ISO-8859-1" : charset);
            }
            else if (m instanceof BytesMessage)
            {
                BytesMessage bm = (BytesMessage) m;
                // Puts the body in read mode at its start, so the whole body is read whatever was
                // read from it before.
                bm.reset();
                data = new byte[(int) bm.getBodyLength()];
                bm.readBytes(data);
            }
            else if (m instanceof MultipartMessage)
            {
                MultipartMessage mm = (MultipartMessage) m;
                MimeMultipart mime = new MimeMultipart();
                for (int i = 0; i < mm.getPartCount(); i++)
                {
                    Part part = mm.getPart(i);
                    MimeBodyPart bp = new MimeBodyPart();
                    bp.setDataHandler(part.getDataHandler());
                    // The content ID is copied only when the part has one.
                    if (part.getHeader().getContentId() != null)
                        bp.setContentID(part.getHeader().getContentId());
                    mime.addBodyPart(bp);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                mime.writeTo(out);
                data = out.toByteArray();
                // Replaces any earlier content type with the multipart one, which carries the
                // boundary separating the parts just written.
                setContentType(mime.getContentType());
            }
            else
            {
                // A plain message has no body: the content is empty with length 0.
                data = new byte[0];
            }
            setContent(data, 0, data.length);
            setContentLength(data.length);
        }
        catch (Exception e)
        {
            // Any failure, including an unsupported charset name, is reported as a
            // MessageHandlingException.
            throw new MessageHandlingException(e);
        }
    }

    public void setContent(byte[] data, int offset, int length)
    {
        // Keeps the array itself; changing it afterwards changes what contentToStream writes.
        m_content = data;
        m_contentOffset = offset;
        m_contentLength = length;
    }

    public void setContentType(String contentType)
    {
        m_contentType = contentType;
        // Also sets the header; m_contentType alone would not reach the HTTP message.
        setProperty("Content-Type", contentType);
    }

    public String getContentType()
    {
        return m_contentType;
    }

    public void setContentLength(int length)
    {
        // Sets the header only; the content bounds are set by setContent.
        setProperty("Content-Length", Integer.toString(length));
    }

    /** Writes the content to the stream. */
    public void contentToStream(OutputStream out) throws IOException
    {
        // Null or empty content writes nothing, but the stream is still flushed.
        if (m_content != null && m_contentLength > 0)
            out.write(m_content, m_contentOffset, m_contentLength);
        out.flush();
    }
}
