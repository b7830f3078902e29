package progress.message.broker.durable;

import progress.message.msg.IMgram;

/**
 *	This class contains all of the pieces needed to perform a count/size 
 * 	message
 *  retreival request.
 */
public class DurableCountSizeRestoreReplyOp 
    implements IDurableReplyOperation 
{


    //	sequence number for ordering reply messages
    private long m_seqNo;
    //	tracking number for this message
    private long m_trkNum;
    //  boolean value indicating whether the given restore is 
    //  complete
    private boolean m_isComplete;
    /**
     *  This is the constructor for the reply operation. 
     */
    public DurableCountSizeRestoreReplyOp(long trkNum, boolean restoreComplete)
    {
        // The first argument is kept as the tracking number; DurableCountSizeRestoreOp passes
        // either a maximum message ID from the database or -1.
        m_trkNum = trkNum;
        m_isComplete = restoreComplete;
    }

    /**
     *  returns the tracking number
     */
    public long getTrkNum() {return m_trkNum;}


    /**
     *  returns the error code
     */
    public int getErrorCode() { return 0;}
    /***
     *  returns if the restore for this client is complete
     */
    public boolean isComplete(){return m_isComplete;}
    /**
     *	returns the message
     *
     *	@return always null; this reply carries no mgram.
     */
    public IMgram getMgram() { return null; }

}
