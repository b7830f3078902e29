package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import java.util.Enumeration;
import java.util.List;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

/**
 * A queue of the broker: its messages, receivers and browsers, delivery to receivers, size limits
 * and modes, and saving and restoring its messages.
 */
public interface IAgentQueue extends IQueueInfo
{
    public boolean canLogFlushBeDelayed();
    public void clear() throws InterruptedException;
    public void clearExpiredMsgs() throws InterruptedException;
    public void clearLocalRequests(long cid);
    public void close();
    public void closeBrowse(long clientId);
    public void closeReceiver(long clientId);
    /**
     * Pairs with incrementNonDelayableReceiverCount; an unmatched call leaves the count off.
     */
    public void decrementNonDelayableReceiverCount();
    public void disableInstanceMetric(IMetricIdentity id);
    public void enableInstanceMetric(IMetricsRegistrar metricsRegistrar, IMetricIdentity id);
    public boolean forceReserve(IMgram m);
    public void forcedSave();
    public void get(long cid, short requestType, int count, boolean isRemoteGetRequest);
    public Object getDequeueLock();
    /**
     * The limit is set only in kilobytes through setMaxQueueSizeInKiloBytes. This getter and the
     * next read it in bytes and in kilobytes.
     */
    public long getMaxQueueSizeInBytes();
    public int getMaxQueueSizeInKiloBytes();
    public IMessageGroupHandle getMessageGroupHandle();
    public String getQueueAddress();
    public String getQueueName();
    public int getQueueType();
    public int getTotalEnqueued();
    public void incrementNonDelayableReceiverCount();
    public boolean isClustered();
    public boolean isGlobal();
    public boolean isReadExclusive();
    public boolean isReadOnly();
    public boolean isWriteExclusive();
    public boolean isWriteOnly();
    /**
     * A bad selector surfaces here, at open time, as ParseException or TokenMgrError. Callers must
     * catch both, and the latter is an Error, not an Exception.
     */
    public void openBrowse(long clientId, String selector) throws progress.message.broker.parser.ParseException, progress.message.broker.parser.TokenMgrError;
    /**
     * This form has no selector. The next form takes one, and both can fail on parsing.
     */
    public boolean openReceiver(long clientId) throws progress.message.broker.parser.ParseException, progress.message.broker.parser.TokenMgrError;
    public boolean openReceiver(long clientId , String selector) throws progress.message.broker.parser.ParseException, progress.message.broker.parser.TokenMgrError;
    public void processDispatchRequests() throws InterruptedException;
    public void put(IMgram mgrm, long sender_cid);
    /**
     * Reserves by size and reports whether it was granted. forceReserve takes a message instead,
     * and unreserve gives space back by size.
     */
    public boolean reserve(int size);
    /**
     * Unlike the two forms below, this takes no redelivery or enqueue-notification flags.
     */
    public void restore(List elems);
    public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued);
    public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued);
    public void setClustered(boolean clustered);
    public void setFlowControl(boolean fc);
    public void setGlobal(boolean global);
    public void setMaxQueueSizeInKiloBytes(int max);
    /**
     * The four modes are set one at a time with booleans. Nothing here makes them exclude one
     * another.
     */
    public void setReadExclusiveMode(boolean mode);
    public void setReadOnlyMode(boolean mode);
    public void setWriteExclusiveMode(boolean mode);
    public void setWriteOnlyMode(boolean mode);
    public void start();
    public void startDelivery(long cid);
    public void unreserve(int size);
}
