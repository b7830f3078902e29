package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * A check an out queue makes on a message before its time-to-live: the broker's global
 * subscription checker drops messages whose remote subscription is gone.
 */
public interface IExpirePrecheck
{
    /** 0 to keep the message, -1 to drop it; only asked for a candidate. */
    public int precheck(IMgram mgram);

    /** True when the message is one the precheck applies to. */
    public boolean isPrecheckCandidate(IMgram mgram);
}
