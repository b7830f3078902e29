/*
 * Keeps a broker queue's outstanding get requests from local and remote receivers, matches them
 * against enqueued messages through the subclass's dispatch, and manages the queue's per-instance
 * metric statistics. addRequest records a request and first tries a synchronous dispatch under
 * m_dispatchMutex. If requests and messages are both still left afterwards, the queue puts itself
 * on the dispatcher's worklist, and processDispatchRequests later clears that mark and retries.
 * Nothing is dispatched until dispatchStartup has set the dispatcher and the started flag, and
 * dispatchShutdown turns it off again. The static enableMetrics and disableMetrics walk a copy of
 * the registrar's queue table and let each eligible queue register or drop its statistics, using
 * one registrar shared by all queues.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;

/**
 * Common base for agent queues:
 *   1.	Generating remote get requests when local requests are outstanding.
 *   2.	Matching delivery requests to enqueued messages and dispatching the messages.
 */

public abstract class BaseAgentQueue extends DebugObject implements IAgentQueue,
                                                                    IMinEnqueuePriorityListener
{
   // metrics : queue (instance level)
   public static final IMetricIdentity QUEUE_MSGS_RECEIVEDPERSECOND_METRIC =
      MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "ReceivedPerSecond"});
   /**
    * Each identity is a three-part metric name; enableInstanceMetric and
    * checkInstanceMetricEnabled append the queue name to it to form the per-queue identity that
    * the registrar works with.
    */
   public static final IMetricIdentity QUEUE_MSGS_DELIVEREDPERSECOND_METRIC =
      MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "DeliveredPerSecond"});
   public static final IMetricIdentity QUEUE_MSGS_MAXDEPTH_METRIC =
      MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "MaxDepth"});
   public static final IMetricIdentity QUEUE_MSGS_COUNT_METRIC =
      MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "Count"});
   public static final IMetricIdentity QUEUE_MSGS_SIZE_METRIC =
      MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "Size"});
   public static final IMetricIdentity QUEUE_MSGS_MAXAGE_METRIC =
      MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "MaxAge"});
   public static final IMetricIdentity QUEUE_MSGS_TIMEINQUEUE_METRIC =
      MetricsFactory.createMetricIdentity(new String[] {"queue", "messages", "TimeInQueue"});

   /**
    * Assigned in dispatchStartup before m_dispatchStarted becomes true, so initiateDispatching
    * only reaches the dispatcher once it has been set.
    */
   protected AgentQueueDispatcher   m_dispatcher = null;
   /**
    * Not final because clearAllRemoteRequests replaces the whole vector; both request lists are
    * changed under m_dispatchMutex.
    */
   private FastVector               m_remoteGetRequests = new FastVector();
   private final FastVector         m_localGetRequests = new FastVector();
   /**
    * Guards both request lists and the two dispatch flags; it stays held for a whole synchronous
    * dispatch pass, so the subclass's dispatch runs while holding it.
    */
   private final Object             m_dispatchMutex = new Object();
   /**
    * While false, initiateDispatching returns at once, but requests still collect in the lists and
    * are picked up when dispatchStartup sets it.
    */
   private boolean                  m_dispatchStarted = false;
   /**
    * True while this queue sits on the dispatcher's worklist; it keeps the queue from being added
    * twice and tells a successful sync dispatch or a shutdown to take it off again.
    */
   private boolean                  m_pendingDispatch = false;
   private static SimpleDateFormat  SIMPLE_DATE_FORMAT=new SimpleDateFormat();

   private static Object m_metricsMutex;
   /**
    * Shared by every queue; enableMetrics stores it, and checkInstanceMetricEnabled asks it
    * whether a given queue's instance metric is switched on.
    */
   private static IMetricsRegistrar m_metricsRegistrar;
   
   protected IStatistic m_queueRecvdPerSecStat;
   protected IStatistic m_queueDelvdPerSecStat;
   protected IStatistic m_queueMaxDepthStat;
   /**
    * MaxDepth and Count share the one statistic in m_queueMaxDepthStat; these two flags record
    * which of the two identities is registered, so the shared statistic is dropped only once both
    * are off.
    */
   private boolean m_queueMaxDepthInstanceEnabled;
   private boolean m_queueCountInstanceEnabled;
   protected IStatistic m_queueSizeStat;
   protected IStatistic m_maxAgeStat;
   protected IStatistic m_timeInQueueStat;

   static
   {
      SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
      // Created in the static initializer so it exists before any static enableMetrics or
      // disableMetrics call synchronizes on it.
      m_metricsMutex = new Object();
   }

   public BaseAgentQueue()
   {
      super();
   }

   public BaseAgentQueue(String name)
   {
      super(name);
   }

   /**
    * The log flush can be delayed when the queue is nearly empty or the pending get requests cover
    * all enqueued messages, provided there are receivers and none of them is non-delayable.
    */
   public final boolean canLogFlushBeDelayed()
   {
      synchronized(this)
      {
         // True when the queue is under 5 percent full or the outstanding requests cover every
         // enqueued message, and there is at least one receiver and no non-delayable one. Example:
         // 40 percent full, 10 messages, 12 requests, 2 receivers, 0 non-delayable gives true. The
         // lock on this is taken before getRequestCount takes m_dispatchMutex.
         return( ((getPercentageFull() < 5) || 
                  (getTotalEnqueued() <= getRequestCount())) &&
                  (getReceiverCount() > 0) && 
                  (getNonDelayableReceiverCount() <= 0) );
      }
   }

   /*
    * The following get request-oriented methods are used to deliver messages to local and remote receivers.
    */

   /**
    * Processes client get requests.
    */

   protected final void addRequest(long cid, int count, boolean isRemoteRequest)
   {
      // A remote request on a queue that is not clustered is dropped without being recorded.
      if (isRemoteRequest && !isClustered())
         return;

      synchronized (m_dispatchMutex)
      {
         if(isRemoteRequest)
            m_remoteGetRequests.addElement(new GetRequest(cid, count));
         else
         {
            // Each call adds a new entry even for a client that already has one; the entries are
            // served one by one in list order.
            m_localGetRequests.addElement(new GetRequest(cid, count));
            // Runs after the new local request is in the list, so the count it tests includes it.
            generateRemoteGetsIfNeeded();
         }

         // Tries a synchronous dispatch first, falling back to the worklist only if that pass
         // leaves requests and messages both present.
         initiateDispatching(true);
      }
   }

   /**
    * Generates remote gets if local receivers are waiting and there are no enqueued messages
    * to deliver.
    */
   protected final void generateRemoteGetsIfNeeded()
   {
      synchronized (m_dispatchMutex)
      {
         // Remote gets are generated only when local receivers are waiting, the queue takes part
         // in a cluster and it holds no messages at all.
         if(m_localGetRequests.m_count > 0 && isClustered() && getTotalEnqueued() == 0)
            onOutstandingLocalClientGetRequests();
      }
   }

   public final void clearAllRemoteRequests()
   {
      synchronized (m_dispatchMutex)
      {
         // Swaps in a fresh vector instead of emptying the old one, which drops every pending
         // remote request at once.
         m_remoteGetRequests = new FastVector();
      }
   }

   /**
    * The number of outstanding local and remote get requests.
    */
   private final int getRequestCount()
   {
      synchronized (m_dispatchMutex)
      {
         // Read under the dispatch mutex so both counts come from the same moment.
         return m_localGetRequests.m_count + m_remoteGetRequests.m_count;
      }
   }

   public final void startDelivery(long cid)
   {
      // The cid is not used; this takes the asynchronous path, which only puts the queue on the
      // worklist when dispatch is needed.
      initiateDispatching();
   }

   public final void clearRemoteRequests(long cid)
   {
      synchronized (m_dispatchMutex)
      {
         int i = 0;
         // The index advances only when nothing was removed, because removeElementAt shifts later
         // entries down. Example: entries for clients 7, 7, 9 with cid 7 remove index 0 twice,
         // then step past 9.
         while(i < m_remoteGetRequests.m_count)
         {
            if(((GetRequest)m_remoteGetRequests.m_data[i]).m_client == cid)
            {
               if (DEBUG)
                  debug("AgentQueueDispatcher$RequestQueue.clearRemoteRequests: Removing REMOTE get request CID:" +
                        ((GetRequest)m_remoteGetRequests.m_data[i]).m_client +
                        ", count = " + ((GetRequest)m_remoteGetRequests.m_data[i]).m_count);
               m_remoteGetRequests.removeElementAt(i);
            }
            else
               i++;
         }
      }
   }

   public final void clearLocalRequests(long cid)
   {
      synchronized (m_dispatchMutex)
      {
         int i = 0;
         // Same removal scan as for remote requests: every entry of this client is dropped, and
         // the index stays put after each removal.
         while (i < m_localGetRequests.m_count)
         {
            if (((GetRequest) m_localGetRequests.m_data[i]).m_client == cid)
            {
               if (DEBUG)
                  debug("AgentQueueDispatcher$RequestQueue.clearRequests: Removing request CID:" +
                        ((GetRequest) m_localGetRequests.m_data[i]).m_client +
                        ", count = " + ((GetRequest) m_localGetRequests.m_data[i]).m_count);
               m_localGetRequests.removeElementAt(i);
            }
            else
               i++;
         }
      }
   }
   /*
    * End of the get request-based methods.
    */

   /**
    * Initializes the queue and marks it as eligible for dispatch operations.
    */
   protected final void dispatchStartup(AgentQueueDispatcher disp)
   {
       // Set outside the mutex but before the started flag is raised inside it, so the dispatch
       // path under the lock never sees the flag set without the dispatcher.
       m_dispatcher = disp;

       synchronized (m_dispatchMutex)
       {
          m_dispatchStarted = true;
          // Serves requests that were recorded while dispatching was still off.
          initiateDispatching();
       }
   }

   /**
    * Removes the queue from the dispatch list and marks it as inactive for dispatching
    */
   protected final void dispatchShutdown()
   {
      synchronized (m_dispatchMutex)
      {
         m_dispatchStarted = false;

         // The pending flag is cleared only if the dispatcher confirms the removal; otherwise the
         // queue stays marked as on the worklist.
         if (m_pendingDispatch)
         {
            if(m_dispatcher.removeQueueFromDispatchList(this))
               m_pendingDispatch = false;
         }
      }
   }

   /**
    * Called when the queue's min enqueue priority changes
    */
   public void notifyMinEnqueuePriorityChange()
   {
      if (DEBUG)
         debug(" ++++++UNBLOCKING++++++ notifyMinEnqueuePriorityChange");

      // A change in the minimum enqueue priority may let held-back messages move, so the queue
      // asks for an asynchronous dispatch.
      initiateDispatching();
   }

   /**
    * Adds the queue to the dispatch worklist if there are dispatchable messages and a waiting receiver.
    */
   protected final void initiateDispatching()
   {
      initiateDispatching(false);
   }

   /**
    * Adds the queue to the dispatch worklist if there are dispatchable messages and a waiting receiver.
    * If syncDispatch is true, the queue will attempt to do a synchronous dispatch and if it fails, will add
    * itself to the worklist for asynchronous dispatch.
    */
   protected final void initiateDispatching(boolean syncDispatch)
   {
       synchronized (m_dispatchMutex)
       {
          // Returns without doing anything before dispatchStartup or after dispatchShutdown.
          if(!m_dispatchStarted)
             return;

          // Needs at least one request, and either messages in the queue or a clustered queue,
          // where a pass on an empty queue can still make local requests ask for remote gets.
          if (!isDispatchNeeded())
             return;

          if(syncDispatch)
          {
             // attempt a synchronous dispatch if enabled.
             try
             {
                // On success the queue no longer needs the worklist, so a pending entry is
                // withdrawn.
                if(doSyncDispatchingInternal())
                {
                   if(m_pendingDispatch)
                   {
                      if(m_dispatcher.removeQueueFromDispatchList(this))
                         m_pendingDispatch = false;
                   }

                   if (DEBUG)
                       debug("Sync Dispatch success!");

                   return;
                }
                else
                {
                   if (DEBUG)
                      debug("Sync Dispatch was not successful.");
                }
             }
             catch(InterruptedException ie)
             {
                // restore the interrupt status
                Thread.currentThread().interrupt();
             }
          }

          // Already queued for asynchronous dispatch, so a second entry is not added.
          if(m_pendingDispatch)
             return;

          // The flag is set before the queue is handed to the dispatcher, both under the mutex, so
          // a concurrent caller sees it and does not add the queue twice.
          m_pendingDispatch = true;
          m_dispatcher.addQueueToDispatchList(this);
       }
   }

   /**
    * Processes queue dispatch requests from the list associated with the queue dispatcher worklist.
    */
   public final void processDispatchRequests() throws InterruptedException
   {
      synchronized (m_dispatchMutex)
      {
         // Cleared first because the queue has just been taken off the worklist; if the retry
         // below cannot finish, initiateDispatching sees the flag false and adds the queue again.
         m_pendingDispatch = false;

         if (DEBUG)
        	debug("AQD DISPATCH on queue: " + getDispatchDebugStats());

         // The retry runs synchronously, using the same checks as a fresh request.
         initiateDispatching(true);

         if (DEBUG)
            debug("AQD DISPATCH FINISHED on queue: " + getDispatchDebugStats());
      }
   }

   private final String getDispatchDebugStats()
   {
      return getQueueName() + "\n count: " + getTotalEnqueued() +
             " locReq: " + m_localGetRequests.m_count +
             " remReq: " + m_remoteGetRequests.m_count;
   }

   /**
    * Do dispatching on the queue's current message list
    */
   private final boolean doSyncDispatchingInternal() throws InterruptedException
   {
      if (DEBUG)
         debug("Processing sync dispatches on queue: " + getDispatchDebugStats());

      // The pass fails only when some dispatch call reported an incomplete pass and requests and
      // messages both remain afterwards. Example: dispatch returns -1 but the queue is now empty,
      // so canDispatch is false and the pass counts as a success.
      boolean reinitiateDispatching = false;

      // Local requests are served before remote ones, so local receivers get the first chance at
      // the messages.
      if(m_localGetRequests.m_count > 0)
      {
         if(!processGetRequestsListInternal(m_localGetRequests, false))
            reinitiateDispatching = true;
      }

      if(m_remoteGetRequests.m_count > 0)
      {
         if (!processGetRequestsListInternal(m_remoteGetRequests, true))
            reinitiateDispatching = true;
      }

      if (DEBUG)
         debug("Finished dispatches on queue: " + getDispatchDebugStats());

      // the sync dispatch only fails if a dispatch was incomplete while requests and
      // messages are both still present.
      if(reinitiateDispatching && canDispatch())
         return false;
      else
         return true;
   }

   /**
    * Process a request list, sending the messages to receivers (local or remote) and removing
    * satisfied requests from the list.
    */
   private final boolean processGetRequestsListInternal(FastVector getReqs, boolean remote)
      throws InterruptedException
   {
      int i = 0;
      GetRequest req = null;
      int dispatched = 0;
      boolean initFlag = false;

      // Walks the list in order, giving each request as many messages as dispatch will hand it.
      while(i < getReqs.m_count)
      {
         if (DEBUG)
            debug("AgentQueueDispatcher: dispatching while loop for remote=" + remote +
                  " get request i:" + i + " rq.m_remoteRequests.m_count: " + getReqs.m_count);

         req = (GetRequest)getReqs.m_data[i];

         // Stops as soon as the queue is empty; the remaining requests stay in the list for later.
         if(getTotalEnqueued() == 0)
            break;
         if (DEBUG)
            debug("dispatching to CID:"+ req.m_client + "from queue "+ getQueueName() + ", count = " + req.m_count);

         // A negative result marks the pass as incomplete and leaves the request's count
         // unchanged; any other result is subtracted from it.
         dispatched = dispatch(req.m_client, req.m_count, remote);
         if (dispatched < 0)
            initFlag = true;
         else
            req.m_count -= dispatched;

         // A fully served request is removed and the index stays, since the next request has
         // shifted into place. Example: count 5, dispatched 3 leaves 2 and moves on; on a later
         // pass dispatched 2 reaches 0 and it is removed. A result of 0 keeps the request and
         // moves on.
         if(req.m_count == 0)
            getReqs.removeElementAt(i); // remove and retry the deliveries to the next receiver
         else
            i++;
      }

      // Local requests left unserved, whether the queue emptied or dispatch gave too few, trigger
      // the subclass hook for receivers still waiting.
      if (!remote && getReqs.m_count > 0)
         onOutstandingLocalClientGetRequests();

      // Returns false if any dispatch call in the list returned a negative value.
      return !initFlag;
   }

   /**
    * Return true if there are get requests and either the queue is clustered or has enqueued messages.
    */
   private final boolean isDispatchNeeded()
   {
         // Read by callers that hold m_dispatchMutex. The clustered case allows a pass with no
         // messages so that waiting local requests can reach onOutstandingLocalClientGetRequests.
         return ((m_localGetRequests.m_count > 0 || m_remoteGetRequests.m_count > 0) &&
                 (isClustered() || getTotalEnqueued() > 0));
   }

   /**
    * Return true if there are dispatchable messages and a waiting receiver.
    */
   private final boolean canDispatch()
   {
         // Unlike isDispatchNeeded, clustering does not count here; it needs both a request and a
         // message.
         return ((m_localGetRequests.m_count > 0 || m_remoteGetRequests.m_count > 0) &&
                 getTotalEnqueued() > 0);
   }

   /**
    * structure to hold receiver requests
    */
   private final class GetRequest implements Cloneable
   {
      /**
       * Client id that dispatch receives when this request is served.
       */
      long m_client;
      /**
       * Messages still owed to the client; lowered by each dispatch and removed from its list at
       * 0.
       */
      int m_count;

      GetRequest(long client, int count)
      {
         m_client = client;
         m_count = count;
      }

      @Override
      public Object clone() throws CloneNotSupportedException {
         // Builds a new request with the same client and count.
         return new GetRequest(m_client, m_count);
      }
   }

   /**
    * Used to specify the queue's IMessageGroupHandle.
    */
   public IMessageGroupHandle getMessageGroupHandle()
   {
      // By default no message group handle; subclasses may return one.
      return null;
   }


   // METRICS SUPPORT

   public static List getMetricsInfo()
   {
      if (Config.DEBUG) BrokerComponent.getComponentContext().logMessage("BaseAgentQueue - getMetricsInfo ", 3);

      // Lists the seven queue metrics with their descriptions and units, in the form
      // MetricsFactory builds them.
      ArrayList infos = new ArrayList();

      infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_RECEIVEDPERSECOND_METRIC, (short) 8, "Messages received by a queue per second", null,
                                                true, true, true, true, "messages per second"));
      infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_DELIVEREDPERSECOND_METRIC, (short) 8, "Messages delivered to a queue per second (including rejected messages).", null,
                                                true, true, true, true, "messages per second"));
      infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_MAXDEPTH_METRIC, (short) 4, "Maximum number of messages in a queue during a collection interval.", null,
                                                true, true, false, false, "messages"));
      infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_COUNT_METRIC, (short) 0, "Number of messages in a queue.", null,
                                                true, true, true, false, "messages"));
      infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_SIZE_METRIC, (short) 0, "Size of messages in a queue.", null,
                                                true, true, true, false, "bytes"));
      infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_MAXAGE_METRIC, (short) 0, "Age in seconds of the oldest message on the queue.", null,
                                                true, true, true, false, "seconds"));
      infos.add(MetricsFactory.createMetricInfo(QUEUE_MSGS_TIMEINQUEUE_METRIC, (short) 5, "Average time in the queue (in seconds) of messages dequeued during a collection interval.", null,
                                                true, true, true, false, "seconds"));

      return infos;
   }

   public static void enableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids)
   {
      // Enabling and disabling are serialized on the shared metrics mutex, so two refreshes do not
      // interleave.
      synchronized (m_metricsMutex)
      {
         if (Config.DEBUG)
         {
            String s = "";
            for (int i=0; i<ids.length; i++) s = s + "\n - " + ids[i].getName();
            BrokerComponent.getComponentContext().logMessage("BaseAgentQueue - enableMetrics : " + s, 3);
         }

         // Stored before the refresh so that checkInstanceMetricEnabled consults the registrar
         // just passed in.
         m_metricsRegistrar = metricsRegistrar;

         for (int i=0; i<ids.length; i++)
         {
            // Only the seven queue identities declared here are acted on; any other id in the
            // array is ignored.
            if ((ids[i].equals(BaseAgentQueue.QUEUE_MSGS_RECEIVEDPERSECOND_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_DELIVEREDPERSECOND_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_MAXDEPTH_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_COUNT_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_SIZE_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_MAXAGE_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_TIMEINQUEUE_METRIC)))
            {
               // A refresh, not a plain enable: each eligible queue asks the registrar whether its
               // own instance of this metric is on, and registers or drops its statistic to match.
               refreshInstanceMetrics(ids[i]);
            }
         }
      }
   }

   public static void disableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids)
   {
      synchronized (m_metricsMutex)
      {
         if (Config.DEBUG) BrokerComponent.getComponentContext().logMessage("BaseAgentQueue - disabling metrics = " + ids, 3);

         for (int i=0; i<ids.length; i++)
         {
            // Disabling uses the same per-queue refresh as enabling, so each queue's state follows
            // what the stored registrar reports for its instance identity.
            if ((ids[i].equals(BaseAgentQueue.QUEUE_MSGS_RECEIVEDPERSECOND_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_DELIVEREDPERSECOND_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_MAXDEPTH_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_COUNT_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_SIZE_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_MAXAGE_METRIC)) ||
                (ids[i].equals(BaseAgentQueue.QUEUE_MSGS_TIMEINQUEUE_METRIC)))
            {
               refreshInstanceMetrics(ids[i]);
            }
         }
      }
   }

   /**
    * Returns the names of the queues that can carry instance metrics. Works on a copy of the
    * queue table so that it is safe from threads that change it.
    */
   public static String[] getInstanceMetricNames(IMetricIdentity id)
   {
      ArrayList names = new ArrayList();

      // Iterates over a shallow copy of the queue table, so concurrent additions or removals do
      // not disturb the walk.
      Hashtable queues = (Hashtable)((Hashtable)AgentRegistrar.getAgentRegistrar().getQueueProc().getQueues()).clone();

      Collection values = queues.values();
      Iterator it = values.iterator();
      IAgentQueue iaq;
      String queueName;

      while (it.hasNext())
      {

         iaq = (IAgentQueue)it.next();

         // Only administratively created and temporary queues are listed, and after them the
         // routing queue if there is one.
         if ((iaq instanceof AgentAdministrativelyCreatedQueue) || (iaq instanceof AgentTemporaryQueue))
         {
            queueName = iaq.getQueueName();

            names.add(queueName);
         }
      }

      iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getRoutingQueue();
      
      if (iaq != null)
      {
         names.add(iaq.getQueueName());
      }
      
      return (String[])names.toArray(new String[names.size()]);
   }

   private static void refreshInstanceMetrics(IMetricIdentity id)
   {
      AgentRegistrar ar = AgentRegistrar.getAgentRegistrar();

      // Returns without action while the agent registrar or its queue processor does not exist
      // yet.
      if (ar == null) {
          return;
      }
      AgentQueueProcessor aqp = ar.getQueueProc();
      if (aqp == null) {
          return;
      }

      // Iterates over a copy of the queue table, as getInstanceMetricNames does.
      Hashtable queues = (Hashtable)((Hashtable)aqp.getQueues()).clone();

      Collection values = queues.values();
      Iterator it = values.iterator();
      boolean enabled;
      IAgentQueue iaq;
      String queueName;

      while (it.hasNext())
      {

         iaq = (IAgentQueue)it.next();

         if ((iaq instanceof AgentAdministrativelyCreatedQueue) || (iaq instanceof AgentTemporaryQueue))
         {
            queueName = iaq.getQueueName();

            // Decided per queue by the registrar, so one metric id can end up on for some queues
            // and off for others.
            enabled = checkInstanceMetricEnabled(id,queueName);

            if (Config.DEBUG) BrokerComponent.getComponentContext().logMessage("BaseAgentQueue - refreshing instance metric = " + id.getName() + " for queue = " + queueName + " enabled = " + enabled, 3);

            if (enabled)
            {
               iaq.enableInstanceMetric(m_metricsRegistrar,id);
            }
            else
            {
               iaq.disableInstanceMetric(id);
            }
         }
      }

      iaq = aqp.getRoutingQueue();
      
      if (iaq == null)
         return;
      
      // The routing queue is refreshed separately because the table walk above only covers
      // administrative and temporary queues.
      AgentRoutingQueue routQ = (AgentRoutingQueue) iaq;

      enabled = checkInstanceMetricEnabled(id, routQ.getQueueName());

      if (Config.DEBUG)
         BrokerComponent.getComponentContext().logMessage("AgentRoutingQueue - refreshing instance metric = " + id.getName() + " enabled = " + enabled, 3);

      if(enabled)
         routQ.enableInstanceMetric(m_metricsRegistrar, id);
      else
         routQ.disableInstanceMetric(id);
   }

   private static boolean checkInstanceMetricEnabled(IMetricIdentity id, String child)
   {
      // With no registrar stored yet, or no queue name, the metric counts as off.
      if ((m_metricsRegistrar != null) && (child != null))
         return m_metricsRegistrar.isInstanceEnabled(MetricsFactory.createMetricIdentity(id, child));
      else
         return false;
   }

   abstract long getOldestEnqueueTime();

   protected void updateQueueStats()
   {
      int ct = getTotalEnqueued();

      // Keeps MaxDepth and Size current from the live enqueued count and byte size;
      // updateStatistic skips a statistic that is not enabled.
      updateStatistic(m_queueMaxDepthStat, ct);
      updateStatistic(m_queueSizeStat, getTotalSize());

   }

   public long getOldestMessageAge()
   {
      long ts = getOldestEnqueueTime();
      // A timestamp of 0 or less means there is no oldest message, and the age is reported as 0.
      if(ts > 0L)
         return System.currentTimeMillis() - ts;
      else
         return 0L;
   }

   protected void updateStatistic(IStatistic statistic, long value)
   {
      IStatistic s = statistic;
      long val = value;

      if (s != null)
      {
         // Only the max-age and time-in-queue statistics are converted, and only for positive
         // values, rounding half up to whole seconds: 1499 ms gives 1 and 1500 ms gives 2.
         if ((val > 0L) && ((s == m_maxAgeStat) || (s == m_timeInQueueStat)))
         {
            val = ((val + 500L) / 1000L); // round milliseconds to seconds
         }

         s.updateValue(val);
      }
   }

   public void enableInstanceMetric(IMetricsRegistrar metricsRegistrar, IMetricIdentity id)
   {
      if (DEBUG)
         debug("Enabling instance metric "+ id.getName() + " for queue = " + getQueueName());

      // The per-queue identity is the metric's base name extended by this queue's name.
      IMetricIdentity instanceMetricId = MetricsFactory.createMetricIdentity(id, getQueueName());

      // With no registrar passed in, nothing is created or registered.
      if (metricsRegistrar != null)
      {
         if (id.equals(BaseAgentQueue.QUEUE_MSGS_RECEIVEDPERSECOND_METRIC))
         {
            // Created and registered only on first enable; enabling again while it exists changes
            // nothing.
            if (m_queueRecvdPerSecStat == null)
            {
               m_queueRecvdPerSecStat = StatisticsFactory.createStatistic((short) 2,true,null,(short) 1);
               m_metricsRegistrar.registerMetric(instanceMetricId,m_queueRecvdPerSecStat);
            }
         }

         if (id.equals(BaseAgentQueue.QUEUE_MSGS_DELIVEREDPERSECOND_METRIC))
         {
            if (m_queueDelvdPerSecStat == null)
            {
               m_queueDelvdPerSecStat = StatisticsFactory.createStatistic((short) 2,true,null,(short) 1);
               m_metricsRegistrar.registerMetric(instanceMetricId,m_queueDelvdPerSecStat);
            }
         }

         if (id.equals(BaseAgentQueue.QUEUE_MSGS_MAXDEPTH_METRIC))
         {
            if (m_queueMaxDepthStat == null)
            {
               // Seeded with the current depth so it shows a value before the next
               // updateQueueStats.
               m_queueMaxDepthStat = StatisticsFactory.createStatistic((short) 3,false,null,(short) 1);
               updateStatistic(m_queueMaxDepthStat, getTotalEnqueued());
            }
            // Registered under the MaxDepth identity on each enable, even when the shared
            // statistic already exists because Count is on.
            metricsRegistrar.registerMetric(instanceMetricId,m_queueMaxDepthStat);
            m_queueMaxDepthInstanceEnabled = true;
         }

         if (id.equals(BaseAgentQueue.QUEUE_MSGS_COUNT_METRIC))
         {
            if (m_queueMaxDepthStat == null)
            {
               // Count reuses the MaxDepth statistic: the same object is created if needed and
               // registered under the Count identity.
               m_queueMaxDepthStat = StatisticsFactory.createStatistic((short) 3,false,null,(short) 1);
               updateStatistic(m_queueMaxDepthStat, getTotalEnqueued());
            }
            metricsRegistrar.registerMetric(instanceMetricId,m_queueMaxDepthStat);
            m_queueCountInstanceEnabled = true;
         }

         if (id.equals(BaseAgentQueue.QUEUE_MSGS_SIZE_METRIC))
         {
            if (m_queueSizeStat == null)
            {
               m_queueSizeStat = StatisticsFactory.createStatistic((short) 3,false,null,(short) 1);
               metricsRegistrar.registerMetric(instanceMetricId,m_queueSizeStat);
               updateStatistic(m_queueSizeStat, getTotalSize());
            }
         }
 
         if (id.equals(BaseAgentQueue.QUEUE_MSGS_MAXAGE_METRIC))
         {
            if (m_maxAgeStat == null)
            {
            	// The provider feeds the sampled statistic with the oldest message's age,
            	// converted to seconds by updateStatistic; it writes nothing once m_maxAgeStat is
            	// no longer that statistic.
            	IStatisticProvider statisticProvider = new IStatisticProvider()
            	{
            		public void updateStatistic(ISampledStatistic statistic) {
            			if (statistic == m_maxAgeStat) {
                            BaseAgentQueue.this.updateStatistic(statistic, BaseAgentQueue.this.getOldestMessageAge());
            			}
            		}
            		public void resetStatistic(ISampledStatistic statistic) {
            			// nothing to reset
            		}
            	};
            	
               m_maxAgeStat = StatisticsFactory.createStatistic((short) 0, false, 
            		   new IStatisticProvider[] {statisticProvider}, (short) 0);
               metricsRegistrar.registerMetric(instanceMetricId,m_maxAgeStat);
            }
         }
 
         if (id.equals(BaseAgentQueue.QUEUE_MSGS_TIMEINQUEUE_METRIC))
         {
            if (m_timeInQueueStat == null)
            {
               // Created with its own settings and registered only on first enable, like the other
               // per-second statistics.
               m_timeInQueueStat = StatisticsFactory.createStatistic((short) 2,true,null,(short) 2);
               metricsRegistrar.registerMetric(instanceMetricId,m_timeInQueueStat);
            }
         }

      }
   }

   public void disableInstanceMetric(IMetricIdentity id)
   {
      if (DEBUG)
         debug("Disabling instance metric " + id.getName() + " for queue = " + getQueueName());

      IMetricIdentity instanceMetricId = MetricsFactory.createMetricIdentity(id, getQueueName());

      if (m_metricsRegistrar != null)
      {
         // The instance identity is unregistered first; the matching field is cleared below.
         m_metricsRegistrar.unregisterMetric(instanceMetricId);
      }

      if (id.equals(BaseAgentQueue.QUEUE_MSGS_RECEIVEDPERSECOND_METRIC))
      {
         m_queueRecvdPerSecStat = null;
      }

      if (id.equals(BaseAgentQueue.QUEUE_MSGS_DELIVEREDPERSECOND_METRIC))
      {
         m_queueDelvdPerSecStat = null;
      }

      if (id.equals(BaseAgentQueue.QUEUE_MSGS_MAXDEPTH_METRIC)) {
          m_queueMaxDepthInstanceEnabled = false;
      }

      if (id.equals(BaseAgentQueue.QUEUE_MSGS_COUNT_METRIC)) {
          m_queueCountInstanceEnabled = false;
      }
      // Example: disabling Count while MaxDepth is still on clears only the Count flag, so the
      // shared statistic stays; disabling MaxDepth afterwards clears it.
      if (!m_queueMaxDepthInstanceEnabled && !m_queueCountInstanceEnabled) {
          m_queueMaxDepthStat = null;
      }

      if (id.equals(BaseAgentQueue.QUEUE_MSGS_SIZE_METRIC))
      {
         m_queueSizeStat = null;
      }

      if (id.equals(BaseAgentQueue.QUEUE_MSGS_MAXAGE_METRIC))
      {
         m_maxAgeStat = null;
      }

      if (id.equals(BaseAgentQueue.QUEUE_MSGS_TIMEINQUEUE_METRIC))
      {
         m_timeInQueueStat = null;
      }
   }

   /**
    * For a new queue, turns on each metric the registrar already has enabled for this queue's
    * name, so it matches queues refreshed earlier by enableMetrics.
    */
   protected void initMetrics()
   {

      if (checkInstanceMetricEnabled(BaseAgentQueue.QUEUE_MSGS_RECEIVEDPERSECOND_METRIC, getQueueName()))
      {
         enableInstanceMetric(m_metricsRegistrar,BaseAgentQueue.QUEUE_MSGS_RECEIVEDPERSECOND_METRIC);
      }

      if (checkInstanceMetricEnabled(BaseAgentQueue.QUEUE_MSGS_DELIVEREDPERSECOND_METRIC, getQueueName()))
      {
         enableInstanceMetric(m_metricsRegistrar,BaseAgentQueue.QUEUE_MSGS_DELIVEREDPERSECOND_METRIC);
      }

      if (checkInstanceMetricEnabled(BaseAgentQueue.QUEUE_MSGS_MAXDEPTH_METRIC, getQueueName()))
      {
         enableInstanceMetric(m_metricsRegistrar,BaseAgentQueue.QUEUE_MSGS_MAXDEPTH_METRIC);
      }

      if (checkInstanceMetricEnabled(BaseAgentQueue.QUEUE_MSGS_COUNT_METRIC, getQueueName()))
      {
         enableInstanceMetric(m_metricsRegistrar,BaseAgentQueue.QUEUE_MSGS_COUNT_METRIC);
      }

      if (checkInstanceMetricEnabled(BaseAgentQueue.QUEUE_MSGS_SIZE_METRIC, getQueueName()))
      {
         enableInstanceMetric(m_metricsRegistrar,BaseAgentQueue.QUEUE_MSGS_SIZE_METRIC);
      }

      if (checkInstanceMetricEnabled(BaseAgentQueue.QUEUE_MSGS_MAXAGE_METRIC, getQueueName()))
      {
         enableInstanceMetric(m_metricsRegistrar,BaseAgentQueue.QUEUE_MSGS_MAXAGE_METRIC);
      }

      if (checkInstanceMetricEnabled(BaseAgentQueue.QUEUE_MSGS_TIMEINQUEUE_METRIC, getQueueName()))
      {
         enableInstanceMetric(m_metricsRegistrar,BaseAgentQueue.QUEUE_MSGS_TIMEINQUEUE_METRIC);
      }

   }

   /**
    * Drops every statistic that is present; MaxDepth and Count are disabled together because both
    * flags must be off before the shared statistic is cleared.
    */
   protected void cleanupMetrics()
   {
      if (m_queueRecvdPerSecStat != null)
      {
         disableInstanceMetric(BaseAgentQueue.QUEUE_MSGS_RECEIVEDPERSECOND_METRIC);
      }

      if (m_queueDelvdPerSecStat != null)
      {
         disableInstanceMetric(BaseAgentQueue.QUEUE_MSGS_DELIVEREDPERSECOND_METRIC);
      }

      if (m_queueMaxDepthStat != null)
      {
         disableInstanceMetric(BaseAgentQueue.QUEUE_MSGS_MAXDEPTH_METRIC);
         disableInstanceMetric(BaseAgentQueue.QUEUE_MSGS_COUNT_METRIC);
      }

      if (m_queueSizeStat != null)
      {
         disableInstanceMetric(BaseAgentQueue.QUEUE_MSGS_SIZE_METRIC);
      }

      if (m_maxAgeStat != null)
      {
         disableInstanceMetric(BaseAgentQueue.QUEUE_MSGS_MAXAGE_METRIC);
      }

      if (m_timeInQueueStat != null)
      {
         disableInstanceMetric(BaseAgentQueue.QUEUE_MSGS_TIMEINQUEUE_METRIC);
      }

   }


   /** How full the queue is, in percent of its maximum size. */
   public abstract long getPercentageFull();

   /** The number of receivers open on the queue. */
   public abstract int getReceiverCount();

   /** The number of receivers that may not be delayed. */
   public abstract int getNonDelayableReceiverCount();

   /** Called when local receivers are waiting for messages the queue does not have. */
   public abstract void onOutstandingLocalClientGetRequests();

   /**
    * Dispatches up to count messages to the client.
    *
    * @return the number dispatched; negative when the pass was not complete
    */
   public abstract int dispatch(long clientId, int count, boolean forRemoteBroker)
      throws InterruptedException;

   /** The total size of the messages in the queue, in bytes. */
   public abstract long getTotalSize();
}
