package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * A cleanup entry for a queue message known only by its message id (it was not in memory): the
 * message is read back from the queue's saved messages when the cleanup thread gets to it, and is
 * skipped when it is gone by then.
 */
class CleanupListItemMid extends CleanupListItem
{
    final String m_qName;
    final long m_mid;

    CleanupListItemMid(String qName, long mid, int reason)
    {
        super(reason);
        m_qName = qName;
        m_mid = mid;
    }

    /** The saved message, or null when it is no longer saved. */
    public IMgram getMgram()
    {
        // Nothing is cached: each call reads the saver again and may get null if the message was
        // removed in between.
        return AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram(m_qName, m_mid);
    }
}
