package progress.message.broker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import progress.message.broker.durable.IDurableReplyOperation;

/**
 * A durable operation the broker waits for: it collects the replies of the operation, from this
 * broker's message saver or from neighbour brokers, until the operation is complete, and join
 * hands them over.
 * <p>
 * A job made with a number of replies is complete after that many replies, or when setCompleted
 * says so (the last reply is marked complete). A job made with a list of sources (neighbour
 * brokers, and the durable manager itself for this broker's part) is complete when each source
 * has replied or was cancelled: a source answers a request with one reply.
 */
public class BrokerJob
{
    private final ArrayList m_replies = new ArrayList();
    private final int m_maxReplies;
    private final Set m_pendingSources;
    private boolean m_completed;
    private boolean m_cancelled;

    public BrokerJob(int maxReplies)
    {
        m_maxReplies = maxReplies;
        // A null source set marks a job that counts replies.
        m_pendingSources = null;
    }

    public BrokerJob(Vector sources)
    {
        // -1 means the count plays no part in a job with sources.
        m_maxReplies = -1;
        m_pendingSources = new HashSet(sources);
        // With no sources, the job is complete at once and join does not block.
        m_completed = m_pendingSources.isEmpty();
    }

    public synchronized void enqueueReply(IDurableReplyOperation op)
    {
        enqueueReply(op, (Object)null);
    }

    public synchronized void enqueueReply(IDurableReplyOperation op, INeighbor source)
    {
        enqueueReply(op, (Object)source);
    }

    public synchronized void enqueueReply(IDurableReplyOperation op, Object source)
    {
        // Replies arriving after completion, including after a cancel, are dropped.
        if (m_completed)
            return;
        m_replies.add(op);
        if (m_pendingSources != null)
            sourceDone(source);
        else if (m_maxReplies > 0 && m_replies.size() >= m_maxReplies)
            complete();
    }

    /** The latest reply was the last of a job counting replies (a source's one reply ends its part). */
    public synchronized void setCompleted()
    {
        // Ignored for a job with sources, which ends only when each source is done.
        if (m_pendingSources == null)
            complete();
    }

    /** Cancels the whole job: join returns what arrived so far. */
    public synchronized void cancel()
    {
        m_cancelled = true;
        complete();
    }

    /** The neighbour is gone: its part of the job is cancelled. */
    public synchronized void cancel(INeighbor neighbor)
    {
        // Marks the whole job cancelled, even when only one neighbour is gone.
        m_cancelled = true;
        if (m_pendingSources == null)
            complete();
        else
            sourceDone(neighbor);
    }

    public synchronized boolean wasCancelled()
    {
        return m_cancelled;
    }

    /** Waits until the job is complete and returns its replies, in the order they arrived. */
    public synchronized Collection join() throws InterruptedException
    {
        // Loops against spurious wakeups. There is no timeout: the caller blocks until completion
        // or an interrupt.
        while (!m_completed)
            wait();
        return new ArrayList(m_replies);
    }

    private void sourceDone(Object source)
    {
        // A source that replies twice, or one that is not listed, changes nothing.
        m_pendingSources.remove(source);
        if (m_pendingSources.isEmpty())
            complete();
    }

    private void complete()
    {
        m_completed = true;
        notifyAll();
    }
}
