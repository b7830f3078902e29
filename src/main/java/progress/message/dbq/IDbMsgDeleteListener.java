package progress.message.dbq;

/**
 * Told of each message a batch cleaning deletes (size 0 or less when nothing was stored).
 */
public interface IDbMsgDeleteListener
{
    /**
     * A size of 0 or less means nothing was stored, so it frees no space.
     */
    public void onMsgDelete(long id, int size);
}
