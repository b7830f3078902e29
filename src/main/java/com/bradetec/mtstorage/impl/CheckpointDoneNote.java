/*
 * Marks a finished checkpoint in the log with a single type byte; it has no body, reports
 * transaction and page 0, and its initNote reads nothing.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class CheckpointDoneNote extends AbstractNote implements ITransactionControl
{
    static final byte NOTE_TYPE = 43;

    public long getTransactionNum()
    { return 0; }

    public long getPageNum()
    { return 0; }

    public int writeNote( INoteWriter logger ) throws IOException
    {
        logger.write( NOTE_TYPE );
        return 1;
    }

    public void initNote( byte[] buffer, int offset )
    {}
}
