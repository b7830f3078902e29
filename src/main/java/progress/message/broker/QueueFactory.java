/*
 * Builds broker queues, and the agent wrappers around them, from an integer type code. The first
 * instance constructed becomes the static factory and caches the registrar and its queue
 * processor. Every queue context is later built from those two cached references. Each createAgent
 * method builds its base queue through the matching create method and wraps it together with the
 * registrar. Contexts are created lazily and shared by all queues of a kind, and the dead message
 * and routing queues are static singletons. Because of this, maxSize only takes effect on the
 * first call for those two queues.
 */
package progress.message.broker;

public class QueueFactory implements IQueueFactory, QueueTypeConstants
{	
	/**
	 * Set only by the first constructor call; later instances change neither this field nor the
	 * cached registrar and processor.
	 */
	private static QueueFactory s_qFactory = null;
	private static IQueueContext s_queueCtx = null;
	/**
	 * Shared by administratively created, pending, dead message and routing queues; unlike the
	 * other contexts it also carries the registrar's message saver.
	 */
	private static ISavableQueueContext s_savableQueueCtx = null;
	/**
	 * Shared by every temporary queue this factory creates.
	 */
	private static IQueueContext s_temporaryQueueCtx = null;
	/**
	 * Once set, each of these four singletons is returned as is, whatever maxSize a later call
	 * passes.
	 */
	private static AgentDeadMessageQueue s_admq = null;
	private static DeadMessageQueue s_dmq = null;
	private static AgentRoutingQueue s_arq = null;
	private static RoutingQueue s_rq = null;
	private static AgentRegistrar s_reg = null;
	private static AgentQueueProcessor s_qproc = null;
	
	public QueueFactory()
	{	
		// set static reference to Queue Factory
		if (s_qFactory == null)
		{	
			// Only the first instance registers itself, so getQueueFactory keeps returning it even
			// if more instances are built.
			s_qFactory = this;

			// the AgentRegistrar and AgentQueueProcessor come from the
			// AgentRegistrar static context
			s_reg = AgentRegistrar.getAgentRegistrar();

			// Looked up once here; all later contexts reuse these references rather than asking
			// the registrar again.
			s_qproc = s_reg.getQueueProc();
		}
	}

	/**
	 * Returns null until some QueueFactory has been constructed.
	 */
	public static QueueFactory getQueueFactory()
	{	
		return s_qFactory;
	}

	public IAgentQueue createAgentQueue(int qType, String qname, int maxSize)
	{	
		IAgentQueue iaq = null;
		// Codes 0, 1, 3, 4 and 5 produce an agent queue; any other code, including 2, reaches
		// default and returns null, so callers must check the result.
		switch (qType)
		{
			case 0:
			  iaq = createAgentAdministrativelyCreatedQueue(qname, maxSize);
			  break;
			
			case 1:
			  iaq = createAgentTemporaryQueue(qname, maxSize);
			  break;

			case 3:
			  iaq = createAgentDeadMessageQueue(maxSize);
			  break;
			  
			case 4:
			  iaq = createAgentRoutingQueue(maxSize);
			  break;
			  
			case 5:
			  iaq = createAgentHttpDirectTemporaryQueue(qname, maxSize);
			  break;
			  
				default:
					break;
			}
			return iaq;
		}

	public BaseQueue createQueue(int qType, String qname, int maxSize)
	{	
		BaseQueue q = null;
		// Codes 0 to 4 produce a base queue; any other code, including 5, returns null.
		switch (qType)
		{	
			case 0:
			  q = createAdministrativelyCreatedQueue(qname, maxSize);
			  break;

			case 1:
			  q = createTemporaryQueue(qname, maxSize);
			  break;

			case 2:
			  q = createPendingQueue(qname, maxSize);
			  break;

			case 3:
			  q = createDeadMessageQueue(maxSize);
			  break;
			  
			case 4:
			  q = createRoutingQueue(maxSize);
			  break;
			  
			default:
			  break;
		}
		return q;
	}

	private IAgentQueue createAgentAdministrativelyCreatedQueue(String qname, int maxSize)
	{		
		// The cast holds because createAdministrativelyCreatedQueue always returns an
		// AdministrativelyCreatedQueue; the wrapper gets the same name as the base queue.
		AdministrativelyCreatedQueue acq = (AdministrativelyCreatedQueue) createAdministrativelyCreatedQueue(qname, maxSize);
		return new AgentAdministrativelyCreatedQueue(qname, acq, s_reg);
	}
	
	private BaseQueue createAdministrativelyCreatedQueue(String qname, int maxSize)
	{
		if (s_savableQueueCtx == null) 
		{
		    createSavableQueueContext();
		}

		// Every queue created in this class is given ten priority levels.
		int numPriorities = 10;
		return new AdministrativelyCreatedQueue(qname, numPriorities, maxSize, s_savableQueueCtx, null);
	}
	
	private IAgentQueue createAgentTemporaryQueue(String qname, int maxSize)
	{
		// The cast holds because createTemporaryQueue always constructs a TemporaryQueue.
		TemporaryQueue tq = (TemporaryQueue) createTemporaryQueue(qname, maxSize);
	    return new AgentTemporaryQueue(qname, tq, s_reg);
	}

	private BaseQueue createTemporaryQueue(String qname, int maxSize)
	{	
		if (s_temporaryQueueCtx == null)
		{
			createTemporaryQueueContext();
		}

		int numPriorities = 10;
		return new TemporaryQueue(qname, numPriorities, maxSize, s_temporaryQueueCtx, null);
	}

	private BaseQueue createPendingQueue(String qname, int maxSize)
	{
		if (s_savableQueueCtx == null) 
		{
		    createSavableQueueContext();
		}

		int numPriorities = 10;
		return new PendingQueue(qname, numPriorities, maxSize, s_savableQueueCtx, null);
	}

	private IAgentQueue createAgentDeadMessageQueue(int maxSize)
	{
		// the dead message queue is a singleton
		if (s_admq != null)
		{
			// A repeat call returns the first wrapper, so a different maxSize on that call has no
			// effect.
			return s_admq;
		}
		
		// create a new DMQ if we haven't already 
		createDeadMessageQueue(maxSize);
		
		// create a new AgentDeadMessageQueue
		s_admq = new AgentDeadMessageQueue("SonicMQ.deadMessage", s_dmq, s_reg);
		// Wraps the base queue that createDeadMessageQueue stored in s_dmq; its return value is
		// not used here.
		return s_admq;
	}

	/**
	 * The base dead message queue is built at most once; createAgentDeadMessageQueue reads the
	 * stored s_dmq after calling this.
	 */
	private BaseQueue createDeadMessageQueue(int maxSize)
	{
		// the dead message queue is a singleton
		if (s_dmq != null)
		{
			return s_dmq;
		}

		if (s_savableQueueCtx == null) 
		{
		    createSavableQueueContext();
		}

		int numPriorities = 10;
		// Built under a fixed name rather than a caller-supplied one, and stored so that later
		// calls reuse it.
		s_dmq = new DeadMessageQueue("SonicMQ.deadMessage", numPriorities, maxSize, s_savableQueueCtx, null);

		return s_dmq;
	}
	
	private IAgentQueue createAgentRoutingQueue(int maxSize)
	{
	    // the routing queue is a singleton
	    if (s_arq != null)
	    {
	        // A repeat call returns the first wrapper, so a different maxSize on that call has no
	        // effect.
	        return s_arq;
	    }
	    
	    // create a new RoutingQueue if we haven't already
	    createRoutingQueue(maxSize);
	    
	    // create a new AgentRoutingQueue
	    s_arq = new AgentRoutingQueue("SonicMQ.routingQueue", s_rq, s_reg);
	    return s_arq;
	}
	
	private BaseQueue createRoutingQueue(int maxSize)
	{
	    // the routing queue is a singleton
	    if (s_rq != null)
	    {
	        return s_rq;
	    }

	    if (s_savableQueueCtx == null) 
	    {
	        createSavableQueueContext();
	    }

	    int numPriorities = 10;
	    // Built under a fixed name and stored in s_rq, which createAgentRoutingQueue wraps after
	    // calling this.
	    s_rq = new RoutingQueue("SonicMQ.routingQueue", numPriorities, maxSize, s_savableQueueCtx, null);

	    return s_rq;
	}
	
	/**
	 * No base queue or context is built for this kind; the wrapper receives only the name and the
	 * registrar.
	 */
	private IAgentQueue createAgentHttpDirectTemporaryQueue(String qname, int maxSize)
	{	
		// maxSize is ignored here
	    return new AgentHttpDirectTemporaryQueue(qname, s_reg);
	}

	private IQueueContext createQueueContext()
	{	
		if (s_queueCtx == null) 
		{
			// Built from the cached processor and registrar, with the flow-control manager read
			// from the registrar at that moment.
			s_queueCtx = new QueueContext(s_qproc, s_reg, s_reg.getFlowControlManager());
		}			
		return s_queueCtx;
	}

	private ISavableQueueContext createSavableQueueContext()
	{	
		if (s_savableQueueCtx == null) 
 		{
			// The flow-control manager and message saver are read from the registrar only when
			// this first instance is built.
			s_savableQueueCtx = new SavableQueueContext(s_qproc, s_reg, s_reg.getFlowControlManager(), s_reg.getQueueMsgSaver());
 		}			
		return s_savableQueueCtx;
	}

	private IQueueContext createTemporaryQueueContext()
	{	
		if (s_temporaryQueueCtx == null) 
		{
			// Built once and then shared by all temporary queues.
			s_temporaryQueueCtx = new TemporaryQueueContext(s_qproc, s_reg, s_reg.getFlowControlManager());
		}	
		return s_temporaryQueueCtx;
	}
}
