package progress.message.dbq;

import progress.message.db.EDatabaseException;

/**
 * A pub/sub store that can expire undelivered messages and delete unreferenced messages in
 * batches, within the caller's transaction.
 */
public interface IDbBatchMessageCleaner
{
    /**
     * This runs within the caller's transaction and leaves the commit to the caller.
     */
    public long expireUndelBatchTx(long strt, long end, int count, IDbUndelMsgDeleteListener listener)
        throws EDatabaseException;

    /** Returns {messages processed, last id (-1 at the end), errors recovered}. */
    public long[] expireAndCleanMsgsBatchTx(long strt, long end, int count, long maxsize,
        IDbUndelMsgDeleteListener undelListener, IDbMsgDeleteListener msgListener) throws EDatabaseException;

    /**
     * The listener is told of each message this batch deletes.
     */
    public long cleanMsgsBatchTx(long strt, long end, int count, IDbMsgDeleteListener listener)
        throws EDatabaseException;
}
