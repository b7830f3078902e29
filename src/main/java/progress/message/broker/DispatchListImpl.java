package progress.message.broker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Internal data structure. Used to maintain the list of REQUEST
 * messages that need to be processed. There are two internal
 * structures rather than one: objects are added to the pending list
 * while the caller enumerates the current one.
 */
public final class DispatchListImpl extends DebugObject implements IDispatchList {
    /**
     * Two buffers: one is the pending list that additions go to, and the other is the list
     * currently being enumerated. m_currentDisp picks the enumerated one.
     */
    private ArrayList[] m_dispatchablesList;
    /**
     * Holds exactly the members of the pending list, so each object is queued only once per swap.
     */
    private HashSet     m_dispatchables;

    // added for statistics
    private long        m_numAdded, m_numNotAdded, m_ct;
    private String      m_ident;
    private int         m_currentDisp = 0;
    private long        m_numIt;
    private int[]       m_stats;
    private int[]       m_limits = { 0, 1, 2, 5, 10, 100 };
    private long        m_maxCount;
    private static int  INITIAL_SIZE = 16;


    public DispatchListImpl(String ident) {

        super(DebugState.GLOBAL_DEBUG_ON ? ("DispatchListImpl " + ident) : null);

        if (DEBUG && ident == null)
            debugName("DispatchListImpl " + hashCode());

        m_dispatchablesList = new ArrayList[2];
        m_dispatchablesList[0] =
            new ArrayList(DispatchListImpl.INITIAL_SIZE);
        m_dispatchablesList[1] =
            new ArrayList(DispatchListImpl.INITIAL_SIZE);
        m_dispatchables =
            new HashSet(DispatchListImpl.INITIAL_SIZE);
        
        // debugging statistics
        if (DEBUG) {
            m_stats = new int[m_limits.length+1];
            debug("Constructed");
        }
    }

    public DispatchListImpl() {
        this(null);
    }

    /**
     * adds a dispatchable object to the list.
     *
     * @param obj the object to add
     *
     * @return false may mean one of two things: if the object to be
     * added is null, or if the object to be added was there
     * already. true means the object was added.
     */
    public final boolean addDispatchable(Object obj) {

        if (obj == null)
            return false;

        boolean added = false;

        synchronized (this) {
            // A duplicate is rejected only while it is still pending; after a swap the same object
            // can be queued again even while it is being enumerated.
            if (!m_dispatchables.contains(obj)) {
                m_dispatchables.add(obj);
                added = true;
                m_dispatchablesList[1-m_currentDisp].add(obj);
            }

            if (DEBUG)
                addCounter(added);
        }

        return added;
    }


    /**
     * Gets an Enumeration of dispatchables. The caller must be the
     * sole user of this dispatchlist, at least for the duration of
     * the whole enumeration processing.
     */
    public final synchronized Enumeration getDispatchListEnum() {
        // The pending list becomes current and the old current list is cleared to become the new
        // pending list. Any enumeration still running on that old list is invalidated by this.
        swap();
        
        Enumeration it = new Enum(m_dispatchablesList[m_currentDisp]);
        
        if (DEBUG)
            calcDispatchStats(m_dispatchablesList[m_currentDisp].size());
        
        return it;
    }

    private void swap() {
        m_currentDisp = 1-m_currentDisp;
        // The set is cleared because it only tracks the pending list, which is now empty.
        m_dispatchables.clear();
        m_dispatchablesList[1-m_currentDisp].clear();
    }


    /**
     * we keep the set of objects in two parts. while people are
     * iterating over said objects, we alternate between two memory
     * locations. when a swap happens, we clear out the set that
     * becomes the pending one.
     */
    private final class Enum implements Enumeration
    {
        ArrayList list;
        int next;

        Enum (ArrayList l) {
            list = l;
            next = 0;
        }

        public boolean hasMoreElements() {
            // assuming we're doing this sequentially, this is OK:
            boolean hasMore;
            // Locks the list, not the DispatchListImpl, so reading does not block adders; those
            // write only to the other buffer.
            synchronized(list) {
                hasMore = next < list.size();
            }
            return hasMore;
        }


        public Object nextElement() {
            // if we start running into locking issues, take out
            // this synchronized block; if it's removed, we have to err
            // on the side of timing out and raising an exception
            // rather than on the side of deadlocking.
            Object element;
            synchronized(list) {
                if (next >= list.size())
                    throw new NoSuchElementException("");
                element =  list.get(next++);
            }
            return element;
        }
    }

    public final void setIdent(String ident) {
        debugName("DispatchList " + ident);
    }

    public final synchronized int getPendingSize() {
        return m_dispatchablesList[1-m_currentDisp].size();
    }

    private void addCounter(boolean added) {
        ++m_ct;
        if (added)
            ++m_numAdded;
        else
            ++m_numNotAdded;
        printCounts();
    }

    private void calcDispatchStats(int size) {
        ++m_numIt;
        boolean added = false;
        for (int i = 0; i < m_limits.length; ++i) {
            // Buckets by the first limit that is at least the size; for example a size of 3 is
            // counted under <=5, and anything over 100 goes in the extra last slot.
            if (size <= m_limits[i]) {
                ++m_stats[i];
                added = true;
                break;
            }
        }

        if (!added)
            ++m_stats[m_limits.length];

        if (size > m_maxCount)
            m_maxCount = size;
    }

    private void printCounts() {
        // A report is printed and all counters reset every 100000 add calls; this runs only in
        // debug mode.
        if (m_ct == 100000) {
            StringBuffer buf = new StringBuffer();
            buf.append("Num adds= ");
            buf.append(m_ct);
            buf.append("; added= ");
            buf.append(m_numAdded);
            buf.append("; notAdded= ");
            buf.append(m_numNotAdded);
            buf.append("; numIt= ");
            buf.append(m_numIt);
            buf.append("; maxCCs= ");
            buf.append(m_maxCount);
            buf.append("\n\t");
            for (int i = 0; i <= m_limits.length; ++i) {
                if (i == m_limits.length) {
                    buf.append("; [other] ");
                    buf.append(m_stats[i]);
                }
                else {
                    buf.append("; [<=");
                    buf.append(m_limits[i]);
                    buf.append("] ");
                    buf.append(m_stats[i]);
                }
                m_stats[i] = 0;
            }
            debug(buf.toString());
            m_numAdded = 0;
            m_numNotAdded = 0;
            m_maxCount = 0;
            m_numIt = 0;
            m_ct = 0;
        }
    }
}
