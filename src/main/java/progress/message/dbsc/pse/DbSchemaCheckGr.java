package progress.message.dbsc.pse;

import com.zenvenix.Database;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSTreeSet;

import java.util.HashSet;
import java.util.Iterator;

import progress.message.dbsc.pse.pc.gr.PSERemoteBroker;
import progress.message.dbsc.pse.pc.gr.PSERouteHolder;
import progress.message.dbsc.pse.pc.gr.PSERouteInfo;

/**
 * Checks the routing area of the embedded store: each route holder is filed under its node and
 * global name and holds at most one route for each broker, and the remote broker registry has
 * one entry for each client id. The caller's session must be joined, in its open transaction.
 */
public class DbSchemaCheckGr
{
    private final Database m_db;
    private final ILog m_log;
    private int m_errors;

    public DbSchemaCheckGr(Database db, ILog log)
    {
        m_db = db;
        m_log = log;
    }

    private void error(String s)
    {
        m_errors++;
        m_log.logln("ERROR: " + s);
    }

    /** Throws ObjectStoreException when the area is not consistent. */
    public void checkDb()
    {
        // Reset so that a second checkDb on the same instance counts only its own errors.
        m_errors = 0;
        check();
        m_log.logln("gr Schema Check: " + (m_errors == 0 ? "consistent" : m_errors + " errors"));
        if (m_errors > 0)
            throw new ObjectStoreException("gr store is not consistent: " + m_errors + " errors");
    }

    private Object root(String name)
    {
        try {
            return m_db.getRoot(name);
        } catch (DatabaseRootNotFoundException e) {
            // A missing root counts as an error, and check then skips that part.
            error("root " + name + " not found");
            return null;
        }
    }

    private void check()
    {
        // A root of another type throws ClassCastException instead of being counted as an error.
        OSHashtable holders = (OSHashtable) root("RouteInfo");
        OSTreeSet registry = (OSTreeSet) root("RBRegistry");
        int routes = 0;
        if (holders != null) {
            for (Iterator it = holders.keySet().iterator(); it.hasNext(); ) {
                Object key = it.next();
                PSERouteHolder rh = (PSERouteHolder) holders.get(key);
                // The key is the node name followed directly by the global name. For example, node
                // "n1" and global "g" give "n1g".
                if (!key.equals(rh.getRoutingNodeName() + rh.getGlobalName()))
                    error("route holder " + rh.getRoutingNodeName() + "/" + rh.getGlobalName() + " is filed under " + key);
                HashSet brokers = new HashSet();
                for (Iterator ri = rh.getRoutes(); ri.hasNext(); ) {
                    PSERouteInfo r = (PSERouteInfo) ri.next();
                    routes++;
                    // HashSet.add returns false on a repeated broker name, which marks the
                    // duplicate.
                    if (!brokers.add(r.getBrokerName()))
                        error("route holder " + key + " has two routes of broker " + r.getBrokerName());
                }
            }
        }
        if (registry != null) {
            HashSet ids = new HashSet();
            for (Iterator it = registry.iterator(); it.hasNext(); ) {
                PSERemoteBroker rb = (PSERemoteBroker) it.next();
                // Ids are boxed so that duplicates are compared by value.
                if (!ids.add(Long.valueOf(rb.getClientId())))
                    error("remote broker " + rb.getClientId() + " is registered twice");
            }
        }
        // A missing root is logged as a count of 0.
        m_log.logln("route holders= " + (holders == null ? 0 : holders.size()) + " routes= " + routes
                    + " remote brokers= " + (registry == null ? 0 : registry.size()));
    }
}
