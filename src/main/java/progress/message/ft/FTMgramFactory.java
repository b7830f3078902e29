/*
 * Builds the fault-tolerance replication operations as operation mgrams, and encodes and decodes
 * the byte payloads for undelivered-message requests and replies. Each builder that makes its own
 * mgram asks MgramFactory for an operation mgram of type 23, writes the two-byte header through
 * addFTOpHeader, then appends its op-specific fields to the payload stream. The user-id mapping,
 * subscription and RB registry builders hand the work to their own op classes instead. Builders
 * print an IOException and return null, so callers must check for null. All members are static and
 * no mutable state is shared.
 */
package progress.message.ft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import progress.message.broker.BrokerDatabase;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dbsc.data.impl.DbDupDetectData;
import progress.message.gr.RouteInfo;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;

/**
 * Static helpers only; the public constructor holds no state, so instances add nothing over the
 * static calls.
 */
public class FTMgramFactory
{
    /**
     * Every FT operation payload starts with this version byte and then one of the operation type
     * bytes below.
     */
    public static final byte FT_OPERATION_VERSION =           0;

    //operation types
    public static final byte END_SYNCPOINT =                  1;
    public static final byte REPLICATE_TXN_MGRAM =            2;
    public static final byte USERIDMAPPING_SYNC_OP =          3;
    public static final byte SUBSCRIPTION_SYNC_OP =           4;
    public static final byte TXN_SYNC_COMPLETE_OP =           5;
    public static final byte REPLICATE_DUR_MGRAM_OP =         6;   
    public static final byte REPLICATE_DUP_DETECT_OP =        7; 
    public static final byte RBREGISTRY_SYNC_OP =             8; 
    public static final byte ROUTEINFOS_SYNC_OP =             9;  
    public static final byte QUEUE_DYNAMIC_SYNC_DONE_OP =     10;    
    
    /**
     * Fixed bytes per dup-detect record: two longs and an int (20), plus the string lengths added
     * in getDupDetectSize.
     */
    private static final int REPLICATE_DUP_DETECT_SIZE  = 20;    // op fixed size
    
	public static final int s_requestUserInfoOffset = 8;

    public static final int REPLICATE_CDI_FIXED_SIZE = 37;

    public FTMgramFactory() {
    }

    public static FTReflectionOperation createReflectionOperation() {
        return new FTReflectionOperation();
    }
    
    public static FTReflectionOperation createReflectionOperation(IMgram reflectionMgram) 
    throws IOException, ClassNotFoundException {
        // Any IOException or ClassNotFoundException from the FTReflectionOperation constructor
        // reaches the caller unchanged, unlike the mgram builders below.
        return new FTReflectionOperation(reflectionMgram);    
    }
    

    /**
     * DataOutput.write(int) keeps only the low byte, so the header is exactly two bytes: version
     * first, then the operation type.
     */
    public static void addFTOpHeader(DataOutput output, byte subType) throws IOException {
        output.write(FT_OPERATION_VERSION);
        output.write(subType);
    }

    /**
     * The payload is only the two-byte header; the operation type itself is the whole message.
     */
    public static IMgram createEndSyncpointOp() {
        IMgram op;
        try {
            op = MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            addFTOpHeader(output, END_SYNCPOINT);
            return op;
        } catch (IOException e) {
            // The failure is only printed; returning null hands the error to the caller, who must
            // not use the result.
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Estimates payload bytes for dup-detect records, e.g. commit id of 10 chars and channel id of
     * 5 gives 20 + 10 + 5 = 35; writeUTF's two-byte length prefixes are not counted.
     */
    static int getDupDetectSize(List records) {
        // A null or empty list gives 0; each record adds 20 plus its string lengths.
        int result = 0;
        if (records != null && records.size() > 0) {
            Iterator iter = records.iterator();
            while (iter.hasNext()) {
                IDbDupDetectData data = (IDbDupDetectData)iter.next();
                result+=REPLICATE_DUP_DETECT_SIZE+
                        (data.getCommitID() == null ? 0 : data.getCommitID().length()) +
                        (data.getChannelID() == null ? 0 : data.getChannelID().length());            
            } 
        }
        return result;
    }
    
    
    
    /**
     * Layout after the header: last-chunk flag, record count, then per record commit id, end of
     * life, creation time, status, channel id; getDupDetectData reads one record in this same
     * order.
     */
    public static IMgram createReplicateDupDetectOp(List dupDetectRecords, boolean lastChunk) {
        IMgram op;
        try {
            op = MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            addFTOpHeader(output, REPLICATE_DUP_DETECT_OP);
            output.writeBoolean(lastChunk);    
            // A null list is written as count 0, so the reader sees an empty chunk that still
            // carries the last-chunk flag.
            if (dupDetectRecords==null || dupDetectRecords.size()==0) {
                output.writeInt(0);
            } else {
                output.writeInt(dupDetectRecords.size());                
                Iterator iter = dupDetectRecords.iterator();
                while (iter.hasNext()) {
                    IDbDupDetectData data = (IDbDupDetectData)iter.next();
                    // writeUTF throws on a null commit or channel id, unlike getDupDetectSize,
                    // which accepts null.
                    output.writeUTF(data.getCommitID());
                    // The two longs and the int written here make up the 20 fixed bytes counted by
                    // REPLICATE_DUP_DETECT_SIZE.
                    output.writeLong(data.getEndOfLife());
                    output.writeLong(data.getCreationTime());
                    output.writeInt(data.getStatus());
                    output.writeUTF(data.getChannelID());
                }              
            }
            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }      
    }
    
    /**
     * Java evaluates constructor arguments left to right, so the stream is read in the written
     * order: commit id, end of life, creation time, status, channel id. It reads one record and
     * not the flag or count that come before the records.
     */
    public static IDbDupDetectData getDupDetectData(DataInput di) throws IOException {
        return new DbDupDetectData(di.readUTF(), 
                                                    di.readLong(),
                                                    di.readLong(),
                                                    di.readInt(),                                                    
                                                    di.readUTF());
    }
    
    /**
     * The durable mgrams travel attached to the operation handle, not inside the payload, so only
     * the last-chunk flag is written.
     */
    public static IMgram createReplicateDurMgramsOp(boolean lastChunk, List mgramList) {
        IMgram op;
        try {
            op = MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            addFTOpHeader(output, REPLICATE_DUR_MGRAM_OP);
            output.writeBoolean(lastChunk);            
            // With a null list, the op carries only the header and the flag, and no attached
            // mgrams.
            if (mgramList != null) {
                IOperationHandle handle = op.getOperationHandle();
                Iterator iter = mgramList.iterator();
                while (iter.hasNext()) {
                    handle.addMgram((IMgram)iter.next());                   
                }
            }                       
            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }      
    }
    
    /**
     * Payload is header plus one long, 2 + 8 = 10 bytes.
     */
    public static IMgram createQueueDynamicSyncDoneOp(long lastTracking) {
        IMgram op;
        try {
            op = MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            addFTOpHeader(output, QUEUE_DYNAMIC_SYNC_DONE_OP);
            output.writeLong(lastTracking);            
            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
    }
    
    /**
     * Payload is header, int tid and short flags, 2 + 4 + 2 = 8 bytes.
     */
    public static IMgram createReplicateTxnMgramOp(int tid, short flags) {
        IMgram op;
        try {
            op = MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            addFTOpHeader(output, REPLICATE_TXN_MGRAM);
            output.writeInt(tid);
            output.writeShort(flags);
            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static IMgram createTxnDynSyncCompleteOp() {
        IMgram op;
        try {
            op = MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            addFTOpHeader(output, TXN_SYNC_COMPLETE_OP);

            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * The list is encoded by UserIDMappingSyncOp; only the IOException handling happens here.
     */
    public static IMgram createUserIdMappingSyncOp(ArrayList clients, boolean lastChunk) {
        try {
            return UserIDMappingSyncOp.createUserIDMappingSyncOpMgram(clients, lastChunk);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The mgram is built by SubscriptionSyncOp; an IOException from it is printed and turned into
     * null.
     */
    public static IMgram createSubscriptionSyncOp(ArrayList subscribeEvts, boolean lastChunk) {
        IMgram m;
        try {
            m = SubscriptionSyncOp.createSubscriptionSyncOpMgram(subscribeEvts, lastChunk);
            return m;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
    }

    /**
     * The mgram is built by RBRegistrySyncOp; this wrapper only converts an IOException into null.
     */
    public static IMgram createRBRegistrySyncOp(ArrayList rbds, boolean lastChunk) {
        try {
            return RBRegistrySyncOp.createRBRegistrySyncOpMgram(rbds, lastChunk);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * After the header, the payload is the last-chunk flag, an int count, then each RouteInfo in
     * list order. Every element must be a RouteInfo, or the cast throws.
     */
    public static IMgram createRouteInfosSyncOp(ArrayList routes, boolean lastChunk) {
        IMgram op;
        try {
            op = MgramFactory.getMgramFactory().buildOperationMgram(23);
            DataOutput output = op.getPayloadOutputStreamHandle();
            addFTOpHeader(output, ROUTEINFOS_SYNC_OP);
            output.writeBoolean(lastChunk);
            // Unlike the dup-detect op, a null route list is not accepted here.
            int size = routes.size();
            output.writeInt(size);
            RouteInfo ri = null;
            for (int i=0; i < size; i++) {
                ri = (RouteInfo)routes.get(i);
                // The -1 passed here must match the value used in readFromStream by
                // DynamicSyncRoutesSaveOp.
                ri.writeToStream(output,(short) -1);
            }  
            return op;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
   
    public static long getRequestReplyTracking(IMgram m) {
        // The first 8 bytes of the raw body are read as the tracking number, so only type 34
        // mgrams are accepted.
        if (m.getType() != 34) {
            throw new EAssertFailure("Invalid operation on Mgram type: " + m.getType());
        }
        // The raw body is used directly, with no header skipped, so offset 0 holds the tracking
        // value.
        byte[] body = m.getRawBody();
        return ArrayUtil.readLong(body, 0);
    } 

	/**
	 * For a non-empty list, the layout is the count, then per record: cid, expiration flag,
	 * optional expiration time, fromRemote, messageid, persistent, redelivered, size, subject-id
	 * flag, then an optional id count and ids.
	 */
	public static byte[] createReplicateUndelRequest_V2_Payload(List clientDeliveryInfo) {
		try {
	        int size = clientDeliveryInfo.size();
	        if (size == 0)
	            return new byte[] {0}; //an empty list is sent as a single zero byte

	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // StreamUtil writes straight into the in-memory stream, so the count comes before all
	        // record data.
	        StreamUtil.writeInt(size, baos);
	                
	        Iterator iter = clientDeliveryInfo.iterator();
	        while (iter.hasNext()) {
	        	BrokerDatabase.ClientDeliveryInfo cdi = (BrokerDatabase.ClientDeliveryInfo)iter.next();

	            StreamUtil.writeLong(cdi.cid, baos);
				// Each optional field is preceded by a presence flag; the matching reader relies
				// on this order.
				StreamUtil.writeBoolean((cdi.expiration != null), baos);
				if (cdi.expiration != null) {
					StreamUtil.writeLong(cdi.expiration.getTime(), baos);
				}
	            StreamUtil.writeBoolean(cdi.fromRemote, baos);
	            StreamUtil.writeLong(cdi.messageid, baos);
	            StreamUtil.writeBoolean(cdi.persistent, baos);
	            StreamUtil.writeBoolean(cdi.redelivered, baos);
	            StreamUtil.writeInt(cdi.size, baos);

	            //only sub ids were are being sent to FT
	            StreamUtil.writeBoolean((cdi.undelSubjectIds != null), baos);
	            if (cdi.undelSubjectIds != null) {
	            	StreamUtil.writeInt(cdi.undelSubjectIds.size(), baos);
	                Iterator i = cdi.undelSubjectIds.iterator();
	                
	                while ( i.hasNext() ) {
	                	// Each element of undelSubjectIds must be a Short; any other type throws
	                	// ClassCastException, which is not caught here.
	                	StreamUtil.writeShort(((Short)i.next()).shortValue(), baos);
	                }
	            	
	            }            
	
	        }	        
	        // The byte array holds the full encoding; it carries no version byte or FT header.
	        return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;	
		}
	}
	
	
	
	/**
	 * Skips a leading long before the count, which createReplicateUndelRequest_V2_Payload does not
	 * write, so the body must carry a prefix added elsewhere.
	 */
	public static List createReplicateUndelRequest_V2_List(byte[] body) {
		// On an IOException, the catch only prints, so the caller gets the records that were
		// completely decoded before the failure, possibly none.
		ArrayList result = new ArrayList();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(body);
        
			// The leading long is read and discarded; the record count follows it.
			StreamUtil.readLong(bais);
			
			int size = StreamUtil.readInt(bais);
			
			// A count of 0 returns the empty list without reading further.
			if (size == 0)
            	return result;
			
			for (int count = 0; count < size; count++) {
                
               	BrokerDatabase.ClientDeliveryInfo cdi = new BrokerDatabase.ClientDeliveryInfo();

				cdi.cid = StreamUtil.readLong(bais);

				boolean hasDate = StreamUtil.readBoolean(bais);
				Date date = null;
				// When the flag is false, no time is read and expiration keeps its value from the
				// new ClientDeliveryInfo.
				if (hasDate) {
					long time = StreamUtil.readLong(bais);
					cdi.expiration = new Date(time);
				}

               	cdi.fromRemote = StreamUtil.readBoolean(bais);
               	cdi.messageid = StreamUtil.readLong(bais);
               	cdi.persistent = StreamUtil.readBoolean(bais);
               	cdi.redelivered = StreamUtil.readBoolean(bais);
               	cdi.size = StreamUtil.readInt(bais);
               	
               	boolean hasUndelSubjectIds = StreamUtil.readBoolean(bais);
               	if (hasUndelSubjectIds) {

					int szUndelSubjIds = StreamUtil.readInt(bais);
                    // The set is sized to the count, and duplicate ids collapse into one entry.
                    // For example, ids 3, 3 and 5 give a set of two, and the write order is not
                    // kept.
                    HashSet ids = new HashSet(szUndelSubjIds);
                    for (int i=0; i<szUndelSubjIds; i++) {
                        ids.add(new Short(StreamUtil.readShort(bais)));
                    }

					cdi.undelSubjectIds = ids;
               	}
			    result.add(cdi);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}	

        return result;
	}

	/**
	 * Same layout as the V2 list but without the undelivered subject id section.
	 */
	public static List createReplicateUndelRequestList(byte[] body) {
		// As with the V2 reader, a failed read returns the records decoded so far instead of null.
		ArrayList result = new ArrayList();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(body);
        
			// The leading long is discarded here too, so both readers expect the same prefix
			// before the count.
			StreamUtil.readLong(bais);
			
			int size = StreamUtil.readInt(bais);
			
			// An empty count returns an empty list at once.
			if (size == 0)
            	return result;
			
			for (int count = 0; count < size; count++) {
                
               	BrokerDatabase.ClientDeliveryInfo cdi = new BrokerDatabase.ClientDeliveryInfo();

				cdi.cid = StreamUtil.readLong(bais);

				boolean hasDate = StreamUtil.readBoolean(bais);
				Date date = null;
				if (hasDate) {
					long time = StreamUtil.readLong(bais);
					cdi.expiration = new Date(time);
				}

               	// After size, no subject-id flag is read, so a V2 payload fed to this reader would
               	// fall out of step on its next record.
               	cdi.fromRemote = StreamUtil.readBoolean(bais);
               	cdi.messageid = StreamUtil.readLong(bais);
               	cdi.persistent = StreamUtil.readBoolean(bais);
               	cdi.redelivered = StreamUtil.readBoolean(bais);
               	cdi.size = StreamUtil.readInt(bais);
               	
			    result.add(cdi);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}	

        return result;
	}	


	/**
	 * Layout is an int count followed by one long per message id, in iteration order.
	 */
	public static byte[] createReplicateUndelReplyPayload(List msgIds) {
		try {
	        int size = msgIds.size();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamUtil.writeInt(size, baos);
			// An empty reply is the four-byte count 0, which createReplicateUndelReplyList reads
			// back as an empty list.
			if (size == 0)
				return baos.toByteArray();
							
	        Iterator iter = msgIds.iterator();
	        while (iter.hasNext()) {
	            // Each element must be a non-null Long; a null would throw NullPointerException at
	            // longValue, which the IOException handler does not catch.
	            Long msgId = (Long)iter.next();
	            StreamUtil.writeLong(msgId.longValue(), baos);
	        }
	        return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Unlike the request readers, no leading long is skipped; the count is the first field.
	 */
	public static List createReplicateUndelReplyList(byte[] body) {
		ArrayList result = new ArrayList();
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(body);
		
			// A body shorter than the count makes StreamUtil report an IOException; the ids read
			// so far are then returned.
			int size = StreamUtil.readInt(bais);
			
			if (size == 0)
				return result;
			
			for (int count = 0; count < size; count++) {
				long id = StreamUtil.readLong(bais);
				// Each id is boxed as a Long, so the list mirrors the List of Long given to
				// createReplicateUndelReplyPayload.
				result.add(new Long(id));
			}		
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return result;
	}	
}
