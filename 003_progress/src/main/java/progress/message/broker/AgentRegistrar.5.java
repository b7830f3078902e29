package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUserAlreadyConnected;
import progress.message.ft.ReplicationManager;
import progress.message.net.ISocket;
import progress.message.net.ISocketHandler;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The AgentRegistrar maintains persistent and registered state for
 * registered clients of the broker. Other objects use the methods on
 * AgentRegistrar to manipulate the state of client connections
 * with the broker.
 */
public final class AgentRegistrar 
        extends DebugObject implements ISocketHandler, IUser, IStateListener,
                                       IStateController
{
    /**
     * Registered client table.
     */
    private LongHashTable   m_regCl;

    /**
     * Clients that need to write their state to the database.
     */
    private Hashtable       m_dirtyClients;

    /**
     * For transactional operations.
     */
    private TransactionMgr  m_txnmgr;
    private ReplicationManager  m_replicationManager = null;

    /**
     * Client contexts register and unregister their disconnect timers
     * with this timer management structure.
     */
    private static DisconnectTimerManager m_disconnectTimerMgr = null;

    /* Some checking for unexpected states */
    private final boolean   DEBUG_UNEXPECTED;

    /**
     *  Connects the client.
     *
     * @param connection handle to the client connection, may be null.
     * @param csc security context of the client.
     * @param clctx the locked client context to connect.
     * @param isInterbroker whether the connection should be interbroker.
     * @param ackMode the acknowledge mode.
     * @param isCWADS
     * @param rootId ID of the root connection, -1 if none
     * @exception InterruptedException If interrupted.
     */
    final IClientContext preparedConnect(AgentConnection connection,
                               ClientSecurityContext csc,
                               IClientContext clctx,
                               boolean isInterbroker,
                               short ackMode,
                               boolean isCWADS,
                               long rootId)
            throws EConnectFailure, InterruptedException
    {
        long  clientId = clctx.getId();
        String appid = clctx.getAppid();
        String uid   = clctx.getUid();

        boolean     success  = false;
        boolean     waitForFlush = false;
        ConnectEvt  ce       = null;

        try
        {
            if ( isCWADS )
            {
                // A CWADS connect never runs as fault tolerant, whatever the security context held
                // before.
                csc.setFaultTolerant(false);
            }

            clctx = refreshRegisteredCCWrappers(clctx, csc);


            if (!isCWADS && !isInterbroker && InterbrokerHook.isSet())
            {
                InterbrokerHook.clientConnect(clientId, connection);
            }

            if (Config.REPLICATED && m_replicationManager!=null) {
                // A connect whose appid is exactly this string is handed to the replication
                // manager together with its connection. Every other connect is only reported as
                // received.
                if (appid.equals("FailoverBroker connect")) {
                    m_replicationManager.onConnect(clientId, connection);
                }
                else
                    m_replicationManager.connectionReceived();
            }

            clctx.connect(connection, isInterbroker, ackMode);
            incClientCount();
            registerCCWithParent(clctx);

            // don't write anonymous or group subscription clients to disk
            if (!csc.isAnonymous() && !clctx.isGroupSubscription())
            {
                // Create a ConnectEvt for this client. If this is a FT
                // session, wait for it to be flushed to disk.
                ce = new ConnectEvt(clientId, csc, isInterbroker);

                // An exactly-once session waits for this event to reach disk before the connect
                // returns. The wait itself happens in the finally block, after the unlock.
                if (clctx.isXOnce())
                {
                    //this is a fault tolerant connect, so we want to wait
                    //for this event to be flushed to disk
                    getLogManager().addEvent(ce, true);
                    waitForFlush = true;
                }
                else
                {
                    //not FT, so log it asynchronously
                    getLogManager().addEvent(ce, false);
                }

                // add the client to the list of dirty (recently changed)
                // clients if not already present there
                if (!clctx.isDirty())
                {
                    // The id is used as both key and value. The dirty flag keeps the same client
                    // from being queued twice.
                    Long ID = new Long(clientId);
                    m_dirtyClients.put( ID, ID );
                    clctx.setDirty(true);
                }
            }


            // subscribe this client to implicit subscriptions, unless it is a CWADS
            if ( !isCWADS )
            {
                // Only a root connection (rootId of -1) that is fault tolerant listens for
                // acceptor changes. Child connections and a null connection do not.
                boolean subscribeToAcceptorChanges = ( rootId == -1 && connection != null && connection.getFaultTolerant() );
                subscribeToImplicits( clientId, uid, appid, subscribeToAcceptorChanges, 
                        connection == null ? null : connection.getAcceptorName() );
            }

            success = true;
        }
        finally
        {
            // Any failure before this point undoes the partial connect, so a half-connected client
            // is not left registered.
            if (!success)
            {
                // undo client connection
                checkUnregister(clctx);
            }

            // The lock is released before any wait for the flush, so a fault-tolerant connect does
            // not hold the client context while the log is written. The unlock runs on both
            // success and failure.
            clctx.unlock();

            // wait for the connect event to be flushed to disk
            if (waitForFlush)
            {
                getLogManager().waitForFlush(ce);
            }
        }


        // Generate the connect notification for management
        if (!isCWADS && !uid.equals(Config.BROKER_UID))
        {
            BrokerManagementNotificationsHelper.sendConnectionConnectNotification( Config.BROKER_NAME, uid, appid, 
                    connection == null ? "<unknown>" : connection.getHostIpAddrStr() );
                    
        }


        if (DEBUG)
            debug("client " + clientId + " connect complete");


        if ( !isCWADS && clctx.isDurable() )
        {
            BrokerSubscription dbs = clctx.getDurableBrokerSubscription();
            if ( dbs != null )
            {
                // A resume notification is sent only for a user-defined durable subscription.
                // System, SonicMQ and temporary subjects are skipped, and so are subscriptions
                // whose subscribe event suppresses CWADS propagation. Missing ids are reported as
                // empty strings.
                if ( !(SessionConfig.isSystemSubject( dbs.getSubject() )) && !(dbs.getSubject().isSonicMQSubject()) &&
                        !(dbs.getSubject().isTemporary()) )
                {
                    boolean isProxySubscription = false;
                    if ( dbs.getSubscribeEvt() != null )
                    {
                        if ( dbs.getSubscribeEvt().getSuppressCWADSPropagation() )
                        {
                            isProxySubscription = true;
                        }
                    }
                    if ( !isProxySubscription )
                    {
                        String connectID =
                            DurableSubscriptionUtil.getConnectID( appid, clctx );
                        if ( connectID == null)
                        {
                            connectID = "";
                        }
                        String clientID =
                            DurableSubscriptionUtil.getJMSClientID( appid );
                        if ( clientID == null)
                        {
                            clientID = "";
                        }
                        String subscriptionName =
                            DurableSubscriptionUtil.getSubscriptionName( appid );
                        if ( subscriptionName == null)
                        {
                            subscriptionName = "";
                        }
                        String topicName = dbs.getSubject().getLookupName();

                        BrokerManagementNotificationsHelper.sendBrokerSubscriberResumeNotification( Config.BROKER_NAME, Config.ROUTING_NODE_NAME, 
                                uid, clientID, connectID, topicName, subscriptionName );

                        if (DEBUG)  System.out.println("AR.connect: userID = " + uid + ", clientID = " + clientID + ", connectID = " + connectID + ", subscriptionName = " + subscriptionName + ", topicName = " + topicName);
                    }
                }// end if userDefined subscription (not system, temporary, or SonicMQSubject)
            }// end if subsc != null
        }// end if isdurable

        return clctx;
    }

    /**
     * Resume session for given <code>clientId</code> on behalf of given
     * <code>connection</code>. If this is an inter-broker connect,
     * <code>isInterbroker</code> will be true.
     *
     * @return The clientId of the client we have (re)connected to the broker.
     */
    long resume(long clientId, AgentConnection connection,
                boolean isInterbroker)
        throws EUserAlreadyConnected, EConnectionLimitExceeded, EConnectFailure,
               InterruptedException
    {
        // An interbroker resume uses ack mode 1; every other resume uses -1.
        short ackMode = (isInterbroker) ? (short) 1 : (short) -1;

        return resume(clientId, connection, isInterbroker, ackMode);
    }

    /**
     * Resume session for given <code>clientId</code> on behalf of given
     * <code>connection</code>. If this is an inter-broker connect,
     * <code>isInterbroker</code> will be true.
     *
     * @param ackMode the acknowledge mode.
     * @return The clientId of the client we have (re)connected to the broker.
     */
    long resume(long clientId, AgentConnection connection,
                                boolean isInterbroker, short ackMode)
        throws EUserAlreadyConnected, EConnectionLimitExceeded, EConnectFailure,
               InterruptedException
    {
        // obtain userid and appid for verification
        ClientSecurityContext csc = connection.getSecurityContextFromId(clientId);
        String uid = csc.getUid();
        String appid = csc.getAppid();

        if (DEBUG)
            debug("resuming client " + uid + ", " + appid + ": " + clientId);

        IClientContext clctx = null;

        // Wait until any old connection and its disconnect timer have finished.
        while (true)
        {
            // Each pass takes the context lock again, because a pass that loses the race with the
            // disconnect timer drops the lock and waits for that timer before retrying. A null
            // context means the client is no longer registered, so the resume fails instead of
            // waiting.
            clctx = lockContext(clientId);
            if (clctx == null)
            {
                throw new EConnectionNotResumable("Client context for " + appid + " is not available to resume.");
            }
            // Only a resume on channel 0 checks the credentials and evicts a stale connection. On
            // a mismatch the caller gets "already connected" if the old session is still up, and
            // "not resumable" otherwise. The lock is released before either throw.
            if (connection.getChannel(clientId) == 0)  {
                if (!clctx.goodResumeCredentials(connection.getClientConnectParms())) {
                    // The given parameters don't match the registered
                    // params.
                    boolean connected = clctx.isConnected();
                    clctx.unlock();
                    if ( connected )
                    {
                        throw new EUserAlreadyConnected(""+clientId);
                    }
                    else
                    {
                        throw new EConnectionNotResumable("Resume connect for " +
                                                          appid +
                                                          " does not appear valid to resume.");
                    }
                }
                // The lock is dropped while the stale connection is torn down, since that blocks
                // while joining its sender and listener threads. It is taken again before the
                // timer check.
                clctx.unlock();
                throwOutStaleConnection(clctx, connection);
                clctx.lock();
            }

            // make sure the timer associated with this client context
            // isn't about to expire
            long timerid = clctx.getTimerId();
            // Unregistering reports whether this client was the last one on the timer. If it was
            // not, the timer can no longer act for this client, and the loop exits still holding
            // the lock.
            boolean lastManOut = m_disconnectTimerMgr.unregister(timerid, clientId);
            if (lastManOut)
            {
                // As the last one out, the resume must also cancel the timer. Only a successful
                // cancel means the timer will not run, so the lock is kept and the loop exits.
                if (m_disconnectTimerMgr.cancel(timerid))
                {
                    // OK, we beat the last-man-out timer and hold the client
                    // context lock.
                    m_disconnectTimerMgr.clear(timerid);
                    break;
                }
            }
            else
            {
                break;
            }

            // we didn't beat the last-man-out timer. release the client
            // context lock, because the timer thread wants it, and wait
            // until the timer runs to completion.
            clctx.unlock();
            // The cancel failed, so the timer is already running and needs the context lock. The
            // resume waits here without the lock until the timer has finished, then the next pass
            // looks up the context again.
            m_disconnectTimerMgr.waitForTimerExec(timerid);
        }

        boolean success = false;
        try
        {

            // register the resumed connection with the interbroker hook
            if (!isInterbroker && InterbrokerHook.isSet())
                {
                    InterbrokerHook.clientConnect(clientId, connection);
                }

            clctx.resume(connection, isInterbroker, ackMode);
            registerCCWithParent(clctx);

            // Success is set before the implicit subscriptions and the notification, so a failure
            // in either does not undo the resumed connection.
            success = true;

            // subscribe this client to implicit subscriptions; only a
            // connection on channel 0 listens to acceptor changes
            boolean subscribeToAcceptorChanges = ( connection != null && connection.getChannel(clientId) == 0 );
            
            subscribeToImplicits( clientId, uid, appid, subscribeToAcceptorChanges, 
                    connection == null ? null : connection.getAcceptorName());
            
            if (!uid.equals(Config.BROKER_UID))
            {
                BrokerManagementNotificationsHelper.sendConnectionReconnectNotification(
                        Config.BROKER_NAME, uid, appid, 
                        connection == null ? "<unknown>" : connection.getHostIpAddrStr() );
            }
        }
        catch (progress.message.broker.EConnectionNotResumable ecnr)
        {
            // Passed through unchanged so it keeps its own message. Any other general exception is
            // rewrapped as not resumable.
            throw ecnr;
        }
        catch (EGeneralException g)
        {
            throw new progress.message.broker.EConnectionNotResumable(g.getMessage());
        }
        finally
        {
            if (!success)
            {
                // undo client connections
                checkUnregister(clctx);
            }

            clctx.unlock();
        }

        if (DEBUG)
            debug("client " + clientId + " resumed");

        return clientId;
    }

    private void throwOutStaleConnection(IClientContext clctx, AgentConnection connection) throws InterruptedException {
        AgentConnection staleConnection = clctx.getConnection();
        if (clctx.getChannel() == 0 &&
            staleConnection != null)
        {
            AgentSender staleSender = staleConnection.getAgentSender();
            AgentListener staleListener  = staleConnection.getAgentListener();
            if ( ((staleSender != null) && staleSender.isAlive()) ||
                 ((staleListener != null) && staleListener.isAlive())
                )
            {
                if (this.DEBUG)
                    this.debug("Throwing out stale connection!:"+staleSender);

                //If the AgentSender or Listener is blocked in
                //read()/write() of the socket, it will only
                //be interrupted when the socket closes.
                ISocket socket = staleConnection.getSocket();
                // The socket is closed first because a sender or listener blocked in read or write
                // only wakes when the socket closes. With no socket, the threads are left running.
                if ( socket != null )
                {

                    //Close the connection so that the sender and
                    //listener threads notice the error and quit.
                    staleConnection.close();

                    if ( staleSender != null )
                    {
                        // The sender is told to abort and is woken, then joined, so it has exited
                        // before the resume goes on.
                        staleSender.setAbort();
                        staleSender.notifySender();
                        if ( staleSender.isAlive() )
                        {
                            // we must wait for this thread to finish
                            staleSender.join();
                        }
                    }

                    if ( staleListener != null )
                    {
                        // The listener gets the same treatment: shutdown, then join until its
                        // thread exits.
                        staleListener.shutdown(false);
                        if ( staleListener.isAlive() )
                        {
                            staleListener.join();
                        }
                    }

                } // if socket != null

            }//if sender or listener is alive
        }//if has a stale connection
    }

    /**
     * Subscribe client 'clientId' to implicit subscription topics.
     */
    private final void subscribeToImplicits( long clientId, String uid, String appid, 
            boolean subscribeToAcceptorChangeSubject, String acceptorName)
    {
        try {
            // Group subscription clients get no implicit subscriptions.
            if(SessionConfig.isGroupSubscriptionAppid(appid)) {
                return;
            }
            
            // don't log this subscription
            Label lab = new Label();
            // These subscriptions are not logged: the label is non-persistent, limited to one
            // route and non-stop. The same label serves both subscriptions.
            lab.setNonStop(true);
            lab.setRouteLimit(1);
            lab.setPersistent(false);

            SubscribeEvt evt;
            // subscribe this client to its implicit subscriptions

            // general self directed subscription
            evt = new SubscribeEvt(null,
                            clientId,
                            new Subject(
                              SessionConfig.getDirectedSubject(uid,
                                                               appid,
                                                               "*",
                                                               "#",
                                                               "*")),
                            lab);

            subscribe(evt);

            // Only a connection the caller flagged also subscribes to its acceptor's subject.
            if ( ! subscribeToAcceptorChangeSubject )
            {
                //no need to respond to acceptor changes
                return;
            }
            
            // specific client self directed subscription to $ISYS.acceptor.AcceptorName
            evt = new SubscribeEvt(null,
                            clientId,
                            new Subject(
                              "$ISYS.acceptor."+acceptorName.trim()),
                            lab);
            subscribe(evt);
        }
        catch (EInvalidSubjectSyntax e)
        {
            String mf975 =  prAccessor.getString("STR030");
            Object ob975[] = {appid, uid};

            BrokerComponent.getComponentContext().logMessage(
                            MessageFormat.format(mf975,ob975),e,
                            2);
        }
        catch (EClientNotRegistered e)
        {
            // A client that is not registered at this point is turned into an assertion failure
            // thrown to the caller. An old virtual clock is ignored silently, and the other
            // failures are only logged.
            throw new EAssertFailure("Could not subscribe client " + clientId + "to its internal subscriptions: " + e, e);
        }
        catch (EOldVirtualClockException eovce)
        {
        }
        catch (ESecurityPolicyViolation e)
        {
            Throwable t = new EAssertFailure("Error: could not subscribe client " + uid + "/" + appid + " to its internal subscriptions: " + e, e);
            BrokerComponent.getComponentContext().logMessage(t,
                            1);
        }
        catch (ParseException e)
        {
            BrokerComponent.getComponentContext().logMessage(e,
                            2);
        }
        catch(TokenMgrError e)
        {
            BrokerComponent.getComponentContext().logMessage(e,
                            2);
        }
    }

    /**
     * Attaches the client's connection to its sender for the given channel
     * after a connect.
     *
     * @param id the id for which postConnect is called.
     * @param channel the new channel of the client.
     */
    public void postConnect(long id, int channel)
    {
        IClientContext cc = null;
        AgentConnection conn = null;
        try
        {
            cc = lockContext(id);
            // An unknown id is logged and ignored. The finally block skips the unlock, since
            // nothing was locked.
            if ( cc == null )
            {
                Error err = new Error(prAccessor.getString("STR031")+
                                id+prAccessor.getString("STR032"));
                 BrokerComponent.getComponentContext().logMessage(err,
                                2);
                return;
            }

            conn = cc.getConnection();
            AgentSender sender = conn.getAgentSender();
            sender.connect(cc, channel);

            // start the AgentSender thread only for channel 0
            if ( !sender.isStarted() )
            {
                // The sender thread is started only for channel 0. A connect on any other channel
                // attaches to the sender without starting it.
                if (channel == 0) {
                    sender.startIfNotStartedOrShutdown();
                }
            }
        }
        finally
        {
            if (cc!=null)
                cc.unlock();
        }


        //Clear metrics data on connect so that metrics
        //are fresh if forced on at a later point.
        if (conn != null)
        {
            // This runs after the lock is released, and so do the in-doubt requests below.
            conn.initMetricsOnConnect(id);
        }

        m_txnmgr.sendInDoubtReqs(id);
    }


    /**
     * Close down communication with client.
     * 
     * @param id ClientID.
     * @param sync passed on to the client context's disconnect.
     */
    public void disconnect(long id, boolean sync)
    {
        disconnect( id, sync, false, null);
    }
    public void disconnect(long id, boolean sync, boolean checkConnectionIntegrity, AgentConnection c)
    {
        disconnect( id, sync, checkConnectionIntegrity, c, false );
    }
    public void disconnect(long id, boolean sync, boolean checkConnectionIntegrity, AgentConnection c, boolean proxyDisconnect)
    {
        if (DEBUG)
        {
            debug("disconnect(" + id + ") called in thread " + Thread.currentThread());
        }

        // For an unknown id, disconnect does nothing.
        IClientContext clctx = lockContext(id);
        if (clctx == null)
        {
	    return;
        }

        // Tracks whether this method still holds the lock, so that the finally block unlocks
        // exactly once on the early-return paths.
        boolean ccLocked = true;
        String appID = null;
        String connectID = null;
        
        //used in the finally clause
        Vector unsubscribeEvts = null;
        
        try
        {
            appID = clctx.getAppid();
            if (clctx.isDurable())
            {
                // The connect ID is read under the lock because the pause notification needs it
                // after the context has been disconnected.
                connectID = DurableSubscriptionUtil.getConnectID(appID, clctx);
            }

            if (DEBUG)
                debug("uid = " + clctx.getUid() + " appID = " + clctx.getAppid());

	    // This connection may already have been disconnected and the
	    // client context reused by another connection; leave it alone then.
	    if (checkConnectionIntegrity && clctx.getConnection() != c) {
                // With the integrity check on, the context may already belong to another
                // connection. In that case nothing is done.
                clctx.unlock();
		ccLocked = false;
                return;
            }
            // Stays -1 for a session that is not exactly-once.
            long    reconnectTimeout = -1;
            boolean ft               = clctx.isXOnce();
            if ( ft )
            {
                reconnectTimeout = deriveReconnectTimeoutForReporting(clctx);
            }

            if (clctx.isDisconnecting())
            {
                int reason = clctx.getDisconnectReason();

                if (DEBUG)
                    debug("disconnect reason = " + reason);

                // no disconnect notification for reasons 4 and 5
                if ( reason != 4 &&
                     reason != 5 )
                {
                BrokerManagementNotificationsHelper.sendConnectionDisconnectNotification( Config.BROKER_NAME, clctx.getUid(),
                        clctx.getAppid(), clctx.getConnection() == null ? "<unknown>" : clctx.getConnection().getHostIpAddrStr() );
                }

            }
            else
            {
                // the dropping of the session may be postponed.
                // Pursue disconnect if in pending reconnect
                if ( clctx.isPendingReconnect() ||
                     !clctx.postponeDisconnect() )
                {
                    if ( DEBUG )
                    {
                        debug("connection dropped");
                    }

                    BrokerManagementNotificationsHelper.sendConnectionDropNotification( Config.BROKER_NAME, clctx.getUid(),
                            clctx.getAppid(), clctx.getConnection() == null ? "<unknown>" : clctx.getConnection().getHostIpAddrStr(), ft, reconnectTimeout );
                    // we had issued the qualifying event, now go ahead
                    // and disconnect on this pass
                }
                else
                {
                    if ( DEBUG )
                    {
                        debug("connection drop postponed");
                    }
                    // A postponed exactly-once session gets no drop notification now. Any other
                    // session is reported as dropped even though its context is kept.
                    if ( !clctx.isXOnce() )
                    {
                        BrokerManagementNotificationsHelper.sendConnectionDropNotification( Config.BROKER_NAME, clctx.getUid(),
                                clctx.getAppid(), clctx.getConnection() == null ? "<unknown>" : clctx.getConnection().getHostIpAddrStr(), ft, reconnectTimeout);
                    }
                    // disconnect postponed, drop out
                    clctx.unlock();
		    ccLocked = false;
                    return;
                }
            }

            // From here on, a second disconnect call for this id takes the isDisconnecting branch
            // above.
            clctx.setDisconnecting(true);
            unsubscribeEvts = unsubscribeTransient(clctx);

        }
        finally
        {
            if (ccLocked)
            {
                clctx.unlock();
            }
        }

        // Expiration registration and the transaction abort run without the context lock.
        if ( clctx.isDurable() )
        {
            registerSubscriptionsForExpiration(clctx);
        }

        // If there are transactions for this session, abort them
        try {
            m_txnmgr.abortTxns(id);
        }catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see it; the disconnect carries on.
            Thread.currentThread().interrupt();
        }

        IClientContext proxy = null;
        if ( clctx.getProxyingHandle() != null && InterbrokerHook.isSet() ) {
            proxy = clctx.getProxyingHandle().preDisconnect(proxyDisconnect);
        }
        // The context is locked again for the actual teardown.
        clctx.lock();
        try
        {
            if (DEBUG) debug("Cleaning up sender queue");
            clctx.disconnect(sync);

            if (DEBUG) debug("Done cleaning up sender queue");

            decClientCount();
            unregisterCCFromParent(clctx);

            if (InterbrokerHook.isSet())
            {
                InterbrokerHook.disconnect(id);
            }
            if( Config.REPLICATED && m_replicationManager!=null ) {
                 m_replicationManager.onDisconnect(id);
            }

            // The disconnecting flag and the reason (-1) are reset before checkUnregister looks at
            // the context.
            clctx.setDisconnecting(false);
            clctx.setDisconnectReason(-1);

            checkUnregister(clctx);

            // Notify all handle waiters
            synchronized( clctx.getSyncObj() )
            {
                // Wakes the threads waiting on the context's sync object.
                clctx.getSyncObj().notifyAll();
            }

        }
        finally
        {
            clctx.unlock();
            if (DEBUG) debug("disconnect() exiting");

            if ( clctx.getProxyingHandle() != null && InterbrokerHook.isSet() ) {
                clctx.getProxyingHandle().postDisconnect(proxyDisconnect, proxy);
            }

            LogEvent evt = null;

            boolean submitDbDelete = false;

            // Only the first unsubscribe event is used. Its sequence number is recorded with the
            // subscription deletion.
            if (unsubscribeEvts != null)
            {
                //only one event is expected
                evt = (LogEvent) unsubscribeEvts.remove(0);

                getDeleteSubscriptionManager().registerIdForDeletion(clctx,
                                            clctx.getId(), evt.getSeqNo(),
                                            evt.isReplicateOnly());

                //it's bad if we have more than one event...
                if (DEBUG_UNEXPECTED && unsubscribeEvts.size() != 0)
                {
                    //logging this must not break the disconnect
                    try {
                        BrokerComponent.logMessage(
                                new EAssertFailure(
                                  "AR.disconnect: unsubscribeEvts.size= " +
                                   unsubscribeEvts.size() + " expected 0; " +
                                   clctx.getUid() + "/" +
                                   clctx.getAppid()),
                                BrokerComponent.getLevelWarning());
                    }
                    catch (Throwable ex)
                    {
                    }
                }
            }
            // delete stored messages of a non-durable subscriber
            if ( SessionConfig.isNonDurableSubscriber(clctx.getAppid()) && 
                 clctx.hasMsgsInDb() )
            {
                long maxMsgLoggerSeq = -1L;
                boolean persistent = false;
                boolean replicateOnly = false;

                // An exactly-once session with session version 28 or later gets a persistent,
                // replicate-only delete. Otherwise an appid that supports flow to disk gets a
                // non-persistent delete. Any other subscriber's stored messages are not deleted
                // here.
                if (clctx.isXOnce() && clctx.getClientSessionVer() >= 28)
                {
                    submitDbDelete = true;
                    persistent = true;
                    replicateOnly = true;
                }
                else if ( SessionConfig.isFlowToDiskSupported(clctx.getAppid()) ) {
                    submitDbDelete = true;
                    persistent = false;
                    replicateOnly = false;
                }

                if (submitDbDelete)
                {
                    // The delete covers messages logged up to this sequence: the unsubscribe
                    // event's sequence if there was one, and otherwise the log's current sequence.
                    if (evt != null)
                    {
                        //we unsubscribed, so use the sequence of our
                        //unsubscribe event
                        maxMsgLoggerSeq = evt.getSeqNo();
                    }
                    else
                    {
                        //we didn't unsubscribe, so use the current
                        //sequence
                        maxMsgLoggerSeq = getLogManager().getSeqNo();
                    }
                    try {
                        deleteSubscriberMessages(clctx.getId(), clctx, maxMsgLoggerSeq,
                                                 persistent, replicateOnly);
                    } catch (InterruptedException iex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // If there was an unsubscribe but no message delete was submitted, the subscription
            // deletion is ended here directly.
            if (evt != null && submitDbDelete == false)
            {
                getDeleteSubscriptionManager().endDeleteSubscription(
                                               clctx.getId(), evt.getSeqNo(), evt.isReplicateOnly());
            }
        }

        if ( clctx.isDurable() )
        {
            BrokerSubscription dbs = clctx.getDurableBrokerSubscription();
            if ( dbs != null )
            {
                // This is the same filter as the resume notification in preparedConnect, using the
                // connect ID captured under the lock.
                if ( !(SessionConfig.isSystemSubject( dbs.getSubject() )) &&
                        !(dbs.getSubject().isSonicMQSubject()) &&
                        !(dbs.getSubject().isTemporary()) )
                {
                    boolean isProxySubscription = false;
                    if ( dbs.getSubscribeEvt() != null )
                    {
                        if ( dbs.getSubscribeEvt().getSuppressCWADSPropagation() )
                        {
                            isProxySubscription = true;
                        }
                    }
                    if ( !isProxySubscription )
                    {

                        String userID = clctx.getUid();
                        if ( userID == null)
                        {
                            userID = "";
                        }
                        String clientID =
                            DurableSubscriptionUtil.getJMSClientID( appID );
                        if ( clientID == null)
                        {
                            clientID = "";
                        }
                        String subscriptionName =
                            DurableSubscriptionUtil.getSubscriptionName( appID );
                        if ( subscriptionName == null)
                        {
                            subscriptionName = "";
                        }
                        String topicName = dbs.getSubject().getLookupName();

                        BrokerManagementNotificationsHelper.sendBrokerSubscriberPauseNotification( Config.BROKER_NAME, Config.ROUTING_NODE_NAME, 
                                userID, clientID, connectID, topicName, subscriptionName );

                        if (DEBUG) System.out.println("AR.disconnect: userID = " + userID + ", clientID = " + clientID + ", connectID = " + connectID + ", subscriptionName = " + subscriptionName + ", topicName = " + topicName);
                    }
                }// end if userDefined subscription (not system, temporary, or SonicMQSubject)
            }// end if subsc != null
        }// end if isdurable
    }

    /**
     * Prepares the disconnect of a client with the default reason.
     */
    public void prepareDisconnect(long id)
        throws EClientNotRegistered
    {
	// Reason 1 is the default.
	prepareDisconnect( id, 1 );
    }

    /**
     * Prepares the disconnect of a connected client for the given reason.
     */
    public void prepareDisconnect(long id, int reason)
        throws EClientNotRegistered
    {
        IClientContext cc = lockContext(id);

        if (cc == null)
        {
            throw new EClientNotRegistered(id);
        }

        try
        {
// Only a connected client is prepared. A registered client that is not connected is left as is.
if ( cc.isConnected() ) {
            cc.prepareDisconnect( reason );
}
        }
        finally
        {
            cc.unlock();
        }
    }

    /**
     * Return ClientContext for a given client entry.
     *
     * @param id The Client Entry Id
     * @return An IClientContext subclass
     * @exception EClientNotRegistered If client not present.
     */
    public IClientContext getClient(long id) throws EClientNotRegistered
    {
        IClientContext cc = null;
        synchronized (m_regCl)
        {
            // Lookups are synchronized on the table itself.
            cc = (IClientContext) m_regCl.get(id);
        }

        if (cc == null)
        {
            throw new EClientNotRegistered(id);
        }

        return cc;
    }

    public void setProxyDoubtStatus(IClientContext cc, HashSet inDoubtProxies)
    {
        setProxyDoubtStatusInternal(cc, inDoubtProxies);
    }

    private void setProxyDoubtStatusInternal(IClientContext cc,
                                             HashSet inDoubtProxies)
    {
        // The caller's set is cloned so that adding the active broker does not change it.
        HashSet inDoubt = (HashSet)inDoubtProxies.clone();
        IClientContext proxy = cc.getCWADSActiveBroker();
        // The active CWADS broker is added unless it is this client itself.
        if (proxy != null && proxy.getId() != cc.getId())
        {
            inDoubt.add(new Long(proxy.getId()));
        }
        BrokerSubscription bs = cc.getDurableBrokerSubscription();
        // Without a durable subscription nothing is recorded and the client is not marked dirty.
        if (bs != null)
        {
            bs.setInDoubtProxies(inDoubt);
            if (!cc.isDirty())
            {
                cc.setDirty(true);
                Long ID = new Long(cc.getId());
                m_dirtyClients.put(ID, ID);
            }
        }
    }

    void setUnfilteredStatus(IClientContext cc, boolean unfiltered,
        boolean needsLog)
    {
        cc.lock();
        try
        {
            BrokerSubscription bs = cc.getSelectorSubscription();
            //client may have been closed, at which point we
            //just return
            if (bs == null)
            {
                // A client that has been closed has no selector subscription, and nothing changes.
                return;
            }
            bs.setUnfiltered(unfiltered);
            if (needsLog)
            {
                UnfilteredEvt evt =
                    new UnfilteredEvt(cc.getId(), unfiltered);
                // The event is logged asynchronously, without waiting for the flush.
                getLogManager().addEvent(evt, false);
            }

            if (!cc.isDirty())
            {
                cc.setDirty(true);
                Long ID = new Long(cc.getId());
                m_dirtyClients.put(ID, ID);
            }
        }
        finally
        {
            cc.unlock();
        }
    }

}
