/*
 * Log event for a transaction's precommit, carrying its tid, acknowledgement pool, persistence
 * type, request id and chained flag. One class reads several body layouts, chosen by the type
 * given to the one-argument constructor, and on replay it passes itself to the recovery manager's
 * redoTxnPrecommit.
 */
package progress.message.broker;

import progress.message.util.StreamUtil;

public class TxnPrecommitEvt extends LogEvent {

    private int m_tid;
    private TxnAckPool m_acks;
    private byte m_persistenceType;
    private long m_requestId;
    private boolean m_chained;

    /**
     * Chooses the layout readBodyFromStream expects; type() still reports 82 whatever this field
     * holds.
     */
    private short m_eventType = 82;

    TxnPrecommitEvt(int tid, TxnAckPool acks, byte persistenceType, long requestId, boolean chained)
    {
        m_tid = tid;
        m_acks = acks;
        m_persistenceType = persistenceType;
        m_requestId = requestId;
        m_chained = chained;
    }
    
    
    TxnPrecommitEvt(short type)
    {
        m_eventType = type;
    }

    int getTid() {return m_tid;}
    TxnAckPool getTxnAckPool() {return m_acks;}
    byte getPersistenceType() {return m_persistenceType;}

    long getRequestId() { return m_requestId; }
    boolean getChained() { return m_chained; }
    
    
    public short type() {return 82;}

    protected int memSizeBody()
    {
        // The 14 bytes are 4 for the tid, 1 for the persistence type, 8 for the request id and 1
        // for the chained flag.
        int size = 14;
        if ( m_acks!=null ) size += 4 + m_acks.getMemorySize();
        return size;
    }
    protected int streamSizeBody() {return this.serializedSizeBody();}
    protected int serializedSizeBody()
   {
        int size = 14;
        // A null ack pool is written as a single int 0, adding 4 bytes for a total of 18.
        if ( m_acks==null ) size += 4;
        else size += m_acks.getSerializedSize();
        return size;
   }

    protected void writeBodyToLog(java.io.OutputStream out, long maxbytes)
        throws java.io.IOException, ELogEventTooLong
    {
        // The body size is checked before anything is written, so an event too long for maxbytes
        // writes no bytes.
        if ( maxbytes < this.serializedSizeBody() ) throw new ELogEventTooLong(this);
        StreamUtil.writeInt(m_tid, out);
        if ( m_acks==null ) StreamUtil.writeInt(0, out);
        else m_acks.writebody(out);
        StreamUtil.writeByte(m_persistenceType, out);
        StreamUtil.writeLong(m_requestId, out);
        StreamUtil.writeBoolean(m_chained, out);
    }
    protected void writeBodyToStream(java.io.OutputStream os, boolean tteTTLConvert) throws java.io.IOException
    {
        StreamUtil.writeInt(m_tid, os);
        if ( m_acks==null ) StreamUtil.writeInt(0, os);
        else m_acks.writebody(os);
        StreamUtil.writeByte(m_persistenceType, os);
        StreamUtil.writeLong(m_requestId, os);
        StreamUtil.writeBoolean(m_chained, os);
    }
    protected void readBodyFromStream(java.io.InputStream in, boolean tteTTLConvert) throws java.io.IOException
    {
        m_tid = StreamUtil.readInt(in);
        // Types 12 and 36 carry only the tid and get persistence type 2; types 82 and 97 also
        // carry request id and chained flag; any other type stops after the persistence byte with
        // request id 0 and chained false.
        if ( m_eventType != 12 && m_eventType != 36 )
        {
            m_acks = new TxnAckPool(m_tid);
            m_acks.readBody(in);
            m_persistenceType = StreamUtil.readByte(in);
            
            if ( m_eventType == 82 || m_eventType == 97 )
            {
                m_requestId = StreamUtil.readLong(in);
                m_chained = StreamUtil.readBoolean(in);
            }
            else
            {
                m_requestId = 0;
                m_chained = false;
            }
        }
        else
            m_persistenceType = 2;
    }

    public void redo(progress.message.broker.RecoveryMgr rm) { rm.redoTxnPrecommit(this); }

    public String toString()
    {
        return super.toString() + "Txn " + m_tid + ", requestId " + m_requestId + ", chained " + m_chained + ": precommit";
    }

    


}
