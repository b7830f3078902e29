package progress.message.broker;

import java.io.Serializable;

/**
 * One subscription as reported to administration: the subscribing client, the topic, its
 * selectors (null for none), whether these are evaluated at the broker, and the count and size
 * of the messages it matched.
 */
public class SubscriptionData implements Serializable
{
    private final String m_clientId;
    private final String m_topic;
    /**
     * The array is kept as passed, so a caller changing it later changes what this object reports.
     */
    private final String[] m_selectors;
    private final boolean m_selectorAtBroker;
    private final long m_messageCount;
    private final long m_messageSize;

    public SubscriptionData(String clientId, String topic, String[] selectors, boolean selectorAtBroker,
                            long messageCount, long messageSize)
    {
        m_clientId = clientId;
        m_topic = topic;
        m_selectors = selectors;
        m_selectorAtBroker = selectorAtBroker;
        m_messageCount = messageCount;
        m_messageSize = messageSize;
    }

    public String getClientId() { return m_clientId; }
    public String getTopic() { return m_topic; }
    public String[] getSelectors() { return m_selectors; }
    public boolean getSelectorAtBroker() { return m_selectorAtBroker; }
    public long getMessageCount() { return m_messageCount; }
    public long getMessageSize() { return m_messageSize; }

    /**
     * Selectors and the at-broker flag are left out of this summary.
     */
    public String toString()
    {
        return m_clientId + ": " + m_topic + " (" + m_messageCount + " messages, " + m_messageSize + " bytes)";
    }
}
