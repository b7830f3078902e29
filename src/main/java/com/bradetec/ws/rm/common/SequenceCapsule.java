package com.bradetec.ws.rm.common;

/**
 * Where a message sits in a sequence: the sequence id, the message number and whether it is the
 * last message; for a received message also the id of the return sequence. Two capsules are
 * equal when id and number are.
 */
public class SequenceCapsule
{
    private final String m_id;
    private final Long m_nr;
    private final Boolean m_last;
    /**
     * Mutable, and left out of equals and hashCode, so setting it after the capsule is used as a
     * hash key does not break lookups.
     */
    private String m_returnId;

    public SequenceCapsule(String id, Long nr, Boolean last)
    {
        m_id = id;
        m_nr = nr;
        // A null last is stored as FALSE, so toString can call booleanValue() safely.
        m_last = last == null ? Boolean.FALSE : last;
    }

    public String getId()
    {
        return m_id;
    }

    public Long getNr()
    {
        return m_nr;
    }

    public Boolean getLast()
    {
        return m_last;
    }

    public String getReturnId()
    {
        return m_returnId;
    }

    public void setReturnId(String returnId)
    {
        m_returnId = returnId;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof SequenceCapsule))
            return false;
        SequenceCapsule c = (SequenceCapsule) o;
        // The last flag and the return id play no part in equality.
        return eq(m_id, c.m_id) && eq(m_nr, c.m_nr);
    }

    public int hashCode()
    {
        // Consistent with equals: only id and number are hashed, with null counting as 0.
        return (m_id == null ? 0 : m_id.hashCode()) * 31 + (m_nr == null ? 0 : m_nr.hashCode());
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public String toString()
    {
        return m_id + "#" + m_nr + (m_last.booleanValue() ? " last" : "");
    }
}
