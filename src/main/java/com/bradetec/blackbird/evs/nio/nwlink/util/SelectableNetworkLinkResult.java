package com.bradetec.blackbird.evs.nio.nwlink.util;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A link result that can wait, on a selector, for what the link is blocked on.
 */
public class SelectableNetworkLinkResult extends EvsNetworkLinkResult
{
    /**
     * Waits until the blocking channel is ready for some of blockingOps (poll: only checks), then
     * removes the ready ones from blockingOps.
     */
    public void select(Selector selector, boolean poll) throws IOException
    {
        // When nothing is blocked, this returns without selecting.
        if (blockingChannel == null || blockingOps == 0)
            return;
        // The channel registers once per selector. Later calls reuse the key and replace its
        // interest set.
        SelectionKey key = blockingChannel.keyFor(selector);
        if (key == null)
            key = blockingChannel.register(selector, blockingOps);
        else
            key.interestOps(blockingOps);
        if (poll)
            selector.selectNow();
        else if (maxMsBeforeRetry > 0)
            selector.select(maxMsBeforeRetry);
        else
            selector.select();
        // The key is removed from the selected set so a later select reports it again. Only the
        // ready ops are cleared, so the rest still wait.
        if (key.isValid() && selector.selectedKeys().remove(key))
            blockingOps &= ~key.readyOps();
    }
}
