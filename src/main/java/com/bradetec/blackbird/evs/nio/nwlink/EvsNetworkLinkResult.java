package com.bradetec.blackbird.evs.nio.nwlink;

import java.nio.channels.SelectableChannel;

/**
 * What a non-blocking link operation that could not finish is waiting for: blockingOps holds the
 * SelectionKey operations (OP_READ, OP_WRITE, OP_CONNECT, OP_ACCEPT) on blockingChannel; the
 * caller selects for them and calls again. maxMsBeforeRetry bounds that wait (0: none).
 * freeBuf tells a writing link that written buffers may be given back.
 */
public class EvsNetworkLinkResult
{
    public int blockingOps = 0;
    public SelectableChannel blockingChannel = null;
    public long maxMsBeforeRetry = 0;
    public boolean freeBuf = true;

    /** Records that the operation waits for ops on the channel. */
    public final void block(SelectableChannel channel, int ops)
    {
        blockingChannel = channel;
        // Ops add up across calls, so a result reused for several calls keeps earlier ops; the
        // channel is always the last one given.
        blockingOps |= ops;
    }

    public String toString()
    {
        return "EvsNetworkLinkResult[blockingOps=" + blockingOps + ", maxMsBeforeRetry=" + maxMsBeforeRetry + "]";
    }
}
