package com.bradetec.net.http;

import java.util.LinkedHashMap;
import java.util.Map;

import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbConnection;

/**
 * Duplicate detection for HTTP sends that carry a unique id: an id of a user and protocol passes
 * once. The ids go to the broker's duplicate-detection table when it is enabled, otherwise to a
 * table in memory that keeps the latest ids.
 */
public final class HttpDupDetect
{
    private static final int MEMORY_IDS = 10000;

    /**
     * Insertion order (access order false), so once more than MEMORY_IDS ids are held the earliest
     * inserted one is dropped; seeing an id again does not move it.
     */
    private static final Map s_seen = new LinkedHashMap(1024, 0.75f, false)
    {
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > MEMORY_IDS;
        }
    };

    private HttpDupDetect()
    {
    }

    /** True when the id is new (the message may go on); false for a duplicate. */
    public static boolean check(long uniqueId, String uid, String protocol)
    {
        String id = protocol + ":" + uniqueId + ":" + uid;
        // Cut to the table's id length, so two long ids that share that prefix count as the same
        // id.
        if (id.length() > NoDupDetectDb.COMMIT_ID_LEN)
            id = id.substring(0, NoDupDetectDb.COMMIT_ID_LEN);

        if (NoDupDetectDb.isEnabled())
        {
            try
            {
                NoDupDetectDbConnection conn = NoDupDetectDb.getConnection();
                return conn.write(id, 0, System.currentTimeMillis(), 0, null).getResult()
                       != NoDupDetectDbConnection.RESULT_DUPLICATE;
            }
            catch (Exception e)
            {
                HttpConstants.DEBUG(e, 0);
            }
        }
        // Also reached when the broker table throws, so the id then goes to the memory table
        // instead.
        synchronized (s_seen)
        {
            return s_seen.put(id, Boolean.TRUE) == null;
        }
    }
}
