package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * A guaranteed request an exactly-once client sent, and the reply to it: the reply is kept until
 * the client confirms it, and is sent again after a reconnect while it is unconfirmed.
 */
public class XOnceRequestReplyTracker
{
    private final long m_clientId;
    private final long m_requestId;
    private final IMgram m_request;
    private IMgram m_reply;
    private boolean m_confirmed;

    public XOnceRequestReplyTracker(long clientId, long requestId, IMgram request)
    {
        m_clientId = clientId;
        m_requestId = requestId;
        m_request = request;
    }

    /** The reply is ready to be sent. */
    public synchronized void notifyReply(IMgram reply)
    {
        // A later reply replaces an earlier one.
        m_reply = reply;
    }

    /** The client confirmed the reply; it is not sent again. */
    public synchronized void notifyConfirmed()
    {
        m_confirmed = true;
    }

    /** The reply to send (again), or null when there is none yet or it was confirmed. */
    public synchronized IMgram getReply()
    {
        // Once confirmed, this is always null, even if a reply is set afterwards.
        return m_confirmed ? null : m_reply;
    }
}
