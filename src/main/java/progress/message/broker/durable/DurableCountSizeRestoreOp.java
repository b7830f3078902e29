package progress.message.broker.durable;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.ICCSizeTracker;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 *	This class contains all of the pieces needed to perform a message
 *	retrieval.
 * 	This operation handles querying for unidentified messages from the end
 *	client.  This opeation sens a chunk of information back to the client
 * 	containing all of the count/size pairs for each messageID found.
 */
public class DurableCountSizeRestoreOp extends DebugObject 
    implements IDurableOperation 
{

	
	//
	//
	//	PRIVATE MEMBERS
	//
	
	/** version of the binary format */
	private static final byte CURRENT_VERSION = 0;
     
	//	queue to which to place the reply
	private IDurableReplyQueue m_replyQueue;
    //  CclientID for the operation
    private long m_clientId;
    //  Size of the message chunks
    private int m_chunkSize;
    //  MaxID for the op
    private long m_maxMessageID;
    //  maximum sequence number for the op
    private long m_maxSequenceNumber;
    //  tracking number for the op
    private long m_trkNum;
    
    
    
	
	/**
	 *	This is the contructor for the operation.
	 */
	public DurableCountSizeRestoreOp(IDurableReplyQueue replyQueue) {
		// The debug name is built only when global debugging is on, so no label string is passed
		// otherwise.
		super(DebugState.GLOBAL_DEBUG_ON ? "DurableCountSizeRestoreOp" : null);
		// init ....
		m_replyQueue = replyQueue;

	}		


    /**
     *  init function which sets the chunksize, max message id and 
     *  client data for the operation
     */
    public void init(int chunkSize, long maxMessageID,
            long clientId, long trkNum)
    {
        // Must be called before doit(), which reads all four values; otherwise they keep their
        // zero defaults and the database is queried for client 0 with chunk size 0.
        m_chunkSize = chunkSize;
        m_maxMessageID = maxMessageID;
        m_clientId = clientId;
        m_trkNum = trkNum;
    }
    
    /**
     *  returns the tracking number
     */
    public long getTrkNum()
    { return m_trkNum;}
    
    /**
     *  returns the client id
     */
    public long getClientID()
    {return m_clientId;}
    
    /**
     *  returns the maxID for the operation
     */
    public long getMaxMessageID()
    {return m_maxMessageID;}

    /**
     *  returns the max seq number for the operation
     */
    public long getMaxSequenceNumber()
    { return m_maxSequenceNumber;}
    
    /**
     *  returns the chunk size for the op
     */
    public int getChunkSize()
    { return m_chunkSize;}
	
	/**
	 *	This carries out the operation given access to a BrokerDatabase.
	 *
	 *	@param db the handle to the database.
	 	@exception IOException should be thrown if an I/O error occurs.
 	 */
	public void doit(BrokerDatabase db) throws IOException  {
		//
		//
		// Here you read from the database.

        //Get count size info for this client
        BrokerDatabase.CountSizeUpdateInfo countSizeInfo = 
            db.getCountSizeFromPosTx(
                    m_clientId, m_trkNum, 
                    m_maxMessageID, m_chunkSize);

        //now get the client from from the client id
        //now check for the count size info
        DurableCountSizeRestoreReplyOp result = null;
        // Stays null when the client is not registered, which sends doit() down the
        // complete-restore branch below.
        ICCSizeTracker tracker = null;
        try 
        {
            tracker = AgentRegistrar.getAgentRegistrar().getClient(
                    m_clientId).getCCSizeTracker();
        }
        catch(EClientNotRegistered cr)
        {
            // client not registered: tracker stays null
        }
        
        // Both are needed: without count/size info there is nothing to restore, and without a
        // tracker there is nothing to update or mark done.
        if((countSizeInfo != null) && (tracker != null))
        {
            //set the query size and count
            //and query msgs and return if the
            //counter is frozen
            if(countSizeInfo.m_count > 0)
            {
                // Only a positive count is pushed into the tracker; an empty chunk goes straight
                // to building the reply.
                try 
                {
                    tracker.updateQueryMsgs(countSizeInfo.m_size, 
                            countSizeInfo.m_count, countSizeInfo.m_maxMessageID);
                }
                catch(ECounterFrozenException ce)
                {
                    // A frozen counter ends the restore with -1 and complete; because result is
                    // now set, the normal reply below is not built.
                    result = new DurableCountSizeRestoreReplyOp(
                            -1, true);
                }

            }
            
            if (DEBUG) {
                debug("Restoring count/size for " + m_clientId + " Size: " + 
                        countSizeInfo.m_size + " Count: " +
                        countSizeInfo.m_count);
            }
            // The reply carries the highest message ID the database returned for this chunk, plus
            // whether every message has now been restored.
            if(result == null)
                result = new DurableCountSizeRestoreReplyOp(countSizeInfo.m_maxMessageID,
                        countSizeInfo.m_allMessagesRestored);
            if(countSizeInfo.m_allMessagesRestored)
            {
                if (DEBUG) {
                    debug("All messages for " + m_clientId
                            + " restored");
                }
                // The pending query is cleared only once every message is restored, even after a
                // frozen counter; otherwise it stays set for further chunks.
                tracker.setQueryPending(false, -1);
            }
        }
        else
        {
            //	No count/size info or no tracker: reply with a complete restore

            result = new DurableCountSizeRestoreReplyOp(-1, true);
            // Without data a registered client still gets its pending query cleared, so its
            // tracker no longer shows a query outstanding.
            if(tracker != null)
                tracker.setQueryPending(false, -1);
        }
        
        
		//	Once done, enqueue the reply:
		m_replyQueue.enqueue(result);
	}
	
	/**
	 *	This method is called after the durable list can be updated
	 */
	public void postProcess() {
        
	}
    
	
	/**
	 * Restore operations are not replicated.
	 */
	public boolean isReplicateable() {return false;}
	
}
