package progress.message.broker;

import java.util.Iterator;

/**
 * The queue messages of the database as the standby broker keeps track of them while it
 * synchronizes.
 */
public interface IDBQMsgs
{
    public void cancelInfo(long tracking);
    public boolean deleteStatus(long trackingNum);
    public Iterator getAllIds();
    public void remove(long trackingNum);
    public void resetDbQMsgs();
    public int size();
    public short status(long trackingNum, boolean inform);
}
