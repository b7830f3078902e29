package progress.message.zclient;

import java.io.IOException;

import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.EUserAlreadyConnected;
import progress.message.net.ISocket;
import progress.message.util.AutoVec;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;
import progress.message.zclient.xonce.SocketDoubtResolver;

public class FaultTolerantDropHandler extends SocketDropHandler
    implements IDoubtResolverCompletionListener, IVetoableOnConnectListener
{
    /**
     * Set by the first socketDropped call and never cleared, so this handler processes at most one
     * drop; onConnect also reads it to fail a resolution once a drop has been seen.
     */
    private boolean m_enteredOnce = false;
    private Connection m_con = null;

    public FaultTolerantDropHandler(Connection con)
    {
        super("FaultTolerantDropHandler");
        m_con = con;
        m_con.getReconnector().setVetoableOnConnectListener(this);
    }

    /**
     * Handles a dropped socket by attempting a fault tolerant recovery.
     * The drop is forwarded when recovery is not possible or fails.
     */
    @Override
    public void socketDropped(int errcode, int errinfo, 
                              ConnectionContext sockContext) 
    {
        // Only the first caller gets past this block; any later drop on the same handler returns
        // at once without forwarding.
        synchronized (this) {
            if (m_enteredOnce) {
                return;
            }
            m_enteredOnce = true;
        }
        /* give peers a chance to terminate */
        sockContext.waitForPeersToTerminate();
        if (m_con.isFaultToleranceEnabled() == false) {
            forward(errcode, errinfo, sockContext);
            return;
        }

        /* a drop while a recovery is already underway fails the
         * resolution in progress.
         */
        boolean recovering = false;
        // The recovering check and onDisconnectDuringResolution run under the same lock as
        // completed/failed, so a drop cannot slip in between a resolver finishing and the outcome
        // being recorded.
        synchronized (m_resolvedMutex) {
            recovering = m_con.getRecoveryMutex().isRecovering();
            if (recovering == true) {
                onDisconnectDuringResolution();
                return;
            }
        }

        /* state 3: in the middle of a recovery... */
        if (m_con.getState() == Connection.CONNECTING) {
            // The drop is reported with state 3 instead of being forwarded, because a recovery in
            // progress owns what happens next.
            m_con.connectionDropped(errcode, errinfo, Connection.CONNECTING);
            return;
        }

        /* not in the connected state: nothing to recover */
        if (m_con.getState() != Connection.CONNECTED) {
            forward(errcode, errinfo, sockContext);
            return;
        }
        
        /* wait for in-progress connects to complete */
        m_con.getContext().waitNoConnectInProgress();

        /* get and fault all brethren */
        AutoVec brethren = m_con.cloneBrethren();
        // Brethren are faulted before the reconnect so they hold off while the shared connection
        // is recovered; only those in state 0 are told.
        notifyStartOfRecovery(brethren);

        /* clear any pending interrupt */
        Thread.interrupted();

        /* attempt recovery */
        int recoveryErrcode = 0;
        int recoveryErrinfo = 0;
        try {
            boolean connected = recover();
            if (!connected) {
                recoveryErrcode = errcode;
                recoveryErrinfo = errinfo;
            }
        }
        catch (EConnectionNotResumable enr) {
            // A connection that cannot be resumed or is already connected elsewhere is reported as
            // -39, carrying the linked or own error id as the info.
            recoveryErrcode = -39;
            Exception linked = enr.getLinkedException();
            if (linked != null) {
                recoveryErrinfo = enr.getLinkedException().getErrorId();
            }
            else {
                recoveryErrinfo = 0;
            }
        }
        catch (EUserAlreadyConnected enr) {
            recoveryErrcode = -39;
            recoveryErrinfo = enr.getErrorId();
        }
        catch (EConnectFailure ecf) {
            // Error id 121 is left out of the warning log; every connect failure still reports the
            // original drop codes.
            if (ecf.getErrorId() != 121) {
                SessionConfig.logMessage(ecf,  
                                         SessionConfig.getLevelWarning());
            }
            recoveryErrcode = errcode; 
            recoveryErrinfo = errinfo;
        }
        catch (ENetworkFailure enf) {
            recoveryErrcode = errcode;
            recoveryErrinfo = errinfo;
        }
        catch (Throwable t) {
            SessionConfig.logMessage(t, SessionConfig.getLevelWarning());
            recoveryErrcode = errcode;
            recoveryErrinfo = errinfo;
        }

        /*
         * notify brethren of the end of the recovery.
         */
        boolean success = recoveryErrcode == 0;
        // A reconnect that returned true still counts as a failure if the doubt resolution
        // recorded an exception, so brethren hear the real outcome.
        synchronized (m_resolvedMutex) {
            if (success == true) {
                if (m_resolver_exception != null) {
                    success = false;
                    /* resolution failed: the recovery is a failure */
                    recoveryErrcode = errcode;
                    recoveryErrinfo = errinfo;
                }
            }
            notifyEndOfRecovery(success, brethren);
        }
        if (!success) {
            /* Recovery failed: detach the drop handler, close the socket
             * and forward the drop.
             */
            m_con.m_dropHandler = null;
            ISocket socket = m_con.getSocket();
            try {
                if (socket != null) {
                    socket.close();
                }
            }
            catch (Exception e) {
            }
            forward(recoveryErrcode, recoveryErrinfo, sockContext);
        }
    }

    /**
     * @return whether the reconnect succeeded.
     */
    private boolean recover() throws Throwable
    {
        ReconnectHelper reconnector = m_con.getReconnector();
        return reconnector.connect(true);
    }

    /**
     * @param brethren Vector of brethren Connections
     */
    private void notifyStartOfRecovery(AutoVec brethren)
    {
        // The recovery mutex is held, so every brethren is faulted before any sender goes on.
        synchronized (m_con.getRecoveryMutex()) {
            /* notify the connected brethren */
            for (int i=0; i < brethren.size(); i++) {
                Connection c = (Connection) brethren.elementAt(i);
                if (c != null && c.getState() == Connection.CONNECTED) {
                    c.notifyStartOfRecovery();
                }
            }
        }
    }
    
    private void notifyEndOfRecovery(boolean success, AutoVec brethren)
    {
        // Not under the recovery mutex: each connection clears its flag under it and then hands
        // the reconnected notice to its message sorter, whose lock the new listener holds while it
        // asks for the mutex to send flow control.
        /* notify brethren */
        for (int i=0; i < brethren.size(); i++) {
            Connection c = (Connection) brethren.elementAt(i);
            if (c != null) {
                c.notifyEndOfRecovery(success);
            }
        }
    }

    /**
     * calls that occur during the 'resolution' must trigger a recovery
     * failure.  call this method instead of the 'resolution failed'
     * handler.
     */
    public void onDisconnectDuringResolution()
    {
        // Reads the volatile field once, because onConnect's finally block may set it to null at
        // any moment.
        SocketDoubtResolver resolver = m_resolver;
        if (resolver != null) {
            resolver.onDisconnectDuringResolution();
        }
        /* stop recovery jobs and terminate sync operations, leaving
         * the regular jobs in place.
         */
        m_con.disallowRecoveryJobs();
        boolean zapRegularJobs = false;
        m_con.getConnectionInfo().onDisconnectDuringResolution();
        m_con.terminateSyncOps(-5, zapRegularJobs);
        
        /* fail the resolution */
        failed(resolver, new IOException("asynchronous disconnect"));
    } 
    
    /**
     * Called by the reconnector; throwing here vetoes the recovery connect. Ordinary
     * (non-recovering) connects are not affected.
     */
    public void onConnect(boolean recovering) 
        throws java.io.IOException, EGeneralException
    {
        /*  Resolution phase of a recovery connect: resolve the primary
         *  and then the secondary state, failing if a drop has already
         *  been detected.
         */
        if (recovering == false) {
            return;
        }
        try {
            synchronized (this) {
                if (m_enteredOnce == true) {
                    throw new java.io.IOException("Connection Drop has " +
                                                  "already been detected");
                }
                m_con.allowRecoveryJobs();
                m_resolver = new SocketDoubtResolver(m_con);
                m_resolver.setCompletionListener(this);
                // Outcome state is reset inside the same lock that checks for a drop, so a drop
                // arriving later sees a resolver already in place.
                setUnresolved();
            }
            m_resolver.initiateResolution();
            /* wait */
            waitForResolution();
            if (m_resolver_exception != null) {
                throw m_resolver_exception;
            }
            synchronized (this) {
                if (m_enteredOnce == true) {
                    throw new java.io.IOException("Connection Drop has " +
                                                  "already been detected");
                }
                // Reset again before the second phase, otherwise the first phase's m_resolved=true
                // would let waitForResolution return at once.
                setUnresolved();
            }
            m_resolver.initiateSecondaryStateResolution();
            /* wait */
            waitForResolution();
            if (m_resolver_exception != null) {
                throw m_resolver_exception;
            }
        }
        finally {
            // Always runs, so recovery jobs are never left allowed and completion callbacks from a
            // stale resolver are ignored.
            m_con.disallowRecoveryJobs();
            m_resolver = null;
        }
    }

    private volatile SocketDoubtResolver m_resolver = null;
    private volatile boolean             m_resolved = false;
    private volatile IOException m_resolver_exception = null;
    /**
     * Dedicated lock object that guards m_resolved and m_resolver_exception and carries the
     * wait/notify between the resolver and onConnect.
     */
    private Integer m_resolvedMutex = new Integer(1);

    private void setUnresolved()
    {
        m_resolved = false;
        m_resolver_exception = null;
    }

    private void waitForResolution() throws EInterrupted
    {
        synchronized (m_resolvedMutex) {
            // Loops to cope with spurious wakeups; an interrupt turns into EInterrupted, which
            // aborts the connect.
            while (m_resolved == false) {
                try {
                    m_resolvedMutex.wait();
                }
                catch (InterruptedException ie) {
                    throw new EInterrupted();
                }
            }
        }
    }

    /* resolve success/fail outcome processing in the order they
     * arrive. Protect against duplicate attempts.
     */
    
    public void completed(IDoubtResolver resolver, int status)
    {
        synchronized (m_resolvedMutex) {
            // Callbacks from an old or unrelated resolver are ignored; only the current one may
            // signal.
            if (resolver != m_resolver) {
                return;
            }
            // A second completion is ignored, so an earlier failure cannot be overwritten with
            // success. failed() has no such check and always records its exception.
            if (m_resolved == true) {
                return;
            }
            m_resolved = true;
            m_resolvedMutex.notifyAll();
        }
    }

    public void failed(IDoubtResolver resolver, IOException ioe)
    {
        synchronized (m_resolvedMutex) {
            if (resolver != m_resolver) {
                return;
            }
            m_resolved = true;
            m_resolver_exception = ioe;
            m_resolvedMutex.notifyAll();
        }
    }
}
