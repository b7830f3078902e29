/*
 * Buffers outbound messages for one HTTP routing node in a priority queue and tracks their count
 * and summed memoryLength. enqueue asks a shared dispatch pool for service when the queue was
 * idle, and turns off m_isOkToSend once the summed size reaches MAX_HTTPQ_SIZE. dequeueAndNotify
 * turns it back on and wakes the recorded send target once the size drops below the limit. The
 * queue object is the lock for the queue, its counters, the dispatch thread and the wait flag.
 * Static helpers build pending-queue names from a group ID or a reduced URL, and routing-config
 * changes for this node are passed to the handler.
 */
package com.bradetec.net.http;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.IRoutingConfigListener;
import progress.message.broker.PublishLimiterNotify;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.util.PriorityQueue;

public class HttpRemoteBroker implements IRemoteBroker, IRoutingConfigListener {

    private static boolean DEBUG =  false;
    /**
     * Limit on the summed memoryLength of queued messages; reaching it stops new sends until
     * dequeues bring the total back under it.
     */
    private static int MAX_HTTPQ_SIZE = 75000;

    /**
     * Static, so every constructor call overwrites it with the registrar used for listener
     * registration and dispatch requests.
     */
    private static AgentRegistrar s_reg = null;

    /**
     * Both markers are embedded in pending queue names by getHTTPDirectPendingQueueName, and the
     * constructor searches for them to classify the destination.
     */
    public static final String GROUP_ID_PQ_STRING = "$group$";
    public static final String URL_PQ_STRING = "$url$";
    public static final String HTTP_PROT_START = "http://";
    public static final String HTTPS_PROT_START = "https://";
    public static final String DEFAULT_HTTP_PORT = ":80";
    public static final String DEFAULT_HTTPS_PORT = ":443";

    /**
     * Reduces an http/https URL to its protocol and host, with default port removed
     * and all but the last two host name labels replaced by '*'.
     * Returns null if the URL is neither http nor https.
     */
    private static String getMainPartOfURL(String url) {
        String result = url;
        boolean https = false;
        // Backslashes become slashes and the text is lowercased, so the prefix and default-port
        // checks below ignore case and slash style.
        result = result.replace('\\', '/');
        result = result.toLowerCase();

        // Determine protocol
        if(result.startsWith(HTTPS_PROT_START)) {
             https = true;
        }
        else if(! result.startsWith(HTTP_PROT_START)) {
            // not expected
            return null;
        }

        // Pull off everything from the 3rd "/" onwards
        int indx = 0;

        if(https) {
             indx = HTTPS_PROT_START.length();
        } else {
             indx = HTTP_PROT_START.length();
        }

        // Finds the first '/' after the scheme, where the path starts; everything from there on is
        // dropped.
        indx = result.indexOf('/', indx);
        if(indx > -1) {
            result = result.substring(0, indx);
        }

        // Remove trailing default port if present
        if(https) {
            if(result.endsWith(DEFAULT_HTTPS_PORT)) {
                result = result.substring(0, result.length() - DEFAULT_HTTPS_PORT.length());
            }
        }
        else {
            if(result.endsWith(DEFAULT_HTTP_PORT)) {
                result = result.substring(0, result.length() - DEFAULT_HTTP_PORT.length());
            }
        }

        // Replace everything before the last two host name labels with a wildcard
        indx = result.lastIndexOf('.');

        if(indx > -1) {
            indx = result.lastIndexOf('.', indx-1);
        }

        if(indx > -1) {
            if(https) {
                result = HTTPS_PROT_START + "*" + result.substring(indx);
            }
            else {
                result = HTTP_PROT_START + "*" + result.substring(indx);
            }
        }

        return result;
    }

    /**
     * A non-blank group ID wins: node "N" with group " g1 " gives "N$group$g1". Otherwise, with
     * URL grouping on, a non-blank http/https URL gives "N$url$" plus its reduced form; any other
     * case yields just the node name. nodeName must be non-null for the concatenating branches.
     */
    public static String getHTTPDirectPendingQueueName(String nodeName, String groupID, String destURL, boolean groupByURL) {
        String mainPartOfURL = null;
        if (groupID != null) {
            groupID = groupID.trim();
        }
        if (destURL != null) {
            destURL = destURL.trim();
        }

        // presence of GroupID takes precedence
        if ((groupID != null) && (groupID.length() > 0)) {
            return nodeName.concat(GROUP_ID_PQ_STRING).concat(groupID);
        }
        else if (groupByURL && (destURL != null) && (destURL.length() > 0)) {
            mainPartOfURL = getMainPartOfURL(destURL);

            if (mainPartOfURL == null) {
                // simply use nodeName
                return nodeName;
            }
            else {
                return nodeName.concat(URL_PQ_STRING).concat(mainPartOfURL);
            }
        }
        else {
            // simply use nodeName
            return nodeName;
        }
    }

    static void debugSetIdleTimeout(long timeout) {
        // IDLE_TIMEOUT is static, so this changes the idle limit used by isOkToRemove for every
        // instance.
        IDLE_TIMEOUT = timeout;
    }

    private PriorityQueue m_httpQ = null;
    /**
     * m_httpQSize is the summed memoryLength and m_httpQCount the number of queued messages; both
     * change only while holding the m_httpQ lock.
     */
    private int m_httpQSize = 0;
    private int m_httpQCount = 0;

    /**
     * Volatile because isOkToSend reads it without taking the queue lock.
     */
    private volatile boolean m_isOkToSend = true;

    /**
     * A non-null thread means the queue is being served; enqueue requests dispatch only while this
     * is null.
     */
    private Thread m_dispatchThread = null;

    private boolean m_hasGroupID = false;
    private boolean m_hasDestURL = false;
    private boolean m_groupByURL = true;

    /**
     * Recorded from the most recent isOkToSend call; dequeueAndNotify wakes it and isOkToRemove
     * uses it as a second lock.
     */
    private Object m_notifyTarget = null;

    private RoutingConnectionInfo m_connectInfo = null;

    private int m_routingConfigIndex = -1;

    private String m_directUrl = null;
    private String m_userid = null;
    private String m_password = null;
    private String m_node = null;
    private String m_brokerName = null;
    private String m_pendingQueueName = null;

    /**
     * Set at construction and on every enqueue; isOkToRemove compares its age with IDLE_TIMEOUT.
     */
    private long m_lastActive = 0;
    private static long IDLE_TIMEOUT = 5 * 60 * 1000;
    private volatile boolean m_pendingQueueExists = false;

    /**
     * When true, dequeueAndNotify blocks on an empty queue instead of returning null.
     */
    private boolean m_waitForNextMessageIfEmpty = false;
    private HttpOutboundHandler m_handler;

    public void setPendingQueueExists(boolean b) {
        m_pendingQueueExists = b;
    }

    void setWaitForNextMessageIfEmpty(boolean b) {
        boolean cancelDequeueWait = false;
        synchronized (m_httpQ) {
            // Only a change from true to false needs a wake-up: a dispatcher blocked in
            // dequeueAndNotify then leaves its wait loop and gets null from the empty queue.
            if (!b && m_waitForNextMessageIfEmpty) {
                cancelDequeueWait = true;
            }
            m_waitForNextMessageIfEmpty = b;

            if (cancelDequeueWait && isDispatching()) {
                m_httpQ.notifyAll();
            }
        }
    }

    boolean isDispatching() {
        synchronized (m_httpQ) {
            return (m_dispatchThread != null);
        }
    }

    void setDispatchThread(Thread dispatchThread, boolean waitForNextMessageIfEmpty) {
        synchronized (m_httpQ) {
            m_dispatchThread = dispatchThread;
            m_waitForNextMessageIfEmpty = waitForNextMessageIfEmpty;
        }
    }

    Thread getDispatchThread() {
        // Read without the queue lock, unlike setDispatchThread and isDispatching.
        return m_dispatchThread;
    }

    public boolean isLowPriorityDestination() {
        // True only for URL-grouped queue names without a group ID; enqueue passes this to the
        // dispatch pool.
        if (!m_hasGroupID && m_hasDestURL && m_groupByURL) {
            return true;
        }
        else {
            return false;
        }
    }

    public HttpOutboundHandler getHandler() {
        return m_handler;
    }

    public HttpRemoteBroker(RouterManager rtmgr, RoutingConnectionInfo connectInfo, String pendingQueueName, HttpOutboundHandler handler) {
        m_handler = handler;
        m_connectInfo = connectInfo;
        if (m_connectInfo != null) {
            m_groupByURL = m_connectInfo.groupMessagesByUrl();
        }

        // determine if queue name contains GroupID or DestinationURL hints
        m_pendingQueueName = pendingQueueName;
        // The markers are matched anywhere in the name, so pendingQueueName must be non-null.
        if (m_pendingQueueName.indexOf(GROUP_ID_PQ_STRING) != -1) {
            m_hasGroupID = true;
        }
        if (m_pendingQueueName.indexOf(URL_PQ_STRING) != -1) {
            m_hasDestURL = true;
        }

        m_node = m_connectInfo.getRoutingNodeName();
        m_brokerName = m_node;
        m_userid = m_connectInfo.getUserName();
        m_password = m_connectInfo.getPassword();

        // Every synchronized block locks this object, so it must exist before any other method
        // runs.
        m_httpQ = new PriorityQueue(13);
        m_lastActive = System.currentTimeMillis();

        s_reg = AgentRegistrar.getAgentRegistrar();
        // Registers with the global routing config, so this instance hears changes for all nodes;
        // disconnect removes the registration.
        s_reg.getRoutingConfig().addRoutingConfigListener(this);
    }

    public void disconnect(int reason) {
        s_reg.getRoutingConfig().removeRoutingConfigListener(this);
    }

    public void sendThrough(IMgram m) {
        // The success flag from send is discarded.
        send(m);
    }

    public boolean send(IMgram m) {
        // Any exception from enqueue is printed and reported as false instead of being thrown.
        try {
            enqueue(m, m.getPriority());
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected String getUserID() {
        return m_userid;
    }

    public String getNodeName() {
        return m_node;
    }

    public String getPendingQueueName() {
        return m_pendingQueueName;
    }

    public RoutingConnectionInfo getConnectInfo() {
        return m_connectInfo;
    }

    public String getBrokerName() {
        return m_brokerName;
    }

    public String getConnectURL() {
        return m_directUrl;
    }

    public boolean isConnected() {
        return true;
    }

    public boolean isRegistered() {
        return true;
    }

    public synchronized boolean hasConnectionTimedOut() {
        return false;
    }

    public boolean isNeighbor() {
        return false;
    }

    public boolean isOkToDispatch(IMinEnqueuePriorityListener iMinEnqPrioListener) {
        // HTTP always false
        return false;
    }

    public boolean isOkToSend(PublishLimiterNotify notifyLimiter) {
        // Each call replaces the recorded target, so only the latest limiter's target is woken
        // when sending resumes.
        m_notifyTarget = notifyLimiter.getNotifyTarget();
        return m_isOkToSend;
    }

    public int getMinSendPriority(PublishLimiterNotify notifyLimiter) {
        // HTTP always 0 priority
        return 0;
    }

    boolean isEmpty() {
        synchronized (m_httpQ) {
            return m_httpQ.isEmpty();
        }
    }

    public boolean isOkToRemove() {
        // Locks the queue first and then the notify target, the same order dequeueAndNotify uses.
        synchronized (m_httpQ) {
            long now = System.currentTimeMillis();

            if (m_notifyTarget == null) {
                // Before any isOkToSend call there is no target, and the broker is never reported
                // removable.
                return false;
            }
            synchronized (m_notifyTarget) {
                // Example with the default five-minute timeout: an empty queue, no pending queue
                // and a last enqueue six minutes ago gives true; any one of a queued message, a
                // pending queue or activity within five minutes gives false.
                if (!m_httpQ.isEmpty() || m_pendingQueueExists || ((now - m_lastActive) < IDLE_TIMEOUT)) {
                    // not empty, has pending queue, or not timed out
                    return false;
                }
                else {
                    return true;
                }
            }
        }
    }

    private void enqueue(IMgram m, int prio) {
        boolean needDispatch = false;
        synchronized (m_httpQ) {
            // Checked before adding the message: dispatch is requested only when the queue was
            // empty and no dispatch thread is set.
            if (m_httpQ.isEmpty() && (m_dispatchThread == null)) {
                needDispatch = true;
            }

            m_httpQ.enqueue(m, prio);
            m_httpQSize += m.memoryLength();
            ++m_httpQCount;

            m_lastActive = System.currentTimeMillis();

            // Example: if earlier messages total 74000 and this one adds 1000, the total reaches
            // 75000 and sending stops.
            if (m_httpQSize >= MAX_HTTPQ_SIZE) {
                m_isOkToSend = false;
            }
        }

        if (needDispatch) {
            // Called after the lock is released, so the pool is not entered while holding the
            // queue lock.
            s_reg.getQueueProc().getRemoteBrokerHelper().getHttpDispatchThreadPool().needDispatch(isLowPriorityDestination());
        }
    }

    /**
     * Dequeues the next message, waiting while the queue is empty if requested,
     * and notifies the send target once the queue drops below its size limit.
     */
    IMgram dequeueAndNotify() throws InterruptedException {
        IMgram mgram = null;

        synchronized (m_httpQ) {
            // A loop, not a single wait, so the condition is re-checked after each wake-up,
            // including the one from setWaitForNextMessageIfEmpty(false).
            while (m_waitForNextMessageIfEmpty && m_httpQ.isEmpty()) {
                m_httpQ.wait();
            }

            mgram = (IMgram) m_httpQ.dequeue();

            // Reached when the queue is empty and waiting is off; counters stay unchanged.
            if (mgram == null) {
                return null;
            }

            m_httpQSize -= mgram.memoryLength();
            --m_httpQCount;

            // Still at or above the limit, so the flow-control flag is left off.
            if (m_httpQSize >= MAX_HTTPQ_SIZE) {
                return mgram;
            }

            // Only the transition back to allowed triggers a notify; notifyAll is called while
            // holding the target's monitor, as Java requires.
            if (!m_isOkToSend) {
                m_isOkToSend = true;

                if (m_notifyTarget != null) {
                    synchronized (m_notifyTarget) {
                        m_notifyTarget.notifyAll();
                    }
                }
                else {
                    if (DEBUG) {
                        System.out.println("  no target to notify");
                    }
                }
            }
            return mgram;
        }
    }

    @Override
    public String toString() {
        return "HttpRemoteBroker(URL:" + m_directUrl + ")";
    }


    /**
     * @see
     * progress.message.broker.IRoutingConfigListener#IRoutingConfigChanged(progress.message.broker.RoutingConnectionInfo,
     * progress.message.broker.RoutingConnectionInfo)
     */
    public void IRoutingConfigChanged(RoutingConnectionInfo newRouting, RoutingConnectionInfo oldRouting) {
        if (newRouting == null) {
            return;
        }

        String nodeName = newRouting.getRoutingNodeName();
        // Changes for other nodes, or with no node name, are ignored because every instance
        // receives every change.
        if (nodeName == null || !nodeName.equals(m_node)) {
            return;
        }

        m_handler.updateRoutingConfig(newRouting, oldRouting);
    }

    /**
     * used as an index to the RoutingConfig list.
     */
    public void setRoutingConfigIndex(int index) {
        m_routingConfigIndex = index;
    }

    public int getRoutingConfigIndex() {
        return m_routingConfigIndex;
    }

    public long getClientID() {
        return -1;
    }

    public boolean isConnecting() {
        return false;
    }

    public boolean isHttp() {
        return true;
    }

    public boolean hasInDoubtState() {
        // HTTP has no InDoubt State
        return false;
    }

    public void expireSent() throws InterruptedException {
        // nothing to expire for HTTP
        return;
    }

    public int getInDoubtQMsgsCount() {
        // HTTP has no InDoubt State
        return 0;
    }

    /**
     * Reports the counter kept alongside the queue, not a count taken from the queue itself.
     */
    public int getPendingQMsgsCount() {
        synchronized (m_httpQ) {
            return m_httpQCount;
        }
    }

    public long getInDoubtTime() {
        // Always the current time, and setInDoubtTime below ignores its argument.
        return System.currentTimeMillis();
    }

    public void setInDoubtTime(long t) {
        return;
    }

    public void expireInDoubt() {
        // nothing to expire for HTTP
        return;
    }

}
