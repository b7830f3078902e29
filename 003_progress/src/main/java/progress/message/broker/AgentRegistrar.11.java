package progress.message.broker;

import com.bradetec.mq.common.runtime.IConnectionData;
import com.bradetec.mq.components.BrokerComponent;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnknownPrincipal;
import progress.message.client.Username;
import progress.message.ft.ClientContextDescriptor;
import progress.message.ft.DynamicSyncManager;
import progress.message.gr.RouterManager;
import progress.message.net.ISocket;
import progress.message.net.ISocketHandler;
import progress.message.resources.prMessageFormat;
import progress.message.security.ENoAuthService;
import progress.message.security.EPrincipalConflict;
import progress.message.security.EPrincipalExists;
import progress.message.security.SecurityBean;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ConnectRequest;
import progress.message.zclient.CredentialsConnectRequest;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SubjectUtil;

/**
 * Accepts new sockets, authenticates users, tracks registered clients and reacts to broker state
 * changes.
 */
public final class AgentRegistrar
    extends progress.message.zclient.DebugObject
    implements ISocketHandler, IUser, IStateListener, IStateController
{ 
    private SecurityBean m_secBean;
    /**
     * Registered client contexts keyed by client id. Every access synchronizes on the table
     * itself.
     */
    private LongHashTable m_regCl;
    private BrokerDatabase m_db;
    /**
     * Ids of clients marked dirty by checkUnregisterAll, keyed and valued by the same Long.
     */
    private Hashtable m_dirtyClients;
    /**
     * Shared by all instances; dropConnection uses it for clients awaiting reconnect.
     */
    private static DisconnectTimerManager m_disconnectTimerMgr = null;


    // Drop the listed clients.    
    public void dropConnections(ArrayList connections) {
        Iterator iter = connections.iterator();
        while (iter.hasNext()) {
            IClientContext cc = null;
            Object connection = iter.next();
            if (connection == null) {
                continue;
            }
            // An IConnectionData that carries a member ref is turned into a Long and handled by
            // the id branch below. Without a ref it falls through to the name-based lookup.
            if (connection instanceof IConnectionData) {
                Long ref = ((IConnectionData) connection).getConnectionMemberRef();
                if (ref != null) {
                    connection = ref;
                }
            }
            // Ids, including those taken from member refs, are dropped only for channel-0 JMS,
            // routing or cluster clients.
            if (connection instanceof Long) {
                try {
                    cc = getClient((Long) connection);
                }
                catch (EClientNotRegistered e) {
                    // No cc.
                    continue;
                }
                if (cc == null) {
                    continue;
                }
                // Only channel-0 JMS, routing or cluster connections are dropped.
                if (cc.getChannel() != 0 || (!cc.isJMSConnection() && !cc.isRemoteBroker() && !cc.isInterbroker())) {
                    continue;
                }
            }
            else if (connection instanceof IConnectionData) {
                IConnectionData connData = (IConnectionData) connection;
                String appID = null;
                if (connData.isApplicationConnection()) {
                    appID = connData.getConnectID() + "$CONNECTION$";
                }
                else if (connData.isRoutingConnection()) {
                    appID = RouterManager.getRouterAppID(connData.getNode(), connData.getBroker());
                }
                else if (connData.isClusterConnection()) {
                    continue; // No cc.
                }
                // A connection that is neither application, routing nor cluster still gets a
                // lookup, with a null appID.
                try {
                    cc = getClient(AddrUtil.stringToClientId(connData.getUser(), appID));
                }
                catch (EClientNotRegistered e) {
                    // No cc.
                    continue;
                }
            }

            // Entries of any other type leave cc null and are skipped.
            if (cc != null) {
                // Log this inter-broker connection drop.
                if (cc.isRemoteBroker() || cc.isInterbroker()) {
                    String cType = null;
                    String sType = null;
                    if (cc.isInterbroker()) {
                        cType = "cluster";
                        sType = cc.getUid();
                    }
                    else {
                        cType = "routing";
                        String appid = cc.getAppid();
                        if (appid == null) {
                            sType = null;
                        }
                        else if (RouterManager.isRouterAppID(appid)) {
                            // For routing the log shows "node:broker". For cluster it shows the
                            // uid, and for an unrecognised or null appid it shows null.
                            sType = RouterManager.getRemoteNodeFromGRAppID(appid) + ":" +
                                    RouterManager.getRemoteBrokerFromAppID(appid);
                        }
                        else if (RouterManager.isRemoteNodeGSAppID(appid)) {
                            sType = RouterManager.getRemoteNodeFromGSAppID(appid) + ":" +
                                    RouterManager.getRemoteBrokerFromGSAppID(appid);
                        }
                        else {
                            sType = null;
                        }
                    }
                    Object[] obj = { cType, sType };
                    String s = prMessageFormat.format(prAccessor.getString("INTERBROKER_CONNECTION_DROP_REQUEST"), obj);
                    BrokerComponent.getComponentContext().logMessage (s, 3);
                }                    
                dropConnection(cc);
            }
        }
    }


    /**
     * Every path releases the cc lock exactly once. The actively connected branch relies on the
     * finally block, and the other branches unlock explicitly before any timer call.
     */
    public void dropConnection(IClientContext cc) {
        cc.lock();

        if (cc.isActivelyConnected()) 
        {
            try {
                AgentConnection con = cc.getConnection();
                // The connection is marked for disconnect before its socket is closed, so the
                // listener that sees the close finds the reason already set.
                con.prepareDisconnect(6);

                ISocket s = con.getSocket();
                if (s == null) {
                    // The finally block still unlocks the cc on this early return, so a connection
                    // without a socket is left prepared but not closed.
                    return;
                }

                try {
                    s.close();
                } 
                catch (IOException ioe) {
                }
            }
            finally {
                cc.unlock();
            }
            return;
        }

        if (cc.isPendingReconnect()) {
            long timerid = cc.getTimerId();
            // If the timer cannot be cancelled it is already firing. The lock is released before
            // waiting so the timer task can take the cc lock itself; waiting while holding it
            // would block both threads.
            if (!m_disconnectTimerMgr.cancel(timerid)) {
                cc.unlock();
                try {
                    m_disconnectTimerMgr.waitForTimerExec(timerid);
                }
                catch (InterruptedException ie) {
                    // The interrupt flag is restored and the drop is abandoned. The timer may
                    // still complete the disconnect on its own.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            else {
                cc.unlock();
                // The timer was cancelled, so the disconnect it would have done runs here instead,
                // on the caller's thread.
                m_disconnectTimerMgr.disconnect(timerid);      
            }           
        } else {
            cc.unlock();
        }
    }


    /**
     * Get a message listing the uid and appid of every connected client
     * other than the broker itself.
     */
    Message getAllConnections() throws IOException {
        Message rep = new Message();

        synchronized (m_regCl) 
        {
            for (Enumeration enu = m_regCl.elements();
                 enu.hasMoreElements();
                ) 
            {
                IClientContext cc = (IClientContext) enu.nextElement();
                String uid = cc.getUid();
                // The reply holds one uid/appid UTF pair per connected client; the broker's own
                // uid is left out.
                if (cc.isConnected() && !uid.equals(Config.BROKER_UID)) {

                    // Need to write out the broker specific information
                    // (uid + appid)
                    rep.writeUTF(uid);
                    rep.writeUTF(cc.getAppid());
                }
            }
       }
       
       return rep;
    }

    
    public DynamicSyncManager.DynamicSyncClientInfo getAllInMemoryClientContexts() { 
        
        DynamicSyncManager.DynamicSyncClientInfo dyncSyncClientInfo = null;
        synchronized (m_regCl) 
        {
            // List of ClientContextDescriptors 
            ArrayList clients = new ArrayList(m_regCl.size());
            // List of SubscribeEvts
            ArrayList subscribes = new ArrayList(m_regCl.size());
            
            IClientContext cc = null;
            BrokerSubscription bs = null;
            SubscribeEvt subscribeEvt = null;
            ClientContextDescriptor ccDesc = null;

            // Lock order here is m_regCl, then each cc's subscription table.
            for (Enumeration enu = m_regCl.elements();
                 enu.hasMoreElements();
                ) 
            {
                cc = (IClientContext) enu.nextElement();
                
                String appId = cc.getAppid();
                // Besides the registrar itself, clients with these exact appids are left out of
                // the dynamic sync.
                if (cc.getId() != this.getId() && // don't need to dynamic sync the AgentRegistrar
                        // skip non-FT clients and routing clients that logged in to the backup
                        !appId.equals("BACKUP")  &&   
                        !appId.equals("PRIMARY") && 
                        !appId.equals("FailoverBroker connect") &&
                        // group subscription clients are skipped as well
                        !appId.equals("$GROUPSUBSCRIPTION$")) {
                    
                    // lock the cc's subscriptions while walking them
                    synchronized (cc.getSubscriptions()) {            
                        for (Enumeration subs = cc.getSubscriptions().elements();
                            subs.hasMoreElements();
                            ) 
                        {
                            bs = (BrokerSubscription) subs.nextElement();
                            if (!(bs instanceof progress.message.broker.MergedBrokerSubscription) ) {
                                // merged subscriptions are not collected here
                                subscribeEvt = bs.getSubscribeEvt();
                                subscribes.add(subscribeEvt);                                
                            }
                        }
                    }
                    ccDesc = new ClientContextDescriptor();
                    ccDesc.setClientId(cc.getId());
                    ccDesc.setUserId(cc.getUid());
                    ccDesc.setAppId(cc.getAppid());
                    ccDesc.setLastConnectedTime(cc.getLastConnectedTime());
                    ccDesc.setInterbroker(cc.isInterbroker() || cc.isRemoteBroker());
                    
                    // The security context is cloned so the descriptor does not share state with
                    // the live cc.
                    ccDesc.setCSC((ClientSecurityContext)cc.getCSC().clone());
                    
                    clients.add(ccDesc);               
                }
            }
            
            dyncSyncClientInfo = new DynamicSyncManager.DynamicSyncClientInfo();
            DynamicSyncManager.DynamicSyncClientInfo.m_clients = clients;
            DynamicSyncManager.DynamicSyncClientInfo.m_subscribes = subscribes;
        }
        
        return dyncSyncClientInfo;
    }


    // iterates over registered clients in memory and calls checkUnregister()
    // note that this is a best-effort action since clients may have 
    // registered/unregistered even if the agent registrar is locked
    //
    private void checkUnregisterAll()
    {
        Enumeration enu = null;
        synchronized (m_regCl) 
        {
            // The table is cloned under its lock and walked without it. Each cc lock is then taken
            // without m_regCl held, and registrations made meanwhile are not seen.
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }
        
        while (enu.hasMoreElements()) 
        {
            IClientContext cc = (IClientContext) enu.nextElement();
            
            cc.lock();
            try
            {
                // cc may already be dirty; if so, leave it in the table
                if (!checkUnregister(cc) && !cc.isDirty())
                {
                    cc.setDirty(true);
                    Long id = new Long(cc.getId());
                    // The id is both key and value; the table is used as a set.
                    m_dirtyClients.put(id, id);
                }
                
                if (DEBUG) {
                    debug("checkUnregisterAll " + cc + "; m_regCl.size= " + m_regCl.size());
                }
            }
            finally
            {
                cc.unlock();                 
            }
        }
    }

    
    // after a recovery 
    // check which clients can be unregistered, then register
    // all client contexts with their parents
    void fixupClientsAfterRecovery()
    {
        // Unregistering runs first, so only the clients that survive the pass are then registered
        // with their parents.
        checkUnregisterAll();
        registerAllCCsWithParents();
    }


    /**
     * The table lock is held only for the lookup; the cc is notified outside it. Unknown ids are
     * ignored.
     */
    void pingReplyRcvd(long id) 
    {
        if (DEBUG) {
            debug("got ping reply for client " + id);
        }
            
        IClientContext cc = null;
        synchronized (m_regCl) 
        {
            cc = (IClientContext) m_regCl.get(id);
        }
            
        if (cc != null) {
            cc.pingReplyRcvd();
        }
    }

        
    public String getClientName(long id) 
    {
        IClientContext cc = null;
        synchronized (m_regCl) 
        {
            cc = (IClientContext) m_regCl.get(id);
        }
        
        if (cc == null) {
            // An unregistered id is shown as its decimal number.
            return Long.toString(id);
        } else {
            return cc.getUid();
        }
    }

    
    public final String getClientFullName(long id) 
    {
        IClientContext cc = null;
        synchronized (m_regCl) 
        {
            cc = (IClientContext) m_regCl.get(id);
        }

        if (cc == null) {
            return Long.toString(id);
        }
        else {
            return getClientFullName(cc);
        }
    }

    
    public final String getClientFullName(IClientContext cc) 
    {
        if (cc != null) {
            // Format is uid/appid, plus /client IP address when a security context exists; a null
            // cc gives "n/a".
            String name = cc.getUid() + "/" + cc.getAppid();
            ClientSecurityContext csc = cc.getCSC();
            if (csc != null) {
                name += "/" + csc.getClientIPAddress();
            }
            return name;
        }
        else {
            return "n/a";
        }
    }
    


    Principal authenticate(ConnectRequest cr)
        throws ENoAuthService, EInauthenticClient, EPasswordExpired
    {
        // With security off, any uid is accepted without a password check.
        if (!Config.ENABLE_SECURITY) {
            return new Username(cr.getUid());
        }

        if (cr instanceof CredentialsConnectRequest) {
            CredentialsConnectRequest ccr
                = (CredentialsConnectRequest) cr;

            // Use the SecurityBean to get the user
            ProgressPasswordUser user = m_secBean.getUser(ccr.getUid());

            // An unknown user and a wrong password both give null rather than an exception; the
            // caller must treat null as rejection.
            if (user != null && user.authenticate(ccr.getPassword())) {
                return user; 
            }
            else {
                return null;
            }
        }
        else {            
            // Only credentials requests can be authenticated when security is on.
            throw new ENoAuthService();
        }
    }


    /** ISocketHandler implementation */
    public void handleSocket(ISocket s, IAcceptor acceptor) throws IOException 
    {
        if (DEBUG) {
            debug("New socket connection.");
        }
        
        // Each connection gets its own value from the secure random generator.
        AgentConnection con = new AgentConnection(s, ProgressSecureRandom.theSecureRandom().nextLong());
        con.setAcceptorName(acceptor.getAcceptorName());
        con.setAcceptorUrl(acceptor.getURL());
        
        Properties acceptorProps = acceptor.getProperties();

        if (acceptorProps != null) {
            Integer iVal;
            // Buffer sizes must be stored as Integer objects; any other type fails the cast.
            // Missing keys keep the connection's defaults.
            iVal = (Integer)acceptorProps.get("MAX_SEND_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setMaxSendBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("MAX_RCV_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setMaxRcvBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("MIN_SEND_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setMinSendBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("MIN_RCV_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setMinRcvBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("INITIAL_SEND_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setInitialSendBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("INITIAL_RCV_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setInitialRcvBufferSize(iVal.intValue());
            }
        }
        
        // The listener starts only after all buffer limits are set, so the first read already uses
        // them.
        con.startListener();
    }


    public ProgressPasswordUser getUser(String uid) 
    {
        return m_secBean.getUser(uid);
    }


    private void registerSubscriptionsForExpiration(IClientContext cc){
        if(DEBUG)
            debug("registering subscriptions for expiration for cc.m_id = " + cc.getId());
        BrokerSubscription bs  = null;
        for (Enumeration enu = cc.getSubscriptions().elements();
        enu.hasMoreElements();) {
            bs = (BrokerSubscription) enu.nextElement();
            
                // Only persistent, expirable subscriptions are considered, and of those only ones
                // without a TTE yet.
                if(bs.getLabel().isPersistent() && bs.isExpirable()){

                        if(DEBUG)
                            debug("Found a  subscription that has an expiration for topic bs.getSubject() ="+ bs.getSubject());
                        if(!bs.hasTTE()) {
                            // The TTL becomes a fixed expiration date, and the SubscribeEvt is
                            // logged again so that date persists.
                            bs.convertTTLtoExpirationDate();   

                            if(DEBUG)
                                debug("logging SubscribeEvt to persist the TTE");
                            try {
                                SubscribeEvt evt = bs.getSubscribeEvt();
                                // Propagation is suppressed because this re-log only persists the
                                // TTE and is not a new subscription.
                                evt.setSuppressCWADSPropagation(true);

                                subscribe(evt, false, true, null);
                                if (DEBUG) {
                                    debug("added subscription bs = " +  bs +
                                        " with expiration date = " + bs.getTTE() +"to expiration queue");
                                }
                            } catch (ESecurityPolicyViolation espv)
                            {
                                //should never happen 
                            } catch (EClientNotRegistered ecnr)
                            {
                                //should never happen 
                            } catch (EOldVirtualClockException eovce){
                                //should never happen 
                            } catch (EInvalidSubjectSyntax eiss){
                                //should never happen 
                            } catch(EInvalidTTLException ittle) {
                                // A bad TTL or subject is logged and the loop carries on with the
                                // next subscription.
                                BrokerComponent.getComponentContext().logMessage(ittle, 2);

                            } catch(ParseException e) {
                                // chance that invalid subject from persistence
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                            } catch(TokenMgrError e) {
                                // chance that invalid subject from persistence
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                            }                   
                        }
        
                }
        }

    }


    public void stateChanging(int state) {}


    public void stateChanged(int state) throws Exception
    {
        switch (state) 
        {
        // Unlisted states are ignored; state 6 only starts the database cleaner.
        case 7:
            ARStartup();
            break;
        case 8:
            ARRecovery();
            break;
        case 5:
            ARStandbySync();
            break;
        case 4:
            ARWaiting();
            break;
        case 1:
            ARActive();
            break;
        case 6:
            m_db.startCleaner();
            break;
        default:
            break;
        }
    }


    public void stateChangeFailed(Throwable t, int f2s) {}


    public final void processExternalUsersAndGroupMap(ProgressPasswordUser user) {       
        
        if(!Config.ENABLE_SECURITY || user == null || user.isInternalPrincipal()) {
            return;
        }
        
        ArrayList usersNewExternalGroups = user.getExternalGroups();
        
        // Example: with a map {"admins" -> "ldapAdmins,ops"} and external groups ["ops"], the user
        // joins "admins" and "PUBLIC". With no map, the user joins "PUBLIC" only.
        HashMap groupMap  = getExternalDomainAuthSPIConfig().getGroupMap();
        ArrayList internalGroupsToAddTo = new ArrayList();
      
        if(groupMap == null || groupMap.isEmpty()) {
            internalGroupsToAddTo.add("PUBLIC");
        }
        else {
        
            ArrayList externalGroupsMapped;
            Iterator i = groupMap.keySet().iterator();
            while(i.hasNext()){
                String internalGroupName = (String) i.next(); 
                externalGroupsMapped = new ArrayList();  
                //  collect the external groups mapped to this internal group

                String values =  (String) groupMap.get(internalGroupName);
             
                // values may be null
                if (values != null) {
                    // Empty tokens are not returned, and repeats are dropped, so "ops,,ops" gives
                    // the single group "ops".
                    StringTokenizer st = new StringTokenizer(values, ",", false);
                    String s = null;

                    while (st.hasMoreTokens()) {
                         s = st.nextToken();
                         if(s != null){
                             if(!externalGroupsMapped.contains(s)){
                                 externalGroupsMapped.add(s);
                             }
                         } 
                     }
                }

                for(int j = 0 ; j < externalGroupsMapped.size(); j++){
                    
                    String extenalGroupName = (String) externalGroupsMapped.get(j);
                    if(usersNewExternalGroups != null && usersNewExternalGroups.contains(extenalGroupName)) {
                        // add the user to the internal group
                        if(!internalGroupsToAddTo.contains(internalGroupName)){
                            internalGroupsToAddTo.add(internalGroupName);
                        }
                    }
                }
           
            }


            // External group names known to the security bean are joined under the same name. This
            // happens only when a group map exists.
            Vector externalGroupNames = getSecurityBean().getExternalGroupNames();
            if(usersNewExternalGroups != null &&    
                    !usersNewExternalGroups.isEmpty() && 
                    externalGroupNames != null && 
                    !externalGroupNames.isEmpty()) {
                
                for(int i1=0; i1 < externalGroupNames.size(); i1++){
                    
                    String s = (String) externalGroupNames.get(i1);
                    if(usersNewExternalGroups.contains(s)) {
                        internalGroupsToAddTo.add(s);
                    }
                }
            }

            // PUBLIC is always in the list, whether or not a map exists.
            if(!internalGroupsToAddTo.contains("PUBLIC")) {
                internalGroupsToAddTo.add("PUBLIC");
            }
        }

        
        // If the bean cannot store the user, it is put in the security cache and group processing
        // still goes on.
        try {
            m_secBean.setUser(user);
        }
        catch (EPrincipalExists pe) {
            Broker.getBroker().getSecurityCache().addUser(user);
        }
        catch (EPrincipalConflict pe) {
            Broker.getBroker().getSecurityCache().addUser(user); 
        }
        catch (IOException ex) {                                
            Broker.getBroker().getSecurityCache().addUser(user);
        }
    
        // Groups that do not exist are skipped. A failed membership is logged and the remaining
        // groups are still tried.
        for(int i = 0 ; i < internalGroupsToAddTo.size(); i++) {
            
            ProgressGroup group = getSecurityBean().getGroup((String)internalGroupsToAddTo.get(i));
            if (group != null) {
                try
                {
                    getSecurityBean().addGroupMember(group.getName(), user.getName());                                   
                } catch (EUnknownPrincipal ex) {
                    BrokerComponent.getComponentContext().logMessage(ex, 2); 
                    Object[] obj = { user.getName() };
                    String s = prMessageFormat.format (prAccessor.getString("STR362"), obj);
                    BrokerComponent.getComponentContext().logMessage (s, 2); 

                } catch (IOException ex) {
                    
                    BrokerComponent.getComponentContext().logMessage(ex, 2); 
                    Object[] obj = { user.getName() };
                    String s = prMessageFormat.format (prAccessor.getString("STR362"), obj);
                    BrokerComponent.getComponentContext().logMessage (s, 2); 
                }
            }
        }
    }


    // makes sure the principal of the security context is known to the security bean
    private final void createExternalUser(ClientSecurityContext csc) {
        if (!Config.ENABLE_SECURITY || csc == null) {
            return;
        }

        Principal p = csc.getPrincipal();
        String principalName = null;
        if (p != null) {
            principalName = p.getName();
        }
        else {
            principalName = csc.getUid();
        }

        // The principal's name is used if there is a principal, otherwise the context uid.
        ProgressPasswordUser ppu = getSecurityBean().getUser(principalName);
        if (ppu == null) {
            try {
                String[] user = { principalName };
                Broker.getBroker().getSecurityCache().updateExternalUsers(user);
                ppu = getSecurityBean().getUser(principalName);
            }
            catch (Throwable e) {
                // subject group names are not logged
                if (principalName != null && SubjectUtil.getSubjectGroup(principalName) != null) {
                    return;
                }
                Object[] obj = { principalName };
                String s = prMessageFormat.format (prAccessor.getString("STR364"), obj);
                BrokerComponent.getComponentContext().logMessage (s, 2);
            }

            // After a failed cache update STR364 is logged, and STR362 is then logged too, since
            // ppu stays null. Subject group names are never logged.
            if (ppu == null) {
                if (principalName != null && SubjectUtil.getSubjectGroup(principalName) != null) {
                    return;
                }
                Object[] obj = { principalName };
                String s = prMessageFormat.format (prAccessor.getString("STR362"), obj);
                BrokerComponent.getComponentContext().logMessage (s, 2);
            }
        }
    }


    private final class SubscriptionInfo  {
        boolean m_remoteSubscription;
        String[] m_selectors;
        boolean m_isSelectorAtBroker;
        boolean m_isOldSelectorAtBroker;
        boolean m_isJMSDurable;
        GSVirtualClock m_vc;
        BrokerSubscription m_bs;
        BrokerSubscription m_oldSub;
        MergedBrokerSubscription m_mergedSub;
        boolean m_firstBrokerSubscription;
        IClientContext m_remoteNodeCC;
        boolean m_needsLog;
        boolean m_needsReplicationOnly;
        Vector m_addedSelectors;
        Vector m_removedSelectors;
        ISubject m_subject;
        Label m_label;
        /**
         * -1 means no expiration date and is copied into the subscription as is.
         */
        long m_TTE = -1;
        boolean m_persistent;
        boolean m_gsExpirableSubject;
        
        /**
         * m_bs must be set before calling. The creation time comes from the event, not from this
         * object.
         */
        void loadInfoIntoBS(SubscribeEvt evt) throws ParseException{
            
            m_bs.setMessageSelectors(m_selectors, m_addedSelectors, m_removedSelectors);  

            m_bs.setSelectorAtBroker(m_isSelectorAtBroker);

         
            m_bs.setVirtualClock(m_vc);

            m_bs.setCreationTime(evt.getCreationTime());    
            
            m_bs.setTTE(m_TTE);
        }

        private ISubject m_oldSubject;
    }
    
}
