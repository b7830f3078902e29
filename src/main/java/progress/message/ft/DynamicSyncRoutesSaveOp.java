/*
 * Applies one chunk of replicated routes read from a stream. The stream constructor reads a
 * last-chunk flag, a count and that many RouteInfo records. doit then adds each record through the
 * routing queue's addRouteTx. Only after the final chunk is applied does it set the replication
 * manager's dynamic sync status.
 */
package progress.message.ft;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.AgentRegistrar;
import progress.message.dbq.IRoutingDBQ;
import progress.message.gr.RouteInfo;
import progress.message.gr.RouteSaverOp;

public final class DynamicSyncRoutesSaveOp 
       implements RouteSaverOp
{

    private LinkedList m_ris;
    private boolean m_lastChunk = false;

    public DynamicSyncRoutesSaveOp() {        
    }

    public DynamicSyncRoutesSaveOp(DataInput di) throws IOException {
        m_lastChunk = di.readBoolean();
        // A count of zero gives an empty list, so doit adds no routes but still sets the status if
        // this is the last chunk.
        int size =  di.readInt();
        m_ris = new LinkedList();
        RouteInfo ri;
        for (int i=0; i < size; i++) {
            ri = new RouteInfo();
            ri.readFromStream(di, (short)-1);
            m_ris.add(ri);
        }
    }

    public boolean executeOutsideRoutingDBTx() {
        // Returning false means doit runs within the routing DB transaction, unlike the routes
        // replication op.
        return false;
    }
 
    public void doit(IRoutingDBQ dbq) throws IOException {
        Iterator it = m_ris.iterator();
        RouteInfo ri = null;
        while (it.hasNext()) {
            ri = (RouteInfo)it.next();
            dbq.addRouteTx(ri);
        }
        // The status is set only when m_lastChunk is true.
        if (m_lastChunk)
            AgentRegistrar.getAgentRegistrar().getReplicationManager().setDynamicSyncStatus(64);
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
