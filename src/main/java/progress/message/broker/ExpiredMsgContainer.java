package progress.message.broker;

import java.util.Vector;

/**
 * The broker's list of messages found expired (by a client context's out queue) and waiting to
 * be handled as undelivered.
 */
public class ExpiredMsgContainer
{
    /**
     * A Vector, so each add or remove synchronizes on the list.
     */
    private final Vector m_msgs = new Vector();

    public ExpiredMsgContainer()
    {
    }
}
