package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import progress.message.util.LongHashTable;
import progress.message.zclient.IMessageProtection;

/**
 * An event that is never written: it goes through the log queue behind the events of a batch
 * publish, and once they are on disk it sends the batch to its subscribers (the clients of the
 * batch, keyed by client id) through the message processor.
 */
public class SendBatchEvt extends LogEvent
{
    private final HashMap m_ccs;
    private final long m_batchId;
    private final IMessageProtection m_mp;
    private final LongHashTable m_lbsProxyRecips;

    public SendBatchEvt(HashMap ccs, long batchId, IMessageProtection mp, LongHashTable lbsProxyRecips)
    {
        m_ccs = ccs;
        m_batchId = batchId;
        m_mp = mp;
        m_lbsProxyRecips = lbsProxyRecips;
    }

    public long getBatchId()
    {
        return m_batchId;
    }

    /** The batch's events are on disk: send it. */
    protected void onFlush()
    {
        // This runs only once the batch's preceding events are flushed, so the batch reaches
        // subscribers only after those events are on disk.
        AgentRegistrar.getAgentRegistrar().getMsgProc().sendBatchInternal(m_ccs, m_batchId, m_mp, m_lbsProxyRecips);
    }

    public boolean utilizeActionProcessor()
    {
        return true;
    }

    public short type()
    {
        // NON_LOGGABLE_EVT keeps the event out of the log, which is why the sizes are 0 and the
        // body methods are empty.
        return NON_LOGGABLE_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        // never logged
    }

    protected int memSizeBody()
    {
        // This is a memory estimate: 32 bytes fixed plus 8 per client. For example, 3 clients give
        // 56.
        return 32 + 8 * m_ccs.size();
    }

    protected int serializedSizeBody()
    {
        return 0;
    }

    protected int streamSizeBody()
    {
        return 0;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // never logged
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // never replicated
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        // never read
    }

    public String toString()
    {
        return super.toString() + "SendBatchEvt batch= " + m_batchId + " clients= " + m_ccs.size();
    }
}
