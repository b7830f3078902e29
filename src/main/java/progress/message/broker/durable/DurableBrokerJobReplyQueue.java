package progress.message.broker.durable;

import progress.message.broker.BrokerJob;

/**
 * A class for enqueing durable operation request replies on
 * the specified job.
 * 
 * 
 */

public class DurableBrokerJobReplyQueue implements IDurableReplyQueue
{
	/** The job that we are enqueueing the replies onto */
	private BrokerJob m_job;
	
	/** A source to attach to the reply operation */
	private Object m_source;
	
	/**
	 * Creates a new DurableBrokerJobReplyQueue to enqueue the replies on the passed
	 * in job.
	 * @param job
	 * 		the job that we are enqueueing the replies on
	 * @param source
	 * 		the source to attach to the replies, or null for none
	 */
	public DurableBrokerJobReplyQueue(BrokerJob job, Object source)
	{
		m_job = job;
		m_source = source;
	}

	/**
	 * Creates a new DurableBrokerJobReplyQueue to enqueue the replies on the passed
	 * in job.
	 * @param job
	 * 		the job that we are enqueueing the replies on
	 */
	public DurableBrokerJobReplyQueue(BrokerJob job)
	{
		this(job, null);
	}
		
	/**
	 * Enqueues the IDurableReplyOperation on the m_job passed in in
	 * the constructor.
	 * @param op
	 * 		the operation to enqueue
	 */
	public void enqueue(IDurableReplyOperation op) 
	{
		// If no source is specified
		if (m_source == null)
		{
			// A null source selects the enqueueReply overload that takes no source.
			m_job.enqueueReply(op);
		}
		else
		{
			m_job.enqueueReply(op, m_source);
		}	

		// The job is marked completed only after the final reply has been enqueued, so that reply
		// is queued before completion is signalled.
		if (op.isComplete())
		{
			m_job.setCompleted();
		}
	}
}
