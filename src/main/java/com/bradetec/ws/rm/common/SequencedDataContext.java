package com.bradetec.ws.rm.common;

import org.apache.axis.MessageContext;

/**
 * A sequenced message on its way out: its capsule, its message context and whether it is a
 * resend. The manager keeps it as pending until the send completes or fails.
 */
public class SequencedDataContext
{
    /**
     * The references are final, but the MessageContext they point to may still change.
     */
    private final SequenceCapsule m_capsule;
    private final MessageContext m_context;
    private final boolean m_resend;

    public SequencedDataContext(SequenceCapsule capsule, MessageContext context, boolean resend)
    {
        m_capsule = capsule;
        m_context = context;
        m_resend = resend;
    }

    public SequenceCapsule getCapsule()
    {
        return m_capsule;
    }

    public MessageContext getContext()
    {
        return m_context;
    }

    /**
     * Fixed at construction; a send that becomes a resend needs a new instance.
     */
    public boolean isResend()
    {
        return m_resend;
    }
}
