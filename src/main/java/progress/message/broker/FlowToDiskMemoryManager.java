/*
 * Keeps one process-wide count of memory used by flow-to-disk and throttles publishers against it.
 * updateMemorySize adds a signed delta. On growth, if the total exceeds the configured limit
 * (megabytes times 1024*1024), each client is asked to flow control its publishers, and those that
 * do are remembered. On shrink, all remembered clients' publishers are released once the total is
 * back at or below the limit. One private lock object guards all state, and per-client work takes
 * the client's sync object inside it.
 */
package progress.message.broker;

import java.text.DecimalFormat;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;

public class FlowToDiskMemoryManager extends DebugObject
{
    private FlowToDiskMemoryManager()
    {
	super("FlowToDiskMemoryManager");
    }

    /**
     * Creates the single instance lazily, checking again inside the class lock so only one is
     * built.
     */
    static FlowToDiskMemoryManager getFlowToDiskMemoryManager() {
        if (s_flowMgr == null) {
            synchronized (FlowToDiskMemoryManager.class) {
                if (s_flowMgr == null) {
                    s_flowMgr = new FlowToDiskMemoryManager();
                }
            }
        }
        return s_flowMgr;
    }

    /**
     * A zero or negative delta takes the release path.
     */
    void updateMemorySize(long size, FastVector clients,
			  PublishLimiter pubLimiter) {
	synchronized ( m_memorySizeSyncObj ) {
	    m_memorySize += size;
	    // a positive size means memory was added
	    if ( size > 0 ) {
		flowControlPublisherOnMemory(clients,pubLimiter);
	    }
	    else {
		releaseAllPublishersBlockedOnMemory(); 
	    }
	}
    }
    
    /**
     * A limit of 0 releases regardless of usage; otherwise usage must be at or below the limit,
     * e.g. a limit of 100 means 104857600 bytes. All remembered clients are released together and
     * the list emptied.
     */
    void releaseAllPublishersBlockedOnMemory() // this should be called as the memory is freed
    {
	synchronized ( m_memorySizeSyncObj ) {
	    if ( m_clientsBlockedOnMemory.m_count > 0 )
	    {
		boolean releaseBlockedPublishers = false;
		if ( Config.MAX_FTD_MEMORY_SIZE == 0 )
		    releaseBlockedPublishers = true;
		else {
		    long resumeMemorySize = 
			Config.MAX_FTD_MEMORY_SIZE * 1024L * 1024L;
		    if ( resumeMemorySize >= m_memorySize  )
			releaseBlockedPublishers = true;
		}

		if ( releaseBlockedPublishers )
		{
		    for( int ii=0; ii < m_clientsBlockedOnMemory.m_count; ii++ )
		    {
			IClientContext client = 
			    (IClientContext)m_clientsBlockedOnMemory.m_data[ii];
			synchronized (client.getSyncObj() ) {
			    client.getOutQueue().flowToDiskReleaseBlockedPublishers();
			}
		    }
		    if ( checkDebugFlags(64) )
			debug("All pubs released; ftdMemorySize= " +
			      m_memorySize);
		    m_clientsBlockedOnMemory.m_count = 0;
		}
	    }
	}
    }

    /**
     * Releases one subscriber's blocked publishers regardless of the memory total, then stops
     * tracking that subscriber.
     */
    void releasePublishersBlockedOnMemoryForSubscriber(IClientContext subscriber)
    {
	synchronized( m_memorySizeSyncObj ) {	    
	    // release the blocked publishers
	    synchronized (subscriber.getSyncObj()) {	    
		subscriber.getOutQueue().flowToDiskReleaseBlockedPublishers();
	    }
	    // remove the subscriber from the blocked list
	    int subIndex = m_clientsBlockedOnMemory.indexOf( subscriber, 0 );
	    if ( subIndex > -1 )
		m_clientsBlockedOnMemory.removeElementAt(subIndex);
	}
    }
    
    /**
     * A non-positive limit disables this. Otherwise nothing happens unless usage strictly exceeds
     * the limit in bytes. A client is added to the blocked list once, even if it is flow
     * controlled again.
     */
    void flowControlPublisherOnMemory(FastVector clients,
				      PublishLimiter pubLimiter) {
	synchronized ( m_memorySizeSyncObj ) {
	    // a non-positive limit disables flow control on memory
	    if ( Config.MAX_FTD_MEMORY_SIZE <= 0 )
		return;
	    long maxMemorySize = Config.MAX_FTD_MEMORY_SIZE * 1024L * 1024L;
	    if (DEBUG) {
		debug("Using " + 
		    PERCENT_FORMAT.format((double) m_memorySize/
			(double)maxMemorySize) + " of flow-to-disk memory.");
	    }
	    if ( maxMemorySize < m_memorySize ) {
		for ( int ii = 0; ii < clients.m_count; ii++ ) {
		    IClientContext client = 
			(IClientContext)clients.m_data[ii];
		    if ( client.flowToDiskFlowControlPublisher(pubLimiter) ) {
			if ( checkDebugFlags(64) )
			{
			    debug("Flow controlling publisher; " +
				  "FlowToDiskMemorySize= " + m_memorySize + 
				  " maxMemorySize= " + maxMemorySize);
			}
			if ( m_clientsBlockedOnMemory.indexOf(client,0) == -1 )
			{
			    m_clientsBlockedOnMemory.addElement(client);
			}
		    }
		}
	    }	
	}
    }


    /**
     * A message fits when usage plus its memory length does not exceed the limit; e.g. a limit of
     * 1048576 with usage 1048000 and a 600-byte message gives 1048600, so false.
     */
    boolean hasRoomForMgram(IMgram msg) {
	synchronized( m_memorySizeSyncObj ) {
	    long maxMemorySize = 
		Config.MAX_FTD_MEMORY_SIZE * 1024L * 1024L;
	    // a non-positive limit means there is always room
	    if  ( Config.MAX_FTD_MEMORY_SIZE <= 0 )
		return true;
	    else if ( maxMemorySize < m_memorySize + msg.memoryLength() )
		return false;
	    else
		return true;
	}
    }

    private FastVector m_clientsBlockedOnMemory = new FastVector();
    private long m_memorySize = 0;
    private Object m_memorySizeSyncObj = new Object();
    private static FlowToDiskMemoryManager s_flowMgr;
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.0%");
}
