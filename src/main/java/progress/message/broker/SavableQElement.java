/*
 * Extends a queue element with the state a broker needs to persist it: a time value m_tte, a byte
 * of independent status bits (saved, delivered, in database, post-process), an async-request flag
 * and a second pair of prev/next links for an in-memory list. Flag and time accessors lock on the
 * element. postProcess marks the element stored and either drops the payload or tells an IMgram
 * payload it came from the database. repopulate, recycle and clone let one object be reused or
 * copied.
 */
package progress.message.broker;

import progress.message.msg.IMgram;

public class SavableQElement extends QElement 
{
    protected long m_tte          = 0;
    protected byte m_flags        = 0; 
    protected boolean m_asyncReq  = false;

    protected QElement m_prevInMemory = null;
    protected QElement m_nextInMemory = null;
    
    /**
     * Each mask is a distinct bit of m_flags (0x01, 0x02, 0x08, 0x40), so the flags change
     * independently: setSaved then setInDB gives 0x09, and unsetSaved then leaves 0x08.
     */
    private static final byte m_saveMask = 0x01;
    private static final byte m_inDbMask =  8;
    private static final byte m_postProcessMask =  (1 << 6);
    private static final byte m_deliveredMask =  0x02;

    public SavableQElement(Object payload, long tracking, int prio, long sz, long tte) 
    {
        super(payload, tracking, prio, sz);
        m_tte = tte;
    }

    
    /**
     * Refills the element for reuse but leaves m_flags and the in-memory links as they were; only
     * the async flag is reset. The priority is narrowed to a byte.
     */
    public synchronized void repopulate(Object payload, long tracking, int prio, long sz, long tte)
    {
        m_payload = payload;
        m_tracking= tracking;
        m_prio    = (byte)prio;
        m_size    = sz;
        m_tte     = tte;
        
        m_asyncReq = false;
    }
    
    public synchronized void setTTE(long tte) { m_tte = tte; }

    public synchronized long getTTE() { return m_tte; }

    public synchronized void setSaved()    { m_flags |= m_saveMask; }  
    public synchronized void unsetSaved()  { m_flags &= ~m_saveMask; }  
    public synchronized boolean isSaved()  
    {
        if ((m_flags & m_saveMask) != 0)
            return true;
        return false;
    }  


    public synchronized void setInDB()    { m_flags |= m_inDbMask; }  
    public synchronized void unsetInDB()  { m_flags &= ~m_inDbMask; }  
    public synchronized boolean isInDB()
    {
        if ((m_flags & m_inDbMask) != 0)
            return true;
        return false;
    }

    public synchronized void setDelivered()   { m_flags |= m_deliveredMask; }  
    public synchronized void unsetDelivered() { m_flags &= ~m_deliveredMask; }  
    public synchronized boolean isDelivered() 
    { 
        if ((m_flags & m_deliveredMask) != 0)
            return true;
        return false;
    }

    public synchronized void setPostProcess()   { m_flags |= m_postProcessMask; }  
    public synchronized void unsetPostProcess() { m_flags &= ~m_postProcessMask; }  
    public synchronized boolean isPostProcess() 
    { 
        if ((m_flags & m_postProcessMask) != 0)
            return true;
        return false;
    }

    public synchronized void setAsyncReq()   { m_asyncReq = true; }  
    public synchronized void unsetAsyncReq() { m_asyncReq = false; }  
    public synchronized boolean isAsyncReq() { return m_asyncReq; }


    public void setPrevInMemory(QElement prev) { m_prevInMemory = prev; }
    public QElement getPrevInMemory() { return m_prevInMemory; } 
    
    public void setNextInMemory(QElement next) { m_nextInMemory = next; }
    public QElement getNextInMemory() { return m_nextInMemory; }

    /**
     * Always marks the element as in the database first. With the post-process bit set the payload
     * is released; otherwise an IMgram payload stays attached and its broker handle is flagged as
     * loaded from the database.
     */
    public synchronized void postProcess()
    {
        setInDB();
        
        if (isPostProcess())
        {
            setPayload(null);
        }
        else
        {
            Object payload = getPayload();
            if (payload != null && payload instanceof IMgram)
                ((IMgram)payload).getBrokerHandle().setFromDB(true);
        }
    }

    
    public synchronized void recycle() 
    { 
        // Clears the base state first, then every field this class adds, so a recycled element
        // reports no flags and no links.
        super.recycle();
        m_tte     = 0;
        m_flags   = 0; 
        m_asyncReq  = false;
        m_prevInMemory = null;
        m_nextInMemory = null;
        m_enqueueTime = 0;
    }

    public synchronized Object clone()
    {
        // The copy shares the same payload object and neighbour references; the neighbours still
        // point at the original, not at the copy.
        SavableQElement newElem = new SavableQElement(m_payload, m_tracking, m_prio, m_size, m_tte);
        newElem.setReenqueueCount(m_reenqueues);
        newElem.m_prev = m_prev;
        newElem.m_next = m_next;
        newElem.m_flags = m_flags;
        newElem.m_asyncReq = m_asyncReq;
        newElem.m_prevInMemory = m_prevInMemory;
        newElem.m_nextInMemory = m_nextInMemory;
        newElem.m_enqueueTime = m_enqueueTime;

        return newElem;
    }
    
    public String toString() 
    {
        StringBuffer b = new StringBuffer("SavableQElement - ");
        b.append("tracking ID:").append(m_tracking).append(", ");
        b.append("priority:").append(m_prio).append(", ");
        b.append("size:").append(m_size).append(", ");
        b.append("reenqueues:").append(m_reenqueues).append(", ");
        b.append("tte:").append(m_tte).append(", ");

        b.append("payload:").append(m_payload).append(", ");

        b.append("isSaved:").append(isSaved()).append(", ");
        b.append("isInDB:").append(isInDB()).append(", ");
        b.append("isDelivered:").append(isDelivered()).append(", ");
        b.append("isPostProcess:").append(isPostProcess()).append(", ");
        b.append("isAsyncReq:").append(isAsyncReq()).append(", ");

        b.append("enqueueTime: ").append(m_enqueueTime);
        
        return b.toString(); 
    }
}
