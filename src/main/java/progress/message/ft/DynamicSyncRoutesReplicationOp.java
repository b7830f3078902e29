/*
 * Sends the routing database's routes to replication. doit reads all routes from the routing queue
 * and hands them to the replication manager. It runs outside the routing DB transaction, reports
 * no size and is not itself replicated.
 */
package progress.message.ft;

import java.io.IOException;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.dbq.IRoutingDBQ;
import progress.message.gr.RouteSaverOp;

public final class DynamicSyncRoutesReplicationOp 
       implements RouteSaverOp
{
    AgentRegistrar m_reg = null;

    DynamicSyncRoutesReplicationOp(AgentRegistrar reg) {
        m_reg = reg;
    }

    public boolean executeOutsideRoutingDBTx() {
        return true;
    }
 
    public void doit(IRoutingDBQ dbq) throws IOException {
        Vector routes = null;
        routes = dbq.getRoutes();
        // A null route list is replaced by an empty vector, so replicateRoutes gets a non-null
        // vector even when no routes exist.
        if (routes == null)
            routes = new Vector(0);
        m_reg.getReplicationManager().replicateRoutes(routes);
    }

    /*
     * returns size of message created at operation submission time; this
     * operation returns no size.
     */
    public int memsize() {
        return 0;
    }

    public boolean okToReplicate() {
        return false;
    }

}
