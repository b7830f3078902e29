package progress.message.broker;

import java.util.Iterator;

/**
 * The queue messages of the database as the standby broker keeps track of them while it
 * synchronizes.
 */
public interface IDBQMsgs
{
    /** status: the database holds the message */
    public static final short STATUS_CONTAINS = 0;
    /** status: the database does not hold the message */
    public static final short STATUS_DOESNT_CONTAIN = 1;
    /** status: not known yet (recovery of the database's messages is not complete) */
    public static final short STATUS_CANNOT_DETERMINE = 2;

    public void cancelInfo(long tracking);
    public boolean deleteStatus(long trackingNum);
    public Iterator getAllIds();
    public void remove(long trackingNum);
    public void resetDbQMsgs();
    public int size();
    /**
     * Returns one of the three STATUS_ constants above. Callers must expect
     * STATUS_CANNOT_DETERMINE until recovery of the database's messages is complete.
     */
    public short status(long trackingNum, boolean inform);
}
