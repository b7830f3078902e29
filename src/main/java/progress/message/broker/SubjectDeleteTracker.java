package progress.message.broker;

import java.util.HashSet;

/**
 * The subjects of one pub/sub message that one client has acknowledged one by one (subject
 * acknowledgements), until all are acknowledged and the message can be deleted for that client.
 * The tracker made with no arguments stands for "acknowledged as a whole" and holds no subjects.
 */
public class SubjectDeleteTracker
{
    protected long m_messageId;
    protected long m_clientId;
    protected HashSet<Short> m_subjectIds;

    /**
     * m_subjectIds stays null here; the methods below treat null as no subjects.
     */
    public SubjectDeleteTracker()
    {
    }

    public SubjectDeleteTracker(long messageId, long clientId)
    {
        m_messageId = messageId;
        m_clientId = clientId;
        m_subjectIds = new HashSet<Short>();
    }

    public long getMessageId()
    {
        return m_messageId;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    /**
     * This returns the live set, not a copy, and it is null for the no-argument tracker.
     */
    public synchronized HashSet<Short> getSubjectIds()
    {
        return m_subjectIds;
    }

    public synchronized void addDeletedSubject(short subjectTracking)
    {
        if (m_subjectIds == null)
            m_subjectIds = new HashSet<Short>();
        m_subjectIds.add(Short.valueOf(subjectTracking));
    }

    /**
     * Takes back the acknowledgement of one subject.
     *
     * @return true when no acknowledged subject is left
     */
    public synchronized boolean removeDeletedSubject(short subjectTracking)
    {
        // A tracker with no set counts as having nothing left.
        if (m_subjectIds == null)
            return true;
        m_subjectIds.remove(Short.valueOf(subjectTracking));
        return m_subjectIds.isEmpty();
    }

    /** A copy taken under this tracker's lock, for writing while the original keeps changing. */
    public synchronized SubjectDeleteTracker protectedClone()
    {
        // The copy always has a set, even when this tracker has none.
        SubjectDeleteTracker copy = new SubjectDeleteTracker(m_messageId, m_clientId);
        if (m_subjectIds != null)
            copy.m_subjectIds.addAll(m_subjectIds);
        return copy;
    }

    /**
     * Bytes the tracker takes in the recovery log: message id and client id (8 bytes each), the
     * number of subjects (2 bytes) and each subject id (2 bytes).
     */
    public synchronized int serializedLength()
    {
        // For example, 3 subjects give 8 + 8 + 2 + 2 * 3 = 24 bytes.
        return 8 + 8 + 2 + 2 * (m_subjectIds == null ? 0 : m_subjectIds.size());
    }
}
