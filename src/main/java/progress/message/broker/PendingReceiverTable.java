package progress.message.broker;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The message groups assigned to receivers that are gone but may reconnect (fault tolerant
 * receivers pending reconnect), by receiver id. A reconnecting receiver takes its groups back
 * (remove); a receiver with no group left is dropped from the table.
 */
class PendingReceiverTable
{
    static class PendingReceiverEntry
    {
        final long m_uid;
        final HashSet<String> m_groupTable = new HashSet<String>();

        PendingReceiverEntry(long uid)
        {
            m_uid = uid;
        }
    }

    private final HashMap<Long, PendingReceiverEntry> m_entries = new HashMap<Long, PendingReceiverEntry>();

    synchronized void addGroupMapping(long receiverId, String group)
    {
        PendingReceiverEntry entry = m_entries.get(receiverId);
        if (entry == null)
        {
            entry = new PendingReceiverEntry(receiverId);
            m_entries.put(receiverId, entry);
        }
        // A set, so mapping the same group twice keeps one entry.
        entry.m_groupTable.add(group);
    }

    synchronized void removeGroupMapping(long receiverId, String group)
    {
        PendingReceiverEntry entry = m_entries.get(receiverId);
        // An unknown receiver is ignored.
        if (entry == null)
            return;
        entry.m_groupTable.remove(group);
        // A receiver with no group left is dropped, so get returns null for it.
        if (entry.m_groupTable.isEmpty())
            m_entries.remove(receiverId);
    }

    synchronized PendingReceiverEntry get(long receiverId)
    {
        return m_entries.get(receiverId);
    }

    synchronized PendingReceiverEntry remove(long receiverId)
    {
        // Hands back the entry with all its groups.
        return m_entries.remove(receiverId);
    }
}
