package progress.message.broker;

import java.util.Vector;

/**
 * A configured global subscription rule: a topic and the remote nodes its subscriptions are
 * propagated to.
 */
public class RemoteSubscriptionHolder
{
    private final String m_topic;
    /**
     * Duplicate node names are kept, and nodes stay in the order they were added.
     */
    private final Vector m_nodes = new Vector();

    public RemoteSubscriptionHolder(String topic)
    {
        m_topic = topic;
    }

    public String getTopic()
    {
        return m_topic;
    }

    public void addNode(String node)
    {
        m_nodes.addElement(node);
    }

    /** @return the node names, in the order they were added */
    public Vector getNodes()
    {
        // This returns the holder's own vector, so a caller's changes alter this rule.
        return m_nodes;
    }
}
