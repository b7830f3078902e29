package progress.message.broker.gs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What this broker asked of one remote routing node: the topics subscribed there on behalf of
 * this node's subscribers (with their selectors and subscriber counts), and the latest request
 * sent for each topic.
 */
public class GSNodeInfo
{
    /**
     * Name of the remote routing node; isConfigured matches it against the configured routing
     * nodes.
     */
    private final String m_nodeName;

    /** topic -> GSTopicInfo */
    private final Hashtable m_topicInfoList = new Hashtable();

    /** topic -> the latest GSRequest sent for it */
    private final Hashtable m_requestList = new Hashtable();

    public GSNodeInfo(String nodeName)
    {
        m_nodeName = nodeName;
    }

    public String getNodeName()
    {
        return m_nodeName;
    }

    /**
     * This is the live table, not a copy, so changes made through it change this node's state.
     * Enumerating it while other threads add or drop topics needs outside locking.
     */
    public Hashtable getTopicInfoList()
    {
        return m_topicInfoList;
    }

    public Hashtable getRequestList()
    {
        return m_requestList;
    }

    /**
     * Records a new subscriber of the topic, or a change of a subscriber's selectors.
     *
     * @return true when the remote node must be sent an update
     */
    public boolean addOrUpdateTopic(String topic, boolean newSubscription, Vector addedSelectors,
                                    Vector removedSelectors)
    {
        GSTopicInfo info = (GSTopicInfo)m_topicInfoList.get(topic);
        boolean newTopic = info == null;
        if (newTopic)
        {
            // A topic is created only here, and its first subscriber always counts as a change to
            // send.
            info = new GSTopicInfo(topic);
            m_topicInfoList.put(topic, info);
        }
        // the first subscriber of a topic always makes a subscribe request
        return info.addOrUpdateSubscriber(newSubscription, addedSelectors, removedSelectors) || newTopic;
    }

    /**
     * Records that a subscriber of the topic, with these selectors, is gone; the topic is dropped
     * with its last subscriber.
     *
     * @return true when the remote node must be sent an update (or an unsubscribe)
     */
    public boolean deleteTopic(String topic, String[] selectors)
    {
        GSTopicInfo info = (GSTopicInfo)m_topicInfoList.get(topic);
        // A topic never recorded here has nothing to undo, so nothing is sent.
        if (info == null)
            return false;
        boolean updateNeeded = info.deleteSubscriber(selectors);
        // With its last subscriber gone the topic is dropped, and that always needs an update,
        // whatever deleteSubscriber reported.
        if (info.getSubscriberCount() <= 0)
        {
            m_topicInfoList.remove(topic);
            updateNeeded = true;
        }
        return updateNeeded;
    }

    /** True when the node is one of this broker's configured routing nodes. */
    public boolean isConfigured()
    {
        return GSManager.getAllRoutingNodes().contains(m_nodeName);
    }

    public void register(GSRequest request)
    {
        // Requests are keyed by topic alone, so a newer request for a topic replaces the older
        // one.
        m_requestList.put(request.getTopic(), request);
    }

    public void unregister(GSRequest request)
    {
        // Removes whatever request is held for the topic, even one registered after this request.
        m_requestList.remove(request.getTopic());
    }

    /** Prints the node's topics (a diagnostic). */
    public void dump()
    {
        System.out.println("    [GSNodeInfo Dump] for [node] " + m_nodeName);
        for (Enumeration e = m_topicInfoList.elements(); e.hasMoreElements(); )
            ((GSTopicInfo)e.nextElement()).dump();
    }
}
