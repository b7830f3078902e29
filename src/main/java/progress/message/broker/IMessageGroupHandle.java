package progress.message.broker;

import java.util.List;
import progress.message.msg.IMgram;

/**
 * The message groups of a queue: which receiver each group is bound to.
 */
public interface IMessageGroupHandle
{
    public boolean isMessageGroupEnabled();
    public void onDisconnectClient(long clientId);
    public boolean onNewMgram(IMgram m, IClientContext publisher);
    public void onQueueMessageGroupSubscription(long clientId, String groupName);
    /**
     * The redo methods replay message group state from events. The on- methods handle live
     * activity.
     */
    public void redoQueueMessageGroupAssign(long clientId, String groupName);
    public void redoQueueMessageGroupUnassign(List<String> groupNames);
    public void redoSyncQueueMessageGroups(long clientId, List<String> groupNames);
    /**
     * The timeout and wait time are in seconds.
     */
    public void setMessageGroupIdleTimeoutInSeconds(int timeoutInSeconds);
    public void setMessageGroupMaxWaitTimeInSeconds(int waitTimeInSeconds);
    public void setMessageGroupMinReceivers(int minReceivers);
    /**
     * Can fail with ECannotFlushEvents when the group assignments cannot be written out.
     */
    public void writeSyncGroupAssignments() throws ECannotFlushEvents;
}
