package com.bradetec.ws.rm.common;

import org.apache.axis.message.addressing.EndpointReference;

/**
 * A return sequence offered in an outgoing CreateSequence: the endpoint its messages come from
 * (the request's ReplyTo), the offered identifier and its expiry in milliseconds.
 */
public class OfferContext
{
    private final EndpointReference m_endpoint;
    private final String m_id;
    private final long m_expires;

    /**
     * All fields are final, so a changed offer needs a new context. expires is in milliseconds,
     * like CreateOperationContext's expiry.
     */
    public OfferContext(EndpointReference endpoint, String id, long expires)
    {
        m_endpoint = endpoint;
        m_id = id;
        m_expires = expires;
    }

    public EndpointReference getEndpoint()
    {
        return m_endpoint;
    }

    public String getId()
    {
        return m_id;
    }

    public long getExpires()
    {
        return m_expires;
    }
}
