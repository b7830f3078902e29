package progress.message.dbq;

/**
 * Told of each undelivered message of a client that a batch expiry deletes.
 */
public interface IDbUndelMsgDeleteListener
{
    /**
     * Called once for each deleted message, so a client can be told several times.
     */
    public void onUndelMsgDelete(long cid, long mid, int size);
}
