package progress.message.dbq;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.MsgRestorePos;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbRef;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;

/**
 * Queries of the publish/subscribe area: topic messages, the undelivered messages of durable clients, counters and restores.
 */
public interface IPubSubDBQ
{
    public void commit() throws EDatabaseException;

    public void rollback() throws EDatabaseException;

    /**
     * acquireLock can throw but releaseLock cannot, so the release can go in a finally block.
     */
    public void acquireLock() throws EDatabaseException;

    public void releaseLock();

    /**
     * Called by DBQSetup; the publish/subscribe area exists only in an embedded store.
     */
    public void init() throws EDatabaseException;

    public Collection getMgramsFromPosTx(long client_id, long tracking, long seq, int maxReturn) throws InterruptedIOException, EDatabaseException;

    public BrokerDatabase.CountSizeUpdateInfo getCountSizeFromPosTx(long clientId, long minMessageId, long maxMessageId, int maxReturn) throws InterruptedIOException, EDatabaseException;

    public BrokerDatabase.ClientDeliveryInfo getClientInfofromJMSMessageIDTx(String JMSMessageID, long clientId) throws EDatabaseException, InterruptedIOException;

    public BrokerDatabase.MgramInfo getMgramInfoFromJMSMessageIDtx(String JMSMessageID) throws EDatabaseException, InterruptedIOException;

    public LongHashTable getAllUndelMessageIDs() throws EDatabaseException;

    public void updateDeliveryInfoTx(long message_id, long client_id, boolean redelivered, long seqno, Date exp, Date timestamp, int size, boolean fromRemote, boolean persistent, Collection undelSubjectIds) throws EDatabaseException;

    public boolean getJmsRedelivered(long cid, long tracking) throws EDatabaseException;

    public int delUndelMsgsCidTx(long client_id) throws EDatabaseException;

    public int delUndelMsgsCidTx(long client_id, long messageId, int batchSize) throws EDatabaseException;

    public int getMsgRefCount(long tracking) throws EDatabaseException;

    public LongHashTable getMsgRefCount(long minTracking,long maxTracking) throws EDatabaseException;

    public LongHashTable getUndelClientsByMsg(long tracking) throws EDatabaseException;

    public LongHashTable getUndelClientsByMsgTx(long tracking) throws EDatabaseException;

    public Vector getAllMessageIDs(long messageId, int count) throws EDatabaseException;

    public Vector getExpMessageIDs(long messageId, int count) throws EDatabaseException;

    public int delUndelMsgTrkTx(long tracking) throws EDatabaseException;

    public Long getMaxIDFromCounters() throws EDatabaseException;

    public Long getMaxValueInUndelMsgs() throws EDatabaseException;

    public int getMessageCount() throws EDatabaseException;

    public BrokerDatabase.SavedMsgStats getMessageCountAndSize(long client_id) throws EDatabaseException;

    public void updateCountersTx(long seqno, long size, long messageId) throws EDatabaseException;

    public void updateCounters(long seqno, long size, long messageId) throws EDatabaseException;

    public long getSeqnoCounter() throws EDatabaseException;

    public long getTopicDBSize() throws EDatabaseException;

    public boolean addMessageTx(IMgram message, long tracking, long sequence, Date timestamp, String JMSMessageID ) throws EDatabaseException, IOException;

    public boolean addUndelMsgTx(long cid, long tracking, long seqno, boolean redelivered, Date exp, Date timestamp, int size, boolean fromRemoteBroker, boolean persistent, Collection undelSubjectIds ) throws EDatabaseException;

    public boolean delUndelMsgSubjectCidTx(long client_id, long tracking, short subject_tracking) throws EDatabaseException;

    public LongHashTable retrieveSubjectAckMappingsTx(long client_id, long highestIndoubt) throws EDatabaseException;

    public int delUndelMsgCidTrkTx(long client_id, long tracking) throws EDatabaseException;

    /**
     * The cancel check is passed in, and InterruptedException is declared, so a restore may end
     * before count messages.
     */
    public List restoreMsgs(IQueryCancelCheck cancel, long client_id, MsgRestorePos pos, int count, boolean returnMsgBodies, int maxBodySize) throws EDatabaseException, InterruptedIOException, InterruptedException;

    public List restoreMsgsForSMODurable(IQueryCancelCheck cancel, long client_id, boolean doRemoteOnly, MsgRestorePos localPos, MsgRestorePos remotePos, int count, boolean returnMsgBodies, int maxBodySize) throws EDatabaseException, InterruptedIOException, InterruptedException;

    public IMgram getOffloadedMgram(long tracking, long clientId) throws EDatabaseException, InterruptedIOException;

    public IMgram getMgram(long message_id) throws EDatabaseException, InterruptedIOException;

    public IMgram getMgramTx(long message_id) throws EDatabaseException, InterruptedIOException;

    public IMgram getMgram(IQueryCancelCheck cancel, IDbRef ref) throws EDatabaseException, InterruptedException, InterruptedIOException;

    public IMgram getMgramTx(IDbRef ref) throws EDatabaseException, InterruptedIOException;

    public void updateRedeliveryTx(long message_id, long client_id, boolean redelivered) throws EDatabaseException;

    public int getMessageSizeTx(long tracking) throws EDatabaseException;

    public boolean delMessageTx(long tracking) throws EDatabaseException;

    public Vector getUndelExpIdsBatch(long minTracking,long maxTracking) throws EDatabaseException;

    public BrokerDatabase.MessageIDClientDeliveryInfo getUndelExpCIdsBatch(long minTracking,long maxTracking) throws EDatabaseException;

    public Vector getAllUndelClients() throws EDatabaseException;

    public boolean mgamExistsTx(long tracking) throws EDatabaseException, java.io.IOException;

    public List getSyncUndelMessagesTx(long lotracking, long hitracking, int fixedSize, int maxSize) throws EDatabaseException, InterruptedIOException;

    public int delAllUndelMsgs(int maxTxnSize) throws EDatabaseException;

    public BrokerDatabase.SavedMsgStats trimUndelMsgsCidTx(long client_id, long messageId, int batchSize) throws EDatabaseException;

    public long determineMaxMessageIdForTrimOpTx(long cid, long datetime) throws EDatabaseException;
}
