package progress.message.dbq;

import java.util.Vector;
import progress.message.db.EDatabaseException;
import progress.message.gr.RouteInfo;

/**
 * Queries of the routing area: routes and remote brokers.
 */
public interface IRoutingDBQ
{
    /** Parameter types of addRemoteBroker and updateRemoteBroker, for replicating those calls by name. */
    public static final Class[] s_addRemoteBrokerParams = { long.class, String.class, String.class, String.class,
                                                            String.class, String.class, String.class };

    /** Parameter types of deleteRemoteBroker, for replicating the call by name. */
    public static final Class[] s_deleteRemoteBrokerParams = { long.class };

    public void commit() throws EDatabaseException;

    public void rollback() throws EDatabaseException;

    public void acquireLock() throws EDatabaseException;

    /**
     * Declares no checked exception, so it can sit in a finally block after acquireLock.
     */
    public void releaseLock();

    public void init() throws EDatabaseException;

    public Vector getRoutes() throws EDatabaseException;

    public Vector getRoutesTx() throws EDatabaseException;

    public Vector getRoutesInternal() throws EDatabaseException;

    public void addRouteTx(RouteInfo route) throws EDatabaseException;

    public void deleteRoutesByNodeGlobalTx(String nodeName, String globalName) throws EDatabaseException;

    public void deleteRoutesByNodeGlobalBrokerTx(String nodeName, String globalName, String brokerName) throws EDatabaseException;

    public Vector getRemoteBrokers() throws EDatabaseException;

    /**
     * Keep this parameter list in step with s_addRemoteBrokerParams; a changed type or order
     * breaks calls replicated by name.
     */
    public void addRemoteBroker(long ClientID, String URL, String FTPeerURL, String Node, String Broker, String UserName, String UserPassword) throws EDatabaseException;

    /**
     * Shares s_addRemoteBrokerParams with addRemoteBroker, so both lists must stay identical.
     */
    public void updateRemoteBroker(long ClientID, String URL, String FTPeerURL, String Node, String Broker, String UserName, String UserPassword) throws EDatabaseException;

    /**
     * Keep in step with s_deleteRemoteBrokerParams.
     */
    public void deleteRemoteBroker(long ClientID) throws EDatabaseException;
}
