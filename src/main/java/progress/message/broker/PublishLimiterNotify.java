package progress.message.broker;

/**
 * A PublishLimiter that, instead of sending flow control messages to a publisher,
 * notifies a target object whenever flow control is sent.
 * The object that needs notification is assigned to notifyTarget at construction time.
 * When flow control is sent, notifyTarget is notifyAll()'d.
 */
public class PublishLimiterNotify extends PublishLimiter
{
    /**
     * Used as a monitor: sendFlowControl locks it to call notifyAll, so waiters on this object
     * wake up on each flow-control send.
     */
    private Object m_notifyTarget;
    // used to track which object is being notified
    private String m_notifyName;

    /** creates a limiter that notifies the given object of changes in minimum required priority */
    public PublishLimiterNotify(Object notifyTarget, String name)
    {
        m_notifyTarget = notifyTarget;
        m_notifyName = name;
    }

    /**
     * spec methods.  Since this object doesn't keep track of a publisher,
     * we return null here
     */
    public IClientContext getPublisherCC()
    {
        return null;
    }

    /** always return false since NotifyTarget is not an admin client */
    public boolean isPublisherAdminClient()
    {
        return false;
    }

    /**
     * the object the limiter will notify when min priority changes
     */
    public Object getNotifyTarget() { return m_notifyTarget; }

    /**
     * called when minimum priority changes.  queues a flow control with the default priority
     */
    protected synchronized void notifyPrioChange()
    {
        // send the default priority
        s_flowSender.sendFlowControl(this,PRIORITIES[0]);
    }

    /** send flow control by notifying the target object and returning (not generating a FlowControlEvent) */
    public void sendFlowControl(int prio)
    {
        synchronized (m_notifyTarget)
        {
            m_notifyTarget.notifyAll();
        }
    }

    public String toString()
    {
        return "PublishLimiterNotify for " + m_notifyName;
    }
}
