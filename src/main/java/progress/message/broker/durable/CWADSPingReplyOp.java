package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * Contains the reply to the {@link CWADSPingOp} query request, and
 * is returned with the the <code>IClientContext</code> and
 * <code>BrokerSubscription</code> piggy-backed in the Mgram
 * 
 *
 */
public class CWADSPingReplyOp extends CWADSInfo implements IDurableReplyOperation {
	/**
	 * The error code 
	 * 0 == no error
	 */
	private int m_errorCode = 0;

	/** This will only be false if the reply was not 
	 *  ready when constructed.
	 */
	private boolean m_replyready = false;	

	/**
	 * The current version of how this is serialized
	 */
	private final static byte CURRENT_VERSION = (byte)0x00;
	
	/**
	 * This constructor is used for error replies; setErrorCode also marks the reply as ready.
	 */
	public CWADSPingReplyOp(){}
	
	/**
	 * Creates a reply from the local client and subscription information.
	 * @param replyready
	 * 		set to true if we managed to grab the useful info without
	 * 		postponing or false if the ping must be sent down to the client.
	 * @param cc
	 * 		the IClientContext that we are pinging a durable subscription on
	 * @param bs
	 * 		the BrokerSubscription, this can be null if we were unable to find
	 * 		it which could happen if the subscription is created on the fly.
	 * @throws ESubscriptionNotFound 
	 * 		thrown if there was a problem loading the information.
	 */
	public CWADSPingReplyOp(boolean replyready, IClientContext cc, BrokerSubscription bs)
	throws ESubscriptionNotFound
	{
		// This is a local operation.
		AgentRegistrar.getAgentRegistrar();
		// Loading comes first. If it throws ESubscriptionNotFound no reply exists, and CWADSPingOp
		// sends error code 4 instead.
		this.loadFromLocalInfo(cc, bs);
		m_replyready = replyready;
	}
	
	
	/**
	 * creates a new instance of the CWADSPingReplyOp object
	 * @param mg
	 *		the {@link IMgram} containing the serialized reply
	 */
    public CWADSPingReplyOp(IMgram mg)
    {
        IOperationHandle iopHandle = mg.getOperationHandle();
        // The type must be 16, the type getMgram builds.
        if (iopHandle.getOperationType() != 16)
            throw new EAssertFailure("Invalid Operation type!"); //$NON-NLS-1$
        try
         
        {
            DataInput dinput = mg.getPayloadInputStreamHandle();
            // If reading fails, the fields keep what was read before the failure, and m_replyready
            // stays false.
            deserializeInfo(dinput);
        }
        catch (IOException ioe)
        {        
        }
    }

	/**
	 * Returns true if the reply is ready.
	 */
	public boolean isComplete()
	{
		// DurableBrokerJobReplyQueue marks its job completed when this returns true.
		return m_replyready;
	}
	
	public void doit(BrokerDatabase db_not_used_here) throws IOException
	{
	
	}
	
	/**
	 * Post processing (after the reply has been sent)
	 */
	public void postProcess() {}
	
	/**
	 * Once the information is finalized in this {@link CWADSPingReplyOp}, then
	 * the mgram should be created for transmission to the requester.
	 * 
	 * @return 
	 * 		the mgram that we are going to send as a reply.
	 */
	public final IMgram getMgram()
	{
		// then we need to create the mgram
		IMgram result;
		result = MgramFactory.getMgramFactory().buildOperationMgram(16);

		try {
			serializeInfo(result.getPayloadOutputStreamHandle());
		} catch (IOException e) { 
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}

		// set the priority...we use a priority of 12 since that is a priority
		// above normal publishes and administrative type operations
		result.setPriority((byte)12);
		return result;
	}
	
	/**
	 * Serializes this instance in the appropriate way, ready for wire transport
	 * @param doutput
	 *		the {@link DataOutput} stream on which to send
	 * @throws IOException
	 *		if an error occurs
	 */
	public final void serializeInfo(DataOutput doutput) throws IOException
	{
        // write out the current version
        doutput.writeByte(CURRENT_VERSION);
		// first check to see if we had an error or not
		if (m_errorCode == 0)
		{
			// no error
			doutput.writeBoolean(false);
		}
		else
		{
			// there is an error
			doutput.writeBoolean(true);
			// The code is written as a short, so only values in the short range round-trip
			// unchanged. For example, 4 comes back as 4, but 70000 comes back as 4464.
			doutput.writeShort(m_errorCode);
		}
        
        
        // This class's fields are written first and CWADSInfo's after them; deserializeInfo reads
        // in the same order.
        super.serializeInfo(doutput);
	}
	
	/**
	 * Unserializes the object, again based on the protocol
	 * @param dinput
	 *		the {@link DataInput} stream that was sent over the wire
	 * @throws IOException
	 *		if an error occurs
	 */
	public final void deserializeInfo(DataInput dinput) throws IOException
	{
        // The version byte is read but not checked.
        dinput.readByte();
        
		// determine if we had an error
		if (dinput.readBoolean())
		{
			// there was an error
			m_errorCode = dinput.readShort();
		}
        
		// When the error flag is false, m_errorCode keeps its current value, which is 0 for an
		// instance built from an mgram.
		super.deserializeInfo(dinput);
	}
	
	/**
	 * Returns the error code
	 * @return int
	 * 	- The error code.
	 */
	public int getErrorCode()
	{
		return m_errorCode;		
	}	

	/**
	 * Sets the error code
	 * @param error
	 * 		the error to set
	 */
	public void setErrorCode(int error)
	{
		m_errorCode = error;		
		// No matter what, we have an error, so set the reply to ready.
		m_replyready = true;
	}
	
	public String toString()
	{
		return "CWADSPingReplyOp: " + super.toString() + " Errorcode = " + m_errorCode; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
