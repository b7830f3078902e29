package progress.message.zclient.xonce;

import progress.message.msg.IMgram;

/**
 * The exactly-once side of a broker's client context: the guaranteed acks it has sent and not
 * yet seen confirmed (UGAs), and the queue messages it holds in doubt across a reconnect.
 */
public interface IXOnceHandle
{
    /** Records an unconfirmed guaranteed ack for a topic message; returns its ack tracking number. */
    public long addGuarUGA(long backTracking);

    /** Records an unconfirmed guaranteed ack for a queue message; returns its ack tracking number. */
    public long addQueueUGA(long backTracking);

    /** A queue message delivered to the client whose outcome is in doubt. */
    public void addInDoubtQMsg(long tracking);

    /**
     * The same as addInDoubtQMsg(long), for a whole message.
     */
    public void addInDoubtQMsg(IMgram msg);

    /** Takes a queue message out of doubt (it was acknowledged); null when it was not in doubt. */
    public IMgram removeInDoubtQMsg(long tracking);

    /** True when the message must not be redelivered to the client (it is in its delivered-not-received list). */
    public boolean isDNR(IMgram msg);

    /** Puts the in-doubt queue messages back on their queues; null when none is in doubt. */
    public ReleasedIndoubtQMsgs releaseInDoubtQMsgs();
}
