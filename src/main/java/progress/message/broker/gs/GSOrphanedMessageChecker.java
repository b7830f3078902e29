package progress.message.broker.gs;

import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IExpirePrecheck;

/**
 * This module implements the rules about when
 * specific
 * Global Subscription related messages should be
 * dropped when determined to be orphaned.
 */

public class GSOrphanedMessageChecker  extends DebugObject implements IExpirePrecheck
{
    private GSManager m_man = null;

    public GSOrphanedMessageChecker(GSManager man)
    {
        m_man = man;
    }

    /**
     * determine whether or not a given mgram should
     * be dropped. This can only be an mgram already
     * known to be a candidate (see next method below)
     * @param mgram
     * @return 0 to retain, or -1 to drop
     */
    public int precheck(IMgram mgram)
    {
        {
            // -1 drops the message and 0 keeps it. isGSAOrphan repeats the candidate tests, so a
            // message that is not a candidate is never dropped here.
            if (isGSAOrphan(mgram))
            {
                return -1;
            }
        }
        return 0;
    }

    /**
     * @param mgram
     * @return true if the mgram is a global subscription
     * message for a remote node
     */
    public boolean isPrecheckCandidate(IMgram mgram)
    {
        // Only GSA publications routed to another routing node are candidates. Messages for the
        // local node never are.
        return isGSAMessage(mgram) && mgram.forRemoteNode(Config.ROUTING_NODE_NAME);
    }

    /**
     * method indicating whether or not a global
     * subscription message is to be deemed
     * an orphan (protocol tracker message is
     * not in the cluster for a known remote node
     *
     * @param mgram the message to check
     *
     * @return true if a global subscription
     * related message for a remote node that
     * currently has no protocol tracker for it
     */
    public boolean isGSAOrphan( IMgram mgram )
    {
        if(!isGSAMessage(mgram))
        {
            return false;
        }

        // the routing of the message names the node it is destined for
        String node = mgram.getRouting();

        // A message is an orphan only while no tracker exists for its routing node. Once a tracker
        // is located again, the same message is retained.
        return mgram.forRemoteNode(Config.ROUTING_NODE_NAME)
                && m_man.locateGSTracker(node) == null;
    }

    /**
     * determine whether or not a message is a
     * global subscription publication
     *
     * @param mgram the message to check
     * @return true if this mgram is a pub/sub message
     * flagged as a GSA publication
     */
    public boolean isGSAMessage(IMgram mgram)
    {
        // The routing-handle flag is consulted only for pub/sub messages.
        if(!mgram.isPubSub())
        {
            return false;
        }

        return mgram.getRoutingHandle().isGSAPublication();
    }
}
