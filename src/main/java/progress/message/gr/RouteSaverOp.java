package progress.message.gr;

import java.io.IOException;

import progress.message.dbq.IRoutingDBQ;

/**
 * A change of the routing store, applied by the RouteSaver's thread in the order changes were
 * made.
 */
public interface RouteSaverOp
{
    /** Whether doit runs outside the routing store's transaction (it only reads, or sends). */
    public boolean executeOutsideRoutingDBTx();

    /**
     * An IOException makes the saver roll back the transaction, when there is one, and log the
     * failure.
     */
    public void doit(IRoutingDBQ dbq) throws IOException;

    /** Memory the queued operation takes. */
    public int memsize();

    /** Whether the change is to be replicated to a standby broker. */
    public boolean okToReplicate();
}
