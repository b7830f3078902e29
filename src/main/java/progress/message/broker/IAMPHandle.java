package progress.message.broker;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;

/**
 * What a log event of a published message reaches of the message processor once the event is on
 * disk: delivery to the client and queue recipients, message protection, subject filtering and
 * publish statistics.
 */
public interface IAMPHandle
{
    /**
     * Delivery goes with the publish limiter and the message's tracker. lbsProxyRecips is a
     * separate table from the FastVector of recipients.
     */
    public void deliverSecuredToClients(FastVector recips, IMgram m, PublishLimiter pubLimiter, LongHashTable lbsProxyRecips, AgentGuarMsgTracker tracker);
    public void updatePubStats(FastVector conClients, FastVector discClients);
    /**
     * A protection failure reaches the caller as ESecurityGeneralException.
     */
    public void handleMessageProtection(IMgram m, IMessageProtection mp) throws ESecurityGeneralException;
    /**
     * Declares InterruptedException, so the caller must handle being interrupted while queue
     * delivery is under way.
     */
    public void deliverToQueues(IMgram parentMgram, IClientContext publisher, FastVector ptpRecipients, long[] ptpTrackingNums, AgentGuarMsgTracker parentTracker) throws InterruptedException;
}
