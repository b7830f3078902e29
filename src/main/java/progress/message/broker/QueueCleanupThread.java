/*
 * Background thread that drains a FIFO list of cleanup items: messages, queue-name and message-id
 * pairs, and nodes whose remote subscriptions were deleted. Producers append under this object's
 * lock and call notifyAll; the thread dequeues under the same lock and hands each message to the
 * queue processor's undelivered handling with the item's reason. An item whose includesWakeUp is
 * true switches the loop to the explicit cleanup, which clears the routing queue's expired
 * messages and expires sent messages on remote brokers and neighbours. With dynamic cleanup
 * enabled, each interval the thread also scans every queue except the dead message queue.
 */
package progress.message.broker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.gr.RemoteBroker;
import progress.message.gr.RouterManager;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.LinkedList;
import progress.message.zclient.DebugThread;

public class QueueCleanupThread extends DebugThread
{
    private AgentQueueProcessor m_aqp = null; // ptr to agent q proc
    private LinkedList m_cleanupList;
    /**
     * Filled in processMsgs; only whether it is empty matters, and explicit cleanup clears it.
     */
    private ArrayList m_deletedRemoteSubscriptions;
    /**
     * Set when a wake-up item is drained and reset when explicit cleanup starts; threadMain reads
     * it to choose whether to block and which branch to run.
     */
    private boolean m_explicitlyAwakened = false;
    /**
     * Absolute time in milliseconds; written under this object's lock because getNextMsg reads it
     * there.
     */
    private long m_nextCleanUpTime;
    /**
     * Config value is in seconds, e.g. 30 becomes 30000 ms.
     */
    private long m_cleanupInterval;

//  debug and statistics support
 
    private static final int DEBUG_QUEUE_STATS = 0x00000040; // enable debugging for queue statistics (items in queue)
    
    /**
     * qsize is the current list length, changed only under the lock; the other counters are
     * updated only while the queue statistics flag is set.
     */
    private int qsize = 0;
    private long items;
    private long itemsMid;
    private long noops;

    QueueCleanupThread(AgentQueueProcessor aqp) 
    {
        super("QueueCleanupThread");
        m_aqp = aqp;
        m_cleanupList = new LinkedList();
        m_explicitlyAwakened = false;
        
        m_deletedRemoteSubscriptions = new ArrayList();
        m_cleanupInterval = Config.QUEUE_CLEANUP_INTERVAL * 1000L;
        if (DEBUG)
            debug("Cleanup Interval= " + m_cleanupInterval);
    }

    /**
     * Queued like a message, so the node is recorded only after earlier items have been processed.
     */
    public synchronized void notifyRemoteSubscriptionDeletion(String node)
    {
        CleanupListItem cli = new CleanupListItem(node, true);
        m_cleanupList.append(cli);
        qsize++;
        if (DEBUG)
            debug("Request cleanup of remote subscriptions for node:" + node);

        if (checkDebugFlags(DEBUG_QUEUE_STATS))
        {
            items++;
            // Statistics print whenever the length hits a multiple of 5000, e.g. 5000 or 10000.
            if (qsize % 5000 == 0)
            {
                debug(" qsize = " + qsize + " items= " + items + " itemsMid= " + itemsMid + " noops= " + noops);
            }
        }
        notifyAll();
        
    }
    
    
    /**
     * Uses reason 1 when no reason is given.
     */
    void addExpiredMsg(IMgram m)
    {
        addMsgForCleanup(m, 1);
    }

    void addExpiredMsg(IMgram m, String qname, long mid)
    {
        addExpiredMsg(m, qname, mid, 1);
    }

    /**
     * The message is used when present; otherwise the item carries only the queue name and message
     * id.
     */
    void addExpiredMsg(IMgram m, String qname, long mid, int reason)
    {
        if (m != null)
        {
            addMsgForCleanup(m, reason);
        }
        else
        {
            addMsgForCleanup(qname, mid, reason);
        }
    }

    /**
     * Queued with reason -1.
     */
    void addDeletedRemoteSubscriptionMsg(IMgram m)
    {
        addMsgForCleanup(m, -1);
    }

    public void addMsgForCleanup(IMgram m, String qname, long mid, int reason)
    {
        if (m != null)
        {
            addMsgForCleanup(m, reason);
        }
        else
        {
            addMsgForCleanup(qname, mid, reason);
        }
    }

    public synchronized void addMsgForCleanup(IMgram m, int reason)
    {
        CleanupListItem cli = new CleanupListItem(m, reason);
        m_cleanupList.append(cli);
        qsize++;
        if (DEBUG)
            debug("Added for cleanup " + cli + " qsize = " + qsize);

        if (checkDebugFlags(DEBUG_QUEUE_STATS))
        {
            items++;
            if (qsize % 5000 == 0)
            {
                debug(" qsize = " + qsize + " items= " + items + " itemsMid= " + itemsMid + " noops= " + noops);
            }
        }
        
        notifyAll();
    }

    public synchronized void addMsgForCleanup(String qname, long mid, int reason)
    {

        CleanupListItem cli = new CleanupListItemMid(qname, mid, reason);        
        m_cleanupList.append(cli);
        qsize++;
        if (DEBUG)
            debug("Added for cleanup " + cli + " qsize = " + qsize);

        if (checkDebugFlags(DEBUG_QUEUE_STATS))
        {
            itemsMid++;
            if (qsize % 5000 == 0)
            {
                debug(" qsize = " + qsize + " items= " + items + " itemsMid= " + itemsMid + " noops= " + noops);
            }
        }
        notifyAll();
    }

    /**
     * Non-waiting calls return null once the list is empty. In dynamic mode a waiting call returns
     * null when m_nextCleanUpTime is reached, e.g. next time 10,000 and now 9,400 waits 600 ms and
     * checks again. Otherwise it waits the full interval again and again, so it returns only with
     * an item.
     */
    private synchronized CleanupListItem getNextMsg(boolean wait) throws InterruptedException
    {
        CleanupListItem item = null;
        long timeToWait;
        for (;;)
        {
            item = (CleanupListItem) m_cleanupList.dequeue();
            if (item != null)
            {
                qsize--;
                if (DEBUG)
                    debug("Removed for cleanup " + item + " qsize= " + qsize);

                if (checkDebugFlags(DEBUG_QUEUE_STATS))
                {                
                    if (qsize % 5000 == 0)
                    {
                        debug(" qsize = " + qsize + " items= " + items + " itemsMid= " + itemsMid + " noops= " + noops);
                    }
                }
            }
            if (item != null || !wait)
                break;

            // If dynamic queue cleanup is enabled, determine the
            // next cleanup time accordingly. Otherwise, wait for
            // the cleanup interval.
            if (Config.ENABLE_DYNAMIC_QUEUE_CLEANUP)
            {
                long time = System.currentTimeMillis();
                timeToWait = m_nextCleanUpTime - time;
                if (timeToWait <= 0)
                {
                    break;
                }
            }
            else
            {
                timeToWait = m_cleanupInterval;
            }

            if (DEBUG)
                debug("Waiting " + timeToWait + " msecs");

            // wait releases the lock so producers can append; their notifyAll ends the wait early.
            wait(timeToWait);
        }

        return item;
    }

    /**
     * After a wake-up item, the rest of the list is drained without blocking and the method
     * returns when it is empty.
     */
    private void processMsgs(boolean wait) throws InterruptedException
    {
        int ct = 0;
        CleanupListItem item = null;
        while ((item = getNextMsg(wait)) != null)
        {
            if (item.includesWakeUp())
            {
                m_explicitlyAwakened = true;
                wait = false;
            }

            IMgram m = item.getMgram();
            if (m != null)
            {
                if (DEBUG)
                {
                    debug("Processing message " + m.getGuarenteedTrackingNum() + " reason=" + item.getReason());
                }

                Hashtable<String, String> errorInfo = null;
                // Only reason 28 gets an explanation text built from the configured maximum
                // delivery count; every other reason passes null.
                if (item.getReason() == 28)
                {
                    errorInfo = new Hashtable<String, String>();
                
                    Object[] obj = {new Integer(Config.BROKER_MAX_DELIVERY_COUNT)};
                    String msg = prMessageFormat.format(prAccessor.getString("MAX_DELIVERY_LIMIT_BROKER_DMQ_EXPLAIN"), obj);
                    errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", msg);
                }
                
                m_aqp.processUndelivered(m, item.getReason(), true, errorInfo);
                ct++;
            }
            else
            {
                // Items with neither a message nor a node do nothing but update the debug
                // counters.
                String node = item.getNode();
                if (node != null)
                {
                    m_deletedRemoteSubscriptions.add(node);
                }
                else 
                {
                    if (checkDebugFlags(DEBUG_QUEUE_STATS))
                    {
                        if (item instanceof CleanupListItemMid)
                        {
                            CleanupListItemMid mitem = (CleanupListItemMid)item;
                            debug("no mgram; noops= " + noops + " q= " + mitem.m_qName + " mid= " + mitem.m_mid); 
                        }
                        noops++;
                    }
                }
            }
        }

        if (DEBUG)
            debug("processMsgs: processed " + ct + " messages");

    }

    /**
     * Clearing the flag first makes the next loop turn block again. The node list only triggers
     * the work: the routing queue's expired messages are cleared for all nodes, and what that
     * queues is drained without blocking.
     */
    private void performExplicitRequestedCleanupActions()
            throws InterruptedException
    {
        m_explicitlyAwakened = false;

        // Remove messages from remote subscriptions which have been
        // deleted.
        if (m_deletedRemoteSubscriptions.size() > 0)
        {
            AgentRoutingQueue arq = m_aqp.getRoutingQueue();
            arq.clearExpiredMsgs(true);
            m_deletedRemoteSubscriptions.clear();
            processMsgs(false);
            expireRemotes();
            expireNeighbors();
        }
    }

    /**
     * Without dynamic cleanup, processMsgs returns only after a wake-up item, so the scheduled
     * branch never runs its scan.
     */
    public void threadMain() throws InterruptedException
    {
        IAgentQueue iaq = null;
        m_nextCleanUpTime = System.currentTimeMillis() + m_cleanupInterval;

        if (checkDebugFlags(DEBUG_QUEUE_STATS))
        {
            debug("Thread Starting;  qsize = " + qsize + " items= " + items + " itemsMid= " + itemsMid + " noops= " + noops);
        }
        
        try
        {
            while (!Broker.exiting && !isInterrupted())
            {
                boolean wait = !m_explicitlyAwakened;
                processMsgs(wait);

                if (m_explicitlyAwakened)
                {
                    if (DEBUG) {
                        debug("Starting explicitly requested cleanup " + new Date());
                    }
                    
                    performExplicitRequestedCleanupActions();
                    
                }
                else // Dynamic cleanup because interval expired
                {
                    if (Config.ENABLE_DYNAMIC_QUEUE_CLEANUP)
                    {
                        if (DEBUG) {
                            debug("Starting scheduled cleanup " + new Date());
                        }

                        // cycle (in turn) through each application queue state
                        // list (skip deadmessage), looking for expired messages.
                        // Clean expired up in a callback later in the call.
                        Enumeration queues = m_aqp.getAgentQueues();
                        while (queues.hasMoreElements())
                        {
                            iaq = (IAgentQueue) queues.nextElement();               // look for expired msgs in this queues state list
                            // Each queue's expired items are drained right after its scan, so they
                            // are handled queue by queue rather than piling up.
                            if (!iaq.getQueueName().equals("SonicMQ.deadMessage"))
                            {
                                iaq.clearExpiredMsgs();
                                processMsgs(false);
                            }
                        }

                        // retire remote brokers
                        expireRemotes();
                        expireNeighbors();

                        // The next time counts from the end of the scan, so a 30 s interval with a
                        // 2 s scan starts scans about 32 s apart.
                        synchronized (this) {
                            m_nextCleanUpTime = 
                                System.currentTimeMillis() + m_cleanupInterval;
                        }
                    }
                }
            }
        }
        catch (InterruptedException ie)
        {
            // Interruption during broker exit ends the thread quietly; any other interruption is
            // rethrown.
            if (!Broker.exiting)
                throw ie;
        }
        finally
        {
            if (checkDebugFlags(DEBUG_QUEUE_STATS))
            {
                debug("threadMain: thread exiting; Broker.exiting = " +
                      Broker.exiting);
            }
        }
    }
    
    
    /**
     * Asks every remote broker known to the router manager to expire its sent messages.
     */
    private void expireRemotes() throws InterruptedException
    {
        RouterManager rm = AgentRegistrar.getAgentRegistrar().getRouterManager();
        Enumeration brokers = rm.getAllRemoteBrokers();
        while (brokers.hasMoreElements())
        {
            RemoteBroker rb = (RemoteBroker)brokers.nextElement();
            rb.expireSent();
        }
    }


    /**
     * Runs only when interbroker support is enabled, casting each active neighbour to
     * IRemoteBroker.
     */
    private void expireNeighbors() throws InterruptedException
    {
        if (Config.ENABLE_INTERBROKER)
        {
            INeighbor[] narray = 
                Interbroker.getInterbroker().getActiveNeighbors();
            for(int i = 0; i < narray.length; i++)
            {
               IRemoteBroker irb = (IRemoteBroker)narray[i];
               irb.expireSent();
            }
        }
    }
}
