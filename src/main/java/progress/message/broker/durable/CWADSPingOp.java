package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

/**
 * Request a ping of a durable subscription on a particular <code>IClientContext</code>
 * This is normally used to poke the active thread and check status
 * Input Parameters: 
 *   ccid of the <code>IClientContext</code> to be pinged as long
 *   preempting root client id as long
 *   
 * Return:
 *   <code>CWADSPingReplyOp</code> object containing all the
 *   information available about the <code>IClientContext</code>
 *   and <code>DurableBrokerSubscription</code> object.
 * 
 *
 */
public class CWADSPingOp implements IDurableOperation
{
	/** The reply queue for the resulting {@link CWADSPingReplyOp} */
	private IDurableReplyQueue m_replyQueue;	
	/** The ccid of the client to ping */
	private long m_clientId;
	
	/** The current version number */
	private final static byte CURRENT_VERSION = (byte)0x00;
	
	private static int m_errorCode = -1;	
	
	/**
	 * Creates a new instance of the CWADSPingOp object
	 * @param replyQueue 
	 *		the reply queue for the resulting {@link CWADSPingReplyOp}
	 * @param ccid
	 *		the ccid of the <code>IClientContext</code> that we are pinging for
	 *		a durable subscription
	 * @param preemptingRootClientId
	 *		the root client id that may be preempted
	 */
	CWADSPingOp(IDurableReplyQueue replyQueue, long ccid, long preemptingRootClientId)
	{
		m_replyQueue = replyQueue;
		m_clientId = ccid;
		m_preemptingRootClientId = preemptingRootClientId;
	}
	
	/** The preempting root client id that we are using in this computation */
	private long m_preemptingRootClientId = -1;
	
	/**
	 * Creates a new instance of the CWADSPingOp object
	 * @param replyQueue 
	 *		the reply queue for the resulting {@link CWADSPingReplyOp}
	 * @param mg
	 *		the {@link IMgram} received containing the payload to unserialize
	 */
	public CWADSPingOp(IDurableReplyQueue replyQueue, IMgram mg)
	{
		m_replyQueue = replyQueue;
		IOperationHandle iopHandle = mg.getOperationHandle();
		// The type must be 15, the type makeMgram builds; any other mgram is rejected before its
		// payload is read.
		if (iopHandle.getOperationType() != 15)
			throw new EAssertFailure("Invalid Operation type!"); //$NON-NLS-1$		
			
		try {        
			// Payload as written by makeMgram: one version byte, which is read but not checked,
			// then the ccid and then the preempting root id. If reading fails, the fields not yet
			// read keep their initial values: 0 for the ccid and -1 for the root id.
			DataInput dinput = mg.getPayloadInputStreamHandle();
			// Determine which version was used to create the payload
			dinput.readByte();
			m_clientId = dinput.readLong();
			
			m_preemptingRootClientId = dinput.readLong();
		} catch (IOException e) {}
	}
	
	/**
	 * do whatever we are going to do
	 * @param db_not_used_here
	 *		the database
	 * @throws IOException
	 *		if an error occurs
	 */
	public void doit(BrokerDatabase db_not_used_here) throws IOException
	{		
		// Every path enqueues exactly one reply. Error code 4 is sent when the client is not
		// registered or its subscription is not found; otherwise a ready reply is built from the
		// client context.
		CWADSPingReplyOp result = null;
		
		IClientContext cc = null;
		BrokerSubscription bs = null;
		
		try
		{
			cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
		}
		catch(EClientNotRegistered ecnr)
		{
			// then this user did not 
			// register
			result = new CWADSPingReplyOp();
			result.setErrorCode(4);
			m_replyQueue.enqueue(result);			
			
			// we should return from here
			return;
		}
		
		// We want to lock down the ClientContext, then we won't
		// need to synchronize with timeout or anything scary
		// like that.
		// Think carefully before unlocking in any of the following code.
		cc.lock();
		// Tracks whether this thread holds cc's lock, so that the finally block unlocks only when
		// it does. Every unlock and relock below must update it.
		boolean locked = true;
		try
		{
			// Only a successful preemption of cc repeats the loop, through the continue below.
			// Every other path breaks out with cc locked.
			while (cc.isConnected())
			{
				if (cc.isResumable())
				{
					try
					{
						long rootId = cc.getRootId();
						
						// Only the root we were asked to preempt, or an internal
						// one, is looked at any further.
						if ((rootId != m_preemptingRootClientId) && !AgentRegistrar.getAgentRegistrar().isInternalAppid(rootId))
						{
							break;
						}
						
						// Grab a reference to the root
						IClientContext rootCC = AgentRegistrar.getAgentRegistrar().getClient(rootId);
						// An appid starting with the temporary prefix marks a root that is left
						// alone.
						String rootAppId = rootCC.getAppid();	
						if (rootAppId.startsWith(SessionConfig.TMP_APPID_PREFIX))
						{
							// A temporary root is not preempted.
							break;
						}
						
						// unlock self and lock root
						cc.unlock();
						// cc is released before rootCC is locked, so both locks are never held
						// together here.
						locked = false;
						rootCC.lock();
						
						boolean errorPreemptingRoot = false;
						if (rootCC.isConnected())
						{
							try
							{
								AgentRegistrar.getAgentRegistrar().attemptToPreempt(rootCC, rootId);				
							}
							catch (progress.message.client.EUserAlreadyConnected ucex)
							{
								// The root client is already connected
								errorPreemptingRoot = true;
							}
							catch(InterruptedException ex)
							{
								errorPreemptingRoot = true;
								// Restores the interrupt status so that callers can still see it.
								Thread.currentThread().interrupt();
							}
						}
						else
						{
							rootCC.unlock();
						}
						
						// Lock self again
						cc.lock();
						locked = true;
						
						if (errorPreemptingRoot)
						{
							break;
						}
					}
					catch (EClientNotRegistered ex1)
					{
						// The root is not registered, go on with the client itself
					}
				}
				
				// Else the client is not connected, or the client is
				// connected, but there is no incentive to preempt.
				if (!cc.isConnected() 
						|| cc.getCWADSActiveBroker() == null
						|| cc.getCWADSActiveBroker().getId() != cc.getId())
				{
					// The loop stops unless cc is still connected and its CWADS active broker has
					// cc's own id.
					break;
				}
				
				// The client is active here; preempt it and check again.
				try
				{
					// locked is cleared before the call. The finally block below relocks cc
					// whatever the outcome.
					locked = false;
					AgentRegistrar.getAgentRegistrar().attemptToPreempt(cc, m_preemptingRootClientId);		
					// continue still runs the finally block, so cc is locked again before the
					// while condition is tested.
					continue;
				}
				catch (progress.message.client.EUserAlreadyConnected ucex)
				{
					// Pretend we never succeeded
				}
				catch(InterruptedException ex)
				{
					Thread.currentThread().interrupt();
				}
				finally
				{
					cc.lock();
					locked = true;
				}
				
				// Reached only when the preemption attempt threw.
				break; // End outer loop and return
			} // End while (cc.isConnected())
			
			// Now that we preempted our target client, if we could, we need
			// to pass a ping through here.
			try
			{
				// Every path out of the loop arrives here with cc locked.
				bs = cc.getDurableBrokerSubscription();
				result = new CWADSPingReplyOp(true, cc, bs);
				m_replyQueue.enqueue(result);
				// return from here
				return;
			}			
			catch(ESubscriptionNotFound ex)
			{
				// Something was wrong, return the error code.
				result = new CWADSPingReplyOp();
				// This is the same code that is sent for an unregistered client.
				result.setErrorCode(4);
				m_replyQueue.enqueue(result);			
				return;
			}
		}
		finally 
		{
			if (locked)
			{
				cc.unlock();
			}
		}						
	}
	
	/**
	 * Post processing (after the reply has been sent)
	 */
	public void postProcess() {}

	
	/**
	 * Builds the type 15 request that the mgram constructor reads back: 1 version byte + 8 for the
	 * ccid + 8 for the root id = 17 payload bytes.
	 */
	public static IMgram makeMgram(long ccid, long preemptingRootClientId)
	{
		// then we need to create the payload
		IMgram result;

		result = MgramFactory.getMgramFactory().buildOperationMgram(15);
		try 
		{
			DataOutput doutput = result.getPayloadOutputStreamHandle();
            // write out the version
            doutput.writeByte(CURRENT_VERSION);
			doutput.writeLong(ccid);
			doutput.writeLong(preemptingRootClientId);
        } 
		catch (IOException e) 
		{ 
			// After an IOException the mgram is still returned, carrying whatever was written
			// before the failure.
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		
		// set the priority...we use a priority of 12 since that is a priority
		// above normal publishes and administrative type operations
		result.setPriority((byte)12);
		return result;		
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
	
	/*
	 * Never replicate this...it doesn't make any sense
	 */
	public boolean isReplicateable()
	{
		return false;
	}
}
