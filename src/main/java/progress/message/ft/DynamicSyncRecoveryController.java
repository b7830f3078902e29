package progress.message.ft;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.LogEvent;
import progress.message.broker.LogManager;
import progress.message.util.DebugState;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IStateEvent;

/**
 * Holds back replicated state events that depend on the client registry or subscription table
 * until the matching sync has finished, then releases them per client in arrival order.
 */
public class DynamicSyncRecoveryController 
        extends DebugObject 
        implements IFTEventProcessor {
    private ReplicationDemultiplexer.EventQueue m_eventQueue;
    private ReplicationManager m_replMgr;
    private LogManager m_logMgr;       
    /**
     * Buffered events keyed by client id; a client has an entry only while it has at least one
     * waiting event.
     */
    private LongHashTable<LinkedList<IStateEvent>> m_eventBuffer = 
        new LongHashTable<LinkedList<IStateEvent>>();
    private boolean m_clientRegistrySyncComplete = false;
    private boolean m_subscriptionSyncComplete = false;

    public DynamicSyncRecoveryController(ReplicationDemultiplexer.EventQueue queue, 
                                         ReplicationManager mgr) {
        super(DebugState.GLOBAL_DEBUG_ON ? 
              "DynamicSyncRecoveryController" : null);
        m_eventQueue = queue;
        m_replMgr = mgr;
        m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
    }
    /*
     *
     * Used for events that are already logged: the event is either
     * buffered or enqueued in the event queue, without logging it again.
     *
     */    
    public void addEventNoLog(IStateEvent e) throws InterruptedException {
        LogEvent evt;
        // The buffer decision is made under the object lock, but the enqueue below is not, so a
        // sync completing in between can release buffered events ahead of this one.
        boolean buffered = buffer(e);
        
        if(!buffered) {
            if(DEBUG) {
                debug("NOT buffering: " + e);
            }   
            // Unbuffered events must be LogEvent instances; any other IStateEvent fails here with
            // a ClassCastException.
            evt = (LogEvent)e;
            m_eventQueue.enqueue(evt);
            
        } else {
            if(DEBUG) {
                debug("Buffering: " + e);
            }   
        }     
        
    }
    /*
     *
     * This is the standard add function, which either buffers the event
     * (if we are still waiting for the subscription or client registry sync
     * to complete) or enqueues it for processing in the event queue, then
     * submits it for logging and acknowledges the tracking number.
     *
    */    
    public void addEvent(IStateEvent e, long trackingNum) throws InterruptedException {
        LogEvent evt;
        IStateEvent logEvt;
        boolean buffered = buffer(e);
        
        if(!buffered) {
            evt = (LogEvent)e;
            m_eventQueue.enqueue(evt);
        }
        
        // The event is logged wrapped in StateEventNullExec whether or not it was buffered, and
        // only then is the tracking number acknowledged.
        logEvt = new StateEventNullExec(e);    
        m_logMgr.addReplicatedEvent(logEvt, true);        
        m_replMgr.acknowledge(trackingNum);
    }
    /*
     *
     * If the event uses the client registry or the subscription table and
     * that sync has not yet completed, we have to buffer the event, as it
     * might refer to a subscription which has not yet been replicated to the
     * broker. If there is no buffer for the client yet, the event is only
     * buffered when it must be buffered.
     *
     */
    private synchronized boolean buffer(IStateEvent e) {
        boolean usesClientRegistry = e.usesClientRegistry();
        boolean usesSubsciptionTable = e.usesSubscriptionTable();
        
        // Only an event whose dependency is still unsynced is a candidate; with both syncs
        // complete, nothing is ever buffered.
        if((usesSubsciptionTable && !m_subscriptionSyncComplete) || 
           (usesClientRegistry && !m_clientRegistrySyncComplete)) {
            long clientId = e.getClientID();
            LinkedList<IStateEvent> bufferList = m_eventBuffer.get(clientId);
            // Once a client has a buffer list, every later dependent event for it is appended even
            // if it need not be buffered, so it cannot overtake earlier events.
            if(bufferList == null) {
                //events that need not be buffered are passed on
                if(!e.mustBeBuffered()) {
                    return false;
                }
                //this is a new buffered list
                bufferList = new LinkedList<IStateEvent>();
                m_eventBuffer.put(clientId, bufferList);
            } 
            //any time we get here, that means we are buffering            
            bufferList.addLast(e);
            return true;
        }
        return false;
    }
    /*
     *
     *When we have completed either a subscription sync
     *or a registry sync, we may be able to place
     *buffered events into the main FT demuxer queue
     *for normal processing.  All buffered lists are checked;
     *the order of events for a given client is maintained, as
     *a list stops at the first event that still has to wait.
     */
    @SuppressWarnings("unchecked") 
    private void enqueueCompletedEvents() {
        // Runs only from the synchronized setters, so the lock on this object is already held.
        if(m_eventBuffer.size() > 0) {
            IStateEvent evt;
            boolean usesClientRegistry;
            boolean usesSubscriptiontable;
            //clone the buffer, so we can manipulate the original
            Enumeration<LinkedList<IStateEvent>> entries =
                (Enumeration<LinkedList<IStateEvent>>)
                ((LongHashTable)m_eventBuffer.clone()).elements();

            while(entries.hasMoreElements()) {
                LinkedList<IStateEvent> events = entries.nextElement();
                Iterator<IStateEvent> iter  = events.iterator();
                
                while(iter.hasNext()) {
                    evt  = iter.next();
                    usesClientRegistry =  evt.usesClientRegistry();
                    usesSubscriptiontable = evt.usesSubscriptionTable();
                    if(((usesClientRegistry && !m_clientRegistrySyncComplete) ||
                         (usesSubscriptiontable && !m_subscriptionSyncComplete))) {
                        // Stopping at the first event still waiting keeps per-client order; later
                        // events stay buffered behind it even if they could run.
                        break;
                    } else {
                        //we can enqueue this event
                        iter.remove();
                        //now remember to delete the list if it is empty
                        if(events.size() == 0) {
                            // Removing the empty entry lets the next event for this client be
                            // judged afresh by buffer().
                            m_eventBuffer.remove(evt.getClientID());
                        }

                        if(DEBUG) {
                            debug("Submitting: " + evt +
                                  " Cid: " + evt.getClientID());
                        }
                        
                        // forceEnqueue is used while this object's lock is held.
                        m_eventQueue.forceEnqueue((LogEvent)evt);
                    }
                }
            }
        }            
    }
    public synchronized void setClientRegistrySyncComplete() {
        if(DEBUG) {
            debug("setClientRegistrySyncComplete called");
        }
        m_clientRegistrySyncComplete = true;
        // The flag is set before draining so that events depending only on the registry are
        // released by this call.
        enqueueCompletedEvents();        
    }
    public synchronized void setSubscriptionSyncComplete() {
        if(DEBUG) {
            debug("setSubscriptionSyncComplete called");
        }
        m_subscriptionSyncComplete = true;
        enqueueCompletedEvents();        
    }
    /**
     * Drops all buffered events and reopens buffering for both tables.
     */
    public synchronized void reset() {
        m_clientRegistrySyncComplete = false;
        m_subscriptionSyncComplete = false;
        m_eventBuffer.clear();
    }
}
