package progress.message.broker.durable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;

/**
 * Base of the durable operation replies that may carry the header information of a durable
 * subscriber's message, and the name of the broker it was found on. The information travels in the
 * reply message: a flag, then the broker name and the header information.
 */
public class DurableInfoDelegator
{
    private DurableHeaderInfo m_info;
    private String m_brokerName;

    /** The broker the message was found on. */
    public void setBrokerName(String brokerName)
    {
        m_brokerName = brokerName;
        if (m_info != null)
            m_info.setBrokerName(brokerName);
    }

    /** Takes the header information of the message, for the client. */
    public void setReplyInformation(IMgram mg, long clientId)
    {
        m_info = new DurableHeaderInfo();
        m_info.setReplyInformation(mg, clientId);
        // The broker name may be set before or after this call. Both setBrokerName and this method
        // copy it into the information.
        m_info.setBrokerName(m_brokerName);
    }

    /** The header information, or null when the reply carries none. */
    public IDurableHeaderInfo getReplyInformation()
    {
        return m_info;
    }

    public boolean hasInfo()
    {
        return m_info != null;
    }

    protected void serializeInfo(DataOutput out) throws IOException
    {
        out.writeBoolean(m_info != null);
        if (m_info != null)
        {
            // A null name is written as "" because writeUTF cannot take null. unserializeInfo
            // turns "" back into null.
            out.writeUTF(m_brokerName == null ? "" : m_brokerName);
            m_info.serialize(out);
        }
    }

    protected void unserializeInfo(DataInput in) throws IOException
    {
        // The old information is cleared first, so a reply without the flag carries none.
        m_info = null;
        if (in.readBoolean())
        {
            String brokerName = in.readUTF();
            DurableHeaderInfo info = new DurableHeaderInfo();
            info.unserialize(in);
            m_info = info;
            // This is called after m_info is set, so the name is also copied into the new
            // information.
            setBrokerName(brokerName.length() == 0 ? null : brokerName);
        }
    }
}
