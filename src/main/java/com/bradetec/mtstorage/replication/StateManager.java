/*
 * Decides the replication role of this store against its peer and publishes each change to
 * registered listeners. A single State object holds this store's role. Peer messages arrive
 * through PeerStateHandler as maps and are decoded into a second State. They are then routed by
 * this store's current role to a handler that may set a new role, which peerStateChanged announces
 * afterwards. Connection changes come through CommHandler: losing the peer may promote a standby
 * after a delay via Activator, and regaining it cancels that; most entry points synchronize on
 * this manager, so role changes happen one at a time.
 */
package com.bradetec.mtstorage.replication;

import com.zenvenix.ReplicationController;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class StateManager
{
    /**
     * Floor in seconds for the failure-detection timeout while the peer reports a temporary
     * connection; setTempTimeout raises a 30-second timeout to 90 and leaves 120 as it is.
     */
    private static final int TEMP_CONN_DELAY_TIMEOUT = 90;                  // seconds
    /**
     * Shutdown reason used when both stores hold ACTIVE_DIRTY data and automatic dual-active
     * resolution is off.
     */
    private static final String BOTH_ACTIVE_ERROR_MSG = 
        "Both PRIMARY and BACKUP contain unreplicated modifications. " +
        "Choose which to preserve, the PRIMARY or BACKUP, and add the line " +
        "'SystemProperty.bradetec.mf.DS.startactive=true' to the " +
        "associated container.ini file. Alternatively, the data storage directory of either the PRIMARY " +
        "or BACKUP may be deleted so it can be replicated from the other";

    /**
     * Plain states use values 1 to 6 in the low bits; the two flags below are separate higher bits
     * ORed onto a plain state, so masking them off recovers the base state.
     */
    public final static short NO_STATE                       = 0;   
    /**
     * Marks an active state that is still being prepared; activationDone clears it, e.g.
     * PREPARING_ACTIVE_CLEAN 1027 becomes ACTIVE_CLEAN 3.
     */
    public final static short PREPARE_FLAG                   = 1024;
    /**
     * Marks a synchronizing standby that must copy all data; DEEP_SYNCHRONIZING_STANDBY is 5 | 512
     * = 517.
     */
    public final static short DEEP_SYNC_FLAG                 = 512;

    public final static short WAITING                        = 1;   
    public final static short ACTIVE_DIRTY                   = 2;   
    /**
     * 2 | 1024 = 1026.
     */
    public final static short PREPARING_ACTIVE_DIRTY         = ACTIVE_DIRTY |
                                                               PREPARE_FLAG;
    public final static short ACTIVE_CLEAN                   = 3;   
    public final static short PREPARING_ACTIVE_CLEAN         = ACTIVE_CLEAN |
                                                               PREPARE_FLAG;
    public final static short STANDBY                        = 4;   
    public final static short SYNCHRONIZING_STANDBY          = 5;   
    public final static short DEEP_SYNCHRONIZING_STANDBY     = SYNCHRONIZING_STANDBY |
                                                               DEEP_SYNC_FLAG;       
    /**
     * Once here, shutdownState ignores further requests and peerStateChanged finds no handler, so
     * peer messages no longer change the role.
     */
    public final static short SHUTTING_DOWN                  = 6;   

    /**
     * Each call returns a new handler; all of them feed peer state maps into this manager's
     * peerStateChanged.
     */
    IMessageHandler getMessageHandler() {
        return new PeerStateHandler();
    }

    /**
     * Each call returns a new handler that turns connection changes into communicationLost or
     * communicationResumed.
     */
    ICommunicationStatusHandler getCommHandler() {
        return new CommHandler();
    }


    /**
     * The one State of this store; handlers change it in place and listeners receive this same
     * object in newState.
     */
    private State m_state;
    private boolean m_thisPrimary;                                // set only once, no synchronization necessary
    private boolean m_initialStateAnnounced;                      // only set once, no synch. necessary
    /**
     * When true, two stores that are both ACTIVE_DIRTY keep the primary active instead of shutting
     * down.
     */
    private boolean m_autoDualActiveResolve;                      
    /**
     * Last known reachability of the peer; CommHandler compares against it so only a change of
     * connection status triggers work.
     */
    private boolean m_peerAccessible;                             
    /**
     * Opposite role name, used only in shutdown reasons and state comments.
     */
    private String m_peerRole;
    private ReplicationController m_storageController;
    private Boolean m_activationMonitor;
    /**
     * Seconds a standby waits after losing its peer before turning active; setTempTimeout may
     * raise it for a while.
     */
    private int m_detectionFailureTimeout;
    /**
     * Value restoreTimeout puts back into m_detectionFailureTimeout.
     */
    private int m_detectionFailureTimeoutSave;
    private boolean m_tempTimeoutON = false;
    /**
     * Pending delayed promotion, or null; resetActivator cancels and clears it.
     */
    private Activator m_activator;
    /**
     * Raw list of IStateListener objects, called in the order they were added.
     */
    private ArrayList m_listeners;

    StateManager(ReplicationController storageController,
                 boolean thisPrimary,                               // true if this is primary, false otherwise
                 boolean startActive,                               
                 long dbTimestamp,
                 boolean autoDualActiveResolve,
                 short prevSessionState,
                 int detectionFailureTimeout)                       
    throws IOException {

        m_initialStateAnnounced = false;
        m_detectionFailureTimeout = detectionFailureTimeout;

        // Starting active would drop a copy that is still incomplete, so this combination is
        // refused with IOException before any field is set.
        if (startActive && prevSessionState == DEEP_SYNCHRONIZING_STANDBY) {
            throw new IOException("Cannot start active when the storage is in a " +
                                  "deep synchronization state");
        }

        m_storageController = storageController;
        m_peerRole = thisPrimary ? "BACKUP" : "PRIMARY";
        m_listeners = new ArrayList();
        m_activationMonitor = new Boolean(true);
        m_thisPrimary = thisPrimary;
        m_autoDualActiveResolve = autoDualActiveResolve;
        m_peerAccessible = true;

        // A store started active skips WAITING and goes straight to preparing the clean active
        // role; any other store waits for the peer's state.
        short initialState = startActive ? PREPARING_ACTIVE_CLEAN : WAITING;
        m_state = new State(initialState,                                        
                            prevSessionState,
                            startActive,
                            dbTimestamp);

        Tracer.TRACE("StateManager initial state " + m_state + " initial m_detectionFailureTimeout " + m_detectionFailureTimeout);
    }


    /**
     * Raises the timeout to at least TEMP_CONN_DELAY_TIMEOUT and saves the old value; a second
     * call while raised returns early, so the first saved value is not overwritten by the raised
     * one.
     */
    private void setTempTimeout() {
        if (m_tempTimeoutON) { return; }                    // already in effect

        m_tempTimeoutON = true;
        m_detectionFailureTimeoutSave = m_detectionFailureTimeout;
        if (TEMP_CONN_DELAY_TIMEOUT > m_detectionFailureTimeout) {
            m_detectionFailureTimeout = TEMP_CONN_DELAY_TIMEOUT;
        }

        Tracer.TRACE("StateManager set m_detectionFailureTimeout to " + m_detectionFailureTimeout);
    }

    /**
     * Puts back the value saved by setTempTimeout and does nothing when no temporary timeout is in
     * effect, so it can be called for every non-temporary peer message.
     */
    private void restoreTimeout() {
        if (!m_tempTimeoutON) { return; }                   // already restored

        m_detectionFailureTimeout = m_detectionFailureTimeoutSave;
        m_tempTimeoutON = false;
        Tracer.TRACE("StateManager set m_detectionFailureTimeout to " + m_detectionFailureTimeout);
    }

    /**
     * Peer's storage timestamp as last copied by peerStateChanged; 0 until a peer message arrives,
     * as the field is never set before then.
     */
    synchronized long getPeerDbTimestamp() {
        return m_state.m_peerDbTimestamp;
    }

    synchronized boolean inAnyStandby() {
        return m_state.m_currentState == STANDBY ||
               m_state.m_currentState == SYNCHRONIZING_STANDBY ||
               m_state.m_currentState == DEEP_SYNCHRONIZING_STANDBY;
    }

    /**
     * True only for DEEP_SYNCHRONIZING_STANDBY, the one state that carries bit 512.
     */
    synchronized boolean inDeepSyncState() {
        return (m_state.m_currentState & DEEP_SYNC_FLAG) != 0;
    }

    synchronized boolean shuttingDown() {
        return m_state.m_currentState == SHUTTING_DOWN;
    }
    
    synchronized void announceInitialState() {
        if (!m_initialStateAnnounced) {
            announceState(m_state);
        }    
    }

    /**
     * PREPARING_ACTIVE_DIRTY counts too, since the prepare bit is masked off first.
     */
    synchronized boolean isActiveDirty() {
        return removePrepareFlag(m_state.m_currentState) == ACTIVE_DIRTY;
    }
    
    synchronized void setStandbyState(short newState) {
        //Only allowed to change state when in standby states
        if (m_state.m_currentState != STANDBY &&
            m_state.m_currentState != SYNCHRONIZING_STANDBY &&
            m_state.m_currentState != DEEP_SYNCHRONIZING_STANDBY) return;

        // setState announces only when the state actually differs, so requesting the current
        // standby state sends nothing.
        setState(newState);
    }

    synchronized void setState(short newState) {
        // Same-state requests are dropped without announcement; here a difference only in flag
        // bits still counts as a change.
        if (m_state.m_currentState != newState) {
            m_state.setNewState(newState);
            announceState(m_state);
        }
    }

    /**
     * Switches between clean and dirty only while active or preparing active, keeping the prepare
     * bit; e.g. PREPARING_ACTIVE_CLEAN 1027 with changeExpected true becomes 1026,
     * PREPARING_ACTIVE_DIRTY. Any other state is left alone.
     */
    synchronized void stateDirty(boolean changeExpected) {
        boolean prepareFlag = (short) (m_state.m_currentState & PREPARE_FLAG) != 0;
        short state = removePrepareFlag(m_state.m_currentState);
        if (state != ACTIVE_DIRTY && state != ACTIVE_CLEAN) return;

        short newState = changeExpected ? ACTIVE_DIRTY : ACTIVE_CLEAN;
        if (prepareFlag) {
            newState = (short) (newState | PREPARE_FLAG);
        }
        setState(newState);
    }

    /**
     * Ends preparation by clearing bit 1024 and announcing; when the bit is not set nothing
     * happens, so repeated calls are ignored.
     */
    synchronized void activationDone() {
        if ((short) (m_state.m_currentState & PREPARE_FLAG) != 0) {
            m_state.setNewState((short) (m_state.m_currentState & ~PREPARE_FLAG));
            announceState(m_state);
        }
    }
    
    void addListener(IStateListener listener) {
        m_listeners.add(listener);
    }

    /**
     * First sends the current state to the peer only, then switches to SHUTTING_DOWN with the
     * reason and announces to all listeners; repeat calls while shutting down are ignored.
     */
    synchronized void shutdownState(String reason) {
        if (m_state.m_currentState == SHUTTING_DOWN) { return; }

        announceState(m_state, true);
        m_state.setShuttingdown(reason);
        announceState(m_state);
    }

    /**
     * Same sequence as the String variant, also keeping the exception; the reason becomes its
     * toString.
     */
    synchronized void shutdownState(Exception e) {
        if (m_state.m_currentState == SHUTTING_DOWN) { return; }

        announceState(m_state, true);
        m_state.setShuttingdown(e);
        announceState(m_state);
    }

    /**
     * Entry point for every peer state message; it holds this manager's lock, so the decision
     * reads and writes m_state without interleaving with other transitions.
     */
    private synchronized void peerStateChanged(HashMap stateMapPeer) {
        // A peer flagged TEMPORARY_CONNECTION stretches the failure timeout; any message without
        // the flag restores it.
        Boolean isTemporary = (Boolean) stateMapPeer.get(State.TEMPORARY_CONNECTION);
        if (isTemporary != null && isTemporary.booleanValue()) {
            setTempTimeout();
        } else {
            restoreTimeout();
        }
        // Decoding throws if a required key is missing, before any role decision is made.
        State stateElementPeer = new State(stateMapPeer);
        Tracer.TRACE("StateManager.peerStateChanged " + stateElementPeer);
        // Copied before the checks below, so getPeerDbTimestamp reflects the peer even when this
        // store then shuts down.
        m_state.m_peerDbTimestamp = stateElementPeer.m_dbTimestamp;
        
        // This store shuts down whenever both sides report start_active, whatever its current
        // role.
        if (m_state.m_startActive && stateElementPeer.m_startActive) {
            shutdownState("Shutting down since both the PRIMARY and the BACKUP where started with the start_active flag");
            return;
        }

        // Timestamps must match unless either is 0 or this store was started active; e.g. 100
        // against 200 without start_active shuts down, while 0 against 200 proceeds.
        if (m_state.m_dbTimestamp != stateElementPeer.m_dbTimestamp &&
            m_state.m_dbTimestamp != 0 && stateElementPeer.m_dbTimestamp != 0 &&
            !m_state.m_startActive) {

            shutdownState("The PRIMARY storage and the BACKUP storage don't have the same storage timestamp");
            return;
        }

        short currentStateNoPrepare = removeSpecialFlags(m_state.m_currentState);                   // comm might have a prepare flag on   
        
        // DEEP_SYNCHRONIZING_STANDBY 517 reduces to 5 and is handled as SYNCHRONIZING_STANDBY;
        // SHUTTING_DOWN has no case.
        switch (currentStateNoPrepare) {
            case WAITING:
                handlePeerStateWhileWaiting(stateElementPeer, stateElementPeer.m_startActive);
                break;
            case ACTIVE_DIRTY:
                handlePeerStateWhileActiveDirty(stateElementPeer, stateElementPeer.m_startActive);
                break;
            case ACTIVE_CLEAN:
                handlePeerStateWhileActiveClean(stateElementPeer, stateElementPeer.m_startActive);
                break;
            case SYNCHRONIZING_STANDBY:
                handlePeerStateWhileSyncStandby(stateElementPeer);
                break;            
            case STANDBY:                        
                handlePeerStateWhileStandby(stateElementPeer);
                break;            
        }
        
        // Handlers only change m_state, so their transition is published here; e.g. WAITING to
        // PREPARING_ACTIVE_CLEAN compares 1 against 3 and is announced. The comparison ignores
        // flag bits.
        if (currentStateNoPrepare != removeSpecialFlags(m_state.m_currentState)) {
            announceState(m_state);
        }
    }

    /**
     * doNotActivate wakes the waiting thread so it skips activation; clearing the field lets a new
     * Activator be created on the next loss.
     */
    private synchronized void resetActivator() {
        //Only called from new start thread or synchronized methods
        if (m_activator != null) {
            m_activator.doNotActivate();
            m_activator = null;
        }
    }

    /**
     * Cancels any pending promotion, marks the peer reachable, and pauses about 10 ms while still
     * holding this manager's lock. It then sends the current state to the peer only; an interrupt
     * during the pause is swallowed.
     */
    synchronized void communicationResumed() {
        Tracer.TRACE("StateManager.communicationResumed");
        resetActivator();           
        m_peerAccessible = true;
        try {
            Thread.sleep(10);
        } catch (Exception e) {}
        
        announceState(m_state, true);
    }

    /**
     * Cancels any pending promotion first, so at most one Activator is pending, then reacts by
     * current role with the prepare bit masked off.
     */
    synchronized void communicationLost() {
        Tracer.TRACE("StateManager.communicationLost");
        resetActivator();
        m_peerAccessible = false;
        switch (removePrepareFlag(m_state.m_currentState)) {
        case WAITING:
            // A store still waiting for its peer takes a role derived from its previous session.
            setState(thisWaitPeerLost());
            break;
        case STANDBY:
            // A standby is promoted only if the controller allows it and the peer stays away for
            // m_detectionFailureTimeout seconds; a timeout of 0 promotes at once.
            if (m_storageController.allowedToGetActive()) {
                m_activator = new Activator(m_detectionFailureTimeout, PREPARING_ACTIVE_CLEAN);
            }
            break;
        case SYNCHRONIZING_STANDBY:
            // Synchronizing standbys keep their role and only tell listeners why; active roles
            // need no action here.
            issueStateComment("Cannot turn active; need to synchronized with " + m_peerRole + ". Can be started with the start_active flag if the loss of updates can be tolerated");
            break;
        case DEEP_SYNCHRONIZING_STANDBY:
            issueStateComment("Cannot turn active; need to copy the data (deep synchronization) from " + m_peerRole);
            break;            
        }
    }

    private void announceState(State stateObject) {
        announceState(stateObject, false);
    }

    /**
     * Passes free text to every listener; the state is not changed.
     */
    private void issueStateComment(String s) {
        for (int i=0; i < m_listeners.size(); i++) {
            ((IStateListener) m_listeners.get(i)).stateComment(s);
        }
    }    
    
    /**
     * An announcement to every listener marks the initial state as announced, so a later
     * announceInitialState does nothing; one to the peer only does not, as this store's own
     * listeners have not had it. On shutdown every listener gets preShutdown before any listener
     * gets newState.
     */
    private void announceState(State stateObject, boolean toPeerOnly) {
        Tracer.TRACE("StateManager.announceState " + stateObject + " toPeerOnly " + toPeerOnly);
        if (!toPeerOnly) m_initialStateAnnounced = true;
        if (stateObject.m_currentState == SHUTTING_DOWN) {
            for (int i=0; i < m_listeners.size(); i++) {
                ((IStateListener) m_listeners.get(i)).preShutdown();
            }
        }
        
        for (int i=0; i < m_listeners.size(); i++) {
            ((IStateListener) m_listeners.get(i)).newState(stateObject, toPeerOnly);
        }
    }

    /**
     * Maps the previous session's role to this session's role when the peer is gone. Synchronizing
     * standbys keep that role, while STANDBY and both active roles prepare to become active.
     * NO_STATE, WAITING or an unknown value raises an Error.
     */
    private short thisWaitPeerLost() {
        switch (m_state.m_prevSessionState) {
        case DEEP_SYNCHRONIZING_STANDBY:
            return DEEP_SYNCHRONIZING_STANDBY;
        case SYNCHRONIZING_STANDBY:
            return SYNCHRONIZING_STANDBY;
        case STANDBY:
        case ACTIVE_CLEAN:
            return PREPARING_ACTIVE_CLEAN;
        case ACTIVE_DIRTY:
            return PREPARING_ACTIVE_DIRTY;// possibly should not differentiate between ACTIVE_DIRTY and ACTIVE_CLEAN
        default:
            throw new Error("Prev session bad state when waiting while peer is lost  " + m_state.m_prevSessionState);
        }
    }

    /**
     * Clears only bit 1024, so DEEP_SYNCHRONIZING_STANDBY stays distinct; e.g. 1027 becomes 3 but
     * 517 stays 517.
     */
    static short removePrepareFlag(short state) {
        return (short) (state & ~PREPARE_FLAG);
    }

    /**
     * Clears both flag bits, reducing every state to its base value 1 to 6; toHashmap also uses it
     * before sending.
     */
    private static short removeSpecialFlags(short state) {
        return (short) (state & ~(DEEP_SYNC_FLAG | PREPARE_FLAG));
    }

    /**
     * Runs while this store is active clean, including while preparing. It changes only m_state,
     * and peerStateChanged announces afterwards.
     */
    private void handlePeerStateWhileActiveClean(State peerState, boolean peerIsStartingActive) {
        // A peer started active takes precedence, so this store shuts down.
        if (peerIsStartingActive) {
            m_state.setShuttingdown("Shutting down since " + m_peerRole + 
                                    " was started with the start_active flag");
            return;
        }

        int newState = 0;
        switch (peerState.m_currentState) {
        case WAITING:
            // The peer is still waiting, so this store's role is re-sent to the peer only.
            announceState(m_state, true); 
            break;
        case ACTIVE_DIRTY:       
            if (!m_state.m_startActive) { 
                // Yields to a dirty peer unless this store was itself started active;
                // replicationStable returns false, so the result is DEEP_SYNCHRONIZING_STANDBY.
                newState = replicationStable() ? SYNCHRONIZING_STANDBY : DEEP_SYNCHRONIZING_STANDBY;
            }
            break;
        case ACTIVE_CLEAN:
            // With both sides clean, the backup yields and the primary stays active.
            if (!m_thisPrimary && !m_state.m_startActive) { 
                newState = replicationStable() ? STANDBY : DEEP_SYNCHRONIZING_STANDBY;
            }
            break;
        }

        if (newState != 0) {
            m_state.setNewState((short) newState);
        }
    }

    /**
     * Same pattern as the clean case; a clean peer has no case, so this store stays active dirty
     * against it.
     */
    private void handlePeerStateWhileActiveDirty(State peerState, boolean peerIsStartingActive) {
        if (peerIsStartingActive) {
            m_state.setShuttingdown("Shutting down since " + m_peerRole + " was started " +
                                    "with the start_active flag");
            return;
        }

        int newState = 0;

        switch (peerState.m_currentState) {
        case WAITING:
            announceState(m_state, true);
            break;
        case ACTIVE_DIRTY:
            // With auto resolution the primary keeps its role. The backup shuts down if it was
            // started active, otherwise it drops to a deep synchronization.
            if (m_autoDualActiveResolve) {
                if (m_thisPrimary) {
                    // Become active, peer will shutdown
                } else {    
                    if (m_state.m_startActive) {
                       m_state.setShuttingdown("Both PRIMARY and BACKUP contain unreplicated modifications. " +
                                               "BACKUP was started active but must shutdown since " +
                                               "dual-active-resolution is configured");
                    } else {
                        newState = DEEP_SYNCHRONIZING_STANDBY;
                    }
                }
            } else {
                m_state.setShuttingdown(BOTH_ACTIVE_ERROR_MSG);
            }
            break;
        }
        if (newState != 0) {
            m_state.setNewState((short) newState);
        }
    }

    /**
     * A standby primary facing a standby backup prepares to become active. A standby that sees its
     * peer shutting down takes over if the controller allows it. An active peer leaves this store
     * standing by.
     */
    private void handlePeerStateWhileStandby(State peerState) {
        int newState = 0;
        switch (peerState.m_currentState) {
        case WAITING:
            announceState(m_state, true);              
            break;
        case STANDBY:
            if (m_thisPrimary) {
                newState = PREPARING_ACTIVE_CLEAN;
            }
            break;
            
        case SHUTTING_DOWN:
            if (m_storageController.allowedToGetActive()) {
                newState = PREPARING_ACTIVE_CLEAN;
            }
            break;
        }
        if (newState != 0) {
            m_state.setNewState((short) newState);
        }
    }

    /**
     * Also handles DEEP_SYNCHRONIZING_STANDBY, because peerStateChanged strips flags before
     * switching. Peers send states without flags, so two deep-synchronizing stores also meet here
     * and shut down.
     */
    private void handlePeerStateWhileSyncStandby(State peerState) {
        switch (peerState.m_currentState) {
        case WAITING:
            announceState(m_state, true);              
            break;
            
        case SYNCHRONIZING_STANDBY:
            m_state.setShuttingdown("Both PRIMARY and BACKUP are in a synchronizing standby state");
            break;            
        }
    }

    /**
     * Picks this store's first role of the session from its previous session role and the peer's
     * current one.
     */
    private void handlePeerStateWhileWaiting(State peerState, boolean peerIsStartingActive) {
        // A peer started active always wins, so this store takes a standby role. E.g. previous
        // ACTIVE_DIRTY gives DEEP_SYNCHRONIZING_STANDBY, and previous STANDBY with the peer at
        // ACTIVE_CLEAN gives STANDBY. The peer's PREPARING_ACTIVE_CLEAN arrives as ACTIVE_CLEAN
        // because flags are stripped before sending.
        if (peerIsStartingActive) {
            int newState;
            if (m_state.m_prevSessionState == ACTIVE_CLEAN && !replicationStable()) {
                newState = DEEP_SYNCHRONIZING_STANDBY;
            } else if (m_state.m_prevSessionState == DEEP_SYNCHRONIZING_STANDBY) {
                newState = DEEP_SYNCHRONIZING_STANDBY;
            } else if (m_state.m_prevSessionState == ACTIVE_DIRTY) {
                // may have modifications which have not been replicated
                newState = DEEP_SYNCHRONIZING_STANDBY;
            } else if (peerState.m_currentState == ACTIVE_CLEAN) {               
                newState = STANDBY;
            } else {
                newState = SYNCHRONIZING_STANDBY;
            }
                        
            m_state.setNewState((short) newState);
            return;
        }

        // Without start_active on the peer, the choice depends on the peer's current role; a
        // deep-synchronizing peer arrives as SYNCHRONIZING_STANDBY.
        switch (peerState.m_currentState) {
        case WAITING:
            thisWaitPeerWait(peerState, m_state);
            break;
        case ACTIVE_DIRTY:
        case ACTIVE_CLEAN:
            thisWaitPeerActive(peerState, m_state);
            break;
        case STANDBY:
        case SYNCHRONIZING_STANDBY:             
            thisWaitPeerStandby(peerState, m_state);
            break;            
        case SHUTTING_DOWN:
            thisWaitPeerShutdown(peerState, m_state);
            break;
        }
    }

    /**
     * Both waiting: the result is a matrix over the two previous session roles. E.g. this
     * ACTIVE_CLEAN against a peer that was SYNCHRONIZING_STANDBY gives PREPARING_ACTIVE_CLEAN,
     * while this STANDBY against a peer that was ACTIVE_DIRTY gives SYNCHRONIZING_STANDBY. A peer
     * role with no case leaves newState 0, so this store keeps waiting.
     */
    private void thisWaitPeerWait(State peerState, State myState) {
        int newState = 0;
        switch (myState.m_prevSessionState) {
        case ACTIVE_CLEAN:
            switch (peerState.m_prevSessionState) {
            case ACTIVE_CLEAN:
                newState = m_thisPrimary ? 
                                PREPARING_ACTIVE_CLEAN : 
                                (replicationStable() ? STANDBY : DEEP_SYNCHRONIZING_STANDBY);
                break;
            case ACTIVE_DIRTY:           
                newState = replicationStable() ? SYNCHRONIZING_STANDBY : DEEP_SYNCHRONIZING_STANDBY;
                break;
            case STANDBY:
                newState = PREPARING_ACTIVE_CLEAN;
                break;
            case SYNCHRONIZING_STANDBY:
                newState = PREPARING_ACTIVE_CLEAN;
                break;
            }
            break;
        case ACTIVE_DIRTY:
            switch (peerState.m_prevSessionState) {
            case ACTIVE_DIRTY:
                if (m_autoDualActiveResolve) {
                    // Only the primary claims the dirty active role; the backup discards its
                    // changes through a deep synchronization.
                    newState = m_thisPrimary ? PREPARING_ACTIVE_DIRTY : DEEP_SYNCHRONIZING_STANDBY;
                } else {
                    myState.setShuttingdown(BOTH_ACTIVE_ERROR_MSG);
                }
                break;
            case ACTIVE_CLEAN:
                newState = PREPARING_ACTIVE_DIRTY;
                break;
            case STANDBY:
                newState = PREPARING_ACTIVE_DIRTY;
                break;
            case SYNCHRONIZING_STANDBY:
                newState = PREPARING_ACTIVE_DIRTY;
                break;
            }
            break;
        case STANDBY:
            switch (peerState.m_prevSessionState) {
            case ACTIVE_DIRTY:
                newState = SYNCHRONIZING_STANDBY;
                break;
            case ACTIVE_CLEAN:
                newState = STANDBY;
                break;
            case SYNCHRONIZING_STANDBY:
                newState = PREPARING_ACTIVE_CLEAN;
                break;
            case STANDBY:
                // Only one store should be active and the primary is the preferred active
                newState = m_thisPrimary ? PREPARING_ACTIVE_CLEAN : STANDBY;
                break;
            }
            break;
        case SYNCHRONIZING_STANDBY:
            switch (peerState.m_prevSessionState) {
            case ACTIVE_DIRTY:
            case ACTIVE_CLEAN:
            case STANDBY:
                newState = SYNCHRONIZING_STANDBY;
                break;
            case SYNCHRONIZING_STANDBY:
                myState.setShuttingdown("Both PRIMARY and BACKUP are in a synchronizing standby state");
                break;
            }
            break;            
        case DEEP_SYNCHRONIZING_STANDBY:
            switch (peerState.m_prevSessionState) {
            case ACTIVE_DIRTY:
            case ACTIVE_CLEAN:
            case STANDBY:
                newState = DEEP_SYNCHRONIZING_STANDBY;
                break;
            case SYNCHRONIZING_STANDBY:
                myState.setShuttingdown("Both PRIMARY and BACKUP are in a synchronizing standby state");
                break;
            }
            break;            
        case NO_STATE:
        default:                        
            // WAITING, NO_STATE or an unknown previous role raises an Error instead of being
            // handled.
            throw new Error("Prev session bad state when waiting  peer waiting " + myState.m_prevSessionState);   
        }
        if (newState != 0) {
            myState.setNewState((short) newState);
        }
    }

    /**
     * The peer is active or preparing active, so this store normally takes a standby role; only a
     * previously dirty store facing a clean peer prepares to become active.
     */
    private void thisWaitPeerActive(State peerState, State myState) {
        int newState = 0;
        switch (myState.m_prevSessionState) {
        case ACTIVE_DIRTY:
            if (peerState.m_currentState == ACTIVE_CLEAN) {
                newState = PREPARING_ACTIVE_DIRTY;
            } else if (m_autoDualActiveResolve) {
                newState = m_thisPrimary ? PREPARING_ACTIVE_DIRTY : DEEP_SYNCHRONIZING_STANDBY;
            } else {
                // could have unreplicated changes, warn user
                myState.setShuttingdown(BOTH_ACTIVE_ERROR_MSG);
            }
            break;
        case ACTIVE_CLEAN:
            // replicationStable returns false, so a previously clean store goes to
            // DEEP_SYNCHRONIZING_STANDBY.
            if (replicationStable()) {               
                newState = peerState.m_currentState == ACTIVE_CLEAN ? STANDBY : SYNCHRONIZING_STANDBY;
            } else {
                newState = DEEP_SYNCHRONIZING_STANDBY;
            }
            break;
        case STANDBY:
        case SYNCHRONIZING_STANDBY:
            // A clean peer allows plain STANDBY; a dirty one requires SYNCHRONIZING_STANDBY.
            newState = peerState.m_currentState == ACTIVE_CLEAN ? STANDBY : SYNCHRONIZING_STANDBY;
            break;                 
        case DEEP_SYNCHRONIZING_STANDBY:
            newState = DEEP_SYNCHRONIZING_STANDBY;
            break;
        case WAITING:
        case NO_STATE:
        default:                        
            throw new Error("Prev session bad state when waiting peer active " + myState.m_prevSessionState);   
        }
        if (newState != 0) {
            myState.setNewState((short) newState);
        }
    }

    /**
     * The peer is in a standby role, so a store that was active prepares its old active role
     * again. A store that was synchronizing becomes STANDBY against a plain STANDBY peer and shuts
     * down against a synchronizing one.
     */
    private void thisWaitPeerStandby(State peerState, State myState) {
        int newState = 0;
        switch (myState.m_prevSessionState) {
        case ACTIVE_CLEAN:
            newState = PREPARING_ACTIVE_CLEAN;
            break;
        case ACTIVE_DIRTY:
            newState = PREPARING_ACTIVE_DIRTY;
            break;
        case STANDBY:
            if (peerState.m_currentState == STANDBY) {            
                // Only one store should be active and the primary is the preferred active
                newState = m_thisPrimary ? PREPARING_ACTIVE_CLEAN : STANDBY;                
            } else {
                newState = PREPARING_ACTIVE_CLEAN;
            }            
            break;            
        case SYNCHRONIZING_STANDBY:
            if (peerState.m_currentState == STANDBY) {            
                newState = STANDBY;
            } else {
                myState.setShuttingdown("Both PRIMARY and BACKUP are in a synchronizing standby state");
            }
            break;
        case DEEP_SYNCHRONIZING_STANDBY:
            newState = DEEP_SYNCHRONIZING_STANDBY;
            break;
        case NO_STATE:
        case WAITING:
        default:                        
            throw new Error("Prev session bad state when waiting peer standby " + myState.m_prevSessionState); 
        }
        if (newState != 0) {
            myState.setNewState((short) newState);
        }
    }

    /**
     * Returns false, so each caller takes its other branch, which is DEEP_SYNCHRONIZING_STANDBY
     * wherever one is offered.
     */
    private boolean replicationStable() {
        return false;                  // get active and stay active
    }

    /**
     * The peer is shutting down, so a previously active or standby store prepares to become
     * active, while synchronizing stores keep their synchronizing role.
     */
    private void thisWaitPeerShutdown(State peerState, State myState) {
        int newState = 0;
        switch (myState.m_prevSessionState) {
        case ACTIVE_CLEAN:
            newState = PREPARING_ACTIVE_CLEAN;
            break;
        case ACTIVE_DIRTY:
            newState = PREPARING_ACTIVE_DIRTY;
            break;
        case STANDBY:
            newState = PREPARING_ACTIVE_CLEAN;
            break;
        case SYNCHRONIZING_STANDBY:
            newState = SYNCHRONIZING_STANDBY;
            break;
        case DEEP_SYNCHRONIZING_STANDBY:
            newState = DEEP_SYNCHRONIZING_STANDBY;
            break;
        case NO_STATE:
        case WAITING:
        default:                        
            throw new Error("Prev session bad state when waiting peer shutting down " + myState.m_prevSessionState); 
        }
        
        if (newState != 0) {
            myState.setNewState((short) newState);
        }
    }

//------------------------------------------------------------------------------
//class Activator
//------------------------------------------------------------------------------
    private class Activator {
        /**
         * Cleared by doNotActivate or by an interrupt during the wait; checked once the wait ends.
         */
        boolean m_doActivate = true;
        short m_activeState;        
        
        /**
         * delay is in seconds. At 0 the promotion runs synchronously inside the constructor;
         * otherwise a daemon thread waits delay*1000 ms, e.g. 30 gives 30000 ms.
         */
        Activator(int delay, short activeState) {
            m_activeState = activeState;
            if (delay == 0) {
                activate();
                return;
            }
            Thread activationThread = new Thread("State Manager Activation Thread") {
                public void run() {
                    waitToActivate(delay*1000);
                    if (m_doActivate) { activate(); }
                    // Clears m_activator only if it still refers to this Activator, so a newer one
                    // created meanwhile is kept.
                    synchronized (StateManager.this) {
                        if (m_activator == Activator.this) { resetActivator(); }
                    }
                }
            };

            activationThread.setDaemon(true);
            activationThread.start();
        }

        /**
         * setState locks this manager, so the promotion waits for any transition in progress and
         * is announced only if the state differs.
         */
        private void activate() {                                          
            setState(m_activeState);            
        }

        /**
         * Wakes waitToActivate early; the thread then sees the cleared flag and skips activation.
         */
        private synchronized void doNotActivate() {
            m_doActivate = false;
            notifyAll();
        }

        /**
         * wait can return early on notifyAll; an interrupt also cancels activation.
         */
        private synchronized void waitToActivate(long activationDelay) {
            try {
                wait(activationDelay);
            } catch (InterruptedException e) {
                m_doActivate = false;
                Tracer.TRACE(e);
            }
        }

    }


//------------------------------------------------------------------------------
//inner classes
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
//MessageHandler
//------------------------------------------------------------------------------
    private class PeerStateHandler implements IMessageHandler {
        /**
         * Messages carrying data are not handled by this manager, so they raise an Error.
         */
        public void handleMessage(HashMap header, byte [] msg, int offset, int msgLength) {
            throw new Error("The state manager should never get messages with data");
        }

        /**
         * State maps from the peer go straight to peerStateChanged.
         */
        public void handleMessage(HashMap stateMapPeer) {
            peerStateChanged(stateMapPeer);
        }
    }

//------------------------------------------------------------------------------
//CommHandler
//------------------------------------------------------------------------------
    private class CommHandler implements ICommunicationStatusHandler {
        /**
         * Events and exceptions are ignored; only connection changes and permanent failure affect
         * state.
         */
        public void reportEvent(String event, boolean isFailureEvent) {}
        
        public void reportException(String site, Exception e) {}
        
        /**
         * Acts only on a change against m_peerAccessible, so repeated reports of the same status
         * do nothing.
         */
        public void connected(boolean isConnected) {
            if (isConnected && !m_peerAccessible) {
                communicationResumed();
            } else if (!isConnected && m_peerAccessible) {
                communicationLost();
            }
        }
        
        /**
         * A permanent failure shuts this store down with the exception as reason.
         */
        public void permanentCommFailure(Exception failure) {
            shutdownState(failure);
        }
    }
    
//------------------------------------------------------------------------------
//class State
//------------------------------------------------------------------------------
    static class State {
        /**
         * Keys of the map exchanged with the peer; toHashmap writes them and State(HashMap) reads
         * them.
         */
        private static final String PREV_STATE = "PREV_STATE";
        private static final String PREV_SESSION_STATE = "PREV_SESSION_STATE";
        private static final String CURRENT_STATE = "CURRENT_STATE";
        private static final String START_ACTIVE = "START_ACTIVE";
        private static final String DB_TIMESTAMP = "DB_TIMESTAMP";
        private static final String SHUTDOWN_REASON = "SHUTDOWN_REASON";
        static final String TEMPORARY_CONNECTION = "TEMPORARY_CONNECTION"; 

        /**
         * May carry flag bits locally; toHashmap strips them before sending.
         */
        short m_currentState;
        short m_prevSessionState;
        /**
         * NO_STATE until the first transition.
         */
        short m_prevState = NO_STATE;
        boolean m_startActive;
        long m_dbTimestamp;
        /**
         * Set only on this store's own State; a State decoded from a peer map leaves it 0.
         */
        long m_peerDbTimestamp;
        String m_shutdownReason;
        /**
         * Kept only locally; toHashmap sends just the reason text.
         */
        Exception m_shutdownException;

        State(short currentState, short prevSessionState, boolean startActive, long dbTimestamp) {
            m_currentState = currentState;
            m_prevSessionState = prevSessionState;
            m_startActive = startActive;
            m_dbTimestamp = dbTimestamp;
            m_shutdownReason = null;
            m_shutdownException = null;
        }

        /**
         * A missing required key makes the cast and unboxing throw; SHUTDOWN_REASON is optional
         * and stays null when absent.
         */
        State(HashMap stateMap) {
            m_prevState = ((Short) stateMap.get(PREV_STATE)).shortValue();
            m_currentState = ((Short) stateMap.get(CURRENT_STATE)).shortValue();
            m_prevSessionState = ((Short) stateMap.get(PREV_SESSION_STATE)).shortValue();
            m_startActive = ((Boolean) stateMap.get(START_ACTIVE)).booleanValue();
            m_dbTimestamp = ((Long) stateMap.get(DB_TIMESTAMP)).longValue();
            m_shutdownReason = (String) stateMap.get(SHUTDOWN_REASON);
        }

        void setShuttingdown(String reason) {
            m_shutdownReason = reason;
            setNewState(SHUTTING_DOWN);
        }

        void setShuttingdown(Exception e) {
            m_shutdownException = e;
            m_shutdownReason = e.toString();
            setNewState(SHUTTING_DOWN);
        }
          
        /**
         * Clears the shutdown reason on any non-shutdown request, even when the state is
         * unchanged; an unchanged state keeps m_prevState as it was.
         */
        void setNewState(short newState) {        
            if (newState != SHUTTING_DOWN) {
                m_shutdownReason = null;
            }    
                
            if (m_currentState == newState) { return; }
            m_prevState = m_currentState;
            m_currentState = newState;

            Tracer.TRACE("StateManager.m_state.setNewState " + this);
        }

        /**
         * Flags are removed from both states, so the peer sees e.g. PREPARING_ACTIVE_CLEAN 1027 as
         * ACTIVE_CLEAN 3. TEMPORARY_CONNECTION is added only when true, and its absence makes
         * peerStateChanged restore the timeout.
         */
        HashMap toHashmap(boolean isTemporaryCommunication) {
            short currentState = removeSpecialFlags(m_currentState);
            short prevState    = removeSpecialFlags(m_prevState);

            HashMap stateMap = new HashMap();
            stateMap.put(PREV_STATE, new Short(prevState));
            stateMap.put(CURRENT_STATE, new Short(currentState));
            stateMap.put(PREV_SESSION_STATE, new Short(m_prevSessionState));
            stateMap.put(START_ACTIVE, new Boolean(m_startActive));
            stateMap.put(DB_TIMESTAMP, new Long(m_dbTimestamp));
            if (m_shutdownReason != null) { stateMap.put(SHUTDOWN_REASON, m_shutdownReason); }
            if (isTemporaryCommunication) { stateMap.put(TEMPORARY_CONNECTION, Boolean.TRUE); }

            return stateMap;
        }    
    
        public String toString() {
            return "state: " + getStateName(m_currentState) + " prev session state: " + 
                   getStateName(m_prevSessionState) + " prev state: " + getStateName(m_prevState);
        }

        /**
         * STANDBY prints as STANDBY_READY; any value not listed, such as a bare flag, raises an
         * Error, which toString then raises too.
         */
        static String getStateName(short state) {
            switch (state) {
                case NO_STATE : return "NO_STATE"; 
                case WAITING : return "WAITING"; 
                case ACTIVE_DIRTY : return "ACTIVE_DIRTY";
                case PREPARING_ACTIVE_DIRTY : return "PREPARING_ACTIVE_DIRTY";
                case ACTIVE_CLEAN : return "ACTIVE_CLEAN";
                case PREPARING_ACTIVE_CLEAN : return "PREPARING_ACTIVE_CLEAN";
                case STANDBY : return "STANDBY_READY"; 
                case SYNCHRONIZING_STANDBY : return "SYNCHRONIZING_STANDBY";
                case DEEP_SYNCHRONIZING_STANDBY : return "DEEP_SYNCHRONIZING_STANDBY";
                case SHUTTING_DOWN : return "SHUTTING_DOWN";
                default : throw new Error("Unknown state " + state);
            }
        }
    }
}
