package com.bradetec.blackbird.evs.nio.nwlink;

import java.nio.ByteBuffer;

/**
 * Told when a buffer queued with addWrite has been written out completely.
 */
public interface IEvsAsyncWriteListener
{
    /**
     * Gets the same buffer that was queued, with nothing remaining in it.
     */
    public void onAsyncWriteComplete(ByteBuffer data);
}
