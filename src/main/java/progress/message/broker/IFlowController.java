package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.EMgramFormatError;

/**
 * Flow control of the publishers of one client: blocks and nacks messages to full destinations and
 * resumes them.
 */
public interface IFlowController
{
    public void block( IMgram m, int size, IAgentQueue target, String[] blockedRoutes);
    public boolean checkGlobalBlocked(String localDestination, IMgram m);
    public void disconnect();
    public String getBlockedDestinationsAsString();
    public boolean isDestinationLocalBlocked(IMgram m);
    public void nack(IMgram m, IAgentQueue target);
    /**
     * Unlike the form above, this carries the size and the blocked routes, as block does.
     */
    public void nack(IMgram m, int size, IAgentQueue target, String[] blockedRoutes);
    /**
     * Declares EMgramFormatError for a resume reply message it cannot read.
     */
    public void onResumeReply(IMgram m) throws EMgramFormatError;
}
