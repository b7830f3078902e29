/*
 * Carries a request to trim a disconnected durable subscription up to a timestamp, and reports
 * progress through management notifications. The sender builds an operation mgram of type 28 with
 * getMgram, and the receiver rebuilds it with the mgram constructor, supplying the invoker id
 * itself. doit locks the client context, checks that the subscriber is disconnected, hands this op
 * and the context to the delete subscription manager, unlocks, and enqueues a DurableTrimReplyOp
 * carrying an error code. Each notification method derives the topic, subscription name and JMS
 * client ID from the client context in the same way.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.DurableSubscriptionUtil;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

public class DurableTrimOp implements IDurableOperation
{
	/**
	 * doit enqueues exactly one reply here on every branch.
	 */
	private IDurableReplyQueue		m_replyQueue;
	private long					m_clientId;
	/**
	 * Sent in the payload and passed to every notification.
	 */
	private long					m_trimDateTime;
	/**
	 * A value of -1 marks a management API invocation, as getInvoker shows; this value is never
	 * part of the mgram payload.
	 */
	private long					m_invokerId;
	/**
	 * Both constructors set this, so doit and the notification methods can dereference it.
	 */
	private AgentRegistrar			m_reg = null;
	
	/**
	 * Written first by getMgram, then read and discarded by the receiving constructor without any
	 * check.
	 */
	private static final byte		CURRENT_VERSION = 0;
		
	/**
	 * Constructor
	 * 
	 * @param queue the queue to send the response back to
	 * @param clientId the client ID of the subscription to trim
	 * @param trimDateTime the trim timestamp
	 * @param invokerId the client ID of the invoker, -1 for a management API invocation
	 */
	public DurableTrimOp(IDurableReplyQueue queue, long clientId, long trimDateTime, long invokerId)
	{
		m_replyQueue   = queue;
		m_clientId     = clientId;
		m_trimDateTime = trimDateTime;
		m_invokerId    = invokerId;
		m_reg          = AgentRegistrar.getAgentRegistrar(); 
	}
	
	/**
	 * Receiving side deserialization constructor
	 * @param queue The reply queue
	 * @param mg The incoming mgram
	 * @param invokerId the client ID of the invoker
	 */
	public DurableTrimOp(IDurableReplyQueue queue, IMgram mg, long invokerId)
	{
		m_replyQueue = queue;
		m_reg = AgentRegistrar.getAgentRegistrar();
		
		IOperationHandle iopHandle = mg.getOperationHandle();
		// Only type 28, the type getMgram builds, is accepted, and the check runs before any
		// payload byte is read.
		if(iopHandle.getOperationType() != 28)
		{
			throw new EAssertFailure("Invalid Operation type!");
		}
		
		try
		{
			DataInput dinput = mg.getPayloadInputStreamHandle();
			dinput.readByte();
			
			m_clientId     = dinput.readLong();
			m_trimDateTime = dinput.readLong();
			// Assigned after the two reads, so if a read throws, the exception is swallowed and
			// this and any unread fields keep their default of zero.
			m_invokerId    = invokerId;
		}
		catch(IOException e)
		{
		}
	}
	
	public void doit(BrokerDatabase db) throws IOException
	{
		DurableTrimReplyOp         result             = null;
		long                       maxTrimmedMessageId = -1;
		
		IClientContext cc = null;
		
		try
		{
			// A null context is handled as a subscriber this broker does not know.
			cc = m_reg.lockContext(m_clientId);
			
			if(cc == null)
			{
				result = new DurableTrimReplyOp(progress.message.broker.Config.BROKER_NAME);
				result.setErrorCode(4);
				// The cancel notification looks the client up again with getClient; if that throws
				// EClientNotRegistered, no notification goes out.
				sendTrimInvocationCancelled("Subscriber not found on this broker");
			}
			else if(!cc.isDisconnected() || cc.isDisconnecting())
			{
				// Reached when the subscriber is still connected or is disconnecting; code 2 is
				// the same code DurableRemoveOp and DurableSearchOp use for an active client.
				result = new DurableTrimReplyOp(progress.message.broker.Config.BROKER_NAME);
				result.setErrorCode(2);
				sendTrimInvocationCancelled("Subscriber already active on this broker");
			}
			else
			{
				// The manager receives this op together with the locked context, and the call runs
				// while the lock is held.
				maxTrimmedMessageId = m_reg.getDeleteSubscriptionManager().beginTrimDurableSubscription(this,cc);
				
				result = new DurableTrimReplyOp(progress.message.broker.Config.BROKER_NAME);
				// setErrorCode also sets containsError, so even a success reply carries the int 0
				// in its payload.
				result.setErrorCode(0);
			}	
		}
		catch(InterruptedException ie)
		{
			result = new DurableTrimReplyOp(progress.message.broker.Config.BROKER_NAME);
			// Both an interruption and any other Exception map to code 1, and the exception
			// message, possibly null, becomes the cancel reason.
			result.setErrorCode(1);
			sendTrimInvocationCancelled(ie.getMessage());
		}
		catch(Exception e)
		{
			result = new DurableTrimReplyOp(progress.message.broker.Config.BROKER_NAME);
			result.setErrorCode(1);
			sendTrimInvocationCancelled(e.getMessage());
		}
		finally
		{
			if(cc != null)
			{
				// The unlock sits in finally so the lock is released on every path; cc stays null
				// when lockContext returned null or threw, leaving nothing to unlock.
				cc.unlock();
			}
		}	
			
		// result is non-null here, because every branch and every catch assigns it before this
		// point.
		m_replyQueue.enqueue(result);
	}
	
	public void postProcess()
	{
		//nothing to do
	}
	
	public static IMgram getMgram (long clientId, long trimDateTime, long invokerId)
	{
		// The payload is the version byte, the client id and the trim timestamp, which makes 1 + 8
		// + 8 = 17 bytes.
		IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(28);
		
		try
		{
			DataOutput doutput = result.getPayloadOutputStreamHandle();
			doutput.writeByte(CURRENT_VERSION);

			doutput.writeLong(clientId);
			doutput.writeLong(trimDateTime);
		}
		catch(IOException e)
		{
			 // The failure is logged at level 2, and the mgram is still returned, possibly with a
			 // partial payload.
			 BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		return result;
	}
	
	public boolean isReplicateable() 
	{
		// Unlike DurableRemoveOp, this op is not replicated.
		return false;
	}

	public long getClientID()
	{
		return m_clientId;
	}
	
	public long getTrimTimestamp()
	{
		return m_trimDateTime;
	}
	
	public String getInvoker()
	{
		if(m_invokerId == -1)
		{
			return "Management API invocation";
		}
		else
		{
			try
			{
			    IClientContext cc = m_reg.getClient(m_invokerId);
				// For example, an invoker with uid u1 and appid a1 is shown as "u1:a1".
				return cc.getUid() + ":" + cc.getAppid();

			}
			catch(EClientNotRegistered e)
			{
				// An invoker id other than -1 that is no longer registered is reported under the
				// broker name with a background-thread label.
				return Config.BROKER_NAME + " (DB Cleaner Background Thread)";
			}
		}
	}
	
	/**
	 * Reports the number of messages deleted, looking the subscriber up by m_clientId at the time
	 * of the call.
	 */
	public void sendDBMsgDeleteNotification(int totalMessagesDeleted)
	{
		try
		{
			IClientContext cc = m_reg.getClient(m_clientId);
		
			String topicName        = null;
			String subscriptionName = null;
			String clientID         = null;
			
			// For a non-group subscription, the topic is the durable subscription's lookup name,
			// or "Unavailable" when there is none, and both names are parsed from the appid; for a
			// group subscription the uid serves as the topic and the names stay null.
			if(!cc.isGroupSubscription())
			{
				BrokerSubscription dbs = cc.getDurableBrokerSubscription();
				if (dbs != null)
				{
					topicName = dbs.getSubject().getLookupName();
				}
				else
				{
					topicName = "Unavailable";
				}
										
				subscriptionName = DurableSubscriptionUtil.getSubscriptionName(cc.getAppid());	
				clientID         = DurableSubscriptionUtil.getJMSClientID(cc.getAppid());
			}
			else
			{
				topicName = cc.getUid();
			}
		
			// Null names become empty strings, so the helper never receives null for these two
			// arguments.
			if(subscriptionName == null)
			{
				subscriptionName = "";
			}
			if(clientID == null)
			{
				clientID = "";
			}
			
			// getInvoker may perform a second registrar lookup, this time for the invoker.
			BrokerManagementNotificationsHelper.sendDurSubTrimDbMsgDeleteDoneNotification(this.getInvoker(),
	                                                                                      clientID,
	                                                                                      cc.getUid(),
	                                                                                      subscriptionName,
	                                                                                      topicName,
	                                                                                      m_trimDateTime,
	                                                                                      totalMessagesDeleted);
		}
		catch(EClientNotRegistered e)
		{
			//We will assume that the client has truly been removed from the broker , and so we
			//will simply not do anything.
		}
	}
	
	/**
	 * Uses the same derivation as sendDBMsgDeleteNotification, but reports that the trim has
	 * started and sends no count.
	 */
	public void sendTrimInvocationInitiated()
	{
		try
		{
			IClientContext cc = m_reg.getClient(m_clientId);
		
			String topicName        = null;
			String subscriptionName = null;
			String clientID         = null;
			
			if(!cc.isGroupSubscription())
			{
				BrokerSubscription dbs = cc.getDurableBrokerSubscription();
				if (dbs != null)
				{
					topicName = dbs.getSubject().getLookupName();
				}
				else
				{
					topicName = "Unavailable";
				}
										
				subscriptionName = DurableSubscriptionUtil.getSubscriptionName(cc.getAppid());	
				clientID         = DurableSubscriptionUtil.getJMSClientID(cc.getAppid());
			}
			else
			{
				topicName = cc.getUid();
			}
		
			if(subscriptionName == null)
			{
				subscriptionName = "";
			}
			if(clientID == null)
			{
				clientID = "";
			}
			
			BrokerManagementNotificationsHelper.sendDurSubTrimInitiatedNotification(this.getInvoker(),
	                                                                                clientID,
	                                                                                cc.getUid(),
	                                                                                subscriptionName,
	                                                                                topicName,
	                                                                                m_trimDateTime);			
		}
		catch(EClientNotRegistered e)
		{
			//We will assume that the client has truly been removed from the broker , and so we
			//will simply not do anything.
		}
	}

	/**
	 * Uses the same derivation again to report completion, with no count.
	 */
	public void sendTrimInvocationCompleted()
	{
		try
		{
			IClientContext cc = m_reg.getClient(m_clientId);
		
			String topicName        = null;
			String subscriptionName = null;
			String clientID         = null;
			
			if(!cc.isGroupSubscription())
			{
				BrokerSubscription dbs = cc.getDurableBrokerSubscription();
				if (dbs != null)
				{
					topicName = dbs.getSubject().getLookupName();
				}
				else
				{
					topicName = "Unavailable";
				}
										
				subscriptionName = DurableSubscriptionUtil.getSubscriptionName(cc.getAppid());	
				clientID         = DurableSubscriptionUtil.getJMSClientID(cc.getAppid());
			}
			else
			{
				topicName = cc.getUid();
			}
		
			if(subscriptionName == null)
			{
				subscriptionName = "";
			}
			if(clientID == null)
			{
				clientID = "";
			}
			
			BrokerManagementNotificationsHelper.sendDurSubTrimCompletedNotification(this.getInvoker(),
	                                                                                clientID,
	                                                                                cc.getUid(),
	                                                                                subscriptionName,
	                                                                                topicName,
	                                                                                m_trimDateTime);			
		}
		catch(EClientNotRegistered e)
		{
			//We will assume that the client has truly been removed from the broker , and so we
			//will simply not do anything.
		}
	}

	/**
	 * Called from each error path in doit with the reason text; it follows the same derivation and
	 * appends the reason to the notification.
	 */
	public void sendTrimInvocationCancelled(String reason)
	{
		try
		{
			IClientContext cc = m_reg.getClient(m_clientId);
		
			String topicName        = null;
			String subscriptionName = null;
			String clientID         = null;
			
			if(!cc.isGroupSubscription())
			{
				BrokerSubscription dbs = cc.getDurableBrokerSubscription();
				if (dbs != null)
				{
					topicName = dbs.getSubject().getLookupName();
				}
				else
				{
					topicName = "Unavailable";
				}
										
				subscriptionName = DurableSubscriptionUtil.getSubscriptionName(cc.getAppid());	
				clientID         = DurableSubscriptionUtil.getJMSClientID(cc.getAppid());
			}
			else
			{
				topicName = cc.getUid();
			}
		
			if(subscriptionName == null)
			{
				subscriptionName = "";
			}
			if(clientID == null)
			{
				clientID = "";
			}
			
			BrokerManagementNotificationsHelper.sendDurSubTrimCanceledNotification(this.getInvoker(),
	                                                                               clientID,
	                                                                               cc.getUid(),
	                                                                               subscriptionName,
	                                                                               topicName,
	                                                                               m_trimDateTime,
	                                                                               reason);		
		}
		catch(EClientNotRegistered e)
		{
			//We will assume that the client has truly been removed from the broker , and so we
			//will simply not do anything.
		}
	}
}
