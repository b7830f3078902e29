/*
 * Wraps a list of inner messages in one outer message so the broker can route and secure them as a
 * unit. setFirstMgram copies routing, priority, persistence, expiry, security and operation type
 * from the first inner message onto the outer mgram, and addMgram then widens the outer values as
 * more messages join. Before the batch is encrypted or MACed, or when syncBatch is called, the
 * outer message's shared and security fields are pushed back onto the inner messages. A one-byte
 * flag field and an optional tid are written and read ahead of the secured data. Messages marked
 * for per-message encryption are collected so that syncPerMsgEnc can give them their own
 * protection.
 */
package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SecurityLogic;

public class BatchPayload extends DefaultPayload implements IBatchHandle {
    
    // Storage for per-message encrypted messages
    private ArrayList m_perMsgEncList = null;
    
    /**
     * Flags written by writePreSecureData ahead of the secured data; they are set and tested
     * through the masks below.
     */
    private byte m_batchBitField;
    /**
     * Transaction id, -1 until setTid is called; it is written to the stream only when the tid
     * bits of the flag byte test nonzero.
     */
    private int m_tid = -1;
    
    static final int ATOMIC_MASK = 0x01;
    static final int HAS_ANY_TTE_MASK = 0x02;
    /**
     * setTid ORs this value into the flag byte; hasTid and the stream methods test it with AND and
     * a greater-than-zero check.
     */
    static final int HAS_TID_MASK = 0x03;

    public BatchPayload(Mgram m) {
        super(m);
    }

    /**
     * Copies the flag byte and the tid, and shares the per-message-encrypted list reference with
     * the source rather than copying it.
     */
    public BatchPayload(BatchPayload bp, Mgram m) {
        super(bp,m);
        m_perMsgEncList = bp.m_perMsgEncList;
        m_batchBitField = bp.m_batchBitField;
        m_tid = bp.m_tid;
    }

    /**
     * Builds the copy through the copying constructor, then lets the base class clone its internal
     * data into it.
     */
    public Object clone(Mgram m) throws CloneNotSupportedException {
        BatchPayload bp = new BatchPayload(this, m);
        cloneInternalData(bp);
        if (m_perMsgEncList != null)
            m_perMsgEncList = (ArrayList) m_perMsgEncList.clone();
        return bp;
    }
    
    public Object shallowClone(Mgram m) throws CloneNotSupportedException {
        BatchPayload bp = new BatchPayload(this, m);
        shallowCloneInternalData(bp);
        if (m_perMsgEncList != null)
            m_perMsgEncList = (ArrayList) m_perMsgEncList.clone();
        return bp;
    }
    
    /**
     * Same steps as clone, except that protectAll is called on this payload first and the base
     * class copies through protectedCloneInternalData.
     */
    public Object protectedClone(Mgram m) throws CloneNotSupportedException
    {
    	protectAll();
    	
        BatchPayload dp = new BatchPayload(this, m);
		protectedCloneInternalData(dp);
        if (m_perMsgEncList != null)
            m_perMsgEncList = (ArrayList) m_perMsgEncList.clone();
        return dp;
    }
    
    /* (non-Javadoc)
     * @see progress.message.msg.v26.DefaultPayload#isPubSub()
     */
    public boolean isPubSub() {
        // operation type 0 is pub/sub
        return getOperationType() == 0;
    }

    /* (non-Javadoc)
     * @see progress.message.msg.v26.DefaultPayload#isPTP()
     */
    public boolean isPTP() {
        // operation type 1 is point-to-point
        return getOperationType() == 1;
    }
        
    /* (non-Javadoc)
     * @see progress.message.msg.IBatchHandle#getMgramList()
     */
    public LinkedList getMgramList() {
        return super.getMgramListInternal();
    }
    
    /* (non-Javadoc)
     * @see progress.message.msg.IBatchHandle#syncBatch()
     */
    public void syncBatch() {
        // Shared fields are pushed onto every inner message, but security fields only onto those
        // that are not per-message encrypted.
        syncSharedFields();
        syncSecurityFields();
    }
    
    /**
     * Returns an iterator for the list of mgrams contained in this batch,
     * or null if there is no list.
     */
    public Iterator getBatchIterator() {
        // Returns null rather than an empty iterator when no list exists, so callers must check
        // for null.
        LinkedList ll = super.getMgramListInternal();
        if (ll != null)
            return ll.iterator();
        
        return null;
    }
    
    /**
     * Return the size of the batch
     */
    public int getBatchSize() {
        // A batch with no list yet reports a size of 0.
        LinkedList ll = super.getMgramListInternal();
        if (ll == null)
            return 0;
        return ll.size();
    }
    
    /**
     * This sets various values from the inner mgram so that a batch
     * can be properly routed by the broker.
     * @param m
     */
    void setFirstMgram(IMgram m) {
        // Copies from the inner message m onto the outer mgram: first the shared fields such as
        // sender, subject, routing and channel, then the security fields if m is secure.
        setSharedFields(m, m_mgram);
        setSecurityFields(m, m_mgram);
        // The outer expiry starts as the first message's expiry; addMgram later raises it or
        // removes it.
        if (m.isTTE()) {
            m_mgram.setTTE(m.getTTE());
            setHasAnyTTE(true);
        }
        m_mgram.setPriority(m.getPriority());
        m_mgram.setJMSPersistent(m.isJMSPersistent());
        m_mgram.setNonPersistentReplicated(m.isNonPersistentReplicated());
        m_mgram.setRouteLimit(m.getRouteLimit());
                
        // The operation type of the batch is taken from the first message
        // (1 = point-to-point, 0 = pub/sub).
        if (m.isPTP()) 
            m_mgram.getOperationHandle().setOperationType(1);
        else if (m.isPubSub())
            m_mgram.getOperationHandle().setOperationType(0);
        
        // Need to keep track of this message...
        if (m.getJMSClientHandle().isPerMsgEncrypted()) {
            // The list is created on the first per-message encrypted message, so it stays null for
            // batches without one.
            if (m_perMsgEncList == null)
                m_perMsgEncList = new ArrayList(); 
            m_perMsgEncList.add(m);
        }
        
        // This calls the base addMgram directly, not this class's override, so the first message's
        // priority and persistence are copied as they are rather than merged.
        super.addMgram(m);
    }
    
    /* (non-Javadoc)
     * @see progress.message.msg.v26.DefaultPayload#addMgram(progress.message.msg.IMgram)
     */
    public void addMgram(IMgram m) {
        // Persistence is sticky: once any message is persistent the outer message is too. For
        // example, a non-persistent message followed by a persistent one leaves the batch
        // persistent.
        if (m.isJMSPersistent() && !m_mgram.isJMSPersistent())
            m_mgram.setJMSPersistent(true);
        
        // The outer priority is the highest priority seen so far. For example, messages of
        // priority 4, then 7, then 5 leave the batch at 7.
        if (m.getPriority() > m_mgram.getPriority())
            m_mgram.setPriority(m.getPriority());
        
        // Records that some message had an expiry, even if the outer expiry is removed below.
        if (m.isTTE())
            setHasAnyTTE(true);
        
        // The outer expiry survives only while every message has one, and it is then the latest of
        // them: expiries of 100 then 250 give 250. Adding a message without an expiry removes it,
        // and once it is removed no later message restores it, because both branches need the
        // outer expiry set.
        if (m.isTTE() && m_mgram.isTTE()) {
            long newTTE = m.getTTE();
            if (m_mgram.getTTE() < newTTE) {
                m_mgram.setTTE(newTTE);
            }
        } else if (m_mgram.isTTE() && !m.isTTE()) {
            m_mgram.removeTTE();
        }
        
        // Need to keep track of this message...
        if (m.getJMSClientHandle().isPerMsgEncrypted()) {
            if (m_perMsgEncList == null)
                m_perMsgEncList = new ArrayList(); 
            m_perMsgEncList.add(m);
        }
        
        // The base class appends the message to the batch list only after the outer fields have
        // been adjusted.
        super.addMgram(m);
    }
    
    /**
     * Sums each inner message's tracked size from its broker handle, and returns 0 for a missing
     * or empty list.
     */
    public int getDurableBatchSerializedLength() {
        if (getMgramListInternal() == null || getMgramListInternal().size() == 0)
            return 0;
        
        int result = 0;
        Iterator iter = getMgramListInternal().iterator();
        while (iter.hasNext()) {
            IMgram subMgram = (IMgram) iter.next();
            int size = subMgram.getBrokerHandle().getTrackedSize();
            subMgram.getBrokerHandle().setTrackedSize(size);
            result += size;
        }
        return result;
    }
    
   /* 
    * Per-message encrypted messages keep their own security attributes here;
    * only the other messages of the batch get the batch's security fields.
    * (non-Javadoc)
    * @see progress.message.msg.v26.DefaultPayload#encryptMessageWithMessageKey(progress.message.zclient.IMessageProtection)
    */
    public byte[] encryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
        // The inner messages receive the outer security and shared fields before the base class
        // encrypts, so each one carries the batch's values when it is protected.
        syncSecurityFields();
        syncSharedFields();
        
        return super.encryptMessageWithMessageKey(mp);
    }
    
    /* (non-Javadoc)
     * @see progress.message.msg.v26.DefaultPayload#macMgramListMessagesWithMessageKey(progress.message.zclient.IMessageProtection)
    */
    public void macMgramListMessagesWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
        // Runs the same sync as encryptMessageWithMessageKey before the base class MACs the listed
        // messages.
        syncSecurityFields();
        syncSharedFields();
        
        super.macMgramListMessagesWithMessageKey(mp);
    }

    /* (non-Javadoc)
     * @see progress.message.msg.v26.DefaultPayload#macMgramListHeadersWithMessageKey(progress.message.zclient.IMessageProtection)
     */
    public void macMgramListHeadersWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException {
        // Runs the same sync before the base class MACs the headers of the listed messages.
        syncSecurityFields();
        syncSharedFields();
        
        super.macMgramListHeadersWithMessageKey(mp);
    }
    
    /* (non-Javadoc)
     * @see progress.message.msg.v26.DefaultPayload#supportsOperationHandle()
     */
    boolean supportsOperationHandle() {
        // A batch always carries an operation handle.
        return true;
    }

    /**
     * Maps message type 2 to operation type 0 and type 12 to operation type 1, then sets that type
     * on every inner message. Any other type is ignored and changes nothing.
     */
    void setType(byte type) {
        // call this to make getOperationType() work properly
        switch(type) {
        case 2:
            m_mgram.getOperationHandle().setOperationType(0);
            syncTypeFields(type);
            break;
            
        case 12:
            m_mgram.getOperationHandle().setOperationType(1);
            syncTypeFields(type);
            break;
        }
    }
    
    // ------------------

    // Copy the batch's security fields to every message that isn't encrypted per message
    private void syncSecurityFields() {
        // setSecurityFields copies only when the outer message is secure, so for an unsecured
        // batch this loop changes nothing.
        LinkedList mgramList = getMgramListInternal();
        
        if (mgramList != null && mgramList.size() > 0) {
            Iterator iter = mgramList.iterator();
            while (iter.hasNext()) {
                Mgram m = (Mgram) iter.next(); 
                if (!m.isPerMsgEncrypted())
                    setSecurityFields(m_mgram, m);
            }
        }
    }
    
    /**
     * Pushes the outer message's shared fields onto every inner message; setSharedFields itself
     * skips targets that are both secure and encrypted.
     */
    private void syncSharedFields() {
        LinkedList mgramList = getMgramListInternal();
        
        if (mgramList != null && mgramList.size() > 0) {
            Iterator iter = mgramList.iterator();
            while (iter.hasNext()) {
                Mgram m = (Mgram) iter.next();
                setSharedFields(m_mgram, m);
            }
        }
    }

    /**
     * Sets the given type on every inner message; nothing happens when the list is null or empty.
     */
    private void syncTypeFields(byte type) {
        LinkedList mgramList = getMgramListInternal();
        
        if (mgramList != null && mgramList.size() > 0) {
            Iterator iter = mgramList.iterator();
            while (iter.hasNext()) {
                Mgram m = (Mgram) iter.next();
                m.setType(type);
            }
        }
    }

    // Copy objects referenced w/ a reference from one message to another
    private void setSharedFields(IMgram origMgram, IMgram targetMgram) {

        // Don't touch fields internal to securely encrypted mgrams
        if (targetMgram.isSecure() && targetMgram.getBrokerHandle().isEncrypted()) 
            return;
        
        // The transaction id and transactional-publish data are copied only when the source has
        // them; otherwise the target's values are left alone.
        if (origMgram.hasTxn())
            targetMgram.setTxn(origMgram.getTxnId());
        
        if (origMgram.getBrokerHandle().isTransactionalPublish()) {
            if (origMgram.getBrokerHandle().isTxnPublishFromLog())
                targetMgram.getBrokerHandle().setTxnPublishFromLog(true);
            targetMgram.getBrokerHandle().setTxnPublish(origMgram.getBrokerHandle().getTxnPublishTid(),
                          origMgram.getBrokerHandle().getTxnPublishTidSeqNo());
        }
        
        targetMgram.getBrokerHandle().setSenderID(origMgram.getBrokerHandle().getSenderID());
        targetMgram.getBrokerHandle().setFromRemoteBroker(origMgram.getBrokerHandle().isFromRemoteBroker());
        // The subject is replaced by a protected clone of the source subject unless the target
        // already has subject tracking. Subject filters are copied only when the target has none.
        if (targetMgram.getSubject() == null || !targetMgram.getSubject().hasSubjectTracking())
            targetMgram.setSubject(origMgram.getSubject().protectedClone(), origMgram.getSubjectFormat());
        if (targetMgram.getBrokerHandle().getSubjectFilters() == null)
            targetMgram.getBrokerHandle().setSubjectFilters(origMgram.getBrokerHandle().getSubjectFilters());
        
        // Routing, channel, route limit and the successor flag are always overwritten from the
        // source.
        targetMgram.getRoutingHandle().setRouting(origMgram.getRoutingHandle().getAllRoutingString());
        targetMgram.getRoutingHandle().setGSAPublication(origMgram.getRoutingHandle().isGSAPublication());
        
        targetMgram.setChannel(origMgram.getChannel());
        targetMgram.setRouteLimit(origMgram.getRouteLimit());
        targetMgram.setSuccessor(origMgram.isSuccessor());
    }

    // Copy secure fields from origMgram to targetMgram
    private void setSecurityFields(IMgram origMgram, IMgram targetMgram) {
        // Nothing is copied from an unsecured source, so the target keeps whatever security
        // settings it already had.
        if (origMgram.isSecure()) {
            targetMgram.setMgramSecure(origMgram.getMessageProtection());
            targetMgram.setSecurityAttribute(origMgram.getSecurity());
            targetMgram.setMessageKey(origMgram.getMessageKey());
        }
    }
    
    // ------------------
    // Now the overridden i/o methods
    public void writeToStream(OutputStream os) throws IOException {
        super.writeToStream(os);
    }

    protected void writeToStream(OutputStream os, StreamUtilCounter sc) throws IOException {
        super.writeToStream(os, sc);
    }

    /**
     * The flag byte is written first and the tid follows only when the tid bits are set.
     * readPreSecureData reads in the same order, so the two methods must change together.
     */
    public void writePreSecureData(OutputStream os) throws IOException {
        StreamUtil.writeByte(m_batchBitField, os);

        if ((m_batchBitField & HAS_TID_MASK) > 0)
            StreamUtil.writeInt(m_tid, os);
    }

    public void readPreSecureData(InputStream is) throws IOException {
        // Reads in the order writePreSecureData writes; m_tid keeps its prior value when no tid
        // follows.
        m_batchBitField = StreamUtil.readByte(is);
        
        if ((m_batchBitField & HAS_TID_MASK) > 0)
            m_tid = StreamUtil.readInt(is);
    }
    
    // ------------------
    // Some closing methods

    /**
     * Per-msg messages are separately encrypted.
     * 
     * @param csc
     * @param mp
     * @throws ESecurityInvalidLogistics
     */
    public void syncPerMsgEnc(ClientSecurityContext csc, IMessageProtection mp) throws ESecurityInvalidLogistics {
        
                // Each per-message encrypted message gets the given protection and the same
                // security attribute, which is computed once before the loop. With no such
                // messages, nothing is done.
                if (m_perMsgEncList != null && m_perMsgEncList.size() > 0) {
            byte protection = SecurityLogic.AttribsFromPublic((byte) 1, (byte) 2);
            
            for(int count = 0; count < m_perMsgEncList.size(); count++) {
                IMgram m = (IMgram) m_perMsgEncList.get(count);

                m.setMgramSecure(mp);
                m.setSecurityAttribute(protection);
            }
        }
    }

    /**
     * Sets or clears only the atomic bit and leaves the other bits of the flag byte untouched.
     */
    public void setAtomic(boolean b) {
        if (b) 
            m_batchBitField |= ATOMIC_MASK;
        else
            m_batchBitField &= ~ATOMIC_MASK;
    }
    
    private void setHasAnyTTE(boolean b) {
        if (b)
            m_batchBitField |= HAS_ANY_TTE_MASK;
        else
            m_batchBitField &= ~HAS_ANY_TTE_MASK;
    }
    
    public boolean isAtomic() {
        return  ((m_batchBitField & ATOMIC_MASK) > 0);
    }
    
    public boolean hasAnyTTE() {
        return  ((m_batchBitField & HAS_ANY_TTE_MASK) > 0);
    }
    // ----------------
    // The following method are used to support IBatchHandle

    public IBatchHandle getBatchHandle() {
        return this;
    }

    public void setTid(int tid) {
        m_batchBitField |= HAS_TID_MASK; // This is synched up at write time.
        m_tid = tid;
    }

    public boolean hasTid() {
        return  ((m_batchBitField & HAS_TID_MASK) > 0);
    }
    
    public int getTid() {
        return m_tid;
    }
    // Secures the batch's inner mgram with the inner mgram's own methods.
    /* (non-Javadoc)
     * @see progress.message.msg.v26.DefaultPayload#secureHeader(progress.message.zclient.IMessageProtection)
     */
    public void secureHeader(IMessageProtection mp) throws ESecurityGeneralException {
        // Acts only on a secure outer message and chooses by its security attribute. Message-key
        // encryption MACs and then encrypts the whole outer message, MAC-header MACs only its
        // header, and digest MACs the whole message; any other attribute does nothing.
        if (m_mgram.isSecure()) {
            byte security = m_mgram.getSecurity();
            if (SecurityLogic.isMKeyEncryption(security)) {
                m_mgram.macPrimaryMessageWithMessageKey(mp);
                encryptPrimaryMgramWithMessageKey(mp);
            } else if (SecurityLogic.isMKeyMacHeader(security))  {
                m_mgram.macPrimaryHeaderWithMessageKey(mp);
            } else if (SecurityLogic.isMKeyDigest(security)) {
                m_mgram.macPrimaryMessageWithMessageKey(mp);
            }
        }
    }
    
    /**
     * Pushes only the security fields onto the inner messages, not the shared ones.
     */
    public void syncBatchSecurity() {
        syncSecurityFields();
    }
}
