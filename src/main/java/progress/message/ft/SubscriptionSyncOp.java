package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.zclient.IStateEvent;

/**
 * One chunk of the subscriptions (their subscribe events) that the active sends the standby
 * during dynamic sync. The payload after the FT op header is a version byte, the lastChunk flag
 * and the count; the events travel as state event mgrams attached to the operation handle.
 */
public class SubscriptionSyncOp
{
    public static final byte VERSION = 0;

    private ArrayList m_subscribeEvts = new ArrayList();
    private boolean m_lastChunk = false;

    /**
     * Expects the stream positioned just after the FT op header of the given mgram.
     */
    SubscriptionSyncOp(DataInput input, IMgram m) throws IOException
    {
        // The version byte is read and ignored; only VERSION 0 is ever written.
        input.readByte();
        m_lastChunk = input.readBoolean();
        // The count only sizes the list; the events themselves come from the mgrams attached to
        // the operation handle.
        int size = input.readInt();
        m_subscribeEvts = new ArrayList(size);
        LinkedList mgrams = m.getOperationHandle().getMgramList();
        // With no attached mgrams the chunk is empty, but lastChunk still counts.
        if (mgrams != null)
        {
            Iterator iter = mgrams.iterator();
            while (iter.hasNext())
            {
                IMgram em = (IMgram) iter.next();
                IStateEvent evt = em.getStateEventHandle().getStateEvent();
                // Attached mgrams that carry no state event are skipped.
                if (evt != null)
                    m_subscribeEvts.add(evt);
            }
        }
    }

    boolean isLastChunk()
    {
        return m_lastChunk;
    }

    /** The subscribe events of this chunk, in the order the active sent them. */
    ArrayList getSubscribeEvts()
    {
        return m_subscribeEvts;
    }

    public static IMgram createSubscriptionSyncOpMgram(ArrayList subscribeEvts, boolean lastChunk) throws IOException
    {
        IMgram mgram = MgramFactory.getMgramFactory().buildOperationMgram(23);
        DataOutput output = mgram.getPayloadOutputStreamHandle();
        // The header has to come first, because the reading constructor expects the stream to be
        // positioned just past it.
        FTMgramFactory.addFTOpHeader(output, FTMgramFactory.SUBSCRIPTION_SYNC_OP);
        output.writeByte(VERSION);
        output.writeBoolean(lastChunk);
        // A null list is sent as an empty chunk, which can still carry the lastChunk flag.
        int size = (subscribeEvts == null) ? 0 : subscribeEvts.size();
        output.writeInt(size);
        IOperationHandle handle = mgram.getOperationHandle();
        for (int i = 0; i < size; i++)
        {
            IStateEvent evt = (IStateEvent) subscribeEvts.get(i);
            // Each event travels as its own state event mgram, in list order, which the reader
            // keeps.
            handle.addMgram(MgramFactory.getMgramFactory().buildStateEventMgram(evt, true));
        }
        return mgram;
    }

    public String toString()
    {
        return "SubscriptionSyncOp[subscriptions= " + m_subscribeEvts.size() + ", lastChunk= " + m_lastChunk + "]";
    }
}
