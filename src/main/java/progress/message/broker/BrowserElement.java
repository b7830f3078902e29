package progress.message.broker;

import progress.message.broker.parser.MessageSelector;

/**
 * Where one queue browser stands in its queue: the element it is on and that element's priority,
 * whether that element was already handed out, whether the browser ran off the end, and its
 * message selector (null for none). A new browser stands before the first element.
 */
public class BrowserElement
{
    private QElement m_element;
    private int m_currentPriority;
    private boolean m_browsed;
    private boolean m_atEnd;
    private MessageSelector m_messageSelector;

    /**
     * A new browser has no element, is not browsed and not at the end, so it stands before the
     * first element at the given priority.
     */
    public BrowserElement(int priority, MessageSelector selector)
    {
        m_currentPriority = priority;
        m_messageSelector = selector;
    }

    public QElement getElement()
    {
        return m_element;
    }

    public int getCurrentPriority()
    {
        return m_currentPriority;
    }

    public boolean getBrowsed()
    {
        return m_browsed;
    }

    public boolean getAtEnd()
    {
        return m_atEnd;
    }

    public MessageSelector getMessageSelector()
    {
        return m_messageSelector;
    }

    /** Moves the browser onto the element (null: before the first element again). */
    public void update(QElement element, int priority, boolean browsed)
    {
        m_element = element;
        m_currentPriority = priority;
        m_browsed = browsed;
        // Any move clears the end mark, so a browser that ran off the end can go on once new
        // elements are found.
        m_atEnd = false;
    }

    /** The browser has seen the last element; it stays on the element it was on. */
    public void setAtEnd()
    {
        m_atEnd = true;
    }

    /** The queue was cleared: the browser starts again before the first element. */
    public void resetOnClear()
    {
        // Only the position is reset; the priority and the selector are kept.
        m_element = null;
        m_browsed = false;
        m_atEnd = false;
    }

    /** The browser is closed: it lets go of the queue's element and its selector. */
    public void recycle()
    {
        m_element = null;
        // Unlike resetOnClear, this also drops the selector; the priority is left as it was.
        m_messageSelector = null;
        m_browsed = false;
        m_atEnd = false;
    }
}
