package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IRoutingDBQ;
import progress.message.zclient.DebugThread;

/**
 * Keeps the routing store in step with the dynamic routing table. Route table changes are queued
 * as operations (RouteSaverOp) and applied in order by one thread, each in its own routing store
 * transaction unless it runs outside one; a failed operation is rolled back and logged.
 */
public class RouteSaver
{
    private final AgentRegistrar m_reg;
    /**
     * Guarded by this RouteSaver's monitor, like m_thread and m_shutdown. Operations leave the
     * list in the order they were added.
     */
    private final LinkedList m_ops = new LinkedList();
    private SaverThread m_thread;
    private boolean m_shutdown;

    public RouteSaver(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public synchronized void start()
    {
        // Does nothing while a thread is set. After shutdown has cleared it, start creates a new
        // thread.
        if (m_thread == null) {
            m_shutdown = false;
            m_thread = new SaverThread();
            m_thread.start();
        }
    }

    /** Applies the queued operations, then stops the thread. */
    public void shutdown()
    {
        SaverThread t;
        synchronized (this) {
            m_shutdown = true;
            // Wakes the saver thread so it drains the remaining operations and then returns.
            notifyAll();
            t = m_thread;
            m_thread = null;
        }
        // The saver thread never joins itself, which would wait out the whole timeout when
        // shutdown is called from an operation.
        if (t != null && t != Thread.currentThread()) {
            try {
                // Returns after 10 seconds even if operations remain. The thread is a daemon and
                // does not hold up the JVM's exit.
                t.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The saved routes, or null when they cannot be read. */
    public Vector getRoutes()
    {
        try {
            return db().getIRoutingDBQ().getRoutes();
        } catch (EDatabaseException e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return null;
        }
    }

    /** Saves a route, replacing the saved one of the same node, global queue and broker. */
    public void save(final RouteInfo ri)
    {
        // ri is captured by reference, so changes made to it before the thread runs the operation
        // are what gets saved.
        addOp(new ChangeOp() {
            public void doit(IRoutingDBQ dbq) throws IOException
            {
                // The delete and the add run in one transaction, so afterwards only this route
                // exists for its node, global queue and broker.
                dbq.deleteRoutesByNodeGlobalBrokerTx(ri.getNodeName(), ri.getGlobalName(), ri.getBrokerName());
                dbq.addRouteTx(ri);
            }
        });
    }

    /** Deletes the saved routes of a global queue on a node, whatever broker serves it. */
    public void deleteRouteNode(final RouteInfo ri)
    {
        addOp(new ChangeOp() {
            public void doit(IRoutingDBQ dbq) throws IOException
            {
                dbq.deleteRoutesByNodeGlobalTx(ri.getNodeName(), ri.getGlobalName());
            }
        });
    }

    /** Deletes the saved route of a global queue on one broker of a node. */
    public void deleteRouteBroker(final RouteInfo ri)
    {
        addOp(new ChangeOp() {
            public void doit(IRoutingDBQ dbq) throws IOException
            {
                dbq.deleteRoutesByNodeGlobalBrokerTx(ri.getNodeName(), ri.getGlobalName(), ri.getBrokerName());
            }
        });
    }

    /** Queues an operation; it is applied after those queued before it. */
    public synchronized void addOp(RouteSaverOp op)
    {
        m_ops.addLast(op);
        notifyAll();
    }

    private BrokerDatabase db()
    {
        return m_reg.getBrokerDatabase();
    }

    private void apply(RouteSaverOp op)
    {
        BrokerDatabase db = db();
        try {
            // These operations run with no transaction, so a failure cannot be rolled back. It is
            // only logged.
            if (op.executeOutsideRoutingDBTx()) {
                op.doit(db.getIRoutingDBQ());
                return;
            }
            db.beginRoutingDBTran();
            try {
                op.doit(db.getIRoutingDBQ());
                db.commitRoutingTran();
            } catch (IOException e) {
                try {
                    db.rollbackRoutingTran();
                } catch (EDatabaseException re) {
                    // the original failure is reported
                }
                throw e;
            } finally {
                // Runs on every path, including a failed commit and a runtime exception.
                db.releaseRoutingDBTran();
            }
        } catch (IOException e) {
            // A failed operation is logged and dropped, and the thread goes on with the next one.
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }

    /** A route change made inside the routing store's transaction. */
    private abstract static class ChangeOp implements RouteSaverOp
    {
        public boolean executeOutsideRoutingDBTx()
        {
            return false;
        }

        public int memsize()
        {
            // A fixed estimate, the same for every queued change.
            return 64;
        }

        public boolean okToReplicate()
        {
            return true;
        }
    }

    private final class SaverThread extends DebugThread
    {
        SaverThread()
        {
            super("RouteSaver");
            // A daemon thread, so a pending wait does not keep the JVM alive.
            setDaemon(true);
        }

        public void threadMain()
        {
            while (true) {
                RouteSaverOp op;
                synchronized (RouteSaver.this) {
                    // The condition is checked again after each wakeup, since notifyAll also wakes
                    // the thread for unrelated changes.
                    while (m_ops.isEmpty() && !m_shutdown) {
                        try {
                            RouteSaver.this.wait();
                        } catch (InterruptedException e) {
                            // An interrupt without shutdown is ignored, and the wait resumes.
                            if (m_shutdown)
                                break;
                        }
                    }
                    // The list is empty here only at shutdown. Operations still queued are applied
                    // first, which is how shutdown applies them.
                    if (m_ops.isEmpty())
                        return;
                    op = (RouteSaverOp) m_ops.removeFirst();
                }
                // Applied outside the lock, so addOp callers are not blocked by store work.
                apply(op);
            }
        }
    }
}
