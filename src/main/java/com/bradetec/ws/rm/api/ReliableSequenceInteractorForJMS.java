package com.bradetec.ws.rm.api;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Runs the WS-RM protocol exchanges of a JMS client with a web-service endpoint through the
 * broker: each request is a JMS message carrying a SOAP envelope, addressed to the endpoint by its
 * X-HTTP-DestinationURL property, whose reply comes back on the receiver's queue.
 */
public class ReliableSequenceInteractorForJMS
{
    /** Acknowledgements come back in the responses, so AcksTo is anonymous. */
    private static final String ANONYMOUS = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

    private final ReliableSequenceInteractorConfiguration m_config;

    public ReliableSequenceInteractorForJMS(ReliableSequenceInteractorConfiguration config)
    {
        m_config = config;
    }

    /**
     * Sends CreateSequence (with the offer of a return sequence when one is configured) and
     * waits for the response.
     * @return the id of the new sequence
     */
    public String performCreateReliableSequenceInteraction() throws JMSException, ReliableSequenceInteractorException
    {
        Message m = newMessage();
        // An offer is made only when a return sequence id is configured.
        if (m_config.getOfferedReturnSequenceIdentifier() != null)
            ReliableSequenceEncodeHelperForJMS.encodeCreateSequenceRequest(m, ANONYMOUS, m_config.getSequenceExpires(),
                m_config.getOfferedReturnSequenceExpires(), m_config.getOfferedReturnSequenceIdentifier(), m_config.getSOAPVersion());
        else
            ReliableSequenceEncodeHelperForJMS.encodeCreateSequenceRequest(m, ANONYMOUS, m_config.getSOAPVersion(),
                m_config.getReliableMessagingVersion());
        prepare(m, nsURI() + "/CreateSequence");
        return ReliableSequenceEncodeHelperForJMS.decodeCreateSequenceResponse(request(m));
    }

    /**
     * Marks lastMessageNumber as the last message of the sequence, with an empty message of the
     * sequence; nothing is waited for.
     */
    public void sendLast(String sequenceID, int lastMessageNumber) throws JMSException, ReliableSequenceInteractorException
    {
        Message m = newMessage();
        ReliableSequenceEncodeHelperForJMS.encodeEmptyBody(m, m_config.getSOAPVersion(), m_config.getReliableMessagingVersion());
        // No SOAPAction is set: the message joins the sequence through the JMS group properties
        // below, not through an RM operation.
        prepare(m, null);
        // These are set after prepare, so they replace any entries of the same name in the
        // configured properties.
        m.setStringProperty("JMSXGroupID", sequenceID);
        m.setIntProperty("JMSXGroupSeq", lastMessageNumber);
        m.setBooleanProperty("JMS_SonicMQ_lastMessageInGroup", true);
        // Sent directly, not through request, so no reply is awaited.
        m_config.getSender().send(m);
    }

    /** Sends TerminateSequence and waits for the response. */
    public void performTerminateReliableSequenceInteraction(String sequenceID) throws JMSException, ReliableSequenceInteractorException
    {
        Message m = newMessage();
        ReliableSequenceEncodeHelperForJMS.encodeTerminateSequenceRequest(m, sequenceID, m_config.getEndpointURL(),
            m_config.getSOAPVersion(), m_config.getReliableMessagingVersion());
        prepare(m, nsURI() + "/TerminateSequence");
        ReliableSequenceEncodeHelperForJMS.decodeTerminateSequenceResponse(request(m));
    }

    private String nsURI()
    {
        // Anything except MAR2004, ignoring case and including null, gets the 2005/02 namespace.
        return "WSRMVersionMAR2004".equalsIgnoreCase(m_config.getReliableMessagingVersion())
            ? "http://schemas.xmlsoap.org/ws/2004/03/rm" : "http://schemas.xmlsoap.org/ws/2005/02/rm";
    }

    private Message newMessage() throws JMSException
    {
        if (m_config.isUseBytesMessage())
            return m_config.getSenderSession().createBytesMessage();
        return m_config.getSenderSession().createTextMessage();
    }

    private void prepare(Message m, String action) throws JMSException
    {
        // Configured properties are copied first; the destination URL, SOAPAction, policy and
        // reply-to set after them take precedence.
        for (Enumeration e = m_config.getProperties().propertyNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            m.setStringProperty(name, m_config.getProperties().getProperty(name));
        }
        m.setStringProperty("X-HTTP-DestinationURL", m_config.getEndpointURL());
        if (action != null)
            m.setStringProperty("SOAPAction", action);
        if (m_config.getPolicy() != null)
            m.setStringProperty("X-WS-MessagePolicy", m_config.getPolicy());
        // request takes whatever message arrives next on this queue as the reply, without matching
        // it to the request.
        m.setJMSReplyTo(m_config.getReceiver().getQueue());
    }

    private Message request(Message m) throws JMSException, ReliableSequenceInteractorException
    {
        m_config.getSender().send(m);
        // Returns null when the timeout passes; under JMS a timeout of 0 waits without limit.
        Message reply = m_config.getReceiver().receive(m_config.getReplyTimeout());
        if (reply == null)
            throw new ReliableSequenceInteractorException("No reply within " + m_config.getReplyTimeout() + " ms.");
        return reply;
    }
}
