package progress.message.dbq;

import com.bradetec.security.pcs.CipherSuiteInfo;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;
import progress.message.broker.SyncpointLoc;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.db.EDatabaseException;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ISubject;

/**
 * Queries of the registry area: clients, durable subscriptions, the sync point, log time, broker state and security mode.
 */
public interface IRegDBQ
{
    public void commit() throws EDatabaseException;

    public void rollback() throws EDatabaseException;

    /**
     * Pair every acquireLock with releaseLock.
     */
    public void acquireLock() throws EDatabaseException;

    /**
     * Declares no checked exception, so it can sit in a finally block after acquireLock.
     */
    public void releaseLock();

    public void init() throws EDatabaseException;

    public byte getSecurityMode() throws EDatabaseException;

    public long getLogTime() throws EDatabaseException;

    public SyncpointLoc getSyncPtLoc() throws EDatabaseException;

    /**
     * Counterpart of getSyncPtLoc.
     */
    public void setSyncPtLoc(SyncpointLoc spl) throws EDatabaseException;

    public long getLastConnectionID() throws EDatabaseException;

    public void setLastConnectionID(long id) throws EDatabaseException;

    public int getBrokerLastKnownState() throws EDatabaseException;

    public void setBrokerLastKnownState(int state) throws EDatabaseException;

    public CipherSuiteInfo getCipherSuiteInfo() throws EDatabaseException;

    public void setCipherSuiteInfo(CipherSuiteInfo cipherSuiteInfo) throws EDatabaseException;

    /**
     * Callers must handle IOException as well as EDatabaseException.
     */
    public void saveClient(long cid, boolean isInterBroker, ClientSecurityContext secctx, long lastConnectedTime ) throws EDatabaseException, IOException;

    public void clearClientRegistryDbData() throws EDatabaseException;

    public void deleteClient(long cid ) throws EDatabaseException;

    public LongHashTable getAllClients() throws EDatabaseException;

    /**
     * One call stores the whole subscription; several selector strings go in selectorStrs.
     */
    public void saveClientSubscription(long cid, ISubject subject, Date expireTime, long tte, boolean isGuaranteed, String[] selectorStrs, boolean isSelectorAtBroker, boolean unfiltered, GSVirtualClock virtualClock, long creationTime, long previousBrokerCID, long restoreToBrokerCID, boolean isSMOEnabled, HashSet inDoubtProxies) throws EDatabaseException;

    public void deleteClientSubscriptions(long cid) throws EDatabaseException;

    /**
     * Returns the subscriptions of one client; getAllClientSubscriptions returns those of every
     * client.
     */
    public Vector getClientSubscriptions(long cid ) throws EDatabaseException;

    public Vector getAllClientSubscriptions() throws EDatabaseException;
}
