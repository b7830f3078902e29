package progress.message.interbroker;

import java.util.ArrayList;

import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * The subscriptions of one collective group's brokers to one subject, as the group's neighbours
 * see them: one proxy subscription per subject, reference counted, whose label is the union of the
 * labels of its references (persistent, guaranteed or non-stop if any reference is, the highest
 * priorities and route limit, no expiration if any reference has none, else the latest).
 *
 * addRef, removeRef and updateRef say what the neighbours must be told: 1 subscribe (first
 * reference), 2 unsubscribe (last reference gone), 3 subscribe again (the label changed),
 * 0 nothing.
 */
class IBSubscription
{
    static final int NO_CHANGE = 0;
    static final int SUBSCRIBE = 1;
    static final int UNSUBSCRIBE = 2;
    static final int RESUBSCRIBE = 3;

    private final ISubject m_subject;
    /**
     * One entry per reference. Equal labels count as separate references, and removeRef drops only
     * one of them.
     */
    private final ArrayList m_labels = new ArrayList();
    private Label m_label;

    IBSubscription(ISubject subject)
    {
        m_subject = subject;
    }

    ISubject getSubject()
    {
        return m_subject;
    }

    /** The label the neighbours hold the subscription with. */
    synchronized Label getLabel()
    {
        return m_label;
    }

    synchronized int getRefCount()
    {
        return m_labels.size();
    }

    synchronized int addRef(Label label)
    {
        m_labels.add(label);
        // The first reference sets the label directly and always returns SUBSCRIBE, even when the
        // new label equals the last one held.
        if (m_labels.size() == 1) {
            m_label = merge();
            return SUBSCRIBE;
        }
        return relabel();
    }

    synchronized int removeRef(Label label)
    {
        // Removing a label that is not held changes neither the count nor the label.
        if (!removeLabel(label))
            return NO_CHANGE;
        if (m_labels.isEmpty()) {
            m_label = null;
            return UNSUBSCRIBE;
        }
        return relabel();
    }

    synchronized int updateRef(Label fromLabel, Label toLabel)
    {
        if (!removeLabel(fromLabel))
            return NO_CHANGE;
        // When fromLabel is not held, toLabel is not added either.
        m_labels.add(toLabel);
        return relabel();
    }

    private boolean removeLabel(Label label)
    {
        int i = m_labels.indexOf(label);
        if (i < 0)
            return false;
        m_labels.remove(i);
        return true;
    }

    private int relabel()
    {
        Label merged = merge();
        // Only a changed union causes a resubscribe. For example, adding a reference with a lower
        // priority and the same flags leaves the label as it was.
        if (merged.equals(m_label))
            return NO_CHANGE;
        m_label = merged;
        return RESUBSCRIBE;
    }

    private Label merge()
    {
        Label result = new Label();
        boolean first = true;
        boolean anyWithoutExpiration = false;
        long latestExpiration = 0;
        for (int i = 0; i < m_labels.size(); i++) {
            Label l = (Label) m_labels.get(i);
            // The first label copies its priorities and route limit, so the union starts from real
            // values rather than from the defaults of a new Label.
            if (first) {
                result.setPriority(l.getPriority());
                result.setReplyPriority(l.getReplyPriority());
                result.setRouteLimit(l.getRouteLimit());
                first = false;
            } else {
                // The maximum of two byte priorities fits a byte, so the cast loses nothing.
                result.setPriority((byte) Math.max(result.getPriority(), l.getPriority()));
                result.setReplyPriority((byte) Math.max(result.getReplyPriority(), l.getReplyPriority()));
                result.setRouteLimit(Math.max(result.getRouteLimit(), l.getRouteLimit()));
            }
            if (l.isPersistent())
                result.setPersistent(true);
            if (l.isGuaranteed())
                result.setGuaranteed(true);
            if (l.isNonStop())
                result.setNonStop(true);
            // Zero means no expiration. Expirations 0 and 500 give 0; 300 and 500 give 500.
            if (l.getExpirationTime() == 0)
                anyWithoutExpiration = true;
            else
                latestExpiration = Math.max(latestExpiration, l.getExpirationTime());
        }
        result.setExpirationTime(anyWithoutExpiration ? 0 : latestExpiration);
        return result;
    }

    public String toString()
    {
        return "IBSubscription " + m_subject + " refs= " + getRefCount() + " label= " + getLabel();
    }
}
