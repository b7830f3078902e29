package progress.message.broker.durable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerJob;
import progress.message.broker.Config;
import progress.message.broker.DurableManager;
import progress.message.broker.IMonitoredObject;
import progress.message.broker.INeighbor;
import progress.message.interbroker.Interbroker;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * This class handles browsing the durable subscriptions
 * async from the message passing.
 *
 */
public class DurableBrowser extends DebugObject implements IMonitoredObject
{
	/**
	 * whether we are browsing locally (on this client) or
	 * on the entire cluster
	 */
	private boolean m_isLocal;
	
	/** The client context we are browsing */
	private long m_clientId;
	
	/** The durable registry manager */
	private DurableManager m_manager;
	
	/** The tracking number to continue browsing from */
	private long m_trkNum = -1;
	
	/** If the browse has been finished */
	private boolean m_isEnd = false;
	
	/** The neighbors to browse (These are valid only if m_isLocal == false) */
	private INeighbor[] m_neighbors;
    
	/** The current neighbor in the search.  If -1, we are trying the local subscription for messages */
	private int m_currentNeighbor;
	
	/** The tracking string for the reservation */
	private String m_tracking;
	
	/** If, during browsing, a neighbor cancelled the browse */
	private boolean m_browseCancelled = false;
	
	/** our default browse timeout time is 15 minutes */
	private final static int DEFAULT_TIMEOUT = 15 * 60 * 1000; 
	
	/** This will be the current timeout. */
	private int m_timeoutTime = DEFAULT_TIMEOUT;
	
	/** The time that we would next time out again. */
	private long m_inactivityTime = System.currentTimeMillis() + DEFAULT_TIMEOUT;
	
	/**
	 * True while browse runs. During that time getExpirationTime keeps moving the deadline
	 * forward.
	 */
	private boolean m_inBrowse = false;
	/**
	 * Set by timeOutExpired. After that, setInactivityTimeout and browse throw code 5.
	 */
	private boolean m_timedOut = false;
	/**
	 * Guards m_inBrowse, m_timedOut, m_inactivityTime and m_timeoutTime.
	 */
	private Object m_timeoutSyncObj = new Object();
	
	/**
	 * Creates a new instance of DurableBrowser 
	 */
	public DurableBrowser(long clientId, String tracking, boolean isLocal)
	{
        super(DebugState.GLOBAL_DEBUG_ON ? "DurableBrowser" : null);//$NON-NLS-1$
        
        m_isLocal = isLocal;
		m_clientId = clientId;
		m_tracking = tracking;
		m_manager = AgentRegistrar.getAgentRegistrar().getDurableManager();
		// The browser is registered with the watchdog at once, so the default 900000 ms (15
		// minutes) applies until setInactivityTimeout changes it.
		AgentRegistrar.getAgentRegistrar().getWatchDogThread().register(this);
		
		if (!m_isLocal)
		{
			// The neighbor list is taken once, here. In local mode m_neighbors stays null. -1
			// means the local subscription is browsed before any neighbor.
			m_neighbors = Interbroker.getInterbroker().getAllNeighbors();
			m_currentNeighbor = -1;
		}
	}

	/**
	 * The inactivity timeout for this browser.  If you set the timeout to be a 
	 * value less than 1, then it never times out.
	 * @param timeout in milliseconds
	 * @throws EDurableOperationException if the browser has already timed out
	 */
	public void setInactivityTimeout(int timeout) throws EDurableOperationException
	{
        synchronized(m_timeoutSyncObj)
        {
            if (m_timedOut)
            {
                throw new EDurableOperationException(5);
            }
            
            m_timeoutTime = timeout;
            
            if (timeout > 0)
            {
                // For example, a timeout of 60000 moves the deadline to now + 60000 ms.
                m_inactivityTime = System.currentTimeMillis() + timeout;
            }
            else
            {
                // -1 marks no expiry, and the browser leaves the watchdog. This method does not
                // register it again when a positive timeout is set later.
                m_inactivityTime = -1;
                AgentRegistrar.getAgentRegistrar().getWatchDogThread().unregister(this);
            }
            
            if (DEBUG)
            {
                if (m_inactivityTime != -1)
                    debug("Timeout Time is now: " + new Date(m_inactivityTime)); //$NON-NLS-1$
                else
                    debug("Timeout Time is now infinite"); //$NON-NLS-1$
            }
        }
	}

	
	/**
	 * goes back and grabs the durable messages from the persistent store
	 * @param maxReplies the maximum number of messages to return
	 * @return the reply information of the browsed messages, or null
	 */
	public Collection browse(int maxReplies)
    throws EDurableOperationException, InterruptedException
	{
        synchronized(m_timeoutSyncObj)
        {
            m_inBrowse = true;
            m_inactivityTime = System.currentTimeMillis() + m_timeoutTime;
        }
        
		try
        {
            // Once the browse has ended, later calls return null, or throw code 1 if a neighbor
            // cancelled the browse.
            if (m_isEnd)
            {
                if (m_browseCancelled)
                    throw new EDurableOperationException(1);
                else
                    return null;
            }
            
            if (m_isLocal)
            {
                return browseLocal(maxReplies);
            }
            else
            {
                return browseCluster(maxReplies);
            }   
        }
        finally
        {
            // A timeout that fired during the browse throws code 5 here, replacing the result or
            // any exception raised by the browse.
            synchronized(m_timeoutSyncObj)
            {
                m_inBrowse = false;
                m_inactivityTime = System.currentTimeMillis() + m_timeoutTime;
                if (m_timedOut)
                    throw new EDurableOperationException(5);
            }
        }
	}
	
	/**
	 * browse the local subscription
	 * @param maxReplies
	 * @return
	 */
	private Collection browseLocal(int maxReplies)
		throws EDurableOperationException, InterruptedException
	{
		Collection reply;
		BrokerJob job = new BrokerJob(maxReplies);

		DurableBrowseOp op = new DurableBrowseOp(new DurableBrokerJobReplyQueue(job), m_clientId, m_trkNum, maxReplies);
		reply = m_manager.performLocalDurableRequest(op, job);

		// Stays null when the end reply comes before any message, so local browsing can return
		// null rather than an empty list.
		ArrayList result = null;
		
		Iterator iter = reply.iterator();
		while (iter.hasNext())
		{
			DurableBrowseReplyOp replyOp = (DurableBrowseReplyOp)iter.next();
			
			if (replyOp.hasError())
			{
				throw new EDurableOperationException(replyOp.getErrorCode());
			}
		
			if (replyOp.isEnd())
			{
				m_isEnd = true;
				// no more to examine
				return result;
			}
			
			if (result == null)
				result = new ArrayList();
			
			result.add(replyOp.getReplyInformation());
			// The last message id seen becomes the starting position for the next call.
			m_trkNum = replyOp.getTrkNum();
		}
		
		return result;
	}
	
	/**
	 * Browse each broker wtithin the cluster for the required subscriptions.
	 * @param maxReplies
	 * @return
	 */
	private Collection browseCluster(int maxReplies)
		throws EDurableOperationException, InterruptedException
	{
		Collection reply;
		
		// Cluster browsing always returns a list, possibly empty.
		ArrayList result = new ArrayList();
		
		boolean cancelled = false;
		// First, check the local durable subscription
		if (m_currentNeighbor == -1)
		{
			// The local subscription is browsed only while m_currentNeighbor is -1.
			BrokerJob job = new BrokerJob(maxReplies);
			
			DurableBrowseOp op = new DurableBrowseOp(new DurableBrokerJobReplyQueue(job), m_clientId, m_trkNum, maxReplies);
			reply = m_manager.performLocalDurableRequest(op, job);
																									 
			Iterator iter = reply.iterator();
			while (iter.hasNext())
			{
				DurableBrowseReplyOp replyOp = (DurableBrowseReplyOp)iter.next();
				if (replyOp.hasError())
				{
					throw new EDurableOperationException(replyOp.getErrorCode());
				}
			
				if (replyOp.isEnd())
				{
					// no more to examine, go to the next neighbor
					m_currentNeighbor = 0;
					// -1 makes each broker start from its own maximum position.
					m_trkNum = -1;
				}
				else
				{
					result.add(replyOp.getReplyInformation());
					m_trkNum = replyOp.getTrkNum();
					
					// we return only when we have enough positions to fill up the requested max
					if (result.size() == maxReplies)
					{
						return result;
					}
				}
			}
		}
		
		// loop through all the neighbors and query them
		while (m_neighbors != null && m_currentNeighbor < m_neighbors.length && result.size() < maxReplies)
		{
			// don't query ourselves
			if (m_neighbors[m_currentNeighbor].getName().equals(Config.BROKER_NAME))
			{
				// Neighbors are matched to this broker by name.
				m_currentNeighbor++;
				continue;
			}
			
			// Only the remaining room is requested. For example, with maxReplies 10 and 3 messages
			// gathered, 7 are asked for.
			int repliesLeft = maxReplies - result.size();
			
			BrokerJob job = new BrokerJob(repliesLeft);
		
			reply = m_manager.performRemoteDurableRequest(m_neighbors[m_currentNeighbor], DurableBrowseOp.getMgram(null, m_clientId, m_trkNum, repliesLeft), job);
			
			// The neighbor is advanced here, so the end reply below does not advance it a second
			// time. m_browseCancelled makes the next browse after the end throw code 1.
			if (job.wasCancelled())
			{
				// we will mark this browser as got all its values if a browse
				// was cancelled on a remote broker
				m_browseCancelled = true;
				// we set this to true so that we can pass along the
				// end of this particular query
				cancelled = true;
				m_currentNeighbor++;
			}

			Iterator iter = reply.iterator();
			while (iter.hasNext())
			{
				DurableBrowseReplyOp replyOp = (DurableBrowseReplyOp)iter.next();
				if (replyOp.hasError())
				{
					throw new EDurableOperationException(replyOp.getErrorCode());
				}
			
				if (replyOp.isEnd())
				{
					if (!cancelled)
					{					
						// set this to go to the next neighbor
						// since we have examined all in the query
						m_currentNeighbor++;
					}

					// if we are looking at a new queryone, this needs to be reset
					m_trkNum = -1;
					
					// signal to break...we are at the end of this list
					if (m_currentNeighbor == m_neighbors.length)
					{
						m_isEnd = true;
						
						// we are at the end of this entire list, end this
						return result;
					}
				}
				else
				{
					result.add(replyOp.getReplyInformation());
					m_trkNum = replyOp.getTrkNum();
				
					// we return only when we have enough positions to fill up the requested max
					if (result.size() == maxReplies)
					{
						return result;
					}
				}	
			}
			// reset the cancelled because we don't want to mistaken for a cancel on the next one
			cancelled = false;
		}
		
		// The loop can also stop because the result is full. Only a position past the last
		// neighbor ends the browse.
		if (m_currentNeighbor >= m_neighbors.length)
		{
			// at the end
			m_isEnd = true;
		}
							
		return result;
	}
    
    /**
     * Read by the watchdog as the deadline. While a browse is running, the deadline is moved
     * forward, so a running browse does not expire. With no expiry set, a time one default period
     * ahead is returned.
     */
    public long getExpirationTime()
    {
        synchronized(m_timeoutSyncObj)
        {
            if (m_inBrowse && m_inactivityTime != -1)
            {
                m_inactivityTime = System.currentTimeMillis() + m_timeoutTime;            
            }
            else if (m_inactivityTime == -1)
            {
                // be defensive and set the next timeout after the default period of time
                // from now.
                return System.currentTimeMillis() + DEFAULT_TIMEOUT;   
            }
            
            return m_inactivityTime;
        }
    }
    
    /**
     * m_timedOut is set under the same lock that browse uses, so a browse still running throws
     * code 5 when it finishes. The exception from unreserveBrowser is caught so that it cannot
     * escape to the watchdog.
     */
    public void timeOutExpired() throws InterruptedException
    {
		try
        {
            synchronized(m_timeoutSyncObj)
            {
                m_timedOut = true;
                if (DEBUG)
                {
                    debug("DurableBrowser timed out: " + new Date(System.currentTimeMillis())); //$NON-NLS-1$
                }
                // unreserve self
                AgentRegistrar.getAgentRegistrar().getDurableManager().unreserveBrowser(m_tracking, m_clientId);
            }
        }
        catch(EDurableOperationException edoe)
        {
            // Can't let something like this stop the watch dog thread
        }
    }
}
