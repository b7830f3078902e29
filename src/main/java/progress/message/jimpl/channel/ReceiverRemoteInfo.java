package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * The receiver's state as its information message (ChannelAdmin.buildInformationMsg) carries it:
 * the position reached in the file, the sequence numbers of its windows and whether it got the
 * ack-syn-ack.
 */
class ReceiverRemoteInfo
{
    private final long m_currentPos;
    private final int m_fragmentSN;
    private final int m_controlSenderSN;
    private final int m_controlReceiverSN;
    private final boolean m_ackSynAckReceived;

    /**
     * Fields are read in the order the information message writes them. A change to that order
     * must be made on both sides, or every later field is misread.
     */
    ReceiverRemoteInfo(StreamMessage msg) throws JMSException
    {
        msg.readInt(); // channel id field
        m_currentPos = msg.readLong();
        m_fragmentSN = msg.readInt();
        m_controlSenderSN = msg.readInt();
        m_controlReceiverSN = msg.readInt();
        m_ackSynAckReceived = msg.readBoolean();
    }

    long getCurrentPos()
    {
        return m_currentPos;
    }

    int getFragmentSN()
    {
        return m_fragmentSN;
    }

    int getControlSenderSN()
    {
        return m_controlSenderSN;
    }

    int getControlReceiverSN()
    {
        return m_controlReceiverSN;
    }

    boolean wasAckSynAckReceived()
    {
        return m_ackSynAckReceived;
    }
}
