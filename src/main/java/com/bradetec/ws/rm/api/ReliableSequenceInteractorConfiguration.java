package com.bradetec.ws.rm.api;

import java.util.Properties;

import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * How a ReliableSequenceInteractorForJMS talks to the broker: the JMS session, sender and reply
 * receiver, the web-service endpoint, the versions spoken, the sequence's lifetime and offer, the
 * WS-Policy, and the JMS properties every request carries.
 */
public class ReliableSequenceInteractorConfiguration
{
    /**
     * The session, sender and receiver have to be set before any interaction, because the
     * interactor uses them directly.
     */
    private QueueSession m_senderSession;
    private QueueSender m_sender;
    private QueueReceiver m_receiver;
    private String m_endpointURL;
    /**
     * Final and created here; callers add entries through getProperties instead of replacing it.
     */
    private final Properties m_properties = new Properties();
    /**
     * When set, CreateSequence carries an offer of a return sequence with this id and with
     * m_offeredReturnSequenceExpires; when null, no offer is made.
     */
    private String m_offeredReturnSequenceIdentifier;
    private long m_offeredReturnSequenceExpires;
    private String m_policy;
    /**
     * Both expiry values are 0 until they are set.
     */
    private long m_sequenceExpires;
    /**
     * Compared against "WSRMVersionMAR2004" ignoring case; any other value selects the 2005/02 RM
     * namespace.
     */
    private String m_reliableMessagingVersion = "WSRMVersionFEB2005";
    private String m_soapVersion = "SOAP 1.1";
    /**
     * 60000 ms, one minute, by default.
     */
    private long m_replyTimeout = 60000;
    /**
     * False sends JMS TextMessages, true sends BytesMessages.
     */
    private boolean m_useBytesMessage;

    public QueueSession getSenderSession()
    {
        return m_senderSession;
    }

    public void setSenderSession(QueueSession session)
    {
        m_senderSession = session;
    }

    public QueueSender getSender()
    {
        return m_sender;
    }

    public void setSender(QueueSender sender)
    {
        m_sender = sender;
    }

    public QueueReceiver getReceiver()
    {
        return m_receiver;
    }

    public void setReceiver(QueueReceiver receiver)
    {
        m_receiver = receiver;
    }

    public String getEndpointURL()
    {
        return m_endpointURL;
    }

    public void setEndpointURL(String url)
    {
        m_endpointURL = url;
    }

    /** JMS string properties set on every request. */
    public Properties getProperties()
    {
        return m_properties;
    }

    public String getOfferedReturnSequenceIdentifier()
    {
        return m_offeredReturnSequenceIdentifier;
    }

    public void setOfferedReturnSequenceIdentifier(String id)
    {
        m_offeredReturnSequenceIdentifier = id;
    }

    public long getOfferedReturnSequenceExpires()
    {
        return m_offeredReturnSequenceExpires;
    }

    public void setOfferedReturnSequenceExpires(long ms)
    {
        m_offeredReturnSequenceExpires = ms;
    }

    public String getPolicy()
    {
        return m_policy;
    }

    public void setPolicy(String policy)
    {
        m_policy = policy;
    }

    public long getSequenceExpires()
    {
        return m_sequenceExpires;
    }

    public void setSequenceExpires(long ms)
    {
        m_sequenceExpires = ms;
    }

    /** "WSRMVersionFEB2005" or "WSRMVersionMAR2004". */
    public String getReliableMessagingVersion()
    {
        return m_reliableMessagingVersion;
    }

    public void setReliableMessagingVersion(String version)
    {
        m_reliableMessagingVersion = version;
    }

    /** "SOAP 1.1" or "SOAP 1.2". */
    public String getSOAPVersion()
    {
        return m_soapVersion;
    }

    public void setSOAPVersion(String version)
    {
        m_soapVersion = version;
    }

    /** How long to wait for a reply, in milliseconds. */
    public long getReplyTimeout()
    {
        return m_replyTimeout;
    }

    public void setReplyTimeout(long ms)
    {
        m_replyTimeout = ms;
    }

    public boolean isUseBytesMessage()
    {
        return m_useBytesMessage;
    }

    public void setUseBytesMessage(boolean useBytes)
    {
        m_useBytesMessage = useBytes;
    }
}
