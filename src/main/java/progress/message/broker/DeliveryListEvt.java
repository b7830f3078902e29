package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;

/**
 * An auditing event that stores guaranteed delivery recipients that need
 * their messages flushed to disk.
 */
public class DeliveryListEvt extends LogEvent {

    private GuarMsgEvt m_evt; // this is here so that, if
                              // we're doing security, the
                              // message can be decrypted
                              // and stored
    private long m_tracking;

    // recipients for this flush - ouch, inefficient
    // if we're dealing in shared messages...we'll have to remember this
    // for persistence anyway; might as well be in one place
    // We also allow a client id of 0 to denote the proxies (agentRegistrar.ZEROID)
    FastVector m_guarRecips, m_ptpRecips;
    // Ptp tracking numbers
    long[] m_ptpTrackingNums = null;
    // The recipients for msges from proxies (agentRegistrars for DP, DT).
    // hashes cids -> trackingNums
    // we try to make this as compact as possible. as a rule, having 1 lonely
    // msg to a proxy
    // will end up having to write the client ids over and over to the backing
    // store.
    // We can avoid this by simply recording the fact that a proxy has received
    // a msg; the on-disk reconstructed state can assume that the msg was
    // delivered.
    // Note that it is perfectly fine to deliver twice - the proxy will
    // ignore the duplicate.
    // However it is not ok to deliver one of the recips AFTER flushing the
    // msg to disk and NOT including the recip here.
    private LongHashTable m_proxyRecipsTable;
    // whether only proxy CIDs are included in m_proxyRecipsTable
    private boolean m_proxiedCidsOnly;

    private boolean m_deliverOnFlush = false;
    
    private LongHashTable m_subjectFilters;
    
    //this is where we put the DP cid andthe LBS flag
    //this is used in recovery msgs and the message state
    //is what we use to decide which is the 2nd proxy to try
    //if the client id has the LBS flag set.
    private LongHashTable m_proxyLBSRecipsTable;
    
    private short m_eventType = 181;

    DeliveryListEvt(GuarMsgEvt evt,
                    long tracking,
                    RecipientVector guarRecips,
                    RecipientVector ptpRecips,
                    long[] ptpTrackingNums,
                    boolean deliverOnFlush,
                    LongHashTable proxyRecipsTable,
                    LongHashTable subjectfilters,
                    LongHashTable proxyLBSRecipsTable)
    {
        // The message event is kept so that flushing can deliver it and so that writing can take
        // the subject for the subject filters; it may be null, in which case no subject is
        // written.
        m_evt = evt;
        if(m_evt != null)
            setReplicateOnly(m_evt.isReplicateOnly());
        m_tracking = tracking;
        if(guarRecips != null) {
            // Recipient lists are cloned so later changes by the caller do not alter what this
            // event writes to the log.
            m_guarRecips = (FastVector) guarRecips.clone();
        }

        if(ptpRecips != null)
        {
            m_ptpRecips = (FastVector) ptpRecips.clone();
            // Tracking numbers are copied only when there is at least one PTP recipient; an empty
            // PTP list leaves m_ptpTrackingNums null. ptpTrackingNums must be non-null whenever
            // ptpRecips holds entries.
            if(m_ptpRecips.m_count > 0)
            {
                // Store the PTP associated tracking numbers in the DeliveryListEv.
                m_ptpTrackingNums = new long[ptpTrackingNums.length];
                for(int ii=0; ii < ptpTrackingNums.length; ii++)
                    m_ptpTrackingNums[ii] = ptpTrackingNums[ii];
            }
        }
        
        m_deliverOnFlush = deliverOnFlush; 
        // An empty proxy table is stored as null so that sizing and writing treat it the same as
        // no table; a non-empty one is cloned.
        m_proxyRecipsTable = 
            proxyRecipsTable == null || proxyRecipsTable.size() <= 0 ? 
            null : 
            (LongHashTable)proxyRecipsTable.clone();
        // Built from live recipients, so the proxy table holds the normal entries, not recovery
        // list positions.
        m_proxiedCidsOnly = false;
        
        // Subject filter and LBS tables are kept by reference, not cloned, so later changes by the
        // caller show up in what gets written.
        m_subjectFilters = subjectfilters;
        m_proxyLBSRecipsTable = proxyLBSRecipsTable;
   }

    /**
     * Recovery constructor: the type selects which optional sections readRecips expects, so it
     * must match the format version of the log being read.
     */
    DeliveryListEvt(short type) {
        // don't use this for volatile messages. they don't need to survive outages.
        m_eventType = type;
        // this is used during recovery when we read proxy-only recip-lists.
		// this instance expects the m_proxyRecipsTable members to contain
        // list-pos-low/high ints, not int-arrays as for the normal case.
        // the parsing will be done in a later recovery-pass.
        m_proxiedCidsOnly = true;
    }

    FastVector getGuarRecipients() {
        return m_guarRecips;
    }

    FastVector getPtpRecipients() {
        return m_ptpRecips;
    }
    long[] getPtpTrackingNums(){
        return m_ptpTrackingNums;
    }
    LongHashTable getProxyRecipsTable() {
        return m_proxyRecipsTable;
    }
    LongHashTable getSubjectFilters()
    {
        return m_subjectFilters;
    }
    long getTracking() {
        return m_tracking;
    }

    // ILogEvent implementation
    public short type() {
        // Always reports 181 even when this instance was built for an older recovery type;
        // m_eventType only steers reading.
        return 181;
    }
    
    public void onFlush() {
        try {                
            // Delivery runs only after the flush has completed, so recipients are never reached
            // before their list is on disk. m_evt must be non-null when deliverOnFlush is set.
            if(m_deliverOnFlush) {
                m_evt.deliverMsg();
            }
        }        
        catch(progress.message.client.ESecurityGeneralException ege) {
            BrokerComponent.getComponentContext().logMessage("Error encrypting message", 2);            
        }
    }

    public boolean utilizeActionProcessor() {
        // Asks for the action processor only when there is something to deliver at flush time.
        return m_deliverOnFlush;
    }

    // the min number of bytes available needed to write this
    // event to memory.
    public int memSizeBody() {
        // 8 bytes for the tracking number plus the recipient sections; the three size methods must
        // stay equal and match writeRecipientList.
        return (Long.SIZE/Byte.SIZE) + recipientSize();
    }

    // the min number of bytes available needed to write this
    // event to a stream
    public int streamSizeBody()
    {
        return (Long.SIZE/Byte.SIZE) + recipientSize();
    }

    public int serializedSizeBody()
    {
        return (Long.SIZE/Byte.SIZE) + recipientSize();
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
        throws java.io.IOException
    {
        StreamUtil.writeLong(m_tracking, os);
        writeRecipientList(os, true);
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws java.io.IOException, ELogEventTooLong
    {
        // Refuses to write a partial event; the caller gets ELogEventTooLong and can handle the
        // oversize case.
        if(maxbytes < serializedSizeBody()) {            
            throw new ELogEventTooLong(this);
        }

        StreamUtil.writeLong(m_tracking, out);
        // The log form leaves out the CC information that the stream form includes;
        // readBodyFromLog reads it back with readCCInfo false to match.
        writeRecipientList(out, false);
    }

    private void writeRecipientList(OutputStream os, boolean includeCCInformation) throws IOException 
    {
        // Holds the lock so all sections come from one consistent state of this event.
        synchronized(this) {
            // Section order here must match the read order in readRecips exactly: guar, proxy,
            // proxy LBS, PTP, subject filters.
            GuarMsgEvt.writeGuarRecips(os,m_guarRecips,m_tracking);
            GuarMsgEvt.writeProxyRecips(os, m_proxyRecipsTable,m_tracking,m_proxiedCidsOnly);
            GuarMsgEvt.writeProxyLBSRecips(os, m_proxyLBSRecipsTable);
            GuarMsgEvt.writePtpRecips(os, m_ptpRecips,m_ptpTrackingNums,m_tracking, includeCCInformation);
            ISubject s = null;
            if(m_evt != null)
                s = m_evt.getMessage().getSubject();
            GuarMsgEvt.writeSubjectFilters(os,m_subjectFilters, s);
        }
    }

    private int recipientSize()
    {
        int result = 0;
        result += GuarMsgEvt.guarRecipSize(m_guarRecips);
        result += GuarMsgEvt.proxyRecipSize(m_proxyRecipsTable);
        result += GuarMsgEvt.proxyLBSRecipSize(m_proxyLBSRecipsTable);
        result += GuarMsgEvt.ptpRecipSize(m_ptpRecips, m_ptpTrackingNums);
        // The subject must be taken the same way as in writeRecipientList or the computed size
        // will not match the bytes written.
        ISubject s = null;
        if(m_evt != null)
            s = m_evt.getMessage().getSubject();
        result += GuarMsgEvt.subjectFiltersSize(m_subjectFilters,s);
        return result;
    }

    protected void readBodyFromLog(InputStream in) throws IOException, EInvalidLogEvent
    {
        m_tracking =  StreamUtil.readLong(in);
        readRecips(in, false,false);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws java.io.IOException
    {
        m_tracking = StreamUtil.readLong(in);
        readRecips(in, tteTTLConvert,true);
    }

    // assumes writeRecipientList was called over this event sometime prior
    private void readRecips(InputStream in, boolean tteTTLConvert, boolean readCCInfo) throws java.io.IOException
    {
        // Clears earlier state so a failed read does not leave lists from a previous event.
        m_guarRecips = null;
        m_ptpRecips = null;
        m_ptpTrackingNums = null;
        m_proxyRecipsTable = null;

        m_guarRecips = GuarMsgEvt.readGuarRecips(in, tteTTLConvert, m_tracking);

        m_proxyRecipsTable = GuarMsgEvt.readProxyRecips(in,tteTTLConvert, m_tracking);

        // older event formats lack some of the sections below
        if(m_eventType >= 181) {
            m_proxyLBSRecipsTable = GuarMsgEvt.readProxyLBSRecips(in,getSeqNo());
        }

        // The PTP section's layout depends on whether the type is 156 or later. A null result
        // leaves PTP recipients and tracking numbers null.
        Object[] o = GuarMsgEvt.readPtpRecips(in, tteTTLConvert, m_tracking, readCCInfo, m_eventType >= 156);
        if(o != null ) {
            m_ptpRecips = (RecipientVector)o[0];
            m_ptpTrackingNums = (long[])o[1];
        }
        
        // Subject filters exist only in type 111 and later; otherwise the field keeps its current
        // value.
        if(m_eventType >= 111) {
             m_subjectFilters = GuarMsgEvt.readSubjectFilters(in);
        }
    }


    // PUBLICS

    public void redo(RecoveryMgr recoveryMgr) {
        recoveryMgr.redoDeliveryList(this);
    }

    // makes the enclosing guaranteed delivery event
    // forward itself to recipients

    void deliverMsg() throws ESecurityGeneralException
    {
        // m_evt is null for events read back from the log, so this is only valid on events built
        // from a live message.
        m_evt.deliverMsg(null);
    }

    public String toString() {
        return super.toString() + " Delivery list for msg " + m_tracking;
    }
    
    public LongHashTable getProxyLBSRecips() { return m_proxyLBSRecipsTable;}


}
