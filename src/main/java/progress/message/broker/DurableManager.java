package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataOutput;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import progress.message.broker.durable.DurableBrokerJobReplyQueue;
import progress.message.broker.durable.DurableCountSizeRestorer;
import progress.message.broker.durable.DurableGetMgramOp;
import progress.message.broker.durable.DurableGetMgramReplyOp;
import progress.message.broker.durable.DurableOpProcessor;
import progress.message.broker.durable.DurableRemoveOp;
import progress.message.broker.durable.DurableRemoveReplyOp;
import progress.message.broker.durable.DurableSearchOp;
import progress.message.broker.durable.DurableSearchReplyOp;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.DurableTrimReplyOp;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.broker.durable.IDurableOperation;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;

/**
 * The durable manager keeps track of durable subscriptions. It tracks them in the same way
 * as registrar for regular connections, mapping user id to list of client contexts.
 */
public class DurableManager extends DebugObject
{
    /**
     * Trackers keyed by client id; register adds an entry and unregister removes it.
     */
    private LongHashTable m_durableTrackersByCID = new LongHashTable();
    /**
     * Each list is synchronized and is removed from the map once it becomes empty, so a present
     * key always has at least one context.
     */
    private Hashtable m_userDurableSubscriber = new Hashtable();    // Map<String, List<IClientContext>> mapping of subscribers Uid to set of cc
    private AgentRegistrar       m_reg      = null;

    // Batch size for durable subscriber size count restoration.
    private static int COUNT_BATCH_SIZE = 1000;

    // map between interbroker neighbors and job
    private Hashtable      m_neighborsToJobs = new Hashtable();
    /**
     * Reverse of m_neighborsToJobs; both maps are updated together by map and unmap under this
     * object's lock.
     */
    private Hashtable      m_jobsToNeighbors = new Hashtable();

    // DurableManager sequencer.
    private long           m_trackingIdentifier = -1;
    /**
     * Incremented once per createTracking call; combined with m_trackingIdentifier to form ids
     * such as "42:0", "42:1".
     */
    private long           m_trackingSeqNo = 0;

    /**
     * Jobs keyed by tracking string, so a reply carrying a tracking id can be routed back to the
     * waiting job.
     */
    private Hashtable      m_jobs = new Hashtable();
    
    // Thread to restore durable subscriber message counts and sizes.
    private DurableCountSizeRestorer m_queryThread = null;
    /**
     * Guards m_queryThread, which is cleared from the restorer thread through resetQueryThread
     * while shutdown may read it.
     */
    private Object m_queryThreadSyncObject = new Object();

    // current version of the durable tracking mgram 
    // in case we upgrade and add something to mgram
    private static final int CURRENT_DURABLE_TRACKING_MGRAM_VERSION = 0;

    /**
     * Created in initialize, so getDurableOpProcessor returns null until then.
     */
    private DurableOpProcessor m_durableOpProcessor = null;

    public DurableManager()
    {
        super ("DurableManager");
        m_reg = AgentRegistrar.getAgentRegistrar();
    }

    /**
     * Package-private; builds the op processor after construction.
     */
    void initialize()
    {
        m_durableOpProcessor = new DurableOpProcessor();
    }

    /**
     * Schedule a thread to restore any trackers that were not recovered.
     */
    public void startCCSizeRestore(Vector tlist) {
        // Only trackers that were not recovered are collected here; recovered ones keep their
        // current counts.
        Vector restoreTrackers = new Vector();   // trackers that we have to check vs. persistent store.
        int numDurable = 0;

        // Captured once so every restored tracker and the restorer thread share the same upper
        // bound of message ids to count.
        long maxMessageId = AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getMaxAddedMessageId();

        if (checkDebugFlags(64)) {
            debug("DurableManager.startCCSizeRestore: num trackers to check= " + tlist.size());
        }

        if (tlist.size() > 0) {
            Enumeration entries = tlist.elements();
            while (entries.hasMoreElements()) {
                ICCSizeTracker tracker = (ICCSizeTracker)entries.nextElement();
                // setQueryPending marks the tracker before reset so logDurableStats skips it until
                // the restorer has recomputed its totals.
                if (!tracker.isRecovered()) {
                    /*
                     * Initialize message count and size for a tracker that was not recovered.
                     */
                    tracker.setQueryPending(true, maxMessageId);
                    tracker.reset();

                    restoreTrackers.add(tracker);

                    // numDurable only feeds the debug output below.
                    if (tracker instanceof DurableCCTracker)
                        numDurable++;
                }
            }
        }

        // No thread is started when every tracker was recovered or the list is empty, leaving
        // m_queryThread untouched.
        if (restoreTrackers.size() > 0) {
            if (checkDebugFlags(64)) {
                debug("DurableManager.startCCSizeRestore: numTrackersToRestore= " + restoreTrackers.size() +
                      " numDurable= " + numDurable);
            }

            // The restorer walks the trackers in batches of COUNT_BATCH_SIZE messages, e.g. 2500
            // messages take three batches of 1000, 1000 and 500.
            m_queryThread = new DurableCountSizeRestorer(maxMessageId, COUNT_BATCH_SIZE, restoreTrackers.elements());
            m_queryThread.start();
        }
        else {
            if (checkDebugFlags(64)) {
                debug("DurableManager.startCCSizeRestore: no trackers to restore");
            }
        }
    }

    /**
     * Return the durable operation processor
     */
    public DurableOpProcessor getDurableOpProcessor() {
        return(m_durableOpProcessor);
    }

    /**
     * Stop the query thread if running at shutdown.
     */
    public void shutdown() {
        
        synchronized (m_queryThreadSyncObject) {
            if (m_queryThread != null) {
                // Only signals the thread; it clears itself later through resetQueryThread.
                m_queryThread.shutdown();
            }
        }
    }

    /**
     * Notification from a query thread that it is has ended.
     */
    public void resetQueryThread() {
        
        synchronized (m_queryThreadSyncObject) {
            m_queryThread = null;
        }
    }
    
    /**
     * No null check on ID for now. Null IDs not allowed to reach here.
     */
    public DurableCCTracker register(IClientContext cc)
    {
        // A second register for the same client id replaces the earlier tracker in the map, while
        // the context is appended to the user list again.
        DurableCCTracker dcct = new DurableCCTracker(cc);
        m_durableTrackersByCID.put(cc.getId(), dcct);

        // user-based mapping of durable subscribers
        List ll = (List)m_userDurableSubscriber.get(cc.getCSC().getUid());
        if (ll == null)
        {
            // Lists are synchronized because callers of getDurableSubscriptions read them outside
            // this class's locks.
            ll = Collections.synchronizedList(new LinkedList());
            m_userDurableSubscriber.put(cc.getCSC().getUid(), ll);
        }
        ll.add(cc);
        return dcct;
    }

    public void unregister(IClientContext cc)
    {
        // Removing an unknown id or a context absent from the list has no effect.
        m_durableTrackersByCID.remove(cc.getId());
        List ll = (List)m_userDurableSubscriber.get(cc.getCSC().getUid());
        if (ll != null)
        {
            ll.remove(cc);
            // Dropping the empty list keeps getDurableUids limited to users with at least one
            // durable subscription.
            if (ll.size() <= 0)
                m_userDurableSubscriber.remove(cc.getCSC().getUid());
        }
    }

    /**
     * Get collection of durable subscriptions for a given user id
     *
     * @return Collection, may be null
     */
    public Collection getDurableSubscriptions(String userId)
    {
        // Returns the live synchronized list, not a copy; null when the user has no durable
        // subscriptions.
        return (Collection) m_userDurableSubscriber.get(userId);
    }

    /**
     * Get all userIDs with durable subscriptions.
     */
    public Collection getDurableUids() {
        // Live key view of the map; it changes as subscribers register and unregister.
        return (m_userDurableSubscriber.keySet());
    }

    /**
     * Returns all durable client contexts that are not group subscriptions.
     */
    public Collection getAllDurableCCs()
    {
        // Iterates a clone so concurrent register or unregister calls do not disturb the
        // enumeration.
        Enumeration enu = ((LongHashTable)m_durableTrackersByCID.clone()).elements();
        LinkedList list = new LinkedList();
        while (enu.hasMoreElements())
        {
            IClientContext cc = ((DurableCCTracker)enu.nextElement()).getCC();

            // A tracker may hold no context; such entries are skipped.
            if (cc != null)  {
                if(!cc.isGroupSubscription()) 
                    list.add(cc);
            }
        }

        return list;
    }

    public DurableCCTracker getDurableTracker(long cid)
    {
        return (DurableCCTracker)m_durableTrackersByCID.get(cid);
    }

    public IMgram getMgram(String JMSMessageID, long clientId, String brokerName)
        throws EDurableOperationException, InterruptedException
    {
        /*
         * If brokerName is null we must figure out who owns this
         * failure will cause exception from search (which handles this case)
         */
        if (brokerName == null)
        {
            // search throws when no broker has the message, so dhi is never null here.
            IDurableHeaderInfo dhi = search(JMSMessageID, clientId, brokerName);
            brokerName = dhi.getOriginationBroker();
        }

        BrokerJob job = null;
        Collection result = null;

        // The local broker is handled in-process; any other name must match a connected
        // interbroker neighbor.
        if (Config.BROKER_NAME.equals(brokerName))
        {
            // A job expecting exactly one reply, from the local message saver.
            job = new BrokerJob(1);
            result = performLocalDurableRequest(new DurableGetMgramOp(new DurableBrokerJobReplyQueue(job), clientId, JMSMessageID), job);
        }
        else
        {
            if (InterbrokerHook.isSet() == false)
                throw new EDurableOperationException(1);
            INeighbor [] neighbors = Interbroker.getInterbroker().getAllNeighbors();
            INeighbor target = null;
            // When several neighbors share the name, the last match wins.
            for (int n = 0; n < neighbors.length; n++)
                if (neighbors[n].getName().equals(brokerName))
                    target = neighbors[n];
            if (target == null)
                throw new EDurableOperationException(1);

            // perform for remote neighbor
            Vector joblist = new Vector();
            joblist.add(target);
            job = new BrokerJob(joblist);
            result = performRemoteDurableRequest(target, DurableGetMgramOp.getMgram(JMSMessageID, clientId), job);
        }

        // Cancellation, such as the neighbor disconnecting, is reported as error code 1 before any
        // reply is inspected.
        if (job.wasCancelled())
            throw new EDurableOperationException(1);
        // A single target yields at most one reply; more indicates the job collected stray
        // responses.
        if (result.size() > 1)
            throw new EAssertFailure("Too many responses for remove");

        Iterator      iter = result.iterator();
        DurableGetMgramReplyOp returnResult = null;

        while (iter.hasNext())
        {
            DurableGetMgramReplyOp reply = (DurableGetMgramReplyOp)iter.next();
            if (reply.getErrorCode() != 0)
                throw new EDurableOperationException(reply.getErrorCode());
            if (reply.wasMessageFound() == false)
                throw new EDurableOperationException(3);
            returnResult = reply;
        }

        // An empty result with no cancellation would leave returnResult null here.
        return returnResult.getResult();
    }

    /*
     * If brokerName is null, the owning broker is looked up first.
     */
    public void remove(String JMSMessageID, long clientId, String brokerName)
        throws EDurableOperationException, InterruptedException
    {
        /*
         * If brokerName is null we must figure out who owns this
         * failure will cause exception from search (which handles this case)
         */
        if (brokerName == null)
        {
            // Resolve the owning broker first, as in getMgram.
            IDurableHeaderInfo dhi = search(JMSMessageID, clientId, brokerName);
            brokerName = dhi.getOriginationBroker();
        }

        BrokerJob job = null;
        Collection result = null;

        if (Config.BROKER_NAME.equals(brokerName))
        {
            job = new BrokerJob(1);
            result = performLocalDurableRequest(new DurableRemoveOp(new DurableBrokerJobReplyQueue(job), clientId, JMSMessageID), job);
        }
        else
        {
            if (InterbrokerHook.isSet() == false)
                throw new EDurableOperationException(1);
            INeighbor [] neighbors = Interbroker.getInterbroker().getAllNeighbors();
            INeighbor target = null;
            for (int n = 0; n < neighbors.length; n++)
                if (neighbors[n].getName().equals(brokerName))
                    target = neighbors[n];
            if (target == null)
                throw new EDurableOperationException(1);

            // perform for remote neighbor
            Vector joblist = new Vector();
            joblist.add(target);
            job = new BrokerJob(joblist);
            result = performRemoteDurableRequest(target, DurableRemoveOp.getMgram(JMSMessageID, clientId), job);
        }

        // Same reply rules as getMgram: cancellation gives code 1, a reply error is passed on, and
        // a missing message gives code 3.
        if (job.wasCancelled())
            throw new EDurableOperationException(1);
        if (result.size() > 1)
            throw new EAssertFailure("Too many responses for remove");

        Iterator      iter = result.iterator();
        while (iter.hasNext())
        {
            DurableRemoveReplyOp reply = (DurableRemoveReplyOp)iter.next();
            if (reply.getErrorCode() != 0)
                throw new EDurableOperationException(reply.getErrorCode());
            if (reply.wasMessageFound() == false)
                throw new EDurableOperationException(3);
        }
    }

    public Collection browse(long clientId, String tracking, int maxMessages)
        throws EDurableOperationException, InterruptedException 
    {
        if (DEBUG) 
            debug("DurableManager.browse(" + clientId + ", " + tracking + ", " + maxMessages +") invoked ");

        // Group subscription members resolve to their group's tracker.
        DurableCCTracker tracker = lookupDurableCCTracker(clientId);
        if (tracker == null) {
            throw new EDurableOperationException(4);
        }

        // If the client is disconnected, drop any pending reconnect and
        // flush outstanding saves before browsing.
        try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            // Only a fully disconnected client is prepared; one still disconnecting is left to its
            // cleanup thread.
            if (cc.isDisconnected() && !cc.isDisconnecting()) {
                if (cc.isPendingReconnect()) {
                    // Dropping the pending reconnect stops the client from resuming while its
                    // messages are browsed.
                    AgentRegistrar.getAgentRegistrar().dropConnection(cc);
                }

                try {
                    // The postponed saver is flushed first, then the main saver, so postponed
                    // saves that move on to the main saver are written before browsing.
                    if (cc.getPostponedMessageSaves() > 0) {
                        AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().flush();
                        if (cc.getSavesInProgress() > 0) {
                            AgentRegistrar.getAgentRegistrar().getMsgSaver().flush();
                        }
                    }
                } catch(InterruptedException ie) {
                    // The interrupt flag is restored and browsing still proceeds, possibly without
                    // the flushes.
                    Thread.currentThread().interrupt();
                }
            }
        } catch(EClientNotRegistered cnr) {
            // The tracker exists but the client context is gone; this is reported like an unknown
            // subscriber.
            throw new EDurableOperationException(4);
        }

        return tracker.browse(tracking, maxMessages);
    }

    /**
     * Search for a durable message.
     * @param brokerName preferred broker to look at; or null for system to search all brokers.
     */
    public IDurableHeaderInfo search(String JMSMessageID, long clientId, String brokerName) 
        throws EDurableOperationException, InterruptedException
    {
        Collection result = null;
        BrokerJob job = null;
        // Fails with code 4 before any remote traffic when this broker has no tracker for the
        // client.
        DurableCCTracker tracker = lookupDurableCCTracker(clientId);

        if (tracker == null) {
            throw new EDurableOperationException(4);
        }

        // user specified broker: only look at there.
        if (brokerName != null)
        {
            // Expects one reply; the remote branch replaces it with a job tied to the chosen
            // neighbor.
            job = new BrokerJob(1);
            if (Config.BROKER_NAME.equals(brokerName))
            {
                DurableSearchOp op = new DurableSearchOp(new DurableBrokerJobReplyQueue(job), clientId, JMSMessageID);
                result = performLocalDurableRequest(op, job);
            }
            else
            {
                if (InterbrokerHook.isSet() == false)
                    throw new EDurableOperationException(1);
                INeighbor [] neighbors = Interbroker.getInterbroker().getAllNeighbors();
                INeighbor target = null;
                for (int n = 0; n < neighbors.length; n++)
                    if (neighbors[n].getName().equals(brokerName))
                        target = neighbors[n];
                if (target == null)
                    throw new EDurableOperationException(1);

                // perform for remote neighbor
                Vector joblist = new Vector();
                joblist.add(target);
                job = new BrokerJob(joblist);
                result = performRemoteDurableRequest(target, DurableSearchOp.getMgram(JMSMessageID, clientId), job);
            }
        }
        // otherwise, broadcast way.
        else
        {
            // Broadcast: every neighbor other than this broker plus this manager itself, which
            // stands for the local search.
            Vector joblist = new Vector();
            INeighbor[] neighborArray = null;

            if (InterbrokerHook.isSet()) {
                neighborArray = Interbroker.getInterbroker().getAllNeighbors();

                for (int n = 0; n < neighborArray.length; n++) {
                    /*
                     * During search we do not want to send to ourselves, even if that
                     * name appeared in our neighbor list.
                     */
                    if (!neighborArray[n].getName().equals(Config.BROKER_NAME)) {
                        joblist.add(neighborArray[n]);
                    }
                }
            }

            // Adding this manager makes the job wait for the local saver's reply as well as the
            // neighbors'.
            joblist.add(this);
            job = new BrokerJob(joblist);
            DurableSearchOp op = new DurableSearchOp(new DurableBrokerJobReplyQueue(job, this), clientId, JMSMessageID);
            String tracking = createTracking(); // unique outgoing negotiation number

            // The job must be registered under its tracking id before the local op and remote
            // sends, or early replies could find no job.
            addBrokerJob(job, tracking, joblist);
            AgentRegistrar.getAgentRegistrar().getMsgSaver().performDurableOperation(op);
            // Without interbroker support neighborArray stays null and only the local reply is
            // awaited.
            result = performBroadcastDurableRequest(neighborArray, DurableSearchOp.getMgram(JMSMessageID, clientId), job, tracking);

        }

        /*
         * Check the replies for errors and take the first one that found the message.
         */
        Iterator      iter = result.iterator();
        DurableSearchReplyOp returnResult = null;
        while (iter.hasNext())
        {
            DurableSearchReplyOp reply = (DurableSearchReplyOp)iter.next();
            if (reply.getErrorCode() != 0)
                throw new EDurableOperationException(reply.getErrorCode());
            // Any reply error aborts the search even when another broker found the message; among
            // successes the first one returned wins.
            if (reply.wasMessageFound() && returnResult == null)
                returnResult = reply;
        }

        // Cancellation is checked only when nothing was found, so a found reply still counts after
        // a neighbor dropped out.
        if (returnResult == null)
        {
            if (job.wasCancelled())
                throw new EDurableOperationException(1);
            throw new EDurableOperationException(3);
        }
        return returnResult.getReplyInformation();
    }
    
    
    
    /**
     * Trim the messages older than trimDateTime for the given durable subscriber,
     * on this broker and on all interbroker neighbors.
     */
    public void trimMessages(long clientId, long trimDateTime)
        throws EDurableOperationException, InterruptedException {
        Collection result = null;
        BrokerJob  job    = null;
        DurableTrimOp op  = null;
        
        if (DEBUG) {
             DateFormat.getDateInstance();
             debug("DurableManager.trimMessage(" + clientId + ", " + trimDateTime + ") invoked " 
                   + ", datettime = " + (new Date(trimDateTime)).toString());
        }
        
        // validate the datetime; can't be later than now
        Date now = new Date();
        // A trim time equal to now or later is rejected; only past timestamps are accepted.
        if (!now.after((new Date(trimDateTime))))
        {
             // invalid date for trim
             if (op == null) {
                 // A reply-less op is built only to report the cancellation.
                 op = new DurableTrimOp(null, clientId, trimDateTime, -1L);  // no reply queue needed
             }       
                 
             String msg = "trimMessage operation invoked with invalid future date ";
             op.sendTrimInvocationCancelled( msg );
            
             EDurableOperationException doe = new EDurableOperationException(1, msg );
             throw doe;
        }
        
        
        // get the client and make sure this durable session is disconnected
        DurableCCTracker tracker = lookupDurableCCTracker(clientId);
        // A missing tracker or one without a context falls through to the "not found" path below.
        if (tracker != null && tracker.getCC() != null)  {
            try {
                IClientContext cc = tracker.getCC();
            
                // check for disconnect and no thread trying to cleanup this session
                if (!cc.isDisconnected() || cc.isDisconnecting()) {
                     // subscriber still active, no trimming allowed
                     if (op == null) {
                         op = new DurableTrimOp(null, cc.getId(), trimDateTime, -1L);  // no reply queue needed
                     }       
                         
                     String msg = "Subscriber already active on this broker";
                     op.sendTrimInvocationCancelled( msg );
              
                     throw new EDurableOperationException(2, msg );
                }
         
                if (DEBUG) {
                     debug("DurableManager.trimMessage:clientId " + cc.getId() + " is for " + cc.getUid() + ":" + cc.getAppid());
                }
         
                // if user has set up Interbroker, send this op to all neighbors.- create a set of jobs to cluster forward this op too all brokers 
                // 
                Vector  joblist = new Vector();
                INeighbor[] neighborArray = null;
                if (InterbrokerHook.isSet()) 
                {
                     //
                     // Create trim Op to broadcast to all neighbors
                     //
                     neighborArray = Interbroker.getInterbroker().getAllNeighbors();
                      
                     for (int n = 0; n < neighborArray.length; n++) {
                          /*
                           * We do not want to send to ourselves, even if that
                           * name appeared in our neighbor list.
                           */
                          if (!neighborArray[n].getName().equals(Config.BROKER_NAME)) {
                               //
                               // Send to each neighbor
                               //
                               if (DEBUG)
                                  debug("DurableManager.trimMessage: adding " + neighborArray[n].getName() + " to the cluster broadcast list for the DurableTrimOp"); 
                               joblist.add(neighborArray[n]);     
                           }             
                      }         
                 } 
                 
                 // As in search, the job waits for the local trim reply and one reply per remote
                 // neighbor.
                 joblist.add(this);
                 job = new BrokerJob(joblist);
                 op = new DurableTrimOp(new DurableBrokerJobReplyQueue(job, this), cc.getId(), trimDateTime, -1L);
                 
                 String tracking = createTracking(); // unique outgoing negotiation number
         
                 // Registration precedes the local op and broadcast so replies can be matched to
                 // this job.
                 addBrokerJob(job, tracking, joblist);
                 // mark the tracker as trimming for the duration of the operation
                 tracker.setSubscriptionTrimInProgress(true, op);         
                 
                 // submit the local durable op to saver 
                 if (DEBUG)
                     debug("DurableManager.trimMessage: added " + joblist.size() + " jobs " + " to DurableTrimOp calling msgSaver.performDurableOperation()");          
                 // The local trim is handed to the saver before the broadcast; both replies arrive
                 // through the same job.
                 AgentRegistrar.getAgentRegistrar().getMsgSaver().performDurableOperation(op);
          
                 // then broadcast a remote request
                 result = performBroadcastDurableRequest(neighborArray, DurableTrimOp.getMgram(op.getClientID(), op.getTrimTimestamp(), -1L), job, tracking);
                 
                 // check result vector for repl error codes.
                 Iterator iter = result.iterator();
                 while (iter.hasNext())
                 {
                     DurableTrimReplyOp reply = (DurableTrimReplyOp)iter.next();
                     
                     // The first reply carrying an error aborts the trim with that reply's code.
                     if (reply.getErrorCode() != 0)
                     {
                         if (DEBUG) 
                             debug("DurableManager.trimMessage:  DurableTrimReplyOp contains no error");
                         // grab any info about the error from the reply. 
                         IDurableHeaderInfo info = reply.getReplyInformation();
                         String msg = "Error returned from peer " + (info == null ? "" : info.getOriginationBroker());
            
                         throw new EDurableOperationException(reply.getErrorCode(), msg );
                     }
                 }
            } catch (EDurableOperationException eor) {
                // rethrow as is
                throw eor;
            } catch (Exception e) {
                // Any other failure is reported to peers as a cancellation and surfaces as code 1.
                if (op == null) {
                    op = new DurableTrimOp(null, clientId, trimDateTime, -1L);  // no reply queue needed
                }
            
                op.sendTrimInvocationCancelled( e.getMessage() );
        
                throw new EDurableOperationException(1, e.getMessage() );
            } finally {
                // signal end of trim mode
                tracker.setSubscriptionTrimInProgress(false, op);
            }
                 
            // Reached only after all replies came back without error.
            return;

        }

        // Reached when there is no tracker or the tracker has no context.
        if (op == null) {
            op = new DurableTrimOp(null, clientId, trimDateTime, -1L);  // no reply queue needed
        }
                    
        String msg = "Subscriber not found on this broker";
        op.sendTrimInvocationCancelled( msg );

        EDurableOperationException doe = new EDurableOperationException(4, msg );
        throw doe;
    }
    
    /*
     * Reserve a browser and return its tracking id.
     * Without the interbroker hook the browser is local only.
     */
    public String reserveBrowser(long clientId, boolean local)
        throws EDurableOperationException
    {
        // Without interbroker support there are no peers to broadcast browse requests to.
        if (InterbrokerHook.isSet() == false)
            local = true;

        DurableCCTracker tracker = lookupDurableCCTracker(clientId);
        if (tracker == null)
            throw new EDurableOperationException(4);

        // The tracking id becomes the browser's key for later timeout and unreserve calls.
        String tracking = createTracking();

        tracker.createBrowser(tracking, clientId, local);

        return tracking;
    }

    /**
     * Set the inactivity timeout for the given browser.
     *
     * Throws EDurableOperationException if there is no durable tracker for the given client Id.
     */
    public void setBrowserInactivityTimeout(String tracking, long clientId, int timeout)
        throws EDurableOperationException
    {
        DurableCCTracker tracker = lookupDurableCCTracker(clientId);
        if (tracker == null)
            throw new EDurableOperationException(4);

        tracker.setBrowseInactivityTimeout(tracking, timeout);
    }

    public void unreserveBrowser(String tracking, long clientId)
        throws EDurableOperationException
    {
        DurableCCTracker tracker = lookupDurableCCTracker(clientId);
        if (tracker == null)
            throw new EDurableOperationException(4);

        tracker.destroyBrowser(tracking);
    }

    public BrokerJob getBrokerJob(String tracking)
    {
        return (BrokerJob)m_jobs.get(tracking);
    }

    /**
     * Unsynchronized, and maps no neighbor; used for local-only jobs.
     */
    public void addBrokerJob(BrokerJob job, String tracking)
    {
        m_jobs.put(tracking, job);
    }

    // add neighbor variations for list of jobs
    public synchronized void addBrokerJob(BrokerJob job, String tracking, INeighbor neighbor)
    {
        addBrokerJob(job, tracking);
        map(job, neighbor);
    }

    public synchronized void addBrokerJob(BrokerJob job, String tracking, Vector neighbors)
    {
        addBrokerJob(job, tracking);

        for (int i = 0; i < neighbors.size(); ++i)
            map(job, neighbors.elementAt(i));
    }


    /**
     * Cancels and unmaps every job waiting on this neighbor, so those joins stop waiting for its
     * reply.
     */
    public synchronized void cancelJobs(INeighbor neighbor)
    {
        if (DEBUG)
            debug("DurableManager cancelling jobs to "+neighbor);

        Vector jobsForNeighbor = (Vector)m_neighborsToJobs.get(neighbor);

        if (jobsForNeighbor == null)
        {
            if (DEBUG)
                debug("DurableManager has no jobs queued for "+neighbor);
            return;
        }

        // iterate over a copy, unmap removes entries from the live vector
        Enumeration entries = ((Vector)jobsForNeighbor.clone()).elements();

        while (entries.hasMoreElements())
        {
            BrokerJob job = (BrokerJob)entries.nextElement();

            if (DEBUG)
                debug("DurableManager job "+job+" cancelled for "+neighbor);
            job.cancel(neighbor);
            unmap(job, neighbor);
        }
    }

    /**
     * Removes the job and all its neighbor mappings; an unknown tracking id has no effect.
     */
    public synchronized void removeBrokerJob(String tracking)
    {
        BrokerJob job = (BrokerJob)m_jobs.remove(tracking);

        if (job != null)
        {
            unmap(job);
        }
    }

    /**
     *
     * Logs the durable subscription stats in the log manager.
     *
     * @param waitForFlush (indicates whether we should wait for this event to be flushed before returning).
     *
     * @exception InterruptedException (if the current thread was interrupted when performing the wait)
     */
    public void logDurableStats(boolean waitForFlush) throws InterruptedException {

        // If there are no durable subscribers, we don't log the event.
        int size = m_durableTrackersByCID.size();
        // With no durable subscribers no event is logged and nothing waits for a flush.
        if (size > 0) {

            // Creates the durable stats event.
            DurableStatsEvent stats = new DurableStatsEvent();

            // Feeds it with data.
            Enumeration entries = m_durableTrackersByCID.keys();
            while (entries.hasMoreElements()) {
                // Gets the tracker and client IDs.
                Long key = (Long)entries.nextElement();
                DurableCCTracker tracker = (DurableCCTracker)m_durableTrackersByCID.get(key.longValue());
                if (tracker == null)
                    continue;

                // Locking the tracker keeps the pending check, freeze and reads consistent with a
                // concurrent restore.
                synchronized(tracker) {
                    // Note. If the tracker is undergoing an initial query for size restoration,
                    //       we have no way of knowing the actual size of the subscriber at this
                    //       time as the size computation is deferred. Since we want correct stats,
                    //       we skip logging the stats for this tracker.
                    if (!tracker.isQueryPending()) {
                        // Note: freeze is called before getting the message count/size to make 
                        // sure that we get valid stats.
                        tracker.freeze();
                        // Keyed by client id with the frozen restorable count and size.
                        stats.addStat(key, tracker.getRestorableMessageCount(), tracker.getRestorableMessageSize());
                    }
                }
            }

            // Logs the stats.
            LogManager logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
            logMgr.addEvent(stats,true);

            // Wait for all events to flush.
            if (waitForFlush)
                logMgr.waitForFlush(stats);
        }
    }

    /**
     * A neighbor may be any object; this manager itself is mapped for the local part of a
     * broadcast.
     */
    private synchronized void map(BrokerJob job, Object neighbor)
    {
        Vector jobsForNeighbor = (Vector)m_neighborsToJobs.get(neighbor);

        if (jobsForNeighbor == null)
        {
            jobsForNeighbor = new Vector();
            m_neighborsToJobs.put(neighbor, jobsForNeighbor);
        }

        // Mapping the same pair twice stores the job twice; unmap removes one occurrence at a
        // time.
        jobsForNeighbor.addElement(job);

        Vector neighborsForJob = (Vector)m_jobsToNeighbors.get(job);

        if (neighborsForJob == null)
        {
            neighborsForJob = new Vector();
            m_jobsToNeighbors.put(job, neighborsForJob);
        }

        neighborsForJob.addElement(neighbor);
    }

    private synchronized void unmap(BrokerJob job, Object neighbor)
    {
        Vector jobsForNeighbor = (Vector)m_neighborsToJobs.get(neighbor);

        // Empty neighbor vectors are left in m_neighborsToJobs; cancelJobs then finds an empty
        // list.
        if (jobsForNeighbor != null)
        {
            jobsForNeighbor.remove(job);
        }

        Vector neighborsForJob = (Vector)m_jobsToNeighbors.get(job);

        if (neighborsForJob != null)
        {
            neighborsForJob.remove(neighbor);
            // Dropping the empty entry lets unmap(job) and later lookups see the job as fully
            // unmapped.
            if (neighborsForJob.isEmpty())
                m_jobsToNeighbors.remove(job);
        }
    }

    private synchronized void unmap(BrokerJob job)
    {
        Vector neighborsForJob = (Vector)m_jobsToNeighbors.get(job);

        if (neighborsForJob != null)
        {
            // Cloned because unmap(job, neighbor) removes from the vector being walked.
            Vector neighbors = (Vector)neighborsForJob.clone();
            Enumeration entries = neighbors.elements();

            while (entries.hasMoreElements())
                unmap(job, entries.nextElement());
        }
    }

    /**
     * We send incoming (and outgoing :-) durable ops using a special mgram that
     * contains a tracking number and a local operation. We use this to determine
     * which negotiation an answer comes back on.
     */
    public static IMgram buildDurableTrackingMgram(String tracking, IMgram operationMgram)
    {
        // Payload layout: a version byte, then the tracking id written with writeUTF, then the
        // wrapped operation mgram.
        IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(12);
        try
        {
             DataOutput doutput = result.getPayloadOutputStreamHandle();

             doutput.writeByte(CURRENT_DURABLE_TRACKING_MGRAM_VERSION);
             doutput.writeUTF(tracking);
             result.getOperationHandle().addMgram(operationMgram);
        }
        catch (IOException e)
        {
            // A write failure is only logged; the mgram is still returned and sent.
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }

        // The wrapper inherits the wrapped operation's priority so tracking does not change
        // delivery order.
        result.setPriority(operationMgram.getPriority());

        return result;
    }


    public Collection performLocalDurableRequest(IDurableOperation op, BrokerJob brokerJob) throws InterruptedException
    {
        Collection result = null;
        String tracking = createTracking(); // unique outgoing negotiation number

        // Registered before the op runs so the saver's reply can find the job by tracking id.
        addBrokerJob(brokerJob, tracking);

        try
        {
            // Holding the job's lock across submit and join, where join presumably waits on that
            // lock, means a reply arriving early cannot be lost before the wait starts.
            synchronized(brokerJob)
            {
                AgentRegistrar.getAgentRegistrar().getMsgSaver().performDurableOperation(op);
                result = brokerJob.join();
            }
        }
        finally
        {
            // The job is removed even on interrupt, so m_jobs does not accumulate entries.
            removeBrokerJob(tracking);
        }

        return result;
    }

    public Collection performRemoteDurableRequest(INeighbor  neighbor,
                                                  IMgram     durableOperationMgram,
                                                  BrokerJob  job)
        throws InterruptedException
    {
        Collection result = null;
        String tracking = createTracking(); // unique outgoing negotiation number

        addBrokerJob(job, tracking, neighbor);

        try
        {
            // A disconnected neighbor yields an empty result with the job cancelled, so callers
            // report code 1.
            if (neighbor.isConnected())
            {
                IMgram trackingMgram = DurableManager.buildDurableTrackingMgram(tracking, durableOperationMgram);

               neighbor.sendThrough(trackingMgram);
               result = job.join();
            }
            else
            {
                job.cancel(neighbor);
                result = new Vector();
            }
        }
        finally
        {
            removeBrokerJob(tracking);
        }

        return result;
    }

    public Collection performBroadcastDurableRequest(INeighbor[] neighbors,
                                                     IMgram      durableOperationMgram,
                                                     BrokerJob   job,
                                                     String      tracking)
        throws InterruptedException
    {
        Collection result = null;
        // The mgram is built once and the same instance is sent to every connected neighbor.
        IMgram trackingMgram = DurableManager.buildDurableTrackingMgram(tracking, durableOperationMgram);

        try
        {
            synchronized(job)
            {
                // Send queries to the neighbors.
                if (neighbors != null)
                {
                    for (int i = 0; i < neighbors.length; i++)
                    {
                        // This broker is skipped here as well, matching how callers build the job
                        // list.
                        if (!Config.BROKER_NAME.equals(neighbors[i].getName()))
                        {
                            if (DEBUG)
                                debug("sending operation mgram to "+neighbors[i]+" isConnected() = "+neighbors[i].isConnected());

                            if (neighbors[i].isConnected()) {
                                neighbors[i].sendThrough(trackingMgram);
                            }
                            else {
                                // if a neighbor isn't there, cancel all jobs queued for it.
                                cancelJobs(neighbors[i]);
                            }
                        }
                    }
                }

                result = job.join();
            }
        }
        finally
        {
            // The caller registered the job under this tracking id; it is always removed here.
            removeBrokerJob(tracking);
        }

        return result;
    }


    /**
     * Performs the given durable operation mgram as a remote request on the named neighbor broker.
     */
    public Collection performCWADSRequest(String brokerName, IMgram durableOperationMgram) throws EDurableOperationException, InterruptedException
    {
        Collection result = null;

        if (InterbrokerHook.isSet() == false)
            throw new EDurableOperationException(1);

        INeighbor [] neighbors = Interbroker.getInterbroker().getAllNeighbors();
        INeighbor target = null;
        for (int n = 0; n < neighbors.length; n++)
            if (neighbors[n].getName().equals(brokerName))
                target = neighbors[n];

        if (target == null)
            throw new EDurableOperationException(1);

        // perform for remote neighbor
        Vector joblist = new Vector();
        joblist.add(target);
        BrokerJob job = new BrokerJob(joblist);

        result = performRemoteDurableRequest(target, durableOperationMgram, job);

        // Cancellation becomes code 1; otherwise the raw replies are returned unchecked.
        if (job.wasCancelled())
            throw new EDurableOperationException(1);

        return result;
    }


    /**
     * Synchronized so concurrent callers never receive the same sequence number.
     */
    public synchronized String createTracking()
    {
        // Initialized lazily on first use, because the log manager's startup sequence number is
        // read only then.
        if (m_trackingIdentifier == -1)
        {
            // use the startup sequence number as the tracking prefix
            m_trackingIdentifier = AgentRegistrar.getAgentRegistrar().getLogManager().getStartupSeqNo();
        }

        StringBuffer sb = new StringBuffer();
        sb.append(m_trackingIdentifier);
        sb.append(":");
        sb.append(m_trackingSeqNo++);
        return sb.toString();
    }

    DurableCCTracker lookupDurableCCTracker(long clientId)
    {
        DurableCCTracker tracker = null;

        try
        {
            // Returns null for unregistered clients instead of throwing, so callers map that to
            // error code 4.
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);

            if (cc.isGroupSubscriptionMember())
                tracker = (DurableCCTracker)m_durableTrackersByCID.get(cc.getGroupSubscriptionCC().getId());
            else
                tracker = (DurableCCTracker)m_durableTrackersByCID.get(clientId);
        }
        catch (EClientNotRegistered e) {}

        return tracker;
    }
}
