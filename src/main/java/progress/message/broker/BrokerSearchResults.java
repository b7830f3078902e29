package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import progress.message.zclient.FastVector;
import progress.message.zclient.Group;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.QOP;
import progress.message.zclient.SearchResults;

/**
 * What a search of the broker's subject space found for a subject: the subscriptions of each
 * matching subject, the ACL entries of users and of groups, the most stringent quality of
 * protection (and, for a QOP query, the protection of each subject), and the routing node the
 * subject routes to. One instance is reused for search after search (reset).
 */
public class BrokerSearchResults extends SearchResults
{
    /** the subscriptions found, one SubjectSubscriptionMatches per matching subject */
    private final ArrayList m_subjectMatches = new ArrayList();

    // a subject without a QoP has none (protection 0): the broker reads m_qop after every search
    {
        m_qop = new QOP(0);
    }

    /** number of subscriptions found */
    public int m_subCount;

    /** ACL entries of users and of groups (SubjectAclEntry) */
    public final FastVector m_userAcls = new FastVector(4);
    public final FastVector m_groupAcls = new FastVector(4);

    /** for a QOP query: subject -> its QOP */
    public final HashMap m_subjectQOPTable = new HashMap();
    /**
     * Cleared by reset, so each search has to ask for the per-subject table again.
     */
    private boolean m_qopQuery;

    private RoutingConnectionInfo m_routingNode;

    /** Empties the results for the next search. */
    public void reset()
    {
        m_subjectMatches.clear();
        m_subCount = 0;
        // Each ACL vector is cleared under its own lock, as addAclEntry fills it. Zeroing m_count
        // empties the vector and keeps its array.
        synchronized (m_userAcls)
        {
            m_userAcls.m_count = 0;
        }
        synchronized (m_groupAcls)
        {
            m_groupAcls.m_count = 0;
        }
        m_subjectQOPTable.clear();
        m_qopQuery = false;
        // Back to protection 0, as for a new instance.
        m_qop = new QOP(0);
        m_routingNode = null;
    }

    /** Makes the search also keep the protection of each subject (m_subjectQOPTable). */
    public void setQOPQuery()
    {
        m_qopQuery = true;
    }

    public void setQOP(ISubject subject, QOP qop)
    {
        // The superclass still takes every QOP; the table only adds a record per subject.
        super.setQOP(subject, qop);
        if (m_qopQuery)
        {
            QOP old = (QOP)m_subjectQOPTable.get(subject);
            // Only a higher protection replaces the one kept, e.g. 1, then 3, then 2 leaves 3.
            if (old == null || qop.getProtection() > old.getProtection())
                m_subjectQOPTable.put(subject, qop);
        }
    }

    /** The subscriptions of a matching subject. */
    protected void addLocalMatches(ISubject subject, Vector localValues)
    {
        // Even an empty list adds an entry for the subject, with no matches.
        FastVector matches = new FastVector(localValues.size());
        for (int i = 0; i < localValues.size(); i++)
            matches.addElement(localValues.elementAt(i));
        m_subjectMatches.add(new SubjectSubscriptionMatches(subject, matches));
        // The count sums over all subjects: 2 and 3 subscriptions give 5.
        m_subCount += matches.m_count;
    }

    /** An ACL entry that applies to the subject searched. */
    void addAclEntry(SubjectAclEntry entry)
    {
        // Group principals go to m_groupAcls; every other principal counts as a user.
        FastVector acls = entry.getPrincipal() instanceof Group ? m_groupAcls : m_userAcls;
        synchronized (acls)
        {
            acls.addElement(entry);
        }
    }

    /** A routing node the subject routes to; the most specific (last found) is kept. */
    public void addRoutingNode(ISubjectMatchObject node)
    {
        // A match object that is not a RoutingConnectionInfo throws ClassCastException.
        addRoutingNode((RoutingConnectionInfo) node);
    }

    public void addRoutingNode(RoutingConnectionInfo node)
    {
        m_routingNode = node;
    }

    public RoutingConnectionInfo getRoutingNode()
    {
        return m_routingNode;
    }

    public SubscriptionsResult getSubscriptions()
    {
        // A copy of the list, so a reset for the next search leaves it intact. The match vectors
        // of each subject are shared, not copied.
        return new SubscriptionsResult(new ArrayList(m_subjectMatches));
    }

    public SubjectSubscriptionMatches createSubjectSubscriptionMatches(ISubject subject, FastVector matches)
    {
        return new SubjectSubscriptionMatches(subject, matches);
    }

    /** The subscriptions found for one matching subject. */
    public static class SubjectSubscriptionMatches
    {
        private final ISubject m_subject;
        private final FastVector m_matches;

        SubjectSubscriptionMatches(ISubject subject, FastVector matches)
        {
            m_subject = subject;
            // A null becomes an empty vector, so readers can use m_count without a null check.
            m_matches = matches == null ? new FastVector(0) : matches;
        }

        public ISubject getSubject()
        {
            return m_subject;
        }

        public FastVector getMatches()
        {
            return m_matches;
        }
    }

    /** All subscriptions found, and whether a batch of messages can go to all of them at once. */
    public static class SubscriptionsResult
    {
        public final ArrayList m_subjectMatches;

        SubscriptionsResult(ArrayList subjectMatches)
        {
            m_subjectMatches = subjectMatches;
        }

        /** True when there are subscriptions and each of them takes batches. */
        public boolean isBatchable()
        {
            // With no subscriptions this is false: there is no one to batch to.
            boolean any = false;
            for (int i = 0; i < m_subjectMatches.size(); i++)
            {
                FastVector matches = ((SubjectSubscriptionMatches)m_subjectMatches.get(i)).getMatches();
                for (int j = 0; j < matches.m_count; j++)
                {
                    if (!((ISubjectMatchObject)matches.m_data[j]).isBatchable())
                        return false;
                    any = true;
                }
            }
            return any;
        }

        /** True when each subscription takes a batch as one unit. */
        public boolean isBatchAtomic(boolean batchAtomicIfNonDurable)
        {
            // Unlike isBatchable, this is true when there are no subscriptions.
            for (int i = 0; i < m_subjectMatches.size(); i++)
            {
                FastVector matches = ((SubjectSubscriptionMatches)m_subjectMatches.get(i)).getMatches();
                for (int j = 0; j < matches.m_count; j++)
                    if (!((ISubjectMatchObject)matches.m_data[j]).isBatchAtomic(batchAtomicIfNonDurable))
                        return false;
            }
            return true;
        }
    }
}
