package progress.message.broker;

import java.util.Hashtable;

/**
 * The registry of the broker's statistics: each statistic described by a caption gets a metric
 * id (from 1 up), found by its key (the caption) and shown with its caption; the statistic types
 * shown for each id are kept too.
 */
public final class GetStats
{
    /** key (String) -> metric id (Integer) */
    public static final Hashtable metricKeys = new Hashtable();

    /** metric id (Integer) -> caption (String) */
    public static final Hashtable metricCaptions = new Hashtable();

    /** metric id (Integer) -> statistic type (Integer) */
    private static final Hashtable s_metricTypes = new Hashtable();

    /**
     * Ids start at 1 and only grow. The counter is read and incremented only under the class lock,
     * so no two captions share an id.
     */
    private static int s_nextId = 1;

    private GetStats()
    {
    }

    /**
     * The metric id of the statistic with this caption, registering it on first use.
     */
    public static synchronized int addMetric(String desc, int facilityId, int statType)
    {
        // A caption that is already registered keeps its id; facilityId and statType are not used
        // here. Example: "a" gets 1, "b" gets 2, and "a" again returns 1.
        Integer id = (Integer)metricKeys.get(desc);
        if (id == null)
        {
            id = Integer.valueOf(s_nextId++);
            metricKeys.put(desc, id);
            metricCaptions.put(id, desc);
        }
        return id.intValue();
    }

    /** Records the type a metric id is shown with. */
    public static synchronized void addType(int displayId, int statType)
    {
        s_metricTypes.put(Integer.valueOf(displayId), Integer.valueOf(statType));
    }

    /** The metric id of the key, or -1 for an unknown key. */
    public static synchronized int getMetricId(String key)
    {
        Integer id = (Integer)metricKeys.get(key);
        return id == null ? -1 : id.intValue();
    }

    /**
     * Returns the live table itself, not a copy, so the caller sees later registrations. Its own
     * locking is the Hashtable's, not this class's lock.
     */
    public static Hashtable getMetricKeys()
    {
        return metricKeys;
    }
}
