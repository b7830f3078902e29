package progress.message.ft;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.msg.IMgram;

/**
 * The pub/sub store operations the dynamic sync of durable messages needs: on the active, reading
 * the undelivered message infos of a range of message ids and the messages themselves; on the
 * standby, checking which messages it already holds and saving the infos and messages it is sent.
 * Each runs inside the pub/sub transaction of the message saver that calls it.
 */
public interface IPubSubDbSyncSupport
{
    /** True when the message with this id (tracking number) is in the store. */
    public boolean mgamExistsTx(long tracking) throws EDatabaseException, IOException;

    /** Saves a replicated message; false when it could not be added. */
    public boolean saveMgramTx(IMgram message) throws EDatabaseException, IOException;

    /**
     * The persistent undelivered message infos (BrokerDatabase.ClientDeliveryInfo) of the messages
     * with ids from lotracking to hitracking, whole messages only, stopping once about maxSize
     * bytes (fixedSize per info) are collected.
     */
    public List getSyncUndelMessagesTx(long lotracking, long hitracking, int fixedSize, int maxSize)
        throws EDatabaseException, InterruptedIOException;

    /** Saves replicated undelivered message infos (BrokerDatabase.ClientDeliveryInfo). */
    public void saveUndelMessagesTx(List undels) throws EDatabaseException, InterruptedIOException;

    /** The message with this id, or null. */
    public IMgram getMgramTx(Long messageId) throws EDatabaseException, InterruptedIOException;
}
