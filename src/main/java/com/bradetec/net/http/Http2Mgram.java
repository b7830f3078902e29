package com.bradetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import progress.message.jclient.BytesMessage;
import progress.message.jclient.DeliveryMode;
import progress.message.jclient.Message;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.TextMessage;
import progress.message.jimpl.Queue;
import progress.message.jimpl.xmessage.XMessageFactory;
import progress.message.jclient.DestinationFactory;

/**
 * Turns an HTTP message (a request received, or a response read back) into a JMS message: the
 * message type from the content type, the JMS header fields and properties from the HTTP
 * headers or the configuration, and the body from the HTTP content. Subclasses give access to the
 * HTTP headers.
 */
public abstract class Http2Mgram
{
    public static final String TYPE_MESSAGE = "MESSAGE";
    public static final String TYPE_TEXT = "TEXT";
    public static final String TYPE_BYTES = "BYTES";
    public static final String TYPE_XML = "XML";
    public static final String TYPE_MULTIPART = "MULTIPART";

    /** The message being built. */
    protected Message m_message = null;
    /** The character set of the content, once known. */
    protected String m_charset = null;
    /** True when the message is a multipart message, whose content is a MIME multipart body. */
    protected boolean m_multipart = false;
    /** The type of the message being built (one of the TYPE_ names). */
    protected String m_messageType = null;

    /**
     * Set only by handleAuthHeader, which clears both first; both are null until it runs.
     */
    private String m_authUser = null;
    private String m_authPassword = null;

    public abstract String getProperty(String name, boolean required)
        throws PropertyMissingException;

    public abstract int getPropertyInt(String name, boolean required)
        throws PropertyMissingException, PropertyBadValueException;

    public abstract long getPropertyLong(String name, boolean required)
        throws PropertyMissingException, PropertyBadValueException;

    public abstract Boolean getPropertyBoolean(String name, boolean required)
        throws PropertyMissingException, PropertyBadValueException;

    public abstract String getCharacterEncoding()
        throws UnsupportedEncodingException;

    /** The message built so far. */
    public Message getMessage()
    {
        return m_message;
    }

    /** The Content-Type header, or null. */
    public String getContentType()
    {
        try
        {
            return getProperty("Content-Type", false);
        }
        catch (PropertyMissingException e)
        {
            return null;
        }
    }

    /** The Content-Length header, or -1 when it is missing or not a number. */
    public int getContentLength()
    {
        try
        {
            // A missing header and a non-numeric value both give -1, so callers can treat the
            // length as unknown.
            return getPropertyInt("Content-Length", false);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Reads the user and password of a Basic Authorization header; without one (or with another
     * scheme) both stay null.
     */
    public void handleAuthHeader()
    {
        // Cleared first, so a message without the header does not keep the user of an earlier
        // call.
        m_authUser = null;
        m_authPassword = null;
        String auth;
        try
        {
            auth = getProperty("Authorization", false);
        }
        catch (PropertyMissingException e)
        {
            return;
        }
        if (auth == null)
            return;
        auth = auth.trim();
        // The scheme is matched without case, so "basic " counts too. Any other scheme leaves both
        // values null.
        if (auth.length() < 6 || !auth.substring(0, 6).equalsIgnoreCase("Basic "))
            return;
        String decoded;
        try
        {
            // ISO-8859-1 maps each decoded byte to one char, so no byte is lost or rejected
            // whatever the client's encoding. Invalid Base64 throws IllegalArgumentException,
            // which is caught below and leaves both values null.
            decoded = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), "ISO-8859-1");
        }
        catch (Exception e)
        {
            return;
        }
        // Split at the first colon, so a password may hold colons: "u:p:q" gives user "u" and
        // password "p:q". With no colon the whole value is the user and the password stays null.
        int colon = decoded.indexOf(':');
        if (colon < 0)
        {
            m_authUser = decoded;
        }
        else
        {
            m_authUser = decoded.substring(0, colon);
            m_authPassword = decoded.substring(colon + 1);
        }
    }

    /** The user of the Basic Authorization header, after handleAuthHeader; or null. */
    public String getAuthUser()
    {
        return m_authUser;
    }

    /** The password of the Basic Authorization header, after handleAuthHeader; or null. */
    public String getAuthPassword()
    {
        return m_authPassword;
    }

    /** Headers that are not copied into message properties. */
    protected boolean isIgnoredHTTPProperty(String key)
    {
        return HttpHelper.isIgnoredHTTPProperty(key);
    }

    /**
     * The message type of a content type: the configured mapping of the full type (parameters
     * left out), then of its major type ("text/xml" then "text"), then of "*&#47;*"; without a
     * mapping, multipart content gives MULTIPART, text and XML content TEXT, anything else BYTES.
     */
    public static String contentTypeToMessageType(String contentType, Hashtable contentMaps)
    {
        String type = contentType;
        if (type != null)
        {
            // Parameters are dropped: "Text/XML; charset=UTF-8" becomes "text/xml".
            int semi = type.indexOf(';');
            if (semi >= 0)
                type = type.substring(0, semi);
            type = type.trim().toLowerCase();
        }

        if (contentMaps != null)
        {
            Object mapped = null;
            if (type != null)
            {
                mapped = lookup(contentMaps, type);
                int slash = type.indexOf('/');
                // slash > 0 skips a type starting with '/', whose major type would be empty.
                if (mapped == null && slash > 0)
                    mapped = lookup(contentMaps, type.substring(0, slash));
            }
            if (mapped == null)
                mapped = contentMaps.get("*/*");
            if (mapped != null)
                return mapped.toString();
        }

        if (type == null)
            return TYPE_BYTES;
        if (type.startsWith("multipart/"))
            return TYPE_MULTIPART;
        // "application/xml" and "image/svg+xml" give TEXT. Without a mapping no content type gives
        // XML.
        if (type.startsWith("text/") || type.endsWith("/xml") || type.endsWith("+xml"))
            return TYPE_TEXT;
        return TYPE_BYTES;
    }

    private static Object lookup(Hashtable map, String key)
    {
        // Exact key first. The linear case-insensitive scan runs only on a miss, so a key
        // configured as "Text/XML" still matches.
        Object o = map.get(key);
        if (o != null)
            return o;
        for (java.util.Enumeration e = map.keys(); e.hasMoreElements(); )
        {
            Object k = e.nextElement();
            if (k instanceof String && ((String) k).equalsIgnoreCase(key))
                return map.get(k);
        }
        return null;
    }

    /** The canonical TYPE_ name of a message type name, or null when it is not one. */
    protected static String canonicalType(String messageType)
    {
        if (messageType == null)
            return null;
        String t = messageType.trim().toUpperCase();
        // Drops a trailing MESSAGE, so "TextMessage" reads as TEXT and "bytesmessage" as BYTES.
        // The length test keeps "MESSAGE" itself as MESSAGE.
        if (t.endsWith("MESSAGE") && t.length() > "MESSAGE".length())
            t = t.substring(0, t.length() - "MESSAGE".length());
        if (t.equals(TYPE_MESSAGE) || t.equals(TYPE_TEXT) || t.equals(TYPE_BYTES)
            || t.equals(TYPE_XML) || t.equals(TYPE_MULTIPART))
            return t;
        return null;
    }

    /**
     * Creates the message of the type.
     *
     * @param messageType the message type name
     * @param propertyName the header or setting the type came from, for the error
     */
    protected Message createMessage(String messageType, String propertyName)
        throws PropertyBadValueException, JMSException
    {
        String type = canonicalType(messageType);
        // The error names the value as given, not the upper-cased one.
        if (type == null)
            throw new PropertyBadValueException(propertyName, messageType);

        if (type.equals(TYPE_TEXT))
            m_message = new progress.message.jimpl.TextMessage();
        else if (type.equals(TYPE_BYTES))
            m_message = new progress.message.jimpl.BytesMessage();
        else if (type.equals(TYPE_XML))
            m_message = (Message) new XMessageFactory().createXMLMessage();
        else if (type.equals(TYPE_MULTIPART))
            m_message = (Message) new XMessageFactory().createMultipartMessage();
        else
            m_message = new progress.message.jimpl.Message();

        m_messageType = type;
        // handleSinglepartContent sends the content to the MIME parser only when this flag is set.
        m_multipart = type.equals(TYPE_MULTIPART);
        return m_message;
    }

    protected void handleDestination(Destination destination) throws JMSException
    {
        if (destination != null)
            m_message.setJMSDestination(destination);
    }

    /** Sets the destination: a queue or a topic by name; neither leaves it unset. */
    protected void handleDestination(String queue, String topic)
        throws PropertyMissingException, PropertyBadValueException, JMSException
    {
        handleDestination(queue, topic, false);
    }

    /**
     * Sets the destination; with fullName the names are taken as they are (a routed queue name
     * may hold its node, "node::queue").
     */
    protected void handleDestination(String queue, String topic, boolean fullName)
        throws PropertyMissingException, PropertyBadValueException, JMSException
    {
        if (queue != null)
            m_message.setJMSDestination(new Queue(queue, true));
        else if (topic != null)
            m_message.setJMSDestination(DestinationFactory.createTopic(topic));
    }

    protected void handleReplyTo(String queue, String topic)
        throws PropertyBadValueException, JMSException
    {
        // The queue wins when both names are given; neither leaves the reply-to unset.
        if (queue != null)
            m_message.setJMSReplyTo(new Queue(queue, true));
        else if (topic != null)
            m_message.setJMSReplyTo(DestinationFactory.createTopic(topic));
    }

    /** PERSISTENT, NON_PERSISTENT, NON_PERSISTENT_REPLICATED or DISCARDABLE; null leaves it. */
    protected void handleDeliveryMode(String value, String propertyName)
        throws PropertyBadValueException, JMSException
    {
        if (value == null)
            return;
        String v = value.trim().toUpperCase();
        int mode;
        // Names or their numeric codes are accepted. Anything else, the empty string included, is
        // a bad value reported with the original text.
        if (v.equals("PERSISTENT") || v.equals("2"))
            mode = javax.jms.DeliveryMode.PERSISTENT;
        else if (v.equals("NON_PERSISTENT") || v.equals("1"))
            mode = javax.jms.DeliveryMode.NON_PERSISTENT;
        else if (v.equals("NON_PERSISTENT_REPLICATED") || v.equals("5"))
            mode = DeliveryMode.NON_PERSISTENT_REPLICATED;
        else if (v.equals("DISCARDABLE") || v.equals("6"))
            mode = DeliveryMode.DISCARDABLE;
        else
            throw new PropertyBadValueException(propertyName, value);
        m_message.setJMSDeliveryMode(mode);
    }

    /** 0 to 9; -1 (not given) leaves the priority as it is. */
    protected void handlePriority(int value, String propertyName)
        throws PropertyBadValueException, JMSException
    {
        // -1 is the not-given marker. Every other value outside 0..9 is rejected.
        if (value == -1)
            return;
        if (value < 0 || value > 9)
            throw new PropertyBadValueException(propertyName, Integer.toString(value));
        m_message.setJMSPriority(value);
    }

    /** A time to live in milliseconds; 0 or less means the message does not expire. */
    protected void handleTimeToLive(long value) throws JMSException
    {
        // Expiration is absolute and counted from when this runs: a time to live of 60000 set at
        // time T gives T + 60000.
        if (value > 0)
            m_message.setJMSExpiration(System.currentTimeMillis() + value);
    }

    protected void handleCorrelationID(String value) throws JMSException
    {
        if (value != null)
            m_message.setJMSCorrelationID(value);
    }

    protected void handleType(String value) throws JMSException
    {
        if (value != null)
            m_message.setJMSType(value);
    }

    /** Null (not given) leaves the setting as it is. */
    protected void handleNotifyUndeliv(Boolean value) throws JMSException
    {
        if (value != null)
            m_message.setBooleanProperty("JMS_SonicMQ_notifyUndelivered", value.booleanValue());
    }

    /** Null (not given) leaves the setting as it is. */
    protected void handlePreserveUndeliv(Boolean value) throws JMSException
    {
        if (value != null)
            m_message.setBooleanProperty("JMS_SonicMQ_preserveUndelivered", value.booleanValue());
    }

    /** The destination for the message if it cannot be delivered: type QUEUE or TOPIC, and name. */
    protected void handleDestinationUndeliv(String type, String name) throws JMSException
    {
        // An empty name leaves the property unset, like null.
        if (name == null || name.length() == 0)
            return;
        // Only a queue gets the "$Q." prefix, and only once: "orders" becomes "$Q.orders", and
        // "$Q.orders" stays as it is. Any other type keeps the name as given.
        if (type != null && type.equalsIgnoreCase("QUEUE") && !name.startsWith("$Q."))
            name = "$Q." + name;
        m_message.setStringProperty("JMS_SonicMQ_destinationUndelivered", name);
    }

    /** The message group; a sequence of -1 (not given) is left out. */
    protected void handleOptionalProperties(String groupID, int groupSeq) throws JMSException
    {
        if (groupID != null)
            m_message.setStringProperty("JMSXGroupID", groupID);
        // Only -1 is skipped; other negative values are set as they are.
        if (groupSeq != -1)
            m_message.setIntProperty("JMSXGroupSeq", groupSeq);
    }

    /** Sets the body from the whole content; null leaves the body empty. */
    protected void handleSinglepartContent(byte[] content)
        throws PropertyBadValueException, JMSException, MessageHandlingException,
               UnsupportedEncodingException
    {
        // With no content, or before createMessage has made a message, nothing is changed.
        if (content == null || m_message == null)
            return;

        // An XML message is a text message too.
        if (m_message instanceof TextMessage)
        {
            // Without a declared charset the bytes are read as ISO-8859-1, one char per byte. An
            // unknown charset throws UnsupportedEncodingException.
            String charset = getCharacterEncoding();
            ((TextMessage) m_message).setText(new String(content, charset == null ? "ISO-8859-1" : charset));
        }
        else if (m_message instanceof BytesMessage)
        {
            ((BytesMessage) m_message).writeBytes(content);
        }
        else if (m_multipart)
        {
            handleMultipartContent(new java.io.ByteArrayInputStream(content));
        }
        // A plain message has no body: the content is dropped.
    }

    /** Adds each part of a MIME multipart content to the multipart message. */
    protected void handleMultipartContent(InputStream in)
        throws JMSException, MessageHandlingException
    {
        // Only a message that createMessage made as MULTIPART passes.
        if (!(m_message instanceof MultipartMessage))
            throw new MessageHandlingException("Multipart content needs a multipart message");
        MultipartMessage mm = (MultipartMessage) m_message;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // The whole stream is read into memory before parsing. It is not closed here.
            while ((len = in.read(buf)) >= 0)
                out.write(buf, 0, len);

            // The Content-Type header carries the boundary the parts are split at. A parse failure
            // becomes a MessageHandlingException.
            MimeMultipart mime = new MimeMultipart(new ByteArrayDataSource(out.toByteArray(), getContentType()));
            for (int i = 0; i < mime.getCount(); i++)
            {
                BodyPart bp = mime.getBodyPart(i);
                Part part = mm.createPart(bp.getDataHandler());
                String[] ids = bp.getHeader("Content-ID");
                // Only the first Content-ID of a part is kept.
                if (ids != null && ids.length > 0)
                    part.getHeader().setContentId(ids[0]);
                mm.addPart(part);
            }
        }
        catch (JMSException e)
        {
            // JMS errors pass through unchanged; everything else, I/O included, is wrapped.
            throw e;
        }
        catch (IOException e)
        {
            throw new MessageHandlingException(e);
        }
        catch (Exception e)
        {
            throw new MessageHandlingException(e);
        }
    }
}
