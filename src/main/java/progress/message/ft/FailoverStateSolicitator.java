/*
 * Carries the state exchange between the two brokers of a fault-tolerant pair over a
 * ReplicationManager, and settles which of them takes the active role. The constructor registers
 * two request handlers. One acknowledges the remote admin-shutdown notification. The other parks
 * each incoming state-exchange request in m_requestQueue until sendStandbyBrokerState answers it
 * with a single int state. On the standby, doSolicit starts a daemon thread running run, which
 * keeps sending state-exchange requests and acts on each state that comes back. resolveBrokerRole
 * compares the local and peer roles and recovered states, then either applies the chosen state
 * transition or, with checkOnly, only reports the outcome. The connection callbacks cleanup,
 * resume and doSolicit share m_connected, m_requestQueue and m_solicitator with the reply path.
 */
package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import progress.message.broker.Broker;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.prAccessor;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugObject;

/**
 * Its Runnable body is the standby's solicitation loop, started by doSolicit.
 */
final class FailoverStateSolicitator extends DebugObject
    implements BrokerStatus,
               Runnable
{
    private ReplicationManager m_rm = null;
    /**
     * Holds STATE_EXCHANGE requests that have not been answered yet. cleanup replaces it, so
     * requests from a dropped connection are never answered.
     */
    private PriorityQueue m_requestQueue = null;

    FailoverStateSolicitator(ReplicationManager rm)
        throws EGeneralException
    {
        super(DebugState.GLOBAL_DEBUG_ON
              ? "FailoverStateSolicitator" : null); 
        m_rm = rm;
        m_requestQueue = new PriorityQueue(1);
        
        // Acknowledges the notification with a one-byte reply once the connection manager has been
        // flagged.
        IRequestHandler remoteAdminHandler = new IRequestHandler() {
            public void handleRequest(IMgram m) {
                handleRemoteAdminNotification(m);
            }
        };
        rm.registerRequestHandler(FailoverConfig.
                                  addPrefix("REMOTE_ADMIN_NOTIFICATION"),
                                  remoteAdminHandler);
        
        // Does not answer right away. The request is parked so that its reply tracking is still
        // there when sendStandbyBrokerState runs.
        IRequestHandler solicitationHandler = new IRequestHandler() {
            public void handleRequest(IMgram m) {
                m_requestQueue.enqueue(m, 0);
            }
        };
        
        rm.registerRequestHandler(FailoverConfig.
                                  addPrefix("STATE_EXCHANGE"),
                                  solicitationHandler);
        if (DEBUG) {
            debug("created");
        }
    }
    //---------------------------------------------------------
    //
    //  Remote shutdown notification: sent from active to standby
    //
    //---------------------------------------------------------
    void sendRemoteShutdownNotification() 
    {
        // Only a broker in ACTIVE or ACTIVE_SYNC sends the notification. The call then blocks in
        // join until the peer's acknowledgment arrives or the request fails.
        if (m_rm.getBrokerState() != ACTIVE &&
            m_rm.getBrokerState() != ACTIVE_SYNC) {
            /* 
             * The local state has changed, a remote notification is no 
             * longer needed.
             */
            return;
        }
        ReplicationManager.ReplicationRequest job = null;
	IMgram reply = null;
        if (DEBUG) {
            debug("sending remote shutdown notification...");
        }
	try {
    	    // The body is one placeholder byte; the prefixed request name tells the peer what kind
    	    // of request this is.
    	    job = m_rm.sendRequest(FailoverConfig.
                                   addPrefix("REMOTE_ADMIN_NOTIFICATION"), 
                                   new byte[1]);
	    if (job == null) {
		if (DEBUG) {
		    debug("Failed to send remote shutdown notification - " +
			  "no job created.");
		}
		return;
	    }
            if (job.join()) {
                reply = job.getReplyMgram();
            }
        } 
        catch(InterruptedException ex) {
            if (DEBUG) {
                debug("Failed to send remote shutdown notification - " +
		      "thread interrupted.");
            }
	}
    }

    private void handleRemoteAdminNotification(IMgram m) {
        try {
            if (DEBUG) {
                debug("received remote shutdown notification from the active.");
            }
            // Any failure here is swallowed and printed only when DEBUG is on.
            m_rm.getConnectionMgr().setRemoteAdminShutdown();
            m_rm.sendReply(FTMgramFactory.getRequestReplyTracking(m), 
                           new byte[1]);
        }
        catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    //---------------------------------------------------------
    //
    //  Standby state solicitation: sent from standby to active
    //
    //---------------------------------------------------------

    public void run() {

        if (DEBUG) {
            debug("starting remote state solicitation ...");
        }
        // Each round sends one solicitation and waits for it. A null job or an interrupt ends the
        // thread. A failed join leaves reply null, and the loop sends again at once.
        for (;;) {
            ReplicationManager.ReplicationRequest job = null;
            IMgram reply = null;
            try {
                job = m_rm.sendRequest(FailoverConfig.
                                       addPrefix("STATE_EXCHANGE"), 
                                       new byte[1], 
                                       true);
                if (job == null) {
                    if (DEBUG) {
                        debug("Failed to send remote state solicitation - no job created.");
                    }
                    return;
                }
                if (job.join()) {
                    reply = job.getReplyMgram();
                }
            }
            catch (InterruptedException ex) {
                if (DEBUG) {
                    debug("Failed to send remote state solicitation - thread interrupted.");
                }
                return;
            }
            if (reply == null) {
                continue;
            }
	    try {
                ByteArrayInputStream bis = 
                    new ByteArrayInputStream(reply.getRawBody());
                DataInputStream data = new DataInputStream(bis);
                // The first int of the reply body is the state the active sent through
                // sendStandbyBrokerState. A body shorter than four bytes raises an IOException,
                // which ends the thread.
                handleStandbyReply(data.readInt());;
                data.close();
                continue;
	    }
	    catch (IOException ex) {
		if (DEBUG) {
		    debug("Failed to read the response for the remote broker state:");
		}
                ex.printStackTrace();
	    }
	    catch (InterruptedException ex) {
		if (DEBUG) {
		    debug("Failed to send remote state solicitation - " +
			  "thread interrupted.");
		}
	    }
            return;
        }
    }

    /**
     * The running solicitation thread, or null when none runs. It is read and written only inside
     * the synchronized cleanup and doSolicit.
     */
    private Thread m_solicitator = null;
    /**
     * Volatile because sendStandbyBrokerState reads it without holding the lock.
     */
    private volatile boolean m_connected = false;

    // called when replication connection is dropped
    synchronized void cleanup() {
        m_connected = false;
        // Runs when the replication connection drops. Clearing the flag first makes later
        // sendStandbyBrokerState calls return early.
        m_requestQueue.cancel();
        m_requestQueue = new PriorityQueue(1);
        
        if (m_solicitator != null) {
            if (DEBUG) {
                debug("stopping remote state solicitation ...");
            }
            // The field is cleared before the interrupt, so a later doSolicit can start a new
            // thread. The interrupt reaches the InterruptedException handlers in run, which end
            // it.
            Thread t = m_solicitator;
            m_solicitator = null;
            t.interrupt();
        }
    }

    // called when the connection is resumed
    synchronized void resume() {
        m_connected = true;
    }

    // called when a remote broker is successfully connected
    synchronized void doSolicit() {
        // Marks the connection usable and starts at most one solicitation thread; a call while a
        // thread exists changes only the flag.
        m_connected = true;
        if (m_solicitator != null) {
            return;
        }
        m_solicitator =
            new Thread(this, "Standby Remote State Solicitator");
        // A daemon thread, so it does not keep the JVM alive at shutdown.
        m_solicitator.setDaemon(true);
        m_solicitator.start();
    }

    //---------------------------------------------------------
    //
    //  Active sends local broker state to the standby
    //  
    //  This state notification is sent as a reply to the
    //  solicitation sent from the standby.
    //
    //---------------------------------------------------------
    void sendStandbyBrokerState(int state) {
        // Blocks in dequeueWait until the standby's next solicitation arrives. A null result means
        // there is no request to answer, and nothing is sent. The reply body is exactly one int,
        // matching what run reads.
        if (!m_connected) {
            if (DEBUG) {
                debug("error sending standby state - " +
                      "replication connection dropped.");
            }
            return;
        }
        try {
            IMgram request = (IMgram) m_requestQueue.dequeueWait();
            if (request == null) {
                if (DEBUG) {
                    debug("error sending standby state - no outstanding " +
                          "request, replication connection dropped.");
                }
                return;
            } 
            long replyTracking = 
                FTMgramFactory.getRequestReplyTracking(request);
	    if (DEBUG) {
		debug("sending local state, state = "
                      + State[state] 
                      + ", reply tracking = " + replyTracking);
	    }
            
            ByteArrayOutputStream bos = 
		new ByteArrayOutputStream();
	    DataOutputStream reply = new DataOutputStream(bos);
	    reply.writeInt(state);
            reply.close();
		
            // The reply tracking taken from the parked request ties this reply to the join that
            // waits on the standby side.
            m_rm.sendReply(FTMgramFactory.getRequestReplyTracking(request), 
                           bos.toByteArray());
        }
        catch (Exception ex) {
            if (DEBUG) {
                ex.printStackTrace();
            }
        }
    }

    //---------------------------------------------------------
    //
    //  STANDBY retrieves remote broker state from active
    //
    //---------------------------------------------------------
    void handleStandbyReply(int lastKnownRemoteState)
	throws InterruptedException 
    {
        if (DEBUG) {
            debug("received solicitation reply, " +
		  "remote state = " + State[lastKnownRemoteState]);
	}
	// A reply of STANDBY_SYNC triggers dynamic sync on the active. A reply of STANDBY moves the
	// local broker to ACTIVE. Any other value causes no action.
	if (lastKnownRemoteState == STANDBY_SYNC) {
	    m_rm.triggerDynamicSyncOnActive();
	} else if (lastKnownRemoteState == STANDBY) {
	    m_rm.setBrokerState(ACTIVE);
	}
    }
    //---------------------------------------------------------
    //
    //  Handshake to negotiate broker role & local state
    //  
    //---------------------------------------------------------
    private boolean m_isLocalActive = false;
    /**
     * Peer handshake values read by resolveBrokerRole. The setters are not synchronized, so they
     * must be called before the resolve they feed.
     */
    private boolean m_isPeerActive = false;
    private int m_peerRecoveredState = 0;
    private boolean m_peerHasClientConnected = false;

    void setLocalBrokerRole(boolean active) {
        m_isLocalActive = active;
    }

    void setRemoteBrokerState(boolean isPeerActive, 
                              int peerRecoveredState, 
                              boolean peerHasClientConnected) {
        m_isPeerActive = isPeerActive;
        m_peerRecoveredState = peerRecoveredState;
        m_peerHasClientConnected = peerHasClientConnected;
    }

    /**
     * Restores the peer values to their defaults, so a later resolve treats the peer as not
     * active.
     */
    void resetRemoteBrokerState() {
        m_isPeerActive = false;
        m_peerRecoveredState = 0;
        m_peerHasClientConnected = false;
    }

    // Resolve broker roles during FT service connection
    synchronized boolean resolveBrokerRole() {
        // Used while the FT connection is being set up, so the chosen state transitions are always
        // applied.
        return resolveBrokerRole(m_isPeerActive, 
                                 m_peerRecoveredState,
                                 m_peerHasClientConnected,
                                 false);
    }

    // Resolve broker roles after FT service connection is established
    synchronized boolean resolveBrokerRole(boolean checkOnly) {
        // With checkOnly true it only reports whether the local broker would be active, and
        // changes no state and shuts nothing down.
        return resolveBrokerRole(m_isPeerActive, 
                                 m_peerRecoveredState,
                                 m_peerHasClientConnected,
                                 checkOnly);
    }

    // Returns true if the local broker takes the active role.
    private boolean resolveBrokerRole(boolean remoteActive, 
                                      int remoteRecoveredState,
                                      boolean peerHasClientConnected,
                                      boolean checkOnly)
    {
        // Set even when checkOnly is true, so sendStandbyBrokerState will answer after any
        // resolve.
        m_connected = true;
        boolean isLocalActive;
        int localRecoveredState;

        // The local recovered state is read fresh from the replication manager, not cached in a
        // field.
        localRecoveredState = m_rm.getRecoveredState();
        isLocalActive = m_isLocalActive;

        if (DEBUG) {
            debug("resolving broker roles, " +
                  "broker(current active, recovered state, client connected) = " +
                  "local(" + isLocalActive + ", " 
                  + State[localRecoveredState] + ", "
                  + m_rm.hasReceivedConnections() + "), "
                  + "remote(" + remoteActive + ", " 
                  + State[remoteRecoveredState] + ", "
                  + peerHasClientConnected + ")");
        }
        if (remoteActive) {
            // Both brokers claim the active role. A local broker still in STANDBY steps back to
            // STANDBY_SYNC. A local broker that is asserting active, or is the failover broker, or
            // whose peer already has clients, is shut down with DUAL_ACTIVE_ERROR. Otherwise it
            // returns true and local state is left as it is.
            if (isLocalActive) {
                if (DEBUG) {
                    debug("DUAL ACTIVE: is the failover broker = " +
                          m_rm.isFailoverBroker() + ", clients failed over to " +
                          "the peer = " + peerHasClientConnected);
                }
                if(m_rm.getBrokerState() == STANDBY)
                {
                    // the local broker was still waiting for FDT; step back
                    if(!checkOnly)
                    {
                        m_rm.setBrokerState(STANDBY_SYNC);
                    }
                    return false;
                }
                if (m_rm.isAssertingActive()) {
                    if (!checkOnly) {
                        shutdown(DUAL_ACTIVE_ERROR, 
                                 localRecoveredState,
                                 remoteRecoveredState);
                    }
                    return false;
                }
                if (m_rm.isFailoverBroker()) {
                    if (!checkOnly) {
                        shutdown(DUAL_ACTIVE_ERROR, 
                                 localRecoveredState,
                                 remoteRecoveredState);
                    }
                    return false;
                }
                if (peerHasClientConnected) {
                    if (!checkOnly) {
                        shutdown(DUAL_ACTIVE_ERROR, 
                                 localRecoveredState,
                                 remoteRecoveredState);
                    }
                    return false;
                }
		return true;
            } else {
                // Peer active, local not. A local recovered state of STANDALONE is a dual-active
                // conflict. Otherwise the broker waits for replication state 1, unless it is
                // already STANDBY, and then becomes STANDBY_SYNC.
                if (m_rm.getRecoveredState() == STANDALONE) {
                    if (!checkOnly) {
                        shutdown(DUAL_ACTIVE_ERROR, 
                                 localRecoveredState,
                                 remoteRecoveredState);
                    }
                    return false;
                }
                if (!checkOnly) {
                    if (m_rm.getBrokerState() != STANDBY) {
                        try {
                            m_rm.waitForReplicationState(1);
                        }
                        catch (InterruptedException ex) {
                            if (DEBUG) {
                                ex.printStackTrace();
                            }
                            // Restores the interrupt flag for the caller. The switch to
                            // STANDBY_SYNC still happens.
                            Thread.currentThread().interrupt();
                        }
                    }
                    m_rm.setBrokerState(STANDBY_SYNC);
                }
                return false;
            }
        }

        // Peer not active, local active. A broker still in STANDBY becomes STANDALONE; any other
        // state has its failover status reset. It returns true in both cases, checkOnly included.
        if (isLocalActive) {
            if(m_rm.getBrokerState() == STANDBY)
            {
                if (DEBUG) {
                    debug("the STANDBY broker waiting for FDT is assuming the " +
                      "active role.");
                }
                if(!checkOnly)
                {
                    m_rm.setBrokerState(STANDALONE);
                }
            }
            else
            {
                if (DEBUG) {
                    debug("the broker is assuming the active role, " +
                      "current state = " + State[m_rm.getBrokerState()]);
                }
                if (!checkOnly) {
                    m_rm.resetFailoverStatus();
                }
            }
            return true;
        }

        // Neither broker is active, so the choice comes from the recovered states after waiting
        // for replication state 1. An interrupted wait still goes on to decide.
        if (!checkOnly) {
            try {
                m_rm.waitForReplicationState(1);
            }
            catch (InterruptedException ex) {
                if (DEBUG) {
                    ex.printStackTrace();
                }
                Thread.currentThread().interrupt();
            }
        }

        // Example: if both states are UNKNOWN and FT_PREFERRED_ACTIVE is 0, the primary gets
        // RECOVERY and returns true, and the other broker gets STANDBY_SYNC. With 1 the roles are
        // reversed. With any other value, neither broker returns true.
        if (localRecoveredState == UNKNOWN && 
            remoteRecoveredState == UNKNOWN) {
            /* 
             * Use Config.PRIMARY and the preferred active setting
             * to determine the role of this broker.
             */
            if ((Config.PRIMARY && Config.FT_PREFERRED_ACTIVE == 0) ||
                (!Config.PRIMARY && Config.FT_PREFERRED_ACTIVE == 1)) {
                if (!checkOnly) {
                    m_rm.setBrokerState(RECOVERY);
                }
                return true;
            } else {
                if (!checkOnly) {
                    m_rm.setBrokerState(STANDBY_SYNC);
                }
                return false;
            }
        } else if (localRecoveredState == STANDALONE) {
            // A local STANDALONE takes the active role unless the peer is also STANDALONE, which
            // is treated as dual active.
            if (remoteRecoveredState != STANDALONE) {
                if (!checkOnly) {
                    m_rm.setBrokerState(RECOVERY);
                }
                return true;
            } else {
                if (!checkOnly) {
                    shutdown(DUAL_ACTIVE_ERROR, 
                             localRecoveredState,
                             remoteRecoveredState);
                }
                return false;
            }
        } else if (remoteRecoveredState == STANDALONE) {
            if (!checkOnly) {
                m_rm.setBrokerState(STANDBY_SYNC);
            }
            return false;
        } else if ((localRecoveredState == ACTIVE_SYNC &&
                   remoteRecoveredState == STANDBY_SYNC) ||
                   (localRecoveredState == ACTIVE_SYNC && 
                   remoteRecoveredState == STANDBY) ||
                   (localRecoveredState == ACTIVE && 
                   remoteRecoveredState == STANDBY))
         {
            if (!checkOnly) {
                m_rm.setBrokerState(RECOVERY);
            }
            return true;
        } else if ((remoteRecoveredState == ACTIVE_SYNC &&
                   localRecoveredState == STANDBY_SYNC) ||
                   (remoteRecoveredState == ACTIVE_SYNC && 
                   localRecoveredState == STANDBY) ||
                   (remoteRecoveredState == ACTIVE && 
                   localRecoveredState == STANDBY)) 
        {
            if (!checkOnly) {
                m_rm.setBrokerState(STANDBY_SYNC);
            }
            return false;
        } else if ((localRecoveredState == ACTIVE ||
                    localRecoveredState == ACTIVE_SYNC ||
                    localRecoveredState == STANDBY) && 
                   remoteRecoveredState == UNKNOWN) {
            if (!checkOnly) {
                m_rm.setBrokerState(RECOVERY);
            }
            return true;
        } else if ((remoteRecoveredState == ACTIVE ||
                    remoteRecoveredState == ACTIVE_SYNC ||
                    remoteRecoveredState == STANDBY) && 
                   localRecoveredState == UNKNOWN) {
            if (!checkOnly) {
                m_rm.setBrokerState(STANDBY_SYNC);
            }
            return false;
        } else {
            // Every combination not matched above ends here. For example, both ACTIVE or both
            // STANDBY leads to a shutdown with ROLE_RESOLUTION_ERROR.
            if (!checkOnly) {
                shutdown(ROLE_RESOLUTION_ERROR, 
                         localRecoveredState,
                         remoteRecoveredState);
            }
            return false;
        }
    }

    /**
     * Message templates given the local and remote state names as MessageFormat arguments 0 and 1.
     */
    private static String DUAL_ACTIVE_ERROR =
        prAccessor.getString("DUAL_ACTIVE_ERROR");
    private static String ROLE_RESOLUTION_ERROR =
        prAccessor.getString("ROLE_RESOLUTION_ERROR");

    private void shutdown(String err,
                          int localRecoveredState,
                          int remoteRecoveredState) {
        // Nothing is done while the broker is already exiting. EBrokerAborted from abort is
        // swallowed, so the caller still returns false.
        if (!Broker.exiting) {
            try {
                Object[] params = {State[localRecoveredState], 
                                   State[remoteRecoveredState]};
                String msg = MessageFormat.format(err, params);
                BrokerComponent.getBrokerComponent().abort(msg, 
                               null, 1);
            } catch (EBrokerAborted eba) {
            }
        }
    }
 }
