package progress.message.dbq;

import java.io.IOException;
import java.util.TreeMap;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;

/**
 * Queries of the point-to-point area of the broker database: queue messages, their ids and counters.
 */
public interface IPtpDBQ
{
    public void commit() throws EDatabaseException;

    public void rollback() throws EDatabaseException;

    /**
     * acquireLock can throw but releaseLock cannot, so the release can go in a finally block.
     */
    public void acquireLock() throws EDatabaseException;

    public void releaseLock();

    /**
     * Called by DBQSetup; the point-to-point area exists only in an embedded store.
     */
    public void init() throws EDatabaseException;

    public boolean saveQMsg(String qname, IMgram message) throws EDatabaseException, IOException;

    public IMgram getQMgram(String qname, long msg_id) throws EDatabaseException;

    public IMgram getQMgramTx(String qname, long msg_id) throws EDatabaseException;

    /**
     * Same as above but found by message id alone, without a queue name.
     */
    public IMgram getQMgram(long msg_id) throws EDatabaseException;

    public void deleteQMsg(String qname, long msg_id) throws EDatabaseException;

    public void deleteQMsg(long msg_id) throws EDatabaseException;

    public void deleteQMsgs(String qname) throws EDatabaseException;

    public int deleteNonpersistentQMsgs() throws EDatabaseException;

    public LongHashTable getMessageIDsInQueue(String qname) throws EDatabaseException;

    public TreeMap getAllQMessageIds() throws EDatabaseException;

    public Long getMaxAddedMessageId() throws EDatabaseException;

    public Long[] getMaxMinMessageIds() throws EDatabaseException;

    public void updateCounters(long messageId) throws EDatabaseException;

    public void updateCountersTx(long messageId) throws EDatabaseException;

    public TreeMap getMessageIdsTx(long from, long to, int count) throws EDatabaseException;

    public TreeMap getMessageIds(long from, long to, int count) throws EDatabaseException;

    public int deleteQMsgs(long from, long to) throws EDatabaseException;

    public IDbQMsgData getQueueMsgData(long id) throws EDatabaseException;

    public IDbDataEnum getQueuesDbDataEnum() throws EDatabaseException;

    public IDbDataEnum getQMsgsDbDataEnum(IDbQueueData queueData) throws EDatabaseException;
}
