package progress.message.broker;

import java.util.List;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;

/**
 * The guaranteed messages of a client context whose delivery is in doubt (after a failover or
 * restore): which were acknowledged, deleted or restored from the database.
 */
public interface ICCGuarDoubtManager
{
    public boolean isMessageInDoubt(long trackingNum);
    public void setMessageInDoubt(long trackingNum);
    public void removeMessageInDoubt(long trackingNum);
    public void removeRestoredFromDb(long trackingNum);
    /**
     * Empties the doubt list; setDoubtList replaces it with the given message ids.
     */
    public void clearDoubtList();
    public void setDoubtList(List inDoubtMsgIds);
    /**
     * trackDbDeletion tells whether the database deletion of this message is to be followed.
     * msgDeleteDone reports that deletion.
     */
    public void msgAcknowledged(long tracking, boolean trackDbDeletion);
    public void msgSubjectAcked(long trackingNum, short subjectTracking);
    public boolean wasMessageAcknowledged(long trackingNum);
    public void filterAckedSubjectTrackings(IMgram m);
    /**
     * Pairs with clearAcknowledgeSnapshot.
     */
    public void takeAcknowledgeSnapshot();
    public void clearAcknowledgeSnapshot();
    public void msgDeleteDone(long trackingNum);
    public IMgram makeSuccessorClone(IMgram m);
    public void addRestoredFromDb(long tracking);
    public void syncRedeliveries();
    public int getRestoredFromDbCount();
    /**
     * Returns the pending group transaction messages as a table keyed by tracking number, as the
     * name says, and clears them.
     */
    public LongHashTable clearPendingGroupTxnMessages();
    public void addPendingGroupTxnMessage(long tracking);
    public boolean isPendingGroupTxnMessage(long tracking);
    public void removePendingGroupTxnMessage(long tracking);
    /**
     * Ties recovered DNRs to a group member. getRecoveredGroupMemberDNR looks the member up by
     * tracking number.
     */
    public void addRecoveredGroupMemberDNRs(IClientContext member, List dnrs);
    public void clearRecoveredGroupMemberDNRs(List dnrs);
    public IClientContext getRecoveredGroupMemberDNR(long tracking);
}
