package com.bradetec.ws.rm.policy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * The WS-ReliableMessaging policy of an endpoint, independent of the spec version: the
 * InactivityTimeout, BaseRetransmissionInterval, ExponentialBackoff and AcknowledgementInterval
 * assertions, whether sequences are created through CreateSequence, and whether the endpoint
 * requires RM headers on what it receives. Sequences log it with their RM log events.
 * <p>A negative inactivity timeout means "not set": the sender takes the routing connection's.
 */
public class RMPolicy
{
    /** Bytes written by toLogStream: 3 longs and 3 booleans. */
    private static final int SER_SIZE = 3 * 8 + 3;

    /**
     * Any negative value means not set, so 0 counts as an explicit timeout.
     */
    private long m_inactivityTimeout = -1;
    /**
     * Default of 3000 ms before the first retransmission.
     */
    private long m_baseRetransmissionInterval = 3000;
    /**
     * Backoff is on by default.
     */
    private boolean m_exponentialBackoff = true;
    private long m_acknowledgementInterval = -1;
    /**
     * By default CreateSequence is sent on rather than answered by the sender.
     */
    private boolean m_sequenceCreation = true;
    private boolean m_rmPolicyRequired = false;

    public RMPolicy()
    {
    }

    /** Inactivity timeout in milliseconds, negative when not set. */
    public long getInactivityTimeout()
    {
        return m_inactivityTimeout;
    }

    public void setInactivityTimeout(long ms)
    {
        m_inactivityTimeout = ms;
    }

    /** Delay before the first retransmission of an unacknowledged message, in milliseconds. */
    public long getBaseRetransmissionInterval()
    {
        return m_baseRetransmissionInterval;
    }

    public void setBaseRetransmissionInterval(long ms)
    {
        m_baseRetransmissionInterval = ms;
    }

    /** True when each retransmission doubles the interval. */
    public boolean isExponentialBackoff()
    {
        return m_exponentialBackoff;
    }

    public void setExponentialBackoff(boolean on)
    {
        m_exponentialBackoff = on;
    }

    /** Longest a receiver holds back an acknowledgement, in milliseconds, negative when not set. */
    public long getAcknowledgementInterval()
    {
        return m_acknowledgementInterval;
    }

    public void setAcknowledgementInterval(long ms)
    {
        m_acknowledgementInterval = ms;
    }

    /** False when the sender answers CreateSequence itself instead of sending it on. */
    public boolean getSequenceCreation()
    {
        return m_sequenceCreation;
    }

    public void setSequenceCreation(boolean on)
    {
        m_sequenceCreation = on;
    }

    /** True when a message without RM headers is refused with an RM policy fault. */
    public boolean isRMPolicyRequired()
    {
        return m_rmPolicyRequired;
    }

    public void setRMPolicyRequired(boolean required)
    {
        m_rmPolicyRequired = required;
    }

    public void toLogStream(OutputStream os) throws IOException
    {
        // The fields are written positionally with no tag or version. fromLogStream must read them
        // in exactly this order, and adding a field means updating both methods and SER_SIZE (here
        // 3 * 8 + 3 = 27).
        StreamUtil.writeLong(m_inactivityTimeout, os);
        StreamUtil.writeLong(m_baseRetransmissionInterval, os);
        StreamUtil.writeBoolean(m_exponentialBackoff, os);
        StreamUtil.writeLong(m_acknowledgementInterval, os);
        StreamUtil.writeBoolean(m_sequenceCreation, os);
        StreamUtil.writeBoolean(m_rmPolicyRequired, os);
    }

    /**
     * Every field is overwritten in write order. If a read throws partway through, the fields
     * already read keep their new values.
     */
    public void fromLogStream(InputStream is) throws IOException
    {
        m_inactivityTimeout = StreamUtil.readLong(is);
        m_baseRetransmissionInterval = StreamUtil.readLong(is);
        m_exponentialBackoff = StreamUtil.readBoolean(is);
        m_acknowledgementInterval = StreamUtil.readLong(is);
        m_sequenceCreation = StreamUtil.readBoolean(is);
        m_rmPolicyRequired = StreamUtil.readBoolean(is);
    }

    /** Bytes written by toLogStream. */
    public int serSize()
    {
        return SER_SIZE;
    }

    /** Memory estimate. */
    public int memsize()
    {
        // The serialized size serves as the memory estimate; object overhead is not counted.
        return SER_SIZE;
    }

    public String toString()
    {
        return "RMPolicy[inactivity=" + m_inactivityTimeout + " retransmit=" + m_baseRetransmissionInterval
            + (m_exponentialBackoff ? " exponential" : "") + " ackInterval=" + m_acknowledgementInterval
            + " sequenceCreation=" + m_sequenceCreation + " required=" + m_rmPolicyRequired + "]";
    }
}
