package progress.message.broker;

import progress.message.broker.durable.ECounterFrozenException;

/**
 * Counts the messages (and their size) a client context holds, saved and restorable.
 */
public interface ICCSizeTracker
{
    /**
     * Count and size come back in one array, so callers must index it, not expect a pair object.
     */
    public long[] getMessageCountAndSize();
    public long getRestorableMessageCount();
    public long getRestorableMessageSize();
    public boolean isRecovered();
    /**
     * Like messageProxySaved, messageSaved and updateQueryMsgs, this can fail with
     * ECounterFrozenException. messageRemoved and reset cannot.
     */
    public void messageDeleted(int size, long trackingNum) throws ECounterFrozenException;
    public void messageProxySaved(int size, long trackingNum) throws ECounterFrozenException;
    public void messageRemoved(int count,int size);
    /**
     * Takes both the old and new size of a message saved again.
     */
    public void messageSaved(int oldSize,int newSize, long trackingNum) throws ECounterFrozenException;
    public void reset();
    public void reset(long maxIdToSkip);
    public void setQueryPending(boolean value, long maxMessageId);
    public void updateQueryMsgs(long size, long count, long maxQueriedMessageId) throws ECounterFrozenException;
}
