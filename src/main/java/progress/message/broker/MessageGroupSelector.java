package progress.message.broker;

import java.util.Hashtable;

import progress.message.broker.parser.MessageSelector;
import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

/**
 * The selector of a receiver on a queue with message groups: a message of a group is selected only
 * for the receiver the queue's message group table assigns the group to (the first receiver that
 * takes a message of the group, until the group ends or idles out). A message without a group is
 * selected for every receiver. A negative group sequence number marks the last message of its
 * group.
 */
public class MessageGroupSelector extends MessageSelector
{
    private final long m_receiverID;
    private final MessageGroupTable m_table;
    private final String m_groupIdPropertyName;
    private final String m_groupSeqPropertyName;

    public MessageGroupSelector(long receiverID, MessageGroupTable table,
                                String groupIdPropertyName, String groupSeqPropertyName)
    {
        m_receiverID = receiverID;
        m_table = table;
        m_groupIdPropertyName = groupIdPropertyName;
        m_groupSeqPropertyName = groupSeqPropertyName;
    }

    /** The group of the message (the String value of the group id property), or null. */
    public static String getGroupID(IMgram m, String groupIdPropertyName)
    {
        Object group = getProperty(m, groupIdPropertyName);
        // Compared as a String, so an Integer 5 and a String "5" are the same group.
        return group == null ? null : group.toString();
    }

    public boolean match(IMgram m)
    {
        String group = getGroupID(m, m_groupIdPropertyName);
        // No group: any receiver may take the message.
        if (group == null)
            return true;
        Object seq = getProperty(m, m_groupSeqPropertyName);
        // Only a numeric property can mark the last message; a String "-1" does not. intValue
        // truncates, so a long -1 still counts as last.
        boolean last = (seq instanceof Number) && ((Number) seq).intValue() < 0;
        // The table decides whether this receiver owns the group, and ends the group on its last
        // message.
        return m_table.match(group, m_receiverID, last, m.getGuarenteedTrackingNum());
    }

    public void dump(String prefix)
    {
        System.out.println(prefix + "message group selector of receiver " + m_receiverID
                           + " on " + m_table.getQueueName());
    }

    private static Object getProperty(IMgram m, String name)
    {
        ISidebandData sd = m.getSidebandData();
        // A missing sideband or property table reads as an absent property.
        if (sd == null)
            return null;
        Hashtable props = sd.getProperties();
        return props == null ? null : props.get(name);
    }
}
