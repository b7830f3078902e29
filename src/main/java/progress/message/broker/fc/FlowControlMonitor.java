/*
 * Tracks flow-control state on broker connections and turns flow-control block and resume events
 * into management notifications. A daemon polling thread wakes once per interval and calls
 * onEndInterval on each registered CCFlowControlTracker; the trackers are keyed by client-context
 * id. While that thread iterates outside the lock (m_polling), register and unregister replace the
 * map with a modified copy instead of changing it in place. Events reach the monitor in two ways:
 * as type-38 mgrams parsed by processFlowControlReport, or as interbroker admin messages that are
 * delivered to the handlers bound in init. init must run before interbroker reports can be
 * received, and shutdown unbinds those handlers, interrupts the thread and drops every tracker.
 */
package progress.message.broker.fc;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.client.EGeneralException;
import progress.message.gr.GRFCEvent;
import progress.message.interbroker.IBFCEvent;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

public class FlowControlMonitor extends DebugObject implements Runnable
{
    // Subject suffixes appended to the admin prefix
    public static final String IB_BLOCKED = ".ibblocked";
    public static final String IB_RESUMED = ".ibresumed";    

    /**
     * Values for the first byte of a report mgram payload; only FC_REPORT_GR is written by
     * sendFCReport or accepted by processFlowControlReport.
     */
    public static final byte FC_REPORT_IB = 0x01;
    public static final byte FC_REPORT_GR = 0x02;

    // FC_REPORT_GR type only:
    public static final byte FC_REPORT_TYPE_BLOCK      = 0x01;
    /**
     * Together with FC_REPORT_TYPE_BLOCK, the second payload byte; processFlowControlReport treats
     * any value other than FC_REPORT_TYPE_RESUME as a block.
     */
    public static final byte FC_REPORT_TYPE_RESUME     = 0x02;

    /**
     * Milliseconds between polls; zero disables monitoring, so register refuses trackers and run
     * exits.
     */
    private long                      m_pollingInterval;
    /**
     * At most one tracker per connection id; while m_polling is true, register and unregister swap
     * in a copy, so the map the run thread holds is never mutated under it.
     */
    private HashMap<Long, CCFlowControlTracker>  m_monitoredObjects = new HashMap<Long, CCFlowControlTracker>();
    /**
     * True only while run iterates its snapshot outside the monitor lock.
     */
    private boolean                   m_polling;
    /**
     * Set when the interval goes from zero to non-zero, so the next monitor thread starts trackers
     * on every broker connection once before polling.
     */
    private boolean                   m_checkAll;
    /**
     * Null when no monitor thread is running; run's finally block resets it, which lets
     * checkStartFCMonitor create a new thread.
     */
    private Thread                    m_FCMonitorThread;
    /**
     * Numbers successive threads in their names, e.g. "FCMonitor 1", then "FCMonitor 2".
     */
    private int                       m_ctr;
    private volatile boolean          m_shutdown;     // don't start if shutting down
    private MessageHandler            m_mh;           // admin handler - used for IB handshake


    /**
     * The interval is given in seconds, e.g. 30 becomes 30000 ms.
     */
    FlowControlMonitor( int interval )
    {
        super( "FlowControlMonitor" );
        m_pollingInterval = interval * 1000;

        if( DEBUG ) 
            debug( "Constructed; m_pollingInterval= " + m_pollingInterval );
    }

    public FlowControlMonitor()
    {
        this( Config.BROKER_FC_MONITOR_INTERVAL );
    }

    /**
     * Binds the blocked and resumed subjects under the admin prefix built from "*" and "*", so the
     * reports that sendFCReport(IBFCEvent) publishes from other brokers reach ReportIBBlocked and
     * ReportIBResumed.
     */
    public void init() throws EGeneralException
    {
        m_mh = new MessageHandler();

        m_mh.setName( "FC admin handler" );

        String prefix = Config.getAdminPrefix( "*", "*" );

        m_mh.bind( prefix + IB_BLOCKED, new ReportIBBlocked() );
        m_mh.bind( prefix + IB_RESUMED, new ReportIBResumed() );

        m_mh.setGuaranteed( false );

        AgentRegistrar.getAgentRegistrar().getAdminConnection().addMessageHandler(m_mh);

        if( DEBUG ) debug( "Init; bound handlers" );

    }

    /**
     * m_shutdown is set first, so register and checkStartFCMonitor refuse new work even before the
     * thread stops.
     */
    public void shutdown()
    {
        if( checkDebugFlags( 64 ) )
            debug( "Shutting down..." );
        
        m_shutdown = true;

        try
        {
            if( m_mh != null ) 
            {
                AgentRegistrar.getAgentRegistrar().getAdminConnection().removeMessageHandler(m_mh);
                m_mh = null;
            }

        } // end of try
        catch( EGeneralException ex )
        { /* ignore this exception  */ }

        // Read into a local because run's finally block can set the field to null concurrently.
        Thread t = m_FCMonitorThread;

        if( t != null )
        {
            // the run method is waiting in a
            // wait( m_pollingInterval ).
            // also - note if we are in the midst of an operation
            // this won't have any effect.
            t.interrupt();   // wakeup if waiting
        }

        // Replacing the map rather than clearing it leaves alone any snapshot the polling thread
        // is iterating.
        synchronized( this )
        {
            m_monitoredObjects = new HashMap<Long, CCFlowControlTracker>();
        }
    }

    /**
     * The payload is read in the order sendFCReport(GRFCEvent) writes it: connection-type byte,
     * report-type byte, then the event's own data. A resume sends a notification with the priority
     * and the first destination, or "" when there is none. A block first attaches the reporting
     * connection's data. Any exception is swallowed and printed only when debug flag 64 is set.
     */
    public void processFlowControlReport( IClientContext cc, IMgram mg )
    {
	try	
	{
	    DataInput in = (DataInput)mg.getPayloadInputStreamHandle();

	    byte connectionType = in.readByte();
	    byte type           = in.readByte();

	    if( connectionType == FC_REPORT_GR )
	    {
		// The event is built as resumed only for type 0x02; e.g. type 0x01 yields a block event.
		FCEvent evt = new GRFCEvent( (type == FC_REPORT_TYPE_RESUME) ); 

		evt.readEventData( in );

                if( type == FC_REPORT_TYPE_RESUME )
                {
                    BrokerManagementNotificationsHelper.sendFlowControlDRAConnectionResumeNotification
                        (
                        Config.BROKER_NAME, 
                        evt, 
                        evt.priority, 
                        ( evt.destinations != null && evt.destinations.length > 0 ? evt.destinations[0] : "" )
                        );

                }   // end of if( type == FC_REPORT_TYPE_RESUME )
                else
                {
                    // cc is the context the report arrived through, which is recorded as the
                    // blocking side.
                    evt.addBlockingCCData( cc );

                    BrokerManagementNotificationsHelper.sendFlowControlDRAConnectionPauseNotification
                        (
                        Config.BROKER_NAME, 
                        evt
                        );
                }
	    }
	    else
	    {
		new EAssertFailure( "Unknown connectionType in flow control report " + connectionType );
	    }
	}
	catch( Exception ex )
	{
	    if( checkDebugFlags( 64 ) )
		ex.printStackTrace();
	}
    }

    /**
     * The subject is this broker's admin prefix plus the resumed or blocked suffix, which matches
     * the subjects init binds on a receiving broker. The message is published on the interbroker
     * session under the sending side's id. An IOException only prints when debug flag 64 is set.
     */
    public void sendFCReport( IClientContext sendingSideCC, IBFCEvent evt )
    {
        String subject = null;
        Message msg = null;

        if( evt.isResumedEvt )
            subject = SessionConfig.getAdminPrefix( Config.BROKER_UID, "Broker" ) + IB_RESUMED;
        else
            subject = SessionConfig.getAdminPrefix( Config.BROKER_UID, "Broker" ) + IB_BLOCKED ;

        msg = new Message( subject );                                       

        try
        {
            evt.writeEventData( msg );

            // Only IOException is caught here; any other failure from writeEventData or publish
            // reaches the caller.
            Interbroker.getInterbroker().getIBSession().publish( sendingSideCC.getId(), msg );  
        }
        catch( IOException ex )
        {
            if( checkDebugFlags( 64 ) )
                ex.printStackTrace();
        }
    }

    /**
     * Only clients with session version 32 or higher get the report mgram; e.g. a version-31
     * client gets none. The local sender-side notification below is raised in both cases.
     */
    public void sendFCReport( IClientContext sendingSideCC, GRFCEvent evt )
    {
	if( sendingSideCC.getClientSessionVer() >= 32 )
	{
	    try
	    {
		IMgram mg = buildReportFlowControlMgram();

		DataOutput out = (DataOutput)mg.getPayloadOutputStreamHandle();

		// The bytes go out in the order processFlowControlReport reads them, with the event data
		// last.
		out.writeByte( FlowControlMonitor.FC_REPORT_GR );

		if( evt.isResumedEvt )
		{
		    out.writeByte( FlowControlMonitor.FC_REPORT_TYPE_RESUME );
		}
		else
		{
		    out.writeByte( FlowControlMonitor.FC_REPORT_TYPE_BLOCK );
		}

		evt.writeEventData( out );

		// The report travels back over the connection whose sending side was flow-controlled.
		sendingSideCC.sendThrough( mg );
	    }
	    catch( IOException ex )
	    {
		if( checkDebugFlags( 64 ) )
		    ex.printStackTrace();
	    }
	}

	// The destination is taken only when the event carries point-to-point data; otherwise "" is
	// passed.
	if( evt.isResumedEvt )
	{
            String qdest = (evt.hasPtpData() ? evt.destinations[0] : "");
            BrokerManagementNotificationsHelper.sendFlowControlDRAConnectionSenderResumeNotification
                (
                Config.BROKER_NAME, 
                evt, 
                evt.priority, 
                qdest
                );

	}
	else
	{
            // we don't get the qdest but that's ok
            if( !evt.hasPtpData() && evt.destinations == null )
                evt.destinations = new String[0];

            // At this point destinations is non-null, because an event with no point-to-point data
            // gets an empty array.
            BrokerManagementNotificationsHelper.sendFlowControlDRAConnectionSenderPauseNotification
                (                                                                                                       
                Config.BROKER_NAME, 
                evt
                );
	}
    }

    // Builds the flow control report control mgram (type 38)
    public IMgram buildReportFlowControlMgram()
    {
	IMgram result = MgramFactory.getMgramFactory().createMgram( true );

	result.setType         ( (byte) 38 );
	result.setPriority     ( (byte) 12 );
	// Marks the control mgram for request/reply sending before the caller writes its payload.
	result.setRequestReplySend();

	return result;
    }

    /**
     * Starts a thread without checking for a running one, so callers go through
     * checkStartFCMonitor, which holds the same lock. As a daemon thread it does not keep the JVM
     * alive.
     */
    public synchronized void startFCMonitor()
    {
        m_FCMonitorThread = new Thread( this, "FCMonitor " + ++m_ctr );

        m_FCMonitorThread.setDaemon( true );

        m_FCMonitorThread.start();
    }

    /**
     * Starts a thread only if none is running, nothing is shutting down, the interval is positive,
     * and there is either a registered tracker or a pending check of all connections.
     */
    public synchronized void checkStartFCMonitor()
    {
        if( m_FCMonitorThread != null ||
            m_shutdown ||
            Broker.exiting || 
            Broker.isInShutdown() )
            return;

        if( m_pollingInterval > 0 && ( m_monitoredObjects.size() > 0 || m_checkAll ) )   
        {
            startFCMonitor();

            if( checkDebugFlags( 64 ) )
                debug( "checkStartFCMonitor: Created FCMonitor Thread " + m_FCMonitorThread.getName() );
        }
    }

    /**
     * Negative values are ignored. Zero drops every tracker. A change from zero sets m_checkAll.
     * When a thread is already waiting, notifyAll wakes it so it picks up the new interval. For
     * example, going from 10 to 20 seconds wakes run, which sees the difference and resets every
     * tracker before the next onEndInterval.
     */
    public void setMonitorInterval( int secs )
    {
        if( secs >= 0 )
        {
            synchronized( this )
            {
                long oldValue = m_pollingInterval;

                if( checkDebugFlags( 64 ) )
                    debug( "setMonitorInterval: oldValue= " + m_pollingInterval / 1000 + " newValue= " + secs );

                long newValue = secs * 1000;

                if( newValue != oldValue )
                {
                    if( oldValue == 0 )
                        m_checkAll = true;   

                    if( newValue == 0 )
                        m_monitoredObjects = new HashMap<Long, CCFlowControlTracker>();

                    m_pollingInterval = newValue;

                    if( m_FCMonitorThread == null )
                        checkStartFCMonitor();
                    else
                        notifyAll();             // tell thread to recompute timeout
                }
            }
        }
    }

    /**
     * Ignored when monitoring is off or shutting down. Registering the same tracker again changes
     * nothing, while a different tracker for the same id replaces the old one.
     */
    public void register( CCFlowControlTracker monitoredObject )
    {
        boolean added = false;

        synchronized( this )
        {
            if( m_pollingInterval <= 0 || 
                m_shutdown )
                return;

            CCFlowControlTracker existingMO = m_monitoredObjects.get( monitoredObject.getCC().getId() );

            if( existingMO != null &&
                existingMO != monitoredObject )
            {
                if( checkDebugFlags( 64 ) )
                    debug( "register: replacing existing CCFlowControlTracker for id " + monitoredObject.getCC().getId() );
            }

            if( existingMO != null && existingMO == monitoredObject )
            {
                if( DEBUG ) 
                    debug( "Register: already registered " + monitoredObject + " listsize= " + m_monitoredObjects.size() );
            }
            else
            {
                // The copy keeps the polling thread's snapshot unchanged while it iterates.
                if( m_polling )
                    m_monitoredObjects = (HashMap<Long, CCFlowControlTracker>)m_monitoredObjects.clone();    

                m_monitoredObjects.put( monitoredObject.getCC().getId(), monitoredObject );

                added = true;

                if( DEBUG ) debug( "Registered " + monitoredObject + " listsize= " + m_monitoredObjects.size() );

                // If a thread is already running this does nothing, and the new tracker is picked
                // up on the thread's next pass.
                checkStartFCMonitor();
            }
        }

        // reset runs after the monitor lock is released, and only for a newly added tracker, so
        // its current flow values are seeded before its first interval ends.
        if( added )
            monitoredObject.reset();                 // seed the current flowing values
    }

    /**
     * Removes whatever tracker is stored under the given tracker's connection id, even if it is a
     * different instance.
     */
    public void unregister( CCFlowControlTracker monitoredObject ) 
    {
        synchronized( this )
        {
            CCFlowControlTracker existingMO = m_monitoredObjects.get( monitoredObject.getCC().getId() );

            if( existingMO != null )
            {
                // The same copy-on-write rule as register, so an in-progress iteration never sees
                // the removal.
                if( m_polling )
                    m_monitoredObjects = (HashMap<Long, CCFlowControlTracker>)m_monitoredObjects.clone();    

                m_monitoredObjects.remove( monitoredObject.getCC().getId() );                

                if( DEBUG ) debug( "Unregistered " + monitoredObject + " listsize= " + m_monitoredObjects.size() );
            }
            else
            {
                if( DEBUG ) debug( "Unregister: not found " + monitoredObject + " listsize= " + m_monitoredObjects.size() );
            }
        }
    }

    /**
     * Runs the one-time check of all connections if one is pending, then loops: wait one interval,
     * take a snapshot of the map under the lock, and call the trackers outside the lock. The
     * thread exits on shutdown, on interrupt, or when no tracker is left.
     */
    public void run()
    {
        if( checkDebugFlags( 64 ) )
            debug( Thread.currentThread().getName() + ": run: Starting; monitor interval= " + m_pollingInterval );

        // Because -1 never equals a real interval, the first pass skips the wait and marks reset.
        // With m_pollingInterval at 30000, every tracker is reset and ends its first interval at
        // once, and later passes wait 30000 ms.
        long                                pollingInterval = -1;       // ensure we catch changes of zero
        boolean check                       = false;

        synchronized( this )
        {
            // Read and cleared together under the lock, so only one thread performs the check for
            // each change from zero.
            check     = m_checkAll;
            m_checkAll = false;
        }

        if( check )          
            checkAllBrokerConnections();

        try
        {
            while( !m_shutdown )
            {
                if( Broker.getBroker().isInShutdown() ||
                    pollingInterval == 0 )
                {
                    return;
                }

                HashMap<Long, CCFlowControlTracker> map = null;

                boolean reset = false;

                synchronized ( this )   
                {         
                    if( pollingInterval == m_pollingInterval )   // m_pollingInterval could have changed while we were doing writes
                    {
                        // notifyAll from setMonitorInterval ends the wait early; an interrupt from
                        // shutdown throws InterruptedException, which ends the thread.
                        wait( pollingInterval );
                    }

                    if( m_shutdown ||
                        Broker.getBroker().isInShutdown() )
                    {
                        return;
                    }

                    map = m_monitoredObjects;

                    // An empty map ends the thread; the next register starts a new one through
                    // checkStartFCMonitor.
                    if( map == null ||
                        map.size() == 0 )
                    {
                        return;
                    }

                    // The interval changed while the thread waited or worked, so the trackers'
                    // counters are restarted to match the new interval length.
                    if( pollingInterval != m_pollingInterval )
                    {
                        if( checkDebugFlags( 64 ) )
                        debug( Thread.currentThread().getName() 
                                + "; resetting"
                                + "; pollingInterval= " + pollingInterval
                                + " newInterval= " + m_pollingInterval 
                                + " listSize= " + map.size() );

                        reset = true;
                    }

                    pollingInterval = m_pollingInterval;
                    m_polling = true;  // registering CCs will clone so we don't modify the map while iterating
                }

                // end of synch( this )

                try
                {
                    // The trackers are called outside the lock, so register and unregister are not
                    // held up during onEndInterval.
                    Iterator<CCFlowControlTracker> it = map.values().iterator();
                    while( it.hasNext() )
                    {
                        CCFlowControlTracker monitoredObject = it.next();

                        if( reset )
                            monitoredObject.reset();

                        if( pollingInterval != 0 )
                            monitoredObject.onEndInterval();
                    }
                }
                finally
                {
                    // Clearing the flag in finally lets register and unregister change the map in
                    // place again, even if a tracker throws.
                    synchronized ( this )   
                    {         
                        m_polling  = false;
                    }
                }

            } // end of while( !m_shutdown )
        }
        catch( InterruptedException ex )
        {
            if( DEBUG ) debug( Thread.currentThread().getName() + " was Interrupted" );
        }
        finally
        {
            // The thread field is cleared before the recheck, so checkStartFCMonitor can start a
            // successor.
            synchronized( this )
            {
                m_FCMonitorThread = null;

                if( checkDebugFlags( 64 ) )
                    debug( "FCMonitor " + Thread.currentThread().getName() + " Exiting; listsize= " + m_monitoredObjects.size() );
            }

            // Catches trackers that registered while this thread was still set, when register's
            // own start attempt returned early.
            checkStartFCMonitor();          // might be more items to monitor
        }
    }

    /**
     * Starts trackers on remote-broker connections, and when interbroker is enabled, on active
     * neighbors too; run calls it once after the interval changes from zero.
     */
    private void checkAllBrokerConnections()
    {
        int numStarted = 0;

        IClientContext cc;

        long cid;

        if( DEBUG )
            debug( "Checking all connections..." );
        
        Enumeration rbs = AgentRegistrar.getAgentRegistrar().getRouterManager().getAllRemoteBrokers();

        while( rbs.hasMoreElements() )
        {
            IRemoteBroker rb = (IRemoteBroker)rbs.nextElement();

            // HTTP brokers are skipped, and neighbors are left to the interbroker pass below.
            if( rb.isHttp() || 
                rb.isNeighbor() )
                continue;

            cid = rb.getClientID();
            cc = null;

            try
            {
                cc = AgentRegistrar.getAgentRegistrar().getClient( cid );
            }
            catch( EClientNotRegistered ecnr )
            {
                // A remote broker without a registered client has no tracker to start.
                continue;
            }

            if( !cc.isRemoteBroker() ||
                !cc.isConnected() )
            {
                continue;
            }

            CCFlowControlTracker trk = cc.getCCFlowControlTracker();

            if( trk != null )
            {
                trk.startFCMonitor();

                if( DEBUG )
                    debug( "CheckAllBrokerConnections: started fc monitoring: " + trk );

                ++numStarted;
            }
        }

        if( checkDebugFlags( 64 ) && numStarted > 0 )
            debug( "CheckAllBrokerConnections: started fc monitoring for RemoteBrokers, count= " + numStarted );

        if( Config.ENABLE_INTERBROKER )
        {
            numStarted = 0;

            INeighbor[] narray = Interbroker.getInterbroker().getActiveNeighbors();

            if( DEBUG )
                debug( "Checking all active neighbors; count= " + narray.length );

            for( int i = 0; i < narray.length; ++i )
            {
                INeighbor neighbor = narray[ i ];

                if( !neighbor.isConnected() )
                    return;

                cc = neighbor.getClient();

                if( cc == null || 
                    !cc.isConnected() )
                    return;

                CCFlowControlTracker trk = cc.getCCFlowControlTracker();

                if( trk != null )
                {
                    trk.startFCMonitor();

                    if( DEBUG )
                        debug( "CheckAllBrokerConnections: started fc monitoring: " + trk );

                    ++numStarted;
                }

                if( checkDebugFlags( 64 ) && numStarted > 0 )
                    debug( "CheckAllBrokerConnections: started fc monitoring for Neighbors, count= " + numStarted );
            } // end of for( int i = 0; i < narray.length; ++i )
        }
    } // end of private void checkAllBrokerConnections()

    /**
     * Handles a blocked report from another broker: it reads a block event from the message,
     * attaches the blocking connection's data and raises an IB pause notification. IOException
     * prints only when debug flag 64 is set.
     */
    private class ReportIBBlocked extends DebugObject implements IMessageHandler
    {
        ReportIBBlocked()
        {
            super( "FlowControlMonitor.ReportIBBlocked" );

            if( DEBUG ) debug( "FlowControlMonitor.ReportIBBlocked created" );
        }

        public void handleMessage( Session session, Envelope env )
        {
            try
            {
                Message msg = env.getMessage();

                FCEvent evt = new IBFCEvent( false );

                evt.readEventData( msg );

                evt.addBlockingCCData();

                BrokerManagementNotificationsHelper.sendFlowControlIBConnectionPauseNotification
                    (
                    Config.BROKER_NAME, 
                    evt
                    );
            }
            catch( EClientNotRegistered e )
            {
                //
                // this is the IB handshake; therefore, we should be ok not to
                // handle this because we are the side that generated the admin
                // and that side is no longer registered
                //
            }
            catch( IOException ex )
            {
                if( checkDebugFlags( 64 ) )
                    ex.printStackTrace();
            }
        }
    } // end of private class ReportIBBlocked implements IMessageHandler

    /**
     * Handles a resumed report from another broker: it reads a resume event and raises an IB
     * resume notification with its priority and first destination. EClientNotRegistered is
     * ignored, as in ReportIBBlocked.
     */
    private class ReportIBResumed extends DebugObject implements IMessageHandler
    {
        ReportIBResumed()
        {
            super( "FlowControlMonitor.ReportIBResumed" );

            if( DEBUG ) debug( "FlowControlMonitor.ReportIBResumed created" );
        }

        public void handleMessage( Session session, Envelope env )
        {
            try
            {
                Message msg = env.getMessage();

                FCEvent evt = new IBFCEvent( true );

                evt.readEventData( msg );

                BrokerManagementNotificationsHelper.sendFlowControlIBConnectionResumeNotification
                    (
                    Config.BROKER_NAME,
                    evt,
                    evt.priority, 
                    evt.destinations[0]
                    );

            }
            catch( EClientNotRegistered e )
            {
                //
                // this is the IB handshake; therefore, we should be ok not to
                // handle this because we are the side that generated the admin
                // and that side is no longer registered
                //
            }
            catch( IOException ex )
            {
                if( checkDebugFlags( 64 ) )
                    ex.printStackTrace();
            }
        }
    } // end of private class ReportIBResumed implements IMessageHandler

} // end of public class FlowControlMonitor extends DebugObject implements Runnable
