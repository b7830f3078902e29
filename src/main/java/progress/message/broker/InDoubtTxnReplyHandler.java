package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.zclient.ENoTrackingNum;
import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * Handles the replies of clients to the broker's in-doubt requests ("$SYS.TRANSACTION.IN-DOUBT",
 * sent by TransactionMgr.sendInDoubtReqs for a prepared transaction of a reconnecting client). The
 * reply is matched to the transaction by its tracking number, and holds one boolean: true to
 * commit the transaction, false to roll it back.
 */
final class InDoubtTxnReplyHandler extends MessageHandler
{
    private final TransactionMgr m_txnMgr;

    InDoubtTxnReplyHandler(TransactionMgr txnMgr)
    {
        m_txnMgr = txnMgr;
    }

    public void handleMessage(Session s, Envelope env)
    {
        Transaction t = null;
        try
        {
            // Removing first means a second reply with the same tracking finds nothing and is
            // ignored.
            t = m_txnMgr.removeInDoubtTxn(env.getReplyTracking());
            if (t == null)
                return;
            t.cancelInDoubtReq();
            boolean commit = env.getMessage().readBoolean();
            if (commit)
                m_txnMgr.commit(t.getTid());
            else
                m_txnMgr.abort(t.getTid());
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, since handleMessage cannot throw InterruptedException.
            Thread.currentThread().interrupt();
        }
        catch (ENoTrackingNum e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (Exception e)
        {
            // t is still null if the failure came at or before the lookup; then no transaction id
            // is appended.
            BrokerComponent.getComponentContext().logMessage(
                prAccessor.getString("STR263") + (t == null ? "" : String.valueOf(t.getTid()))
                + ": " + e.getMessage(), e, 2);
        }
    }
}
