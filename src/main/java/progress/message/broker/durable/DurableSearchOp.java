package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.MsgSaver;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * Looks up the mgram matching a specific JMSMessageID for a client and
 * enqueues a DurableSearchReplyOp with the result.
 */
public class DurableSearchOp implements IDurableOperation
{
	private IDurableReplyQueue		m_replyQueue;
	private String 					m_jmsID;
	private long					m_clientId;
	
	private static final byte		CURRENT_VERSION = 0;
		
	/**
	 * Constructor
	 * 
	 * @param queue the queue to send the response back to
	 * @param clientId the client ID to search in
	 * @param JMSMessageID the intrinsic mgram identifier to search for
	 */
	public DurableSearchOp(IDurableReplyQueue queue, long clientId, String JMSMessageID)
	{
		m_replyQueue = queue;
		m_jmsID = JMSMessageID;
		m_clientId = clientId;
	}
	
	/**
	 * Receiving side deserialization constructor
	 * @param queue The reply queue
	 * @param mg The incoming mgram
	 */
	public DurableSearchOp(IDurableReplyQueue queue, IMgram mg)
	{
		m_replyQueue = queue;
		IOperationHandle iopHandle = mg.getOperationHandle();
		// Type 4 is the code written by getMgram for this operation.
		if(iopHandle.getOperationType() != 4)
		{
			throw new EAssertFailure("Invalid Operation type!");
		}
		
		try
		{
			DataInput dinput = mg.getPayloadInputStreamHandle();
			// Skips the version byte. If reading fails, the JMSMessageID and client ID keep their
			// defaults.
			dinput.readByte();
			m_jmsID = dinput.readUTF();
			m_clientId = dinput.readLong();
		}
		catch(IOException e)
		{
		}
	}
	
	public void doit(BrokerDatabase db) throws IOException
	{
		BrokerDatabase.ClientDeliveryInfo info = db.getClientInfofromJMSMessageIDTx(m_jmsID, m_clientId);
		DurableSearchReplyOp result;

		// No delivery record means the reply is empty, with no message info and no error code.
		if(info == null)
		{
			//return an empty reply
			result = new DurableSearchReplyOp(progress.message.broker.Config.BROKER_NAME);
		}
		else
		{
			long cid = info.cid;
			try
			{
				IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
				// A connected or still-disconnecting client is refused with error code 2, and its
				// message is not read.
				if(!cc.isDisconnected() || cc.isDisconnecting())
				{
					result = new DurableSearchReplyOp(progress.message.broker.Config.BROKER_NAME);
					result.setErrorCode(2);
				}
				else
				{
					IMgram mg = db.getMgramTx(info.messageid);
					if(mg != null)
					{
						// The reply carries the mgram only after the LBS wrapper has been removed
						// from it.
						mg = MsgSaver.removeLBSWrapper(mg);
						result = new DurableSearchReplyOp(progress.message.broker.Config.BROKER_NAME);
						result.setReplyInformation(mg, cc.getId());
					}
					else
					{
						result = new DurableSearchReplyOp(progress.message.broker.Config.BROKER_NAME);
					}
				}
			}
			catch(EClientNotRegistered e)
			{
				result = new DurableSearchReplyOp(progress.message.broker.Config.BROKER_NAME);
				result.setErrorCode(4);
			}
		}
		// Exactly one reply is enqueued on every path, including errors. This is why postProcess
		// has nothing to do.
		m_replyQueue.enqueue(result);
	}
	
	public void postProcess()
	{
		//nothing to do
	}
	
	public static IMgram getMgram(String jmsID, long clientId)
	{
		IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(4);
		
		try
		{
			DataOutput doutput = result.getPayloadOutputStreamHandle();
			doutput.writeByte(CURRENT_VERSION);
			doutput.writeUTF(jmsID);
			doutput.writeLong(clientId);
		}
		catch(IOException e)
		{
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		return result;
	}
	
	public boolean isReplicateable() 
	{
		return false;
	}	
}
