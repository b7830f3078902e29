package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Date;
import java.util.Enumeration;

import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.LinkedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.xonce.IMsgTracker;

/*
 * Used to keep track of acks for guaranteed messages
 * After the last ack is received the tracker calls the LogManager to remove 
 * the GuarMsgEvt it is tracking from any log file it is in.  
 */
public final class AgentGuarMsgTracker extends DebugObject implements IMsgTracker, IAckTracker
{
	/**
	 * Live trackers keyed by tracking number, added by the constructor and removed by cleanUp
	 * unless splitting; null until initClass runs.
	 */
	private static AgentRegistrar s_reg;
	private static IndexedList s_activeList;

	private long m_tracking;
	private int m_pubSubAckCount;
	private int m_ptpAckCount;
	private GuarMsgEvt m_evt;
	private boolean m_needGuarAck;
	private boolean m_needDeliveredEvt = true;
	private boolean m_canceled = false;
	private boolean m_splitting = false;
	private boolean m_removedFromLog = false;
	private boolean m_syncGuarMsgEvtWritten = false;
	private boolean m_hasDeliveryListEvt = false;
	private boolean m_splitBatchMember = false;

	// true if the message is non-persistent and only replicated
	private boolean m_replicateOnly = false;

	static void initClass(AgentRegistrar reg)
	{
		s_reg = reg;
		s_activeList = new IndexedList();
	}

	AgentGuarMsgTracker(long tracking, GuarMsgEvt evt, int pubSubAckCount, int ptpAckCount, boolean needGuarAck, boolean startSplitting) throws EDuplicateKey
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "AgentGuarMsgTracker " + tracking : null);
		
		if (DEBUG)
			debug("created with pub/sub count " + pubSubAckCount + ", ptp count " + ptpAckCount);

		m_tracking = tracking;
		m_pubSubAckCount = pubSubAckCount;
		m_ptpAckCount = ptpAckCount;
		m_evt = evt;
		m_needGuarAck = needGuarAck;
		m_splitting = startSplitting;

		// try to use the mgram to get the flag if present
		if (m_evt != null) {
			// The loaded message's flag wins; the event's stored flag is used only when no message
			// is attached.
			if (m_evt.getMessage() != null)
				m_replicateOnly = m_evt.getMessage().isNonPersistentReplicated();
			else
				m_replicateOnly = m_evt.isReplicateOnly();
		}

		// Registration is the only step that can raise EDuplicateKey, so it comes after all fields
		// are set.
		s_activeList.append(m_tracking, this);
	}

	public GuarMsgEvt getEvent()
	{
		return m_evt;
	}

	/************* implements IMsgTracker interface *************/

	public short getType()
	{
		return 1;
	}

	public long getTracking()
	{
		return m_tracking;
	}

	public long getOrigSender()
	{
		return m_evt.getOrigSender();
	}

	public long getOrigTracking()
	{
		return m_evt.getOrigTracking();
	}

	public long getRedirectAckClient()
	{
		return m_evt.getRedirectAckClient();
	}

	public boolean isTransacted()
	{
		return m_evt.isTransacted();
	}
	
	public boolean isBatchMessage()
	{
		return (m_evt.getMessage().getType() == 27);
	}
	
	public int getBatchSize()
	{		
		if (! isBatchMessage())
			throw new EAssertFailure("Not a batch message");
		
		return m_evt.getMessage().getBatchHandle().getBatchSize();
	}	

	// true if we are done with this guar msg
	public synchronized boolean isDelivered()
	{
		// Order matters: a cancel overrides everything, a transacted message never counts as
		// delivered, and the counts are trusted only once a recipient list exists.
		if (m_canceled)
			return true;
			
		if (isTransacted())
			return false;
			
		if (m_evt.splitBatch() && !m_splitting)
			return true;
			
		if (m_evt.getGuarRecipients() == null)
			return false;

		// With 2 pub/sub and 1 PTP ack outstanding the sum is 3, so the message is not yet
		// delivered.
		return (m_pubSubAckCount + m_ptpAckCount == 0);
	}

	// true if we are done with this guar msg as PubSub message
	public synchronized boolean isDeliveredToPubSub()
	{
		if (m_canceled)
			return true;
			
		if (isTransacted())
			return false;
			
		if (m_evt.splitBatch() && !m_splitting)
			return true;

		if (m_evt.getGuarRecipients() == null)
			return false;

		return(m_pubSubAckCount == 0);
	}
	
	public boolean isReplicateOnly()
	{
		return m_replicateOnly;
	}

	public synchronized boolean needGuarAck()
	{
		return m_needGuarAck;
	}

	public void setHasDeliveryListEvt()
	{
		m_hasDeliveryListEvt = true;
	}

	public void setSplitBatchMember()
	{
		m_splitBatchMember = true; 
	}

	public void setExpectedPubSubAckCount(int pubsubAckCount)
	{
		m_pubSubAckCount = pubsubAckCount;
	}

	public void setExpectedPtpAckCount(int ptpAckCount)
	{
		m_ptpAckCount = ptpAckCount;
	}
		
	// called when a client acknowledges the message
	public synchronized boolean msgAcknowledged(IClientContext cc, boolean subjectAck)
	{
		if (DEBUG)
			debug("AgentGuarMsgTracker Ack of GUAR=" + m_tracking + " by: " + cc);

		// This check is for "Ack all subscriptions for a conn"
		// In this case individual message is not tracked and must ignore its ack
		if (subjectAck == false && m_evt.removeRecipient(cc.getId(), false)) 
		{
			// A pub/sub ack arriving after the count reached zero returns true at once and skips
			// the proxy LBS re-evaluation below.
			if (m_pubSubAckCount == 0)
			{
				return true;
			}
			else 
			{
				--m_pubSubAckCount;
				// Testing <= 0 rather than == 0 still completes the message if msgSaved has
				// already pushed the count below zero.
				if (m_pubSubAckCount <= 0)
					allPubSubAcksReceived();
			}
		}
		
		// trigger proxy LBS recipient removal and re-evaluate ack
		removeProxyLBSRecips(cc.getId());
		
		// the acknowledgement must be persisted if the event is logged, a sync record was written,
		// the broker is replicated, a guar ack is pending or a delivery list record exists
		return m_evt.isLogged() || m_syncGuarMsgEvtWritten || Config.REPLICATED 
							|| m_needGuarAck || (m_hasDeliveryListEvt && (m_splitBatchMember || !m_evt.getDeliveredToPubSub()));
	}

	// called on a "msg saved" notification
	synchronized void msgSaved(int numClients, boolean removed)
	{
		if (numClients == 0) return;

		if(DEBUG)
			debug("msg saved for " + numClients + " clients");

		if (removed)
		{
			if (m_pubSubAckCount == 0)
			{
				Throwable t = new EAssertFailure("Msg " + m_tracking + " saved after all pub/sub acks received");
				BrokerComponent.getComponentContext().logMessage(t, 1);
				return;
			}

			// All clients are subtracted in one step, so count 3 saved for 2 clients leaves 1, and
			// only reaching exactly 0 triggers completion here.
			m_pubSubAckCount = Math.max(0, m_pubSubAckCount - numClients);
			if (m_pubSubAckCount == 0)
				allPubSubAcksReceived();
		}
	}
	
	// called on a "msg saved" notification from an exactly-once client
	synchronized void msgSavedForXOnceClient(long clientId, boolean inDoubt)
	{
		if(DEBUG)
			System.out.println("AgentGuarMsgTracker msg saved GUAR=" + m_tracking +
							   " by: " + clientId + " indoubt=" + inDoubt);

		// Whether the recipient was actually removed decides whether the pub/sub count drops at
		// all.
		boolean removed = m_evt.removeRecipient(clientId, inDoubt);
		msgSaved(1, removed);
	}
	
	// trigger proxy recipients removal and re-evaluate ack
	public synchronized void removeProxyRecips(IClientContext proxy)
	{
		if (m_evt.removeProxyRecips(proxy.getId()) && DEBUG)
			System.out.println("Removed proxy recips for: " + proxy + " trk=" + m_tracking);
		
		// re-evaluate
		if (!m_evt.hasProxyMappings() && !m_evt.hasProxyLBSRecips() &&
				m_pubSubAckCount + m_ptpAckCount == 0 && 
				!m_needGuarAck)
			cleanUp();
	}

	public synchronized LBSTrackingInfo getProxyLBSRecips(long recipId)
	{
		LongHashTable table = m_evt.getProxyLBSRecipsTable();
		if (table != null)
			return (LBSTrackingInfo)table.get(recipId);			
		else
			return null;
	}

	// trigger proxy LBS recipients removal and re-evaluate ack
	public synchronized void removeProxyLBSRecips(long proxyId)
	{
		if (m_evt.removeProxyLBSRecips(proxyId) && DEBUG)
			System.out.println("Removed proxy LBS recips for: " + proxyId + " trk=" + m_tracking);
		
		// re-evaluate
		if (!m_evt.hasProxyMappings() && !m_evt.hasProxyLBSRecips() &&
				m_pubSubAckCount + m_ptpAckCount == 0 && 
				!m_needGuarAck)
			cleanUp();
	}
	
	// called when a PTP client acknowledges the message
	public synchronized void qRcptAcknowledged(long tracking)
	{
		// Extra PTP acks after the count reaches zero are ignored, so the count never goes
		// negative here.
		if (m_ptpAckCount == 0)
			return;
		
		if (DEBUG)
			debug("acknowledged by PTP client, tracking # is " + tracking);

		m_evt.removeQRecipient(tracking);

		--m_ptpAckCount;
		if (m_ptpAckCount + m_pubSubAckCount <= 0)
			allAcksReceived();
	}

	// no guar ack is needed any more; cleans up if nothing else is outstanding
	synchronized public boolean guarAckDone()
	{
		// The return value is true while anything remains: outstanding acks, the event still in
		// the log, or a split batch.
		m_needGuarAck = false;

		if ((m_pubSubAckCount + m_ptpAckCount == 0) && !m_evt.hasProxyMappings() && !m_evt.hasProxyLBSRecips())
			cleanUp();

		return ((m_pubSubAckCount + m_ptpAckCount > 0) || !m_removedFromLog || m_evt.splitBatch());
	}

	// called when all acknowledgements for pub/sub are received
	private final void allPubSubAcksReceived()
	{
		if(DEBUG)
			debug("all pub/sub acks received");

		// The pub/sub delivered mark is set before allAcksReceived runs, so anything that call
		// triggers sees it.
		m_evt.setDeliveredToPubSub();
		
		// if there are no PTP acks to get return msgDelivered
		if (m_ptpAckCount <= 0)
			allAcksReceived();

		// The flag makes sure only one MsgDeliveredEvt is logged; allAcksReceived above may
		// already have written it and cleared the flag.
		if (m_needDeliveredEvt)
		{
			LogEvent evt = new MsgDeliveredEvt(m_tracking);
			evt.setReplicateOnly(m_replicateOnly);
			s_reg.getLogManager().addEvent(evt, false);
			m_needDeliveredEvt = false;
		}
	}

	// called when all acknowledgements (pub/sub and PTP) are received
	private final void allAcksReceived()
	{
		if (DEBUG)
			debug("all acks received");

		// Proxy LBS recipients are dropped first so the hasProxyLBSRecips test on the next line
		// can allow cleanUp.
		m_evt.removeAllProxyLBSRecips();
		
		if (!m_needGuarAck && !m_evt.hasProxyMappings() && !m_evt.hasProxyLBSRecips())
			cleanUp();

		if (m_needDeliveredEvt)
		{
			LogEvent evt = new MsgDeliveredEvt(m_tracking);
			evt.setReplicateOnly(m_replicateOnly);
			s_reg.getLogManager().addEvent(evt, false);
			m_needDeliveredEvt = false;
		}
		
		// do not call this for tracker entry of splitbatch
		if (! m_evt.splitBatch())
		{
			m_evt.allAcksReceived();
		}
	}

	private void cleanUp()
	{
		if (DEBUG)
			debug("all done - cleaning up");

		// transactional publishes and split batches are not removed from the log here
		if (!m_evt.getMessage().getBrokerHandle().isTransactionalPublish() && !m_evt.splitBatch())
		{
			s_reg.getLogManager().removeEvent(m_evt);
			// A log removal counts as final only if no sync record was written, and only then is a
			// MsgDeliveredEvt no longer needed.
			if (m_evt.removedFromLog() && !m_syncGuarMsgEvtWritten)
			{
				m_removedFromLog = true;
				m_needDeliveredEvt = false;
			}
		}
		
		// keep the tracker registered while splitting
		if (! m_splitting)
			s_activeList.remove(m_tracking);
	}

	public synchronized void startSplitting()
	{
		m_splitting = true;
	}

	public synchronized void endSplitting()
	{
		m_splitting = false;
	}


	void canceled()
	{
		synchronized (this)
		{
			m_pubSubAckCount = 0;
			m_ptpAckCount = 0;
			m_canceled = true;
			m_evt.setDeliveredToPubSub();
			// Forced true so a cancel logs a delivered event unless cleanUp finds the event
			// already removed from the log.
			m_needDeliveredEvt = true;
			allAcksReceived();
		}
	}
	
	long writeSyncRecord() throws ECannotFlushEvents
	{
		SyncGuarMsgEvt evt;
		// The record is built under the tracker lock and added to the log outside it; once this
		// flag is set, cleanUp keeps the delivered event and acks report that they need
		// persisting.
		synchronized (this)
		{
			// Zero means no record was written, so it adds nothing to the caller's byte total.
			if (m_removedFromLog)
				return 0;
				
			m_syncGuarMsgEvtWritten = true;
			evt = new SyncGuarMsgEvt(m_evt, isDeliveredToPubSub(), 
							 m_needGuarAck, m_canceled);
		}

		s_reg.getLogManager().tryAddEvent(evt, false);
		return evt.memsize();
	}

	//------------------------------------------------------------------
	// static block: keeps track of guaranteed messages in process
	//------------------------------------------------------------------

	public static AgentGuarMsgTracker getTrackerIfExists(long tracking)
	{
		if (s_activeList == null)
		    return null;
		
		return (AgentGuarMsgTracker)s_activeList.get(tracking);
	}
	
	public static AgentGuarMsgTracker getTracker(long tracking) throws ETrackingNumNotFound
	{
		AgentGuarMsgTracker tracker = getTrackerIfExists(tracking);

		if (tracker == null)
			throw new ETrackingNumNotFound("" + tracking);

		return tracker;
	}

	/*
	 * Copies the active trackers so they can be enumerated without holding the lock
	 */
	static Enumeration getTrackers()
	{
		LinkedList enumList = new LinkedList();
		// The snapshot is taken under the list lock so that writing sync records later runs
		// without it.
		synchronized (s_activeList)
		{
			// add to enumeration
			Enumeration enu = s_activeList.elements();
			while (enu.hasMoreElements()) {
				enumList.append(enu.nextElement());
			}
		}
		
		return enumList.elements();		
	}
	
	static long writeSyncEvents() throws ECannotFlushEvents
	{
		int totcount = 0;
		long totsize = 0;
		int txcount = 0;
		long txsize = 0;
		
		for (Enumeration guars = getTrackers(); guars.hasMoreElements(); )
		{
			AgentGuarMsgTracker trk = (AgentGuarMsgTracker) guars.nextElement();
			long size = trk.writeSyncRecord();
			totsize += size;

			// Counts are gathered only for the debug summary; the byte total is always returned.
			if (DebugState.GLOBAL_DEBUG_ON)
			{
				if (trk.isTransacted())
				{
					txsize += size;
					++txcount;
				}
				++totcount;
			}
		}
		
		if (DebugState.GLOBAL_DEBUG_ON)
			class_debug("AgentGuarMsgTracker", 64, 
						"Wrote PubSub sync Events, num= "
						+ totcount + ", bytesize= " + totsize
						+ ", txCount= " + txcount + ", txsize= " + txsize
						+ " " + new Date());

		return totsize;
	}

}
