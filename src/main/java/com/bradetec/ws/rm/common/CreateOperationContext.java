package com.bradetec.ws.rm.common;

import com.bradetec.ws.rm.policy.RMPolicy;

import javax.jms.Destination;

import org.apache.axis.message.addressing.EndpointReference;

/**
 * An outgoing CreateSequence waiting for its response, kept by the manager under the request's
 * MessageID: where the sequence goes, its policy, the requested expiry (milliseconds), the
 * internal fault destination and the offered return sequence, if any.
 */
public class CreateOperationContext
{
    private final EndpointReference m_endpoint;
    private final String m_msgId;
    private final RMPolicy m_policy;
    private final long m_expires;
    private final Destination m_faultDest;
    private final OfferContext m_offer;

    /**
     * msgId must be non-null, because the manager files the context in a Hashtable under it. offer
     * is null when no return sequence is offered.
     */
    public CreateOperationContext(EndpointReference endpoint, String msgId, RMPolicy policy, long expires,
                                  Destination faultDest, OfferContext offer)
    {
        m_endpoint = endpoint;
        m_msgId = msgId;
        m_policy = policy;
        m_expires = expires;
        m_faultDest = faultDest;
        m_offer = offer;
    }

    public EndpointReference getEndpoint()
    {
        return m_endpoint;
    }

    public String getMsgId()
    {
        return m_msgId;
    }

    public RMPolicy getPolicy()
    {
        return m_policy;
    }

    public long getExpires()
    {
        return m_expires;
    }

    public Destination getFaultDest()
    {
        return m_faultDest;
    }

    /**
     * Null when the CreateSequence offered no return sequence.
     */
    public OfferContext getOfferContext()
    {
        return m_offer;
    }
}
