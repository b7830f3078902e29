/*
 * Holds the acks carried by one ack-list message in two separate lists: point-to-point acks added
 * through addQAck and pub/sub acks added through addAck or addSplitDeliveryAck. Every entry point
 * funnels into addAckToList, which builds the matching list on first use. Each ack keeps a bit
 * field naming which optional fields it has, and those flags drive both the size accounting and
 * the wire layout. writeToStream and initPayloadFromStream mirror each other: an optional
 * guaranteed tracking number and transaction id, selected by the parent message's flags, then the
 * ptp list and the pub/sub list, each prefixed by its count.
 */
package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import progress.message.msg.IAckListHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/*
 * Class representing the payload of an Ack List Mgram.
 * 
 * Each ack in the payload looks like:
 * <pre>
 * |bitMask (1 byte)|MsgTrk (6 bytes)|Chan (4 bytes)|AckTrk Optional(6 byte)|TxnId optional (4 bytes)|ClientID optional (8 bytes)|SubjTrk optional (2bytes)|
 * </pre>
 * 
 */

public class AckListPayload extends Payload implements IAckListHandle{
    /**
     * The fixed per-object estimate used as the starting point of memoryLength.
     */
    static final int s_ackListMemSize = MemoryUtil.estimateBaseSize(AckListPayload.class);
    /**
     * Initial capacity given to each list when addAckToList creates it.
     */
    static final int DEFAULT_SIZE=50;
    /**
     * Both lists stay null until the first ack of that kind is added or a non-empty list is read
     * from a stream.
     */
    private ArrayList m_pubSubList; 
    /**
     * Running totals of wire bytes and estimated memory for the pub/sub list, increased in
     * addAckToList each time an ack is added.
     */
    private int m_pubSubSerializedSize,m_pubSubMemorySize;
    private ArrayList m_ptpList; 
    private int m_ptpSerializedSize,m_ptpMemorySize;
    /**
     * Starts at -1 until setGuarenteed or a guaranteed stream read stores a value.
     */
    private long m_guarTracking = -1;
    private int m_txnId;

    //bit masks for the per-ack bit field
    private final static byte HAS_CLIENTID_MASK=0x01;
    /**
     * Each mask is a separate low bit, so one byte can combine them; for example a guaranteed
     * transactional ack has bit field 0x06.
     */
    private final static byte HAS_IS_GUAR_MASK=0x02;
    private final static byte HAS_IS_TXN_MASK=0x04;
    private final static byte HAS_SUBJECT_TRACKING_MASK=0x08;

    
    public AckListPayload(Mgram parentMgram){
        super(parentMgram);
    }
    public void setPayloadProperties(HashMap props){
        //ack List does not take any
    }

    public HashMap getPayloadProperties(){
        //ack List does not take any
        return new HashMap();
    }

    

    protected void dump(){}


    protected int memoryLength(){
        // Adds the base estimate to the per-ack memory totals kept by addAckToList.
        return s_ackListMemSize+ m_ptpMemorySize+this.m_pubSubMemorySize;
    }

    public int length(){
        // Only the per-ack serialized sizes are summed here. The list counts and the optional
        // guaranteed tracking number and transaction id written by writeToStream are not included.
        return m_pubSubSerializedSize+ m_ptpSerializedSize;
    }
    
    protected byte[] toByteArray(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            // A ByteArrayOutputStream grows in memory, but the StreamUtil calls declare
            // IOException. On such an error the trace is printed and whatever bytes were written
            // so far are returned.
            writeToStream(baos);
        }catch(IOException e){
        	e.printStackTrace();
        }
        return baos.toByteArray();
    }

    protected boolean isDirty(){
        // Always reports the payload as clean, and syncPayload does nothing.
        return false;
    }
    
    protected void syncPayload(){}

    
    
    /**
     * Guarantee and transaction details are read from the parent message rather than from this
     * payload's fields. Parts are joined with commas, and the acks inside each list are separated
     * by semicolons.
     */
    public String summaryString(){
        StringBuffer sb=new StringBuffer();
        if(m_mgram.isGuarenteed()){
            sb.append("GUAR="+m_mgram.getGuarenteedTrackingNum());
        }
        if(m_mgram.hasTxn()){
            if(sb.length()!=0)sb.append(",");
            sb.append("TX="+this.m_mgram.getTxnId());
        }
        if(m_ptpList!=null){
            if(sb.length()!=0)sb.append(",");
            sb.append("ptp:");
            writeListToStringBuffer(m_ptpList,sb);
        }
        if(m_pubSubList!=null){
            if(sb.length()!=0)sb.append(",");
            sb.append("pub/sub:");
            writeListToStringBuffer(m_pubSubList,sb);
        }
        return sb.toString();
    }

    public void writeToStream(OutputStream os)throws IOException{
        // The guaranteed tracking number and transaction id have no presence markers of their own.
        // The reader knows to expect them only from the parent message's flags, so those flags
        // must match between writer and reader.
        if(m_mgram.isGuarenteed()){
            StreamUtil.write6ByteLong(m_guarTracking,os);
        }
        if(m_mgram.hasTxn()){
            StreamUtil.writeInt(m_txnId,os);
        }
        // The ptp list is written before the pub/sub list, and initPayloadFromStream reads them
        // back in that same order.
        writeListToStream(m_ptpList,os);
        writeListToStream(m_pubSubList,os);
    }
    

    protected void initPayloadFromStream(InputStream is, StreamUtilCounter skippedMsgData) throws IOException, EMgramFormatError{
        // The parent message's header must already be parsed so that isGuarenteed and hasTxn
        // report the flags that were in force when the payload was written.
        if(m_mgram.isGuarenteed()){
            m_guarTracking = StreamUtil.read6ByteLong(is);
        }
        if(m_mgram.hasTxn()){
            m_txnId = StreamUtil.readInt(is);
        }
        m_ptpList = readListFromStream(is);
        m_pubSubList = readListFromStream(is);
    }



    /**
     * A null list is written as a count of 0. Each ack is written as the bit field, 6-byte message
     * tracking and 4-byte channel, then only the optional fields its flags select. The order is
     * ack tracking, transaction id, client id, subject tracking.
     */
    private void writeListToStream(ArrayList list,OutputStream os)throws IOException{
        if(list!=null){
            int size=list.size();
            StreamUtil.writeInt(size,os);
            for(int count=0;count<size;count++){
                Ack ack=(Ack)list.get(count);
                StreamUtil.writeByte(ack.m_bitField,os);
                StreamUtil.write6ByteLong(ack.m_msgTracking,os);
                StreamUtil.writeInt(ack.m_channel,os);
                if(ack.isGuaranteed()){
                    StreamUtil.write6ByteLong(ack.m_ackTracking,os);
                }
                if(ack.isTxn()){
                    StreamUtil.writeInt(ack.m_tid,os);
                }
                if(ack.hasClientID()){
                    StreamUtil.writeLong(ack.m_clientID,os);
                }
                if(ack.hasSubjectTracking()){
                	StreamUtil.writeShort(ack.m_subjectTracking,os);
                }
            }
        }else{
            StreamUtil.writeInt(0,os);
        }
    }
    
    private void writeListToStringBuffer(ArrayList list,StringBuffer sb){
        int size=list.size();
        for(int count=0;count<size;count++){
            Ack ack=(Ack)list.get(count);
            if(count!=0)sb.append(";");
            sb.append(ack.summaryString());
        }
    }

    
    /**
     * A count of zero or less yields null rather than an empty list, so an empty list that is
     * written and read back becomes null.
     */
    private ArrayList readListFromStream(InputStream is) throws IOException{
        int size=StreamUtil.readInt(is);
        ArrayList list=null;
        if(size>0){
            list=new ArrayList();
            for(int count=0;count<size;count++){
                Ack ack=new Ack();
                ack.m_bitField=StreamUtil.readByte(is);
                ack.m_msgTracking=StreamUtil.read6ByteLong(is);
                ack.m_channel=StreamUtil.readInt(is);
                // Fields absent from the bit field keep their defaults: ack tracking and
                // transaction id stay 0, while client id and subject tracking are set to -1, the
                // same markers addAckToList uses to leave those flags clear.
                if((ack.m_bitField&HAS_IS_GUAR_MASK)>0){
                    ack.m_ackTracking=StreamUtil.read6ByteLong(is);
                }
                if((ack.m_bitField&HAS_IS_TXN_MASK)>0){
                    ack.m_tid = StreamUtil.readInt(is);
                }
                if((ack.m_bitField&HAS_CLIENTID_MASK)>0){
                    ack.m_clientID=StreamUtil.readLong(is);
                }else{
                    ack.m_clientID=-1L;
                }
                if((ack.m_bitField&HAS_SUBJECT_TRACKING_MASK)>0){
                	ack.m_subjectTracking=StreamUtil.readShort(is);
                }else{
                	ack.m_subjectTracking=-1;
                }
                
                list.add(ack);
            }
        }
        return list;
    }
    
    public void setGuarenteed(long tracking){
        m_guarTracking = tracking;
    }
    
    public long getGuarenteedTrackingNum(){
        return m_guarTracking;
    }

    public int getTxnId(){
        return m_txnId;
    }
    public void removeTxn(){
    }
    public void setTxn(int tid){
        m_txnId = tid;
    }
    
    /*
     * Adds a pub/sub ack with no client ID, guarantee, transaction or subject tracking.
     */
    public void addAck(long tracking,int channel){
        // Delegates with client id -1, guarantee and transaction off and zero values. The ack ends
        // with bit field 0 and a serialized size of 11 bytes.
        addAck(tracking,-1L,false,0L,false,0,channel);
    }

    public void addSplitDeliveryAck(long msgTracking, int channel,short subjectTracking){
    	// Goes to the pub/sub list. With no client id and no guarantee or transaction, a subject
    	// tracking of 3 gives bit field 0x08 and 13 bytes. Passing -1 as subject tracking leaves
    	// the flag clear, making it an ordinary ack.
    	addAckToList(true,msgTracking, -1L, false, -1L, false, 0,channel,subjectTracking);
    }
    
    public void addSplitDeliveryAck(long msgTracking, long clientID, boolean isGuar, long ackTracking, 
    		boolean isTxn, int txnId,int channel,short subjectTracking){
        addAckToList(true,msgTracking, clientID, isGuar, ackTracking, isTxn, txnId,channel,subjectTracking);
    }
    
    public void addAck(long msgTracking, long clientID, boolean isGuar, long ackTracking, 
            boolean isTxn, int txnId,int channel){
        // Passes -1 as subject tracking, so acks added here never carry the subject-tracking
        // field.
        addAckToList(true,msgTracking, clientID, isGuar, ackTracking, isTxn, txnId,channel,(short)-1);
    }
    
    public void addQAck(long msgTracking,int channel){
        addQAck(msgTracking, -1L, false, 0L, false, 0,channel);
    }
    
    public void addQAck(long msgTracking, long clientID, boolean isGuar, long ackTracking, 
            boolean isTxn, int txnId,int channel){
        // The false first argument sends the ack to the ptp list instead of the pub/sub list.
        addAckToList(false,msgTracking, clientID, isGuar, ackTracking, isTxn, txnId, channel,(short)-1);
    }
    
    /**
     * Returns null, not an empty collection, when there are no pub/sub acks. Otherwise each stored
     * ack is rebuilt as a new object through MgramCreator, with 0 passed for the short argument.
     * The split-delivery builder is used only for acks that carry subject tracking.
     */
    public Collection getPubSubList(){
       ArrayList result=null;
       if(m_pubSubList!=null && m_pubSubList.size()>0){
           result=new ArrayList(m_pubSubList.size());
           for(int count=0;count<m_pubSubList.size();count++){
        	   Ack ack=(Ack)m_pubSubList.get(count);
        	   if(!ack.hasSubjectTracking()){
        		   result.add(progress.message.msg.v26.MgramCreator.buildAck(ack.m_msgTracking, ack.m_clientID, 
        				   (short)0, ack.isGuaranteed(), ack.m_ackTracking, ack.isTxn(), ack.m_tid, ack.m_channel));
        	   }else{
        		   result.add(progress.message.msg.v26.MgramCreator.buildSplitDeliveryAck(ack.m_msgTracking, ack.m_clientID, 
        				   (short)0, ack.isGuaranteed(), ack.m_ackTracking, ack.isTxn(), ack.m_tid, ack.m_channel,
        				   ack.m_subjectTracking));
        	   }
           }
       }
       return result;
    }
    

    /**
     * Like getPubSubList, this returns null when there are no ptp acks. Every ack is rebuilt with
     * buildQAck, and subject tracking is never used.
     */
    public Collection getPtpList(){
       ArrayList result=null;
       if(m_ptpList!=null && m_ptpList.size()>0){
           result=new ArrayList(m_ptpList.size());
           for(int count=0;count<m_ptpList.size();count++){
               Ack ack=(Ack)m_ptpList.get(count);
               result.add(progress.message.msg.v26.MgramCreator.buildQAck(ack.m_msgTracking, ack.m_clientID, 
                       (short)0, ack.isGuaranteed(), ack.m_ackTracking, ack.isTxn(), ack.m_tid, ack.m_channel));
           }
       }
       return result;
    }

    IAckListHandle getAckListHandle(){
        return this;
    }
    
    /**
     * Flags are derived from the arguments: isGuar and isTxn set their bits directly, while client
     * id and subject tracking set theirs only when not -1. Ack tracking and transaction id are
     * stored even when their flags are off but are then never written. The running size totals are
     * updated afterwards.
     */
    private void addAckToList(boolean isPubSub,long msgTracking, long clientID, boolean isGuar, long ackTracking, 
                              boolean isTxn, int txnId,int channel,short subjectTracking){
        ArrayList list=null;
        if(isPubSub){
            if(this.m_pubSubList==null){
                m_pubSubList=new ArrayList(DEFAULT_SIZE);
            }
            list=m_pubSubList;
        }else{
            if(this.m_ptpList==null){
                m_ptpList=new ArrayList(DEFAULT_SIZE);
            }
            list=m_ptpList;
        }
        Ack ack=new Ack();
        ack.m_msgTracking=msgTracking;
        ack.m_clientID=clientID;
        ack.m_ackTracking=ackTracking;
        ack.m_tid=txnId;
        ack.m_channel=channel;
        ack.m_subjectTracking=subjectTracking;
        
        if(isGuar) ack.m_bitField|=HAS_IS_GUAR_MASK;
        if(isTxn) ack.m_bitField|=HAS_IS_TXN_MASK;
        if(clientID!=-1L) ack.m_bitField|=HAS_CLIENTID_MASK;
        if(ack.m_subjectTracking!=-1) ack.m_bitField|=HAS_SUBJECT_TRACKING_MASK;
        list.add(ack);
        if(isPubSub){
            m_pubSubSerializedSize+=ack.serializedSize();
            m_pubSubMemorySize+=ack.memoryLength();
        }else{
            m_ptpSerializedSize+=ack.serializedSize();
            m_ptpMemorySize+=ack.memoryLength();
        }
    }
    

    static class Ack{
        /**
         * The per-ack memory estimate, taken once for the class and returned for every ack
         * regardless of which optional fields it has.
         */
        static final int s_ackMemSize = MemoryUtil.estimateBaseSize(Ack.class);
        byte m_bitField;
        long m_msgTracking;
        long m_clientID;
        long m_ackTracking;
        int m_tid;
        int m_channel;
        /**
         * Defaults to -1 so an ack built without subject tracking keeps the marker that
         * readListFromStream also uses for a missing value.
         */
        short m_subjectTracking=-1;
        
        /**
         * For example, a guaranteed ack with a client id takes 1 + 6 + 4 + 8 + 6 = 25 bytes. This
         * must agree with what writeListToStream emits, because the payload's length is the sum of
         * these values.
         */
        public int serializedSize(){
            //oneByte for bitfield + 6 for message tracking + 4 for channel + optional client ID + optional ackTracking + optional txn id + optional subject tracking
            return 1+
                         6+
                         4+
                         (hasClientID()?8:0)+
                         (isGuaranteed()?6:0)+
                         (isTxn()?4:0)+
                         (hasSubjectTracking()?2:0);
        }
        
        public int memoryLength(){
            //fixed estimate per ack
            return s_ackMemSize;
        }
        
        /**
         * Each mask is a single low positive bit, so masking the byte gives either 0 or that
         * positive bit and the greater-than-zero test works even though byte is signed.
         */
        public boolean hasClientID(){
            return (m_bitField&HAS_CLIENTID_MASK)>0;
        }
        
        public boolean isGuaranteed(){
            return (m_bitField&HAS_IS_GUAR_MASK)>0;
        }
        
        public boolean isTxn(){
            return (m_bitField&HAS_IS_TXN_MASK)>0;
        }
        
        public boolean hasSubjectTracking(){
            return (m_bitField&HAS_SUBJECT_TRACKING_MASK)>0;
        }
        
        
        /**
         * Only the optional fields whose flags are set are appended after the acked tracking
         * number.
         */
        public String summaryString(){
            StringBuffer sb=new StringBuffer();
            sb.append("acked="+m_msgTracking);
            if(isTxn()){
                sb.append(",tid="+m_tid);
            }
            if(hasClientID()){
                sb.append(",cid="+m_clientID);
            }
            if(isGuaranteed()){
                sb.append(",guar="+m_ackTracking);
            }
            if(hasSubjectTracking()){
                sb.append(",subject trk="+m_subjectTracking);
            }
            return sb.toString();
        }
    }

}
