package com.bradetec.ws.rm.api;

/**
 * A reliable sequence a JMS client has created at a web-service endpoint through the broker: its
 * id, the WS-Policy it was created with, and the means to end it and ask about it.
 */
public class RMSequence
{
    /**
     * All fields are set once in the constructor; each call below passes this sequence's id to the
     * terminator or the reporter.
     */
    private final String m_id;
    private final String m_policy;
    private final ISequenceTerminator m_terminator;
    private final ISequenceStatusReporter m_reporter;

    public RMSequence(String id, String policy, ISequenceTerminator terminator, ISequenceStatusReporter reporter)
    {
        m_id = id;
        m_policy = policy;
        m_terminator = terminator;
        m_reporter = reporter;
    }

    /** The sequence id; JMS messages sent on the sequence carry it as their JMSXGroupID. */
    public String getID()
    {
        return m_id;
    }

    /** The WS-Policy document (X-WS-MessagePolicy) of the sequence. */
    public String getPolicy()
    {
        return m_policy;
    }

    /** Marks message lastMessageNumber as the last of the sequence. */
    public void sendLast(int lastMessageNumber) throws Exception
    {
        m_terminator.sendLast(m_id, lastMessageNumber);
    }

    /**
     * Asked of the reporter on every call; nothing is cached here.
     */
    public long getOutstandingMessageCount() throws Exception
    {
        return m_reporter.getOutstandingMessageCount(m_id);
    }

    public boolean isActive() throws Exception
    {
        return m_reporter.isActive(m_id);
    }

    /** Terminates the sequence at the endpoint. */
    public void close() throws Exception
    {
        // Does not call sendLast first; a caller that needs the last message marked does so before
        // closing.
        m_terminator.terminate(m_id);
    }

    public String toString()
    {
        return "RMSequence[" + m_id + "]";
    }
}
