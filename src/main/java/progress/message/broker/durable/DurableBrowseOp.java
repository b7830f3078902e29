package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.MsgRestorePos;
import progress.message.broker.MsgSaver;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * Browses the stored messages of a disconnected durable subscription.
 *
 */
public class DurableBrowseOp implements IDurableOperation
{
	private IDurableReplyQueue m_replyQueue;
	
	/**
	 * The ccid of the durable subscription to browse.
	 */
	private long m_clientId;
	
	/**
	 * The upper bound on message replies. An end reply is added only when fewer messages than this
	 * are sent.
	 */
	private int m_maxReplies;
	
	/**
	 * if equal to -1, the assign value based on the max pos.
	 * at the time we processing this op.
	 */
	private long m_trkNum;
	
	private MsgRestorePos m_pos;
	
	/**
	 * The current version of how this is serialized
	 */
	private final static byte CURRENT_VERSION = (byte)0x00;

	/**
	 * Creates a new instance of DurableBrowseOp
	 * @param queue
	 * 		the <code>IDurableReplyQueue</code> for return replies
	 * @param clientId
	 * 		The ccid of the durable subscription.
	 * @param trkNum
	 * 		the place to start browsing from, -1 if start from the end
	 * @param maxReplies
	 * 		the maximum number of messages to grab
	 */
	public DurableBrowseOp(IDurableReplyQueue queue, long clientId, long trkNum, int maxReplies)
	{
		m_replyQueue = queue;
		m_clientId = clientId;
		m_maxReplies = maxReplies;
		m_trkNum = trkNum;
	}
	
	/**
	 * creates a new instance of a DurableBrowseOp given
	 * an IMgram containing the payload
	 * @param queue
	 * 		the <code>IDurableReplyQueue</code> for any replies
	 * @param mg
     *		The {@link IMgram} that was created by {@link #getMgram}
     *		on the other side of the wire.
	 */
	public DurableBrowseOp(IDurableReplyQueue queue, IMgram mg)
	{
		m_replyQueue = queue;
		IOperationHandle iopHandle = mg.getOperationHandle();
		// The type must be 8, the type getMgram builds.
		if (iopHandle.getOperationType() != 8)
			throw new EAssertFailure("Invalid Operation type!"); //$NON-NLS-1$		
			
		try {        
			// Payload layout: version byte, ccid, trkNum and maxReplies, which is 1 + 8 + 8 + 4 =
			// 21 bytes. The version byte is not checked.
			DataInput dinput = mg.getPayloadInputStreamHandle();
			// Determine which version was used to create the payload
			dinput.readByte();
			m_clientId = dinput.readLong();
			m_trkNum = dinput.readLong();
			m_maxReplies = dinput.readInt();
		} catch (IOException e) {}
	}
	
	/**
	 * Sends the stored messages of the subscription as replies, followed by
	 * an end reply when fewer than the maximum were found.
	 */
	public void doit(BrokerDatabase db) throws IOException
	{
		try
		{
			// Throws EClientNotRegistered for an unknown ccid; that case is answered below with an
			// end reply carrying error code 4.
			IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
			
			// -1 is resolved here, at processing time, to the maximum delete message id for this
			// client.
			if (m_trkNum == -1)
				m_trkNum = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().getMaxDeleteMsgId(m_clientId);
				
			// if the subscription is connected, return an error
			if (!cc.isDisconnected() || cc.isDisconnecting())
			{
				// browse fails if the subscription is
				// currently in use
				DurableBrowseReplyOp result = new DurableBrowseReplyOp(0, Config.BROKER_NAME);
				// Error replies are also marked as the end, so that isComplete is true and the
				// waiting job completes.
				result.setEnd();
				result.setErrorCode(2);
				m_replyQueue.enqueue(result);
				
				// we should return from here
				return;
			}
			
			Collection result;
			result = db.getMgramsFromPosTx(m_clientId, m_trkNum, -1, m_maxReplies); 
			// looks for result only in the forward direction from
			// the selected pos
			
			Iterator iter = result.iterator();
			
			int count = 0;
			while (iter.hasNext()) 
			{
				BrokerDatabase.MgramInfo mi = (BrokerDatabase.MgramInfo)iter.next();
				IMgram m = db.getMgramTx(mi.m_messageId);
				// Messages that cannot be fetched are skipped and not counted, so count can be
				// lower than the number of positions returned.
				if (m!= null)
				{	
					IMgram savedMsg = MsgSaver.removeLBSWrapper(m);
					
					DurableBrowseReplyOp op = new DurableBrowseReplyOp(mi.m_messageId, Config.BROKER_NAME);
					op.setReplyInformation(savedMsg, m_clientId);
					m_replyQueue.enqueue(op);
					count++;
				}
			}	
			
			// If count is less than the max allowed, then we have all the
			// possible messages that are queued, so send an 
			// end of the data message.
			if (count < m_maxReplies)
			{
				// With m_maxReplies 10 and 4 messages found, 4 replies and then an end reply are
				// sent. With exactly 10 found, no end reply is sent, and the caller continues from
				// the last trkNum.
				DurableBrowseReplyOp op = new DurableBrowseReplyOp(0, Config.BROKER_NAME);
				op.setEnd();
				m_replyQueue.enqueue(op);
			}
		}
		catch (EClientNotRegistered e) 
		{ 
			// then this user did not 
			// register
			DurableBrowseReplyOp result = new DurableBrowseReplyOp(0, Config.BROKER_NAME);
			result.setEnd();			
			result.setErrorCode(4);
			m_replyQueue.enqueue(result);
		}
	}
	
	
	/**
	 * Post processing (after the reply has been sent)
	 */
	public void postProcess() {}
	
	
	/**
	 * creates an IMgram for transfer to the user prior to the 
	 * doit
	 * @param jmsID
	 *		not used
	 * @param clientId
	 *		the ccid of the durable subscription
	 * @param trkNum
	 *		the place to start browsing from, -1 if start from the end
	 * @param maxNum 
	 *		the maximum number to browse at a time
	 * @return IMgram
	 *		the IMgram containing the operation
	 */
	public static IMgram getMgram(String jmsID, long clientId, long trkNum, int maxNum)
	{
		// then we need to create the mgram
		IMgram result;

		// The jmsID argument is not written. The 21-byte payload must match the order read by the
		// mgram constructor.
		result = MgramFactory.getMgramFactory().buildOperationMgram(8);
		try 
		{
			DataOutput doutput = result.getPayloadOutputStreamHandle();
            // write out the version
            doutput.writeByte(CURRENT_VERSION);
			doutput.writeLong(clientId);
			doutput.writeLong(trkNum);
			doutput.writeInt(maxNum);
        } 
		catch (IOException e) 
		{ 
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		
		return result;		
	}

	
	/*
	 * Never replicate this...it doesn't make any sense
	 */
	public boolean isReplicateable()
	{
		return false;
	}
}
