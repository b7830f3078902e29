/*
 * Wraps a ready-built ping mgram as a queued remote request; createMgram hands back the stored
 * mgram itself.
 */
package progress.message.broker.gs;

import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.util.IndexedList;

/**
 * class for ping event to put onto queue;
 * a queued ping with the same key is replaced
 */

public class GSPingMgramWrapper implements IGSRemoteRequest
{
    private String m_remoteNodeName = null;
    private IMgram m_mgram;
    private String m_topic;

    public GSPingMgramWrapper(IMgram mgram, String remoteNodeName, String topic)
    {
        m_mgram = mgram;
        m_remoteNodeName = remoteNodeName;
        m_topic = topic;
    }

    public String getRemoteNodeName()
    {
        return m_remoteNodeName;
    }

    /**
     * The key depends only on the topic, e.g. topic "a.b" gives
     * "$ISYS.GSA.globalPingSubscriptions:a.b".
     */
    public String getUniqueKey()
    {
        return "$ISYS.GSA.globalPingSubscriptions:" + m_topic;
    }

    public IMgram createMgram() throws IOException
    {
        return m_mgram;
    }

    public String opStr()
    {
        return "ping";
    }

    /**
     * Drops any queued ping with the same key so the newer one takes its place; returns true in
     * every case.
     */
    public boolean preNodeQueueInsertionInterceptor(IndexedList list)
    {
        if(list.get( getUniqueKey() ) != null)
        {
            list.remove(getUniqueKey());
        }
        return true;
    }
}
