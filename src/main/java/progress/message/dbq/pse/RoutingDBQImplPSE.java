/*
 * Persists the broker's routing table and its registry of remote brokers in an object-store
 * database, and converts between the stored objects and the RouteInfo, RoutingConnectionInfo and
 * row arrays the rest of the broker uses. Routes are grouped into route holders kept in a root
 * hashtable keyed by node name joined with global name, each holder collecting the routes for that
 * pair; remote brokers live in a root tree set looked up by client id. Methods ending in Tx expect
 * the caller to already hold the update lock and leave committing to it. getRoutes and the
 * remote-broker methods take the read or update operation context themselves, and the
 * remote-broker writers commit before releasing it. init must run first, since it obtains the
 * database context and builds both operation contexts that every other method locks on.
 */
package progress.message.dbq.pse;

import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.util.OSHashtable;
import com.zenvenix.util.OSTreeSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IRoutingDBQ;
import progress.message.dbsc.pse.pc.gr.PSERemoteBroker;
import progress.message.dbsc.pse.pc.gr.PSERouteHolder;
import progress.message.dbsc.pse.pc.gr.PSERouteInfo;
import progress.message.gr.RouteInfo;

public class RoutingDBQImplPSE extends DBQPSEBase implements IRoutingDBQ 
{
    /**
     * Enables the periodic counter dumps in checkDebug and the registry count in init; it is set
     * from a bit of the inherited debugFlags when the object is built.
     */
    boolean DEBUG1 = (debugFlags & 0x40) > 0;
    private PSEBrokerDb m_pseDb;
    private OSTreeSet m_rootRBRegistry;
    private OSHashtable m_rootRouteHolders;
    /**
     * Statistics used only for log output: added, replaced and deleted are reset by checkDebug
     * every hundredth call, while numRoutes tracks the total route count across holders.
     */
    private int added, deleted, replaced, calls, numRoutes;

    /**
     * The database handle is only stored here; no database context or operation context exists
     * until init runs.
     */
    public RoutingDBQImplPSE(PSEBrokerDb db)
    {
        super("RoutingDBQImplPSE ");
        m_pseDb = db;
    }

    public void init() throws EDatabaseException
    {
        // Reuses a context the base class already holds, otherwise takes context 2 from the broker
        // database.
        if (m_dbCtx == null)
        {
            m_dbCtx = m_pseDb.getCtx(2);
        }
        
        // Both operation contexts wrap the same database context; reads use serializable
        // isolation.
        m_opCtxUpdate = new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);
        m_opCtxRead = new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, m_dbCtx);

        // A read lock is enough because init only counts stored objects.
        acquireLock(m_opCtxRead);

        try
        {
            if (DEBUG1)
            {
                int ct = getRootRBRegistry().size();
                debug("count of RBRegistry= " + ct);	
            }

            // Counting routes walks every holder, so it runs only when a debug switch is on; this
            // is also the only place numRoutes is seeded from the database, so with debugging off
            // the counter starts from zero.
            if (DEBUG1 || DEBUG)
            {
                int ct = getRootRouteHolders().size();
                Iterator it = getRootRouteHolders().elements();
                int routeCt = 0;
                while (it.hasNext())
                {
                    PSERouteHolder rh = (PSERouteHolder)it.next();
                    routeCt += rh.getCountRoutes();
                }
                debug("count of RouteHolders= " + ct + " countRoutes= " + routeCt);

                long dbSize = m_dbCtx.getDatabase().getSizeInBytes();
                debug("Routing db size= " + dbSize);
                numRoutes = routeCt;
            }
        }
        catch (ObjectStoreException e)
        {
            // Object-store failures go to the context's handler instead of propagating as they
            // are, and the finally block still releases the lock.
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
    }

    /**
     * Wraps the shared conversion in the read lock for callers outside an update transaction.
     */
    public Vector getRoutes() throws EDatabaseException
    {
        acquireLock(m_opCtxRead);
        
        try
        {
            return getRoutesInternal();
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }        
    }

    /**
     * For callers inside an update transaction: it only checks that the update lock is held and
     * reads under it.
     */
    public Vector getRoutesTx() throws EDatabaseException
    {
        checkUpdateLock();
        return getRoutesInternal();
    }
    
    /**
     * Flattens every holder into one RouteInfo per stored route, taking node and global name from
     * the holder and everything else from the stored route. Null broker names (own, outbound and
     * sending) become empty strings. For example, two holders with 3 and 2 routes yield a Vector
     * of 5 RouteInfo objects, in the order the holders' iterators return them.
     */
    public Vector getRoutesInternal() throws EDatabaseException
    {
        Vector routes = new Vector(1000);

        if (DEBUG1)
            debug("entering getRoutes");

        try
        {
            RoutingConnectionInfo routing = null;
            RouteInfo route = null;

            Iterator it = getRootRouteHolders().elements();
            while (it.hasNext())
            {
                PSERouteHolder rh = (PSERouteHolder)it.next();

                Iterator routeIterator = rh.getRoutes();
                while (routeIterator.hasNext())
                {
                    PSERouteInfo ri = (PSERouteInfo)routeIterator.next();
                    route = new RouteInfo();
                    route.setNodeName(rh.getRoutingNodeName());
                    route.setGlobalName(rh.getGlobalName());
                    String brokerName = ri.getBrokerName();
                    if (brokerName == null)
                    {
                        brokerName = "";
                    }
                    
                    route.setBrokerName(brokerName);
                    
                    if (DEBUG)
                    {
                        debug("getRoutes node= " + route.getNodeName() + " globalName= " + route.getGlobalName() +
                                " brokername= " + route.getBrokerName());
                    }

                    String urls = ri.getConnectionURLs();
                    // A stored route without connection URLs gets no RoutingConnectionInfo built
                    // or attached.
                    if (urls != null)
                    {
                        routing =
                            new RoutingConnectionInfo(route.getNodeName());

                        routing.setConnectionURLs(urls);
                        routing.setUserName(ri.getUserName());
                        routing.setPassword(ri.getUserPassword());
                        routing.setLoadBalance(ri.getLoadBalance());
                        routing.setSequentialLoadBalancing(ri.getSequential());
                        routing.setTimeout(ri.getTimeout());
                        routing.setForwardRoutings(ri.getForwardRoutings());
                        routing.setStaticRouting(ri.getStaticRouting());
                        
                        brokerName = ri.getConnectionBrokerName();
                        if (brokerName == null)
                        {
                            brokerName = "";
                        }
                        
                        routing.setOutboundBrokerName(brokerName);

                        route.setConnectionInfo(routing);
                    }
                    
                    route.setTimestamp(ri.getCreateTime());
                    route.setHops(ri.getNetworkHops());
                    brokerName = ri.getSendingBrokerName();
                    if (brokerName == null)
                    {
                        brokerName = "";
                    }
                    
                    route.setSendingBrokerName(brokerName);

                    routes.addElement(route);
                }
            }
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            if (DEBUG1)
                debug("leaving getRoutes; number of routes= " + routes.size() + " numRoutes counter=  " + numRoutes);
        }

        return routes;
    }
    
    /**
     * Stores one route under the holder for its node and global name, creating the holder on first
     * use. The holder's route count before and after addRoute decides the statistics. A holder
     * with 3 routes that is still at 3 afterwards counts as a replacement. One that grows to 4
     * counts as an addition and raises numRoutes.
     */
    public void addRouteTx(RouteInfo route) throws EDatabaseException
    {
        String nodename = route.getNodeName();
        String globalname = route.getGlobalName();
        String brokername = route.getBrokerName();

        if (DEBUG)
        {
            debug("addRouteTx starting node= " + nodename + " globalName= " + globalname +
                        " brokername= " + brokername);
        }

        // The RouteInfo itself is never stored; its values are copied into a new PSERouteInfo, and
        // connection details only when this is non-null.
        RoutingConnectionInfo routing = route.getConnectionInfo();

        // The caller must already hold the update lock; this method neither takes it nor commits.
        checkUpdateLock();
        
        try
        {
            OSHashtable ht = getRootRouteHolders();

            // The key is the plain concatenation of the two names, so node "n1" and global "g1"
            // give "n1g1"; both delete methods build the key the same way.
            PSERouteHolder rh = (PSERouteHolder)ht.get(nodename+globalname);
            if (rh == null)
            {
                rh = new PSERouteHolder(nodename, globalname);
                ht.put(nodename+globalname, rh);
            }

            PSERouteInfo ri = new PSERouteInfo(brokername);
            ri.setCreateTime(route.getTimestamp());
            ri.setNetworkHops(route.getHops());
            ri.setSendingBrokerName(route.getSendingBrokerName());

            if (routing != null)
            {
                ri.setConnectionURLs(routing.getConnectionURLs());
                ri.setUserName(routing.getUserName());
                // Stored as the bytes RoutingConnectionInfo returns; getRoutesInternal passes them
                // back through getUserPassword into setPassword.
                ri.setUserPassword(routing.getPasswordBytes());
                ri.setLoadBalance(routing.isLoadBalance());
                ri.setSequential(routing.isSequentialLoadBalancing());
                ri.setTimeout(routing.getTimeout());
                ri.setForwardRoutings(routing.isForwardRoutings());
                ri.setStaticRouting(routing.isStaticRouting());
                ri.setConnectionBrokerName(routing.getOutboundBrokerName());
            }

            int beforeAdd = rh.getCountRoutes();
            rh.addRoute(ri);
            int afterAdd = rh.getCountRoutes();
            int diff = afterAdd - beforeAdd;
            if (diff == 0)
            {
                replaced++;
            }
            else
            {
                // Extra dump when the route being saved names this broker itself, compared against
                // the configured broker name.
                if (DEBUG && Config.BROKER_NAME.equals(brokername))
                {
                    debug("*****addRouteTx: saving route for THIS broker= " + brokername + " globalName= " + globalname + " node= " + nodename + " sendingBrokerName= " + route.getSendingBrokerName());
                    debug(ri.toStringAll());
                }
                
                added++;
                numRoutes++;
            }
            checkDebug();
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }

        if (DEBUG)
            debug("addRouteTx added: node= " + nodename + " globalName= " + globalname +
                    " brokername= " + brokername);
    }

    /**
     * Drops the whole holder for the pair, with all its routes, and subtracts its route count from
     * numRoutes. A missing holder leaves the table and counters unchanged apart from the debug
     * message.
     */
    public void deleteRoutesByNodeGlobalTx(String nodeName, String globalName) throws EDatabaseException
    {
        if (DEBUG)
            debug("entering deleteRoutesByNodeGlobal: nodeName= " + nodeName + " globalName= " + globalName);

        checkUpdateLock();
        
        int ct = 0;
        try
        {
            String key = nodeName+globalName;

            OSHashtable ht = getRootRouteHolders();

            PSERouteHolder rh = (PSERouteHolder)ht.get(key);

            if (rh != null)
            {
                ct = rh.getCountRoutes();
                // The stored key object is fetched so that it, like the holder, can be passed to
                // ObjectStore.destroy after removal from the table; remove on its own does not
                // call destroy on either.
                Object keyObj = ht.getKey(key);
                ht.remove(keyObj);
                ObjectStore.destroy(keyObj);
                ObjectStore.destroy((Object)rh);
                deleted += ct;
                numRoutes -= ct;
                checkDebug();
            }
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }

        if (DEBUG)
            debug("completed deleteRoutesByNodeGlobal: nodeName= " + nodeName + " globalName= " + globalName +
                        " numRoutesDeleted= " + ct + " numRoutes= " + numRoutes);
    }

    /**
     * Removes only one broker's routes from the pair's holder; removeRoute returns how many went,
     * and that number is subtracted from numRoutes. Once the holder is empty, its table entry, key
     * object and holder are all destroyed, so getRoutes never meets an empty holder. When no
     * holder exists, ct stays 0 and only the call counter advances.
     */
    public void deleteRoutesByNodeGlobalBrokerTx(
            String nodeName, String globalName, String brokerName) throws EDatabaseException
    {
        if (DEBUG)
            debug("entering deleteRoutesByNodeGlobalBroker: nodeName= " + nodeName + " globalName= " + globalName +
                    " brokerName= " + brokerName);

        checkUpdateLock();
        
        int ct = 0;
        try
        {
            String key = nodeName+globalName;

            OSHashtable ht = getRootRouteHolders();

            PSERouteHolder rh = (PSERouteHolder)ht.get(key);

            if (rh != null)
            {
                ct = rh.removeRoute(brokerName);

                if (rh.getCountRoutes() == 0)
                {
                    Object keyObj = ht.getKey(key);
                    ht.remove(keyObj);
                    ObjectStore.destroy(keyObj);
                    ObjectStore.destroy((Object)rh);
                }
            }
            deleted += ct;
            numRoutes -= ct;
            checkDebug();
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }

        if (DEBUG)
            debug("leaving deleteRoutesByNodeGlobalBroker: nodeName= " + nodeName + " globalName= " + globalName +
                    " brokerName= " + brokerName + " numRoutesDeleted= " + ct);

    }

    /**
     * Returns the field when set, otherwise fetches from the current database the root whose name
     * the broker database derives from "RouteInfo".
     */
    private OSHashtable getRootRouteHolders()
    {
        if (m_rootRouteHolders != null)
        {
            return m_rootRouteHolders;
        }
        else
        {
            return (OSHashtable)m_dbCtx.getDatabase()
                .getRoot(m_pseDb.rootName("RouteInfo"));
        }
    }

    /**
     * Reads every registered remote broker under the read lock into a seven-slot row: 0 client id
     * as a Long, 1 URL, 2 FTPeerURL, 3 user name, 4 password as a String, 5 node, 6 broker.
     */
    public Vector getRemoteBrokers() throws EDatabaseException
    {
        Vector remoteBrokers = new Vector(1000);

        if (DEBUG)
            debug("entering getRemoteBrokers");

        acquireLock(m_opCtxRead);

        try
        {
            Object[] nextRow = null;
            
            Iterator it = getRBRegistryIterator();
            while (it.hasNext())
            {
                nextRow = new Object[7];
                PSERemoteBroker rb = (PSERemoteBroker)it.next();

                nextRow[0] = new Long(rb.getClientId());
                nextRow[1] = rb.getURL();
                nextRow[2] = rb.getFTPeerURL();
                nextRow[3] = rb.getUserName();

                // the password is stored as a sequence of two-byte chars
                byte[] passwordBytes = rb.getUserPassword();
                if (passwordBytes == null)
                {
                    passwordBytes = new byte[0];
                }
                // Two bytes per char, so 6 stored bytes yield 3 chars and an odd trailing byte is
                // dropped (5 bytes give 2 chars); a null password yields an empty string.
                char[] passwordChars = new char[passwordBytes.length / 2];
                DataInputStream dis = 
                    new DataInputStream(new ByteArrayInputStream(passwordBytes));
                try
                {
                    for (int i = 0; i < passwordChars.length; i++)
                    {
                        passwordChars[i] = dis.readChar();
                    }
                }
                catch (IOException ioe)
                {

                }
                nextRow[4] = new String(passwordChars);
                nextRow[5] = rb.getNode();
                nextRow[6] = rb.getBroker();

                remoteBrokers.addElement(nextRow);
            }
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }

        if (DEBUG)
            debug("leaving getRemoteBrokers; numBrokers= " + remoteBrokers.size());

        return remoteBrokers;
    }

    /**
     * Encodes the password with writeChars at two big-endian bytes per char, so "abc" becomes 6
     * bytes, the form getRemoteBrokers decodes. It then builds a new registry entry, adds it to
     * the root set and commits, all while holding the update lock.
     */
    public void addRemoteBroker(long ClientID,
            String URL,
            String FTPeerURL,
            String Node,
            String Broker,
            String UserName,
            String UserPassword) throws EDatabaseException
    {
        if (DEBUG)
            debug("entering addRemotebroker");

        // Unlike the Tx route methods, this takes the update lock itself and commits before the
        // finally block releases it.
        acquireLock(m_opCtxUpdate);
        
        byte[] passwordBytes = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try
            {
                dos.writeChars(UserPassword);
                dos.flush();
            }
            catch (IOException e)
            {
                // eat it cause it will never happen
            }
            passwordBytes = baos.toByteArray();
            if (DEBUG)
            {
                debug("passwordBytes.length = " + passwordBytes.length);
            }

            PSERemoteBroker rb = new PSERemoteBroker(ClientID);

            rb.setURL(URL);
            rb.setFTPeerURL(FTPeerURL);
            rb.setUserName(UserName);
            rb.setUserPassword(passwordBytes);
            rb.setNode(Node);
            rb.setBroker(Broker);
            getRootRBRegistry().add(rb);
            commit();
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG)
            debug("leaving addRemoteBroker");
    }

    /**
     * Uses the same password encoding and field copies as addRemoteBroker, but applies them to the
     * entry found by client id instead of a new one, then commits under the update lock.
     */
    public void updateRemoteBroker(long ClientID,
            String URL,
            String FTPeerURL,
            String Node,
            String Broker,
            String UserName,
            String UserPassword) throws EDatabaseException
    {
        if (DEBUG)
            debug("entering updateRemotebroker");
        


        byte[] passwordBytes = null;
        
        acquireLock(m_opCtxUpdate);
        
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try
            {
                dos.writeChars(UserPassword);
                dos.flush();
            }
            catch (IOException e)
            {
                // eat it cause it will never happen
            }
            passwordBytes = baos.toByteArray();

            PSERemoteBroker rb = getRB(ClientID); 

            rb.setURL(URL);
            rb.setFTPeerURL(FTPeerURL);
            rb.setUserName(UserName);
            rb.setUserPassword(passwordBytes);
            rb.setNode(Node);
            rb.setBroker(Broker);
            commit();
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG)
            debug("leaving updateRemoteBroker");

    }

    /**
     * Looks up the entry by client id, removes it from the registry set when found, destroys the
     * persistent object and commits, all under the update lock.
     */
    public void deleteRemoteBroker(long ClientID) throws EDatabaseException
    {
        if (DEBUG)
            debug("entering deleteRemotebroker");

        acquireLock(m_opCtxUpdate);
        
        try
        {
            PSERemoteBroker rb = getRB(ClientID);
            if (rb != null)
            {
                getRootRBRegistry().remove(rb);
            }
            ObjectStore.destroy((Object)rb);
            commit();
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG)
            debug("leaving deleteRemoteBroker");
    }

    /**
     * The registry's primary index is keyed by the client id boxed as a Long, the same value
     * getRemoteBrokers returns in row slot 0.
     */
    private PSERemoteBroker getRB(long cid)
    {
        Long key = new Long(cid);

        return (PSERemoteBroker) getRootRBRegistry().getFromPrimaryIndex(key);
    }

    private Iterator getRBRegistryIterator()
    {
        Iterator it = getRootRBRegistry().iterator();

        return it;
    }

    /**
     * Same pattern as getRootRouteHolders, for the root derived from "RBRegistry".
     */
    private OSTreeSet getRootRBRegistry()
    {
        if (m_rootRBRegistry != null)
        {
            return m_rootRBRegistry;
        }
        else
        {
            return (OSTreeSet) m_dbCtx.getDatabase()
            .getRoot(m_pseDb.rootName("RBRegistry"));
        }
    }

    /**
     * Runs after each route change. Every 100th call, with DEBUG1 on, it logs the counters and
     * resets the three per-interval ones, so the reports at calls 100 and 200 each cover only the
     * changes since the previous report. calls and numRoutes keep accumulating.
     */
    private void checkDebug()
    {
        calls++;
        if (DEBUG1 && (calls % 100 == 0))
        {
            debug("calls= " + calls + " added= " + added + " replaced= " + replaced + " deleted= " + deleted +
                    " numRoutes=  " + numRoutes);
            added = replaced = deleted = 0;
        }
    }
}
