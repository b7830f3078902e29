/*
 * Wraps the client context of a neighbor broker connection, passing most calls to the delegate
 * while adding interbroker behaviour around them. It tracks three things: the recipients whose
 * acks this neighbor redirects for each guaranteed message, the local clients that proxy through
 * the neighbor, and the LBS target groups to reapply when messages are restored. Registration of
 * proxying clients is coordinated through m_proxySync. disconnect and restoreComplete raise flags
 * that make proxyRegister and proxyUnregister fail, return early or wait, then clear them and
 * notify. disconnect also waits until pending proxying disconnects, announced by
 * prepareProxyingDisconnect and ended by proxyingDisconnectComplete, have drained.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BaseClientContextWrapper;
import progress.message.broker.DurableManager;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.ETrackingNumNotFound;
import progress.message.broker.IClientContext;
import progress.message.broker.IClientContextWrapper;
import progress.message.broker.IProxyHandle;
import progress.message.broker.IProxyingHandle;
import progress.message.broker.InterbrokerHook;
import progress.message.broker.LBSTrackingInfo;
import progress.message.broker.MsgRestorePos;
import progress.message.broker.MsgSaver;
import progress.message.broker.ProxyDoubtResolvedEvt;
import progress.message.broker.PublishLimiter;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EDuplicateKey;
import progress.message.util.Lock;
import progress.message.util.LongHashTable;
import progress.message.zclient.FastVector;
import progress.message.zclient.Label;

/**
 * Returns itself from getProxyHandle, so proxy tracking and the wrapped context are the same
 * object.
 */
public class NeighborClientContext
    extends BaseClientContextWrapper
    implements IProxyHandle
{

    /**
     * Maps a Long guaranteed tracking number to the FastVector of recipients whose acks are
     * redirected. It is guarded by its own monitor, filled by setProxyRecips, pruned per ack by
     * addAcknowledgment and cleared entirely by proxyDoubtResolved.
     */
    private HashMap m_proxyRecipsTable;
    private DurableManager m_durMan;

    /**
     * Clients proxying through this neighbor. It is changed under m_proxySync by proxyRegister and
     * proxyUnregister, and disconnect swaps in a fresh set.
     */
    private HashSet        m_proxyingClients;
    /**
     * Clients waiting for this neighbor's proxy doubt to resolve, guarded by the delegator's sync
     * object.
     */
    private HashSet        m_inDoubtProxyingClients;
    /**
     * Monitor for the two flags below; waiters in proxyRegister and proxyUnregister are woken by
     * the notifyAll calls at the end of disconnect and restoreComplete.
     */
    private final Object   m_proxySync = new Object();
    /**
     * True only while disconnect runs. While it is set, proxyRegister throws ENotConnected and
     * proxyUnregister returns without removing anything.
     */
    private boolean        m_disconnecting = false;
    /**
     * True only while restoreComplete runs. While it is set, registration and unregistration wait
     * so that m_proxyingClients stays unchanged.
     */
    private boolean        m_stallProxyRegistration = false;
    private Lock           m_dispatchSwitchLock;
    /**
     * Proxying handles that asked to be told when this neighbor disconnects, guarded by the set's
     * own monitor.
     */
    private HashSet        m_disconnectListeners;
    /**
     * Proxying handles whose disconnect is in progress. disconnect blocks until this set is empty.
     */
    private HashSet        m_disconnectingClients;

    /**
     * Maps a guaranteed tracking number to LBS group member IDs, guarded by this. It is created
     * lazily and reset to null when its last entry is removed.
     */
    private LongHashTable  m_lbsWrapperTargets;

    public NeighborClientContext( final IClientContext delegate,
                                  final IClientContextWrapper delegator )
    {
        super( delegate, delegator );
        m_proxyRecipsTable = new HashMap();
        m_proxyingClients = new HashSet();
        m_inDoubtProxyingClients = new HashSet();
        m_disconnectListeners = new HashSet();
        m_disconnectingClients = new HashSet();

        m_durMan = s_reg.getDurableManager();
        debugName( "NeighborClientContext" );

        // A tracker already present on the delegator is kept; an IBFlowControlTracker is installed
        // only when none exists.
        if ( m_delegator.getCCFlowControlTracker() == null ) {
            setCCFlowControlTracker(
                new IBFlowControlTracker( m_delegator ) );
        }
    }

    // interbroker comm
    ///////////////////////////////////////////////////////////////////////////
    public void acknowledge( long recipientTrackingNum,
                             boolean commitTxn,
                             IMgram ack,
                             IMgram ackedMgram )
        throws InterruptedException
    {
        // Sets a redirect target only for guaranteed acks whose ack handle names another client.
        // For example, handle id 42 with neighbor id 7 redirects to 42, while an id of -1 or 7
        // leaves the ack unchanged.
        if ( ack != null &&
             ack.isGuarenteed() &&
             ack.getAckHandle().getClientID() != -1 &&
             ack.getAckHandle().getClientID()!=
             m_delegator.getId() )
        {
            ack.getBrokerHandle().setRedirectAckTarget(
                ack.getAckHandle().getClientID() );
        }
        m_delegate.acknowledge( recipientTrackingNum,
                                commitTxn,
                                ack,
                                ackedMgram );
    }


    // track the recipients this proxying neighbor will redirect
    // acks for

    public void setProxyRecips( long guarTracking,
                                FastVector recips )
    {
        synchronized ( m_proxyRecipsTable ) {
            // A later call with the same tracking number replaces the earlier recipients, because
            // Long keys compare by value.
            m_proxyRecipsTable.put( new Long( guarTracking ), recips );
        }
    }

    public FastVector getProxyRecips( long guarTracking )
    {
        synchronized ( m_proxyRecipsTable ) {
            // Returns null when no entry exists for the tracking number.
            return ( FastVector ) m_proxyRecipsTable.get(
                new Long( guarTracking ) );
        }
    }

    // reconnect without log or zombie
    public void proxyDoubtResolved( boolean replicated )
    {
        if (DEBUG) {
            System.out.println( this + ": Proxy Doubt Resolved." );
        }
        // Becomes true if any table entry or any in-doubt client existed, so events are logged
        // only when something was pending.
        boolean needEvent = false;
        ProxyDoubtResolvedEvt evt = new ProxyDoubtResolvedEvt(
            m_delegator.getId() );
        ProxyDoubtResolvedEvt replOnlyEvt = new ProxyDoubtResolvedEvt(
            m_delegator.getId() );
        // For each tracking number, the tracker drops this neighbor's proxy recipients and the
        // number is sorted into the replicate-only or the normal event. Numbers with no tracker
        // are skipped but still cleared, and they still set needEvent.
        synchronized ( m_proxyRecipsTable ) {
            for ( Iterator i = m_proxyRecipsTable.keySet().iterator();
                  i.hasNext(); )
            {
                needEvent = true;
                try {
                    long tn = ( ( Long ) i.next() ).longValue();
                    AgentGuarMsgTracker t = AgentGuarMsgTracker.getTracker( tn );
                    t.removeProxyRecips( m_delegator );
                    if ( t.isReplicateOnly() ) {
                        replOnlyEvt.addTracking( tn );
                    } else {
                        evt.addTracking( tn );
                    }
                } catch ( ETrackingNumNotFound etnnf ) {
                }
            }
            m_proxyRecipsTable.clear();
        }

        // notify clients that their proxy doubt has resolved.
        while ( true ) {
            // Swaps the in-doubt set under the sync object and notifies outside the lock,
            // repeating until no client was added during the notifications.
            Iterator notifyProxyingClients = null;
            synchronized ( m_delegator.getSyncObj() ) {
                if ( m_inDoubtProxyingClients.size() == 0 ) {
                    break;
                }
                needEvent = true;
                notifyProxyingClients = m_inDoubtProxyingClients.iterator();
                m_inDoubtProxyingClients = new HashSet();
            }
            while ( notifyProxyingClients != null &&
                    notifyProxyingClients.hasNext() )
            {
                IClientContext notify =
                    ( IClientContext ) notifyProxyingClients.next();
                notify.getProxyingHandle()
                    .notifyProxyDoubtResolved( m_delegator );
            }
        }

        // A replicated call logs nothing. Otherwise both events are added, even if one of them
        // carries no tracking numbers.
        if ( !replicated && needEvent ) {
            if (DEBUG) {
                System.out.println( this +
                                    ": Adding ProxyDoubtResolvedEvt" );
            }
            evt.setReplicateOnly( false );
            s_reg.getLogManager().addEvent( evt, false );
            replOnlyEvt.setReplicateOnly( true );
            s_reg.getLogManager().addEvent( replOnlyEvt, false );
        }
    }

    // drop the proxy recipient entry of an acknowledged message
    ///////////////////////////////////////////////////////////////////////////
    public void addAcknowledgment( long backList )
    {
        synchronized ( m_proxyRecipsTable ) {
            // The delegate receives the ack whether or not a proxy entry existed.
            if ( m_proxyRecipsTable.remove( new Long( backList ) ) != null ) {
                if ( DEBUG ) {
                    debug( m_delegator +
                           "Removed proxyRecipsTable entry for GUAR=" +
                           backList );
                }
            }
        }
        m_delegate.addAcknowledgment( backList );
    }

    public void disconnect( boolean unregister )
    {
        HashSet curProxyingClients = null;
        m_delegator.cancelMsgRestore();
        
        // wait for pending disconnects of proxying clients to finish
        boolean interrupted = false;
        // Waits for proxyingDisconnectComplete to empty the set. An interrupt does not end the
        // wait; it is recorded and the flag is restored afterwards.
        synchronized( m_disconnectingClients ) {
            while( !m_disconnectingClients.isEmpty() ) {
                try { m_disconnectingClients.wait(); }
                catch( InterruptedException ex ) {
                    interrupted = true;
                }
            }
        }
        if ( interrupted ) {
            Thread.currentThread().interrupt();
        }

        // notify proxies we are about to disconnect from them
        ArrayList disconnectListenerList = null;
        synchronized ( m_disconnectListeners ) {
            // Copies the listeners so that the finally block undoes addDisconnectingProxy for
            // exactly those handles notified here, even if the set changes meanwhile.
            disconnectListenerList = new ArrayList( m_disconnectListeners.size() );
            for ( Iterator i = m_disconnectListeners.iterator();
                  i.hasNext(); )
            {
                IProxyingHandle proxying = ( IProxyingHandle ) i.next();
                disconnectListenerList.add( proxying );
                if ( DEBUG ) {
                    debug(
                        "NOTIFYING DISCONNECTING PROXY OF DISCONNECT: " +
                        proxying );
                }
                proxying.addDisconnectingProxy( m_delegator );
            }
        }

        // disconnect proxying clients
        try {
            
            // make sure that all further proxy registration attempts
            // fail.
            synchronized( m_proxySync ) {
                // From here until the finally block, proxyRegister throws ENotConnected.
                m_disconnecting = true;
            }

            // The old set is iterated as a snapshot and kept for the finally block, while later
            // registrations go into a new empty set.
            curProxyingClients = m_proxyingClients;
            Iterator proxyingIt = curProxyingClients.iterator();
            m_proxyingClients = new HashSet();
            
            while (proxyingIt.hasNext()) {
                IClientContext cc = (IClientContext) proxyingIt.next();
                if (DEBUG) {
                    System.out.println(
                        "CWADS: Neighbor disconnect, disconnecting " +
                        "proxying cc: " + cc );
                }
                // keep the neighbor from being unregistered by
                // signaling that we are going to disconnect
                cc.getProxyingHandle().addDisconnectingProxy( m_delegator );
                try {
                    // An EClientNotRegistered is ignored so that a client that is already gone
                    // does not stop the others from being disconnected.
                    s_reg.prepareDisconnect(cc.getId());
                    s_reg.disconnect(cc.getId(), unregister, false, null, true);
                }
                catch (EClientNotRegistered ecnr) {
                }
                if (DEBUG) {
                    System.out.println(
                        "CWADS: disconnected proxying cc: " + cc );
                }
            }

            // notify durables of neighbor disconnect
            for (Iterator i = m_durMan.getAllDurableCCs().iterator();
                 i.hasNext();)
            {
                // Every durable client context that has a proxying handle is told of the inbound
                // proxy disconnect.
                IClientContext cc = ( IClientContext ) i.next();
                IProxyingHandle proxy = cc.getProxyingHandle();
                if (proxy != null) {
                    proxy.onInboundProxyDisconnect(m_delegator);
                }
            }

            // disconnect neighbor
            m_delegate.disconnect(unregister);

        } finally {

            // clear disconnect flag
            if ( curProxyingClients != null ) {
                // Runs even if the delegate disconnect throws, so each proxying client loses its
                // disconnecting marker.
                for ( Iterator i = curProxyingClients.iterator();
                      i.hasNext(); )
                {
                    ( (IClientContext ) i.next() ).getProxyingHandle()
                        .removeDisconnectingProxy(m_delegator);
                }
            }
            
            // Clears the flag and wakes any registrant waiting in proxyRegister or
            // proxyUnregister.
            synchronized( m_proxySync ) {
                m_disconnecting = false;
                m_proxySync.notifyAll();
            }

            if ( disconnectListenerList != null ) {
                for ( Iterator i = disconnectListenerList.iterator();
                      i.hasNext(); )
                {
                    ( ( IProxyingHandle ) i.next() )
                        .removeDisconnectingProxy( m_delegator );
                }
            }
        }
    }

    public void restoreComplete( MsgRestorePos pos )
    {
        if ( DEBUG ) {
            BrokerComponent.getComponentContext()
                .logMessage( this + ": Restore Complete", 3 );
        }
        try {
            
            // ensure no clients register or unregister with the neighbor
            // during processing
            synchronized( m_proxySync ) {
                // Set before m_proxyingClients is read, so registration and unregistration stall
                // until the finally block clears it.
                m_stallProxyRegistration = true;
            }
            
            // if this neighbor is proxying clients, let publishes queued
            // for this neighbor complete dispatch before completing restore
            if ( m_proxyingClients.size() > 0 ) {
                // Publish dispatch stays locked while queued publishes for this neighbor drain,
                // the delegate completes its restore and each proxying client is notified; the
                // unlock is in the finally block.
                try {
                    s_reg.getMsgProc().lockPubDispatch();
                    m_delegator.waitForPubDispatches();
                    
                    m_delegate.restoreComplete( pos );
                    for ( Iterator i = m_proxyingClients.iterator();
                          i.hasNext(); )
                    {
                        ( ( IClientContext ) i.next() ).getProxyingHandle()
                            .notifyProxyRestoreComplete( m_delegator );
                    }
                } finally {
                    s_reg.getMsgProc().unlockPubDispatch();
                }
            } else {
                // With no proxying clients, the restore completes without locking publish
                // dispatch.
                m_delegate.restoreComplete( pos );
            }
            
        } finally {
            // Always runs, so stalled registrants are released even if the restore throws.
            synchronized( m_proxySync ) {
                m_stallProxyRegistration = false;
                m_proxySync.notifyAll();
            }
        }
    }

    public boolean isInterbroker()
    {
        // Always true; setInterbroker below ignores its argument.
        return true;
    }

    public void setInterbroker( boolean value )
    {
    }

    public int send( IMgram mg, Label theLabel, PublishLimiter pubLimiter )
    {
        // When CALLBACK is on, the hook receives the neighbor connection and the mgram before the
        // send is forwarded.
        if ( CALLBACK ) {
            callback( "NeighborClientContext",
                      100300,
                      new Object[]{ m_delegator.getConnection(), mg } );
        }
        return m_delegate.send( mg, theLabel, pubLimiter );
    }

    public void sendPriorityPush(
        IMgram mg, int numCred, int priority )
    {
        if ( CALLBACK ) {
            callback( "NeighborClientContext",
                      100301,
                      new Object[]{ m_delegator.getConnection(), mg } );
        }
        m_delegate.sendPriorityPush( mg, numCred, priority );
    }

    public void sendAck( long backList, IMgram original, long redirectTarget )
    {
        // persistent messages get guaranteed acks
        boolean guar = false;
        long guarNum = 0;
        // Only acks for JMS persistent originals are guaranteed. Their number is a log sequence
        // number masked to its low 48 bits; for example 0x0001000000000005 becomes 5. The hook is
        // told before the ack is sent. Other acks carry guar false and number 0.
        if ( original != null && original.isJMSPersistent() ) {
            guar = true;
            guarNum = s_reg.getLogManager().allocSeqNo() & 0xffffffffffffL;
            InterbrokerHook.sendingGuarAck( guarNum,
                                            m_delegator.getId(),
                                            backList );
        }
        m_delegator.sendThrough(
            MgramFactory.getMgramFactory().buildAck(
                backList,
                redirectTarget,
                ( short ) 0x00,
                guar,
                guarNum,
                false,
                0,
                m_delegator.getChannel() ) );
    }

    public void sendAckAck( IMgram lastAck )
    {
        // Confirms only guaranteed acks not marked ack-no-reply, reusing the ack's tracking
        // number, redirect target and channel.
        if ( lastAck != null &&
             lastAck.isGuarenteed() &&
             !lastAck.getBrokerHandle().isAckNoReply() )
        {
            if ( DEBUG ) {
                debug( "Sending Ack Confirm: ack tracking: " +
                       lastAck.getGuarenteedTrackingNum() );
            }
            m_delegator.sendThrough(
                MgramFactory.getMgramFactory().buildAck(
                    lastAck.getGuarenteedTrackingNum(),
                    lastAck.getBrokerHandle().getRedirectAckTarget(),
                    ( short ) 0x00,
                    false,
                    0,
                    false,
                    0,
                    lastAck.getChannel() ) );
        }
    }

    public String toString()
    {
        return "NeighborClientContext wrapper for: " + m_delegate;
    }

    ///////////////////////////////////////////////////////////////////////////
    // proxy tracking

    // a proxying client notifies this neighbor
    public void proxyRegister( IClientContext proxying )
        throws InterruptedException, ENotConnected
    {
        // Re-checks both flags after every wake-up. A disconnect in progress fails the call, a
        // stall waits, and an InterruptedException from wait reaches the caller.
        synchronized ( m_proxySync ) {
            while ( true ) {
                if ( m_disconnecting ) {
                    throw new ENotConnected();
                }
                if ( m_stallProxyRegistration ) {
                    m_proxySync.wait();
                } else {
                    break;
                }
            }
            m_proxyingClients.add( proxying );
        }
    }
    
    public void proxyUnregister( IClientContext proxying )
    {
        // Unlike proxyRegister, this swallows interrupts while stalled and restores the flag
        // afterwards.
        boolean interrupted = false;
        synchronized ( m_proxySync ) {
            try {
                while( true ) {
                    if ( m_disconnecting ) {
                        // disconnect has already replaced m_proxyingClients, so there is nothing
                        // to remove.
                        return;
                    }
                    if ( m_stallProxyRegistration ) {
                        try {
                            m_proxySync.wait();
                        } catch ( InterruptedException ex ) {
                            interrupted = true;
                        }
                    } else {
                        break;
                    }
                }
                m_proxyingClients.remove( proxying );
            } finally {
                if ( interrupted ) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void registerDisconnectNotication( IProxyingHandle proxying )
    {
        synchronized ( m_disconnectListeners ) {
            m_disconnectListeners.add( proxying );
        }
    }
    
    public void unregisterDisconnectNotication( IProxyingHandle proxying )
    {
        synchronized ( m_disconnectListeners ) {
            m_disconnectListeners.remove( proxying );
        }
    }
    
    public boolean prepareProxyingDisconnect( IProxyingHandle proxying )
    {
        // Returns false while disconnecting or when the handle is already in the set. A true
        // result obliges the caller to call proxyingDisconnectComplete later, because disconnect
        // blocks until the set is empty.
        if ( isDisconnecting() ) {
            return false;
        }
        synchronized ( m_disconnectingClients ) {
            if ( !m_disconnectingClients.add( proxying ) ) {
                return false;
            }
            
            return true;
        }
    }

    // removes the proxying handle from the disconnecting set and wakes
    // waiters once it is empty
    public void proxyingDisconnectComplete( IProxyingHandle proxying )
    {
        synchronized ( m_disconnectingClients ) {
            m_disconnectingClients.remove( proxying );
            // Notifies only when the set is empty, since that is the only condition disconnect
            // waits for.
            if ( m_disconnectingClients.isEmpty() ) {
                m_disconnectingClients.notifyAll();
            }
        }
    }

    public IProxyHandle getProxyHandle()
    {
        return this;
    }

    // proxy doubts

    public void registerInDoubt( IClientContext proxying )
    {
        // Uses the delegator's sync object, the same monitor proxyDoubtResolved holds while
        // swapping this set.
        synchronized ( m_delegator.getSyncObj() ) {
            m_inDoubtProxyingClients.add( proxying );
        }
    }
    public void unregisterInDoubt( IClientContext proxying )
    {
        synchronized ( m_delegator.getSyncObj() ) {
            m_inDoubtProxyingClients.remove( proxying );
        }
    }

    public boolean okToUnregister()
    {
        // The neighbor stays registered while Interbroker knows it and it is not invalid;
        // otherwise the delegate decides.
        Neighbor n = Interbroker.getInterbroker().
            getNeighborByID( m_delegator.getId() );

        // don't unregister while the neighbor is known and still valid
        if ( n != null && !n.isInvalid() ) {
            return false;
        } else {
            return m_delegate.okToUnregister();
        }
    }

    public void setUnregistered()
    {
        // After the delegate is marked unregistered, proxyDoubtResolved(false) clears the proxy
        // tracking table and logs the resolution events.
        m_delegate.setUnregistered();
        // free proxy tracking table
        m_delegator.getProxyHandle().proxyDoubtResolved(false);
    }

    public boolean addRestoredMgram( IMgram mgram, 
                                     boolean durSMORestore, 
                                     boolean doneRestoringFromRemote )
        throws EDuplicateKey, InterruptedException
    {
        // handle lbs wrapper for potential delivery to other lbs members
        FastVector lbsRecips = null;
        // The lookup happens under the lock, but rewrapping happens outside it. The entry is left
        // in place, and removeLBSWrapperInfo drops it.
        synchronized ( this ) {
            if ( m_lbsWrapperTargets != null ) {
                lbsRecips = ( FastVector ) m_lbsWrapperTargets.get(
                    mgram.getGuarenteedTrackingNum() );
            }
        }
        // we were sent an lbs target wrapper
        if ( lbsRecips != null ) {
            // rewrap with the lbs target info
            mgram = MsgSaver.removeLBSWrapper( mgram );
            // Replaces the existing wrapper with one whose transit history starts at this broker's
            // agent id and whose targets are the stored groups.
            LBSTrackingInfo info = new LBSTrackingInfo();
            info.addTransitHistory( AgentRegistrar.getAgentRegistrar().getId() );
            info.setTargetGroups( lbsRecips );
            mgram = LBSTrackingInfo.buildLBSTargetWrapper(
                mgram, info );
        }
        return m_delegate.addRestoredMgram( mgram, 
                                            durSMORestore,
                                            doneRestoringFromRemote );
    }

    // LBS
    ///////////////////////////////////////////////////////////////////////////
    public void addLBSWrapperInfo( long guarNum, FastVector groupMemberIds )
    {
        synchronized ( this ) {
            // Created on first use; a put for an existing tracking number replaces its groups.
            if ( m_lbsWrapperTargets == null ) {
                m_lbsWrapperTargets = new LongHashTable();
            }
            m_lbsWrapperTargets.put( guarNum, groupMemberIds );
        }
    }
    public void removeLBSWrapperInfo( long guarNum )
    {
        // remove remote target group info
        AgentGuarMsgTracker tracker = 
            AgentGuarMsgTracker.getTrackerIfExists( guarNum );
        // getTrackerIfExists may return null, and in that case only the local entry is removed.
        if ( tracker != null ) {
            tracker.removeProxyLBSRecips( m_delegate.getId() );
        }

        // remove proxy info
        synchronized ( this ) {
            if ( m_lbsWrapperTargets == null ) {
                return;
            }
            m_lbsWrapperTargets.remove( guarNum );
            // Dropping the empty table lets the next addLBSWrapperInfo create a fresh one.
            if ( m_lbsWrapperTargets.isEmpty() ) {
                m_lbsWrapperTargets = null;
            }
        }
    }
}
