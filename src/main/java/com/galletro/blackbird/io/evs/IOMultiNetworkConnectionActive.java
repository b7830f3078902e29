/*
 * Combines several network links into one logical connection, built on a core multi-connection
 * that spreads traffic across them. It keeps a wrapper per descriptor so that each link can be
 * found, closed and rebuilt. On the connecting side it is built from descriptor strings: each
 * becomes a fresh network connection, and the object registers with the active connector
 * singleton, which later runs scheduled reconnects. On the accepting side it is wrapped around
 * links that have already been accepted and is owned by a passive object. Each public operation
 * takes the synchronizer lock when threaded and calls a private Internal method, which mostly
 * checks closed, then failed, then connected. Core events and packets come back through two inner
 * handlers, and connect must succeed before read, write or flush are used.
 */
package com.galletro.blackbird.io.evs;

import cern.colt.list.ObjectArrayList;

import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.io.EIOConnectionAlreadyConnectedException;
import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOConnectionFailedException;
import com.galletro.blackbird.io.EIOConnectionNotConnectedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOFlushPendingException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.EIOInboundStreamOpenException;
import com.galletro.blackbird.io.EIOTimeoutException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOConnectionStatistics;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionFlowBalancer;
import com.galletro.blackbird.io.multi.IIOMultiConnectionPacketManager;
import com.galletro.blackbird.io.multi.IOMultiConnection;
import com.galletro.blackbird.io.multi.IOMultiConnectionEvents;
import com.galletro.blackbird.io.multi.IOMultiConnectionHandshaker;
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysListHead;
import com.galletro.blackbird.sys.SysUUID;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

final class IOMultiNetworkConnectionActive
    extends IOObject
{
    /**
     * Passive object that accepted this connection, or null on the connecting side; this choice
     * switches descriptor matching, close notification and what happens when a link goes down.
     */
    private IOMultiNetworkConnectionPassive owner;
    /**
     * On the connecting side this is a random UUID plus the optional name; on the accepting side
     * the acceptor supplies it. It is sent in every handshake, shown by toString and passed to the
     * owner on close.
     */
    private String id;
    /**
     * Set only through handlePacket when the core reports an inbound error, and reset only by
     * init; once set, most operations throw EIOConnectionFailedException and isConnected returns
     * false.
     */
    private boolean flgFailed;
    /**
     * Set at the end of a successful closeInternal; afterwards the checked operations throw
     * EIOConnectionClosedException and a second close does nothing.
     */
    private boolean flgClosed;
    private boolean userThreaded;
    /**
     * Monitor held by the public entry points when threaded; the connections set is locked
     * separately on its own monitor by the event path and by lookups.
     */
    private Object synchronizer;
    private IIOMultiConnectionFlowBalancer flowBalancer;
    private IIOMultiConnectionPacketManager packetManager;
    private IIOConnectionEventHandler eventHandler;
    /**
     * Insertion-ordered set of Connection wrappers, so lookups and connect attempts run in
     * descriptor order.
     */
    private LinkedHashSet connections;
    private IOMultiNetworkConnection.Parameters parameters;
    private IEvsDispatcher dispatcher;
    /**
     * Core multi-connection, which is null on the connecting side until connectInternal succeeds
     * and set in the constructor on the accepting side; a non-null value is what counts as
     * connected here.
     */
    private IIOConnection multiConnection;
    /**
     * User handler that PacketHandler forwards to; read sets it, setPacketHandler swaps it, and it
     * is cleared once the inbound stream is found closed.
     */
    private IIOConnectionPacketHandler packetHandler;

    //
    // Connector create constructor
    //
    IOMultiNetworkConnectionActive(String[] descriptors, boolean userThreaded, IONetworkConnection.Parameters[] params, IIOPacketSerializer packetSerializer, IIONetworkConnectionPingPacketManager pingPacketManager, IIOConnectionEventHandler eventHandler, IIOMultiConnectionPacketManager packetManager, IIOMultiConnectionFlowBalancer flowBalancer, IOMultiNetworkConnection.Parameters multiParams) throws EIOException
    {
	// The connecting side always runs threaded internally, while the caller's flag goes only to
	// each underlying network connection; appending the name to a random UUID keeps ids distinct
	// even when names repeat.
	init(null, true, userThreaded, SysUUID.randomUUID().toString() + ((multiParams.getName() == null) ? "" : multiParams.getName()), eventHandler, packetManager, flowBalancer, multiParams);
        int i = 0;
	try 
	{
	    while (i < descriptors.length)
	    {
		// Each wrapper builds its network connection at once but does not connect it; params, if
		// not null, must have at least descriptors.length entries.
		connections.add(new Connection(descriptors[i], userThreaded, packetSerializer, pingPacketManager, (params != null) ? params[i] : null));
		++i;
	    }
	    // Registration happens only after every wrapper is built, so a failed build leaves nothing
	    // registered with the connector.
	    IOMultiNetworkConnectionActiveConnector.getInstance().register(this);
	}
	catch (EIOException e)
	{
	    //
	    // Cleanup already created connections if something goes bad
	    //
	    Iterator iterator = connections.iterator();
	    // Closes each wrapper built so far and traces any close failure instead of stopping, then
	    // rethrows the original creation error.
	    Connection lastconnection = null;
	    while (iterator.hasNext())
	    {
		try
		{
		    lastconnection = (Connection)iterator.next();
		    lastconnection.close();
		}
		catch (Exception ee)
		{
		    trace.outln("Error in closing underlying connection [" + lastconnection.descriptor + "] during cleanup after initialization failure [" + ee.getMessage() + "]", 2);
		}
	    }
	    throw e;
	}
    }

    //
    // Accept create constructor
    //
    IOMultiNetworkConnectionActive(IOMultiNetworkConnectionPassive owner, boolean userThreaded, String[] descriptors, IIOConnection[] conns, String id, IIOConnectionEventHandler eventHandler, IIOMultiConnectionPacketManager packetManager, IIOMultiConnectionFlowBalancer flowBalancer, IOMultiNetworkConnection.Parameters params)
    {
	try 
	{
	    // On the accepting side the threaded mode follows the caller's flag instead of being
	    // forced on.
	    init(owner, userThreaded, userThreaded, id, eventHandler, packetManager, flowBalancer, params);
	    // The core is built over all accepted links first; descriptors and conns are parallel
	    // arrays, and conns must be at least as long.
	    multiConnection = createUnderlyingMultiConnection(conns, packetManager, flowBalancer, params);
	    int i = 0;
	    while (i < descriptors.length)
	    {
		connections.add(new Connection(descriptors[i], conns[i]));
		++i;
	    }
	}
	catch (EIOException e)
	{
	    // Turned into an InternalError because this constructor declares no checked exceptions.
	    throw new InternalError("Exception thrown when wrapping a multi network connection around an accepted multi connection!");
	}
    }

    private void init(IOMultiNetworkConnectionPassive owner, boolean connThreaded, boolean userThreaded, String id, IIOConnectionEventHandler eventHandler, IIOMultiConnectionPacketManager packetManager, IIOMultiConnectionFlowBalancer flowBalancer, IOMultiNetworkConnection.Parameters params) throws EIOException
    {
	threaded = connThreaded;
	this.userThreaded = userThreaded;
	this.owner = owner;
	parameters = params;
	synchronizer = new Object();
	this.eventHandler = eventHandler;
	this.packetManager = packetManager;
	this.flowBalancer = flowBalancer;
	flgClosed = false;
	flgFailed = false;
	connections = new LinkedHashSet();
	this.id = id;
	packetHandler = null;
	// The trace level can be raised or lowered through the bb.io.multi.trace configuration
	// property.
	trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.multi.trace");
    }

    private IIOConnection createUnderlyingMultiConnection(IIOConnection[] conns, IIOMultiConnectionPacketManager packetManager, IIOMultiConnectionFlowBalancer flowBalancer, IOMultiNetworkConnection.Parameters params)
    {
	// The inner EventHandler routes core events back into handleEvent, and the internal threaded
	// flag decides how the core runs.
	return IOMultiConnection.create(conns, new EventHandler(), packetManager, flowBalancer, threaded, params.getMultiParameters());
    }

    /**
     * Matches by reference identity over the whole set and returns null when the link is not
     * tracked.
     */
    private Connection getConnection(IIOConnection conn)
    {
	Iterator iterator = connections.iterator();
	Connection connection;
	while (iterator.hasNext())
	{
	    connection = (Connection)iterator.next();
	    if (connection.ioConnection == conn)
		return connection;
	}
	return null;
    }

    /**
     * The first match in insertion order wins. For example, a stored descriptor "ab" matches a
     * query of "a" on the accepting side, but only "ab" matches on the connecting side.
     */
    private Connection getConnection(String descriptor)
    {
	Iterator iterator = connections.iterator();
	Connection connection;
	while (iterator.hasNext())
	{
	    connection = (Connection)iterator.next();
	    //
	    // Determine match: no owning passive multi connection -> exact match;
	    // owned passive multi connection -> partial match
	    //
	    if (((owner == null) && (connection.descriptor.compareTo(descriptor) == 0)) || ((owner != null) && (connection.descriptor.startsWith(descriptor))))
		return connection;
	}
	return null;
    }

    /**
     * The owner drops this id from its records; on the connecting side, unregistering stops the
     * connector from handling this object any further.
     */
    private void notifyAcceptorConnectorOfClose()
    {
	if (owner != null)
	    owner.handleAcceptedConnectionClosed(id);
	else
	    IOMultiNetworkConnectionActiveConnector.getInstance().unregister(this);
    }

    /**
     * Only the flag is recorded; handlePacket takes the lock around this call when threaded.
     */
    private void handleConnectionFailure(EIOException ex)
    {
	flgFailed = true;
    }

    /**
     * Called on the core's read thread through PacketHandler. Good packets go straight to the user
     * handler without locking. On an error, the object is marked failed under the lock, the owner
     * or connector is told, and the error is passed on with a null packet.
     */
    private void handlePacket(EIOException ex, IIOPacket packet)
    {
	if (ex == null)
	    packetHandler.handlePacket(ex, packet);
	else
	{
	    if (threaded)
	    {
		synchronized (synchronizer)
		{
		    handleConnectionFailure(ex);
		}
	    }
	    else
		handleConnectionFailure(ex);
	    // Runs after the lock is released, so owner and connector callbacks never run while
	    // holding the synchronizer.
	    notifyAcceptorConnectorOfClose();
	    packetHandler.handlePacket(ex, null);
	}
    }

    /**
     * Handles a link the core has dropped. The wrapper is always closed. On the connecting side it
     * then gets a fresh network connection and is scheduled for reconnect after the retry
     * interval, and it stays in the set for that retry. On the accepting side it is removed
     * instead. Close and schedule failures are traced, not thrown, so the down event still reaches
     * the user.
     */
    private Connection handleConnectionDown(IIOConnection conn)
    {
	Connection connection;
        connection = getConnection(conn);
        if (connection == null)
            throw new InternalError("Failed to find connection reported in multi connection EVENT_CONNECTION_REMOVE event");
	try
	{
	    connection.close();
	}
	catch (Exception e)
	{
            trace.outln("Failure in closing connection " + connection + " on connection down [" + e.getMessage() + "]. Ignoring.", 2);
	}
	if (owner == null)
	{
	    try
	    {
		connection.prepareForConnect();
		IOMultiNetworkConnectionActiveConnector.getInstance().schedule(this, connection, parameters.getConnectRetryInterval());
	    }
	    catch (Exception e)
	    {
                trace.outln("Failed to schedule connection for reconnect on connection down [" + e.getMessage() + "]", 2);
	    }
	}
	else
	    connections.remove(connection);
	return connection;
    }

    /**
     * Only event 101 (link removed) is handled; it is passed on to the user handler as event 302,
     * with the link's descriptor and the core's cause.
     */
    private void handleEvent(int event, Object data)
    {
	Connection connection;
	switch (event)
	{
	case 101: // connection removed from the multi connection
	{
	    IOMultiConnectionEvents.ConnectionRemoveEventData evData = (IOMultiConnectionEvents.ConnectionRemoveEventData)data;
	    if (threaded)
	    {
		// Locks the set's own monitor rather than the synchronizer.
		synchronized (connections)
		{
		    connection = handleConnectionDown(evData.connection);
		}
	    }
	    else
		connection = handleConnectionDown(evData.connection);
	    // connection cannot be null here, since handleConnectionDown throws when no wrapper is
	    // found.
	    if (eventHandler != null)
		eventHandler.handleEvent(302, new IOMultiNetworkConnectionEvents.ConnectionDownEventData(connection.descriptor, evData.cause));
	}
	break;
	default:
	    break;
	}
    }

    private List getInDoubtPacketsInternal() throws EIOException
    {
	// Returns null before the first successful connect; otherwise it asks the core for packets
	// whose delivery is not confirmed.
	return (multiConnection != null) ? ((IOMultiConnection)multiConnection).getInDoubtPackets() : null;
    }

    private IONetworkConnection getUnderlyingConnectionInternal(String descriptor)
    {
	if (threaded)
        {
            // Lookup follows getConnection's matching, so on the accepting side a descriptor
            // prefix is enough.
            synchronized (connections)
            {
                return (IONetworkConnection)(getConnection(descriptor).ioConnection);
            }
        }
	else
            return (IONetworkConnection)(getConnection(descriptor).ioConnection);
    }

    /**
     * The link goes into the core first, and a wrapper is added only if the link is not yet
     * tracked, so adding the same link twice yields one wrapper. If the core add throws, nothing
     * is recorded here.
     */
    private void addInternal(String descriptor, IIOConnection conn) throws EIOConnectionClosedException, EIOConnectionFailedException, EIOConnectionNotConnectedException, EIOException
    {
        if (!flgClosed)
	{
	    if (!flgFailed)
	    {
		if (multiConnection != null)
		{
                    ((IOMultiConnection)multiConnection).add(conn);
		    if (threaded)
		    {
			synchronized (connections)
			{
			    if (getConnection(conn) == null)
				connections.add(new Connection(descriptor, conn));
			}
		    }
		    else if (getConnection(conn) == null)
			connections.add(new Connection(descriptor, conn));
		}
		else
		    throw new EIOConnectionNotConnectedException();
	    }
	    else
		throw new EIOConnectionFailedException();
	}
	else
	    throw new EIOConnectionClosedException();
    }

    /**
     * Tries every wrapper and accepts partial success. For example, with three descriptors of
     * which two connect, the core is built over those two and the third is scheduled for
     * reconnect. If none connect, multiConnection stays null, so a later connect can try again.
     */
    private void connectInternal() throws EIOConnectionAlreadyConnectedException, EIOConnectionClosedException, EIOException
    {
	if (!flgClosed)
	{
            if (multiConnection == null)
	    {
		trace.outln("Establishing multi-connection " + this + "...", 3);
		ObjectArrayList connectedList = new ObjectArrayList();
		ObjectArrayList failedList = new ObjectArrayList();
		Connection connection;
		try
		{
		    Iterator iterator = connections.iterator();
		    while (iterator.hasNext())
		    {
			connection = (Connection)iterator.next();
			try
			{
			    // Connection.connect traces failures, fires event 300 and rebuilds the link before
			    // throwing, so a wrapper that failed here is ready to be scheduled.
			    connection.connect();
			    connectedList.add(connection);
			}
			catch (EIOException e)
			{
			    failedList.add(connection);
			}
		    }
		    // With no connected links an EIOException is thrown, which the RuntimeException
		    // handler below does not catch; nothing needs closing because nothing connected.
		    if (connectedList.size() <= 0)
		    {
			trace.outln("Multi-connection " + this + " establishment failed - all underlying connections failed to connect/handshake", 3);
			throw new EIOException("no connections could be successfully connected");
		    }
		    // The core receives the links in the same order they connected.
		    IIOConnection[] conns = new IIOConnection[connectedList.size()];
		    Object[] data = connectedList.elements();
		    int i, n = connectedList.size();
		    for (i = 0; i < n; i++)
			conns[i] = ((Connection)data[i]).ioConnection;
		    multiConnection = createUnderlyingMultiConnection(conns, packetManager, flowBalancer, parameters);
		    data = failedList.elements();
		    n = failedList.size();
		    // Failed wrappers are scheduled only once the core exists, each after the configured
		    // retry interval.
		    for (i = 0; i < n; i++)
			IOMultiNetworkConnectionActiveConnector.getInstance().schedule(this, (Connection)data[i], parameters.getConnectRetryInterval());
		    trace.outln("Multi-connection " + this + " successfully established (success=" + connectedList.size() + " failed=" + failedList.size() + ")...", 3);
		}
		catch (RuntimeException e)
		{
		    //
		    // Close previously established connections in case a runtime error occurs
		    //
		    trace.outln("Multi-connection " + this + " establishment encountered a runtime exception [" + e + "]. Failing connect", 4);
		    // Only links that already connected are closed; each close failure is traced and the
		    // loop goes on, then the runtime error is rethrown.
		    Object[] data = connectedList.elements();
		    int n = connectedList.size();
		    int i;
		    for (i = 0; i < n; i++)
		    {
			try
			{
			    connection = (Connection)data[i];
			    connection.close();
			}
			catch (EIOException f)
			{
			    trace.outln("Failed to close succesfully connected underlying connection after another underlying connection encountered runtime connect exception [" + f.getMessage() + "]", 2);
			}
		    }
		    throw e;
		}
	    }
	    else
		throw new EIOConnectionAlreadyConnectedException();
	}
	else
	    throw new EIOConnectionClosedException();
    }

    private boolean isConnectedInternal() throws EIOConnectionClosedException, EIOException
    {
	if (!flgClosed)
	    return ((multiConnection == null) || (flgFailed)) ? false : true;
	else
	    throw new EIOConnectionClosedException();
    }

    private void readInternal(IEvsDispatcher dispatcher, IIOConnectionPacketHandler packetHandler) throws EIOConnectionNotConnectedException, EIOConnectionClosedException,	EIOConnectionFailedException, EIOInboundStreamOpenException, EIOInboundStreamClosedException, EIOException
    {
	if (!flgClosed)
	{
	    if (!flgFailed)
	    {
		if (multiConnection != null)
		{
                    // With a handler, the core gets the inner PacketHandler so errors can set the
                    // failed state here. The fields are set only after the core's read returns, so
                    // a read that throws leaves the old dispatcher and handler in place.
                    if (packetHandler != null)
		    {
			multiConnection.read(dispatcher, new PacketHandler());
			this.dispatcher = dispatcher;
			this.packetHandler = packetHandler;
		    }
		    else
			multiConnection.read(dispatcher, null);
		}
		else
		    throw new EIOConnectionNotConnectedException();
	    }
	    else
		throw new EIOConnectionFailedException();
	}
	else
	    throw new EIOConnectionClosedException();
    }

    private IIOConnectionPacketHandler setPacketHandlerInternal(IIOConnectionPacketHandler handler) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOInboundStreamClosedException, EIOException
    {
        IIOConnectionPacketHandler oldPacketHandler;
	if (packetHandler == null)		
	    throw new IllegalArgumentException("replacement packet handler cannot be null");
        if (!flgClosed)
	{
	    if (!flgFailed)
	    {
		if (multiConnection != null)
		{
		    // This check may clear packetHandler if the core reports the stream closed, so a later
		    // swap then fails the same way.
		    if (isInboundStreamOpenInternal())
		    {
                        // Returns the previous handler, which the caller can reinstate later.
                        oldPacketHandler = packetHandler;
			packetHandler = handler;
			return oldPacketHandler;
		    }
		    else
			throw new EIOInboundStreamClosedException();
		}
		else
		    throw new EIOConnectionNotConnectedException();
	    }
	    else
		throw new EIOConnectionFailedException();
        }
	else
	    throw new EIOConnectionClosedException();
    }

    private boolean writeInternal(IIOPacket packet, IIOConnection.FlushContext flushContext, int packetID) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOFlushPendingException, EIOException
    {
	// checked is inherited from IOObject; the null-packet check runs only when it is set.
	if (checked && (packet == null))
	    throw new IllegalArgumentException("packet cannot be null");
	if (!flgClosed)
	{
	    if (!flgFailed)
	    {
		if (multiConnection != null)
		    return multiConnection.write(packet, flushContext, packetID);
		else
		    throw new EIOConnectionNotConnectedException();
	    }
	    else
		throw new EIOConnectionFailedException();
	}
	else
	    throw new EIOConnectionClosedException();
    }

    private void flushInternal(IIOConnection.FlushContext flushContext) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOFlushPendingException, EIOException
    {
	if (!flgClosed)
	{
	    if (!flgFailed)
	    {
		if (multiConnection != null)
		    multiConnection.flush(flushContext);
		else
		    throw new EIOConnectionNotConnectedException();
	    }
	    else
		throw new EIOConnectionFailedException();
	}
	else
	    throw new EIOConnectionClosedException();
    }

    /**
     * Returns false before connect or when no handler is installed, without asking the core. When
     * the core reports the stream closed, the handler is cleared, so later calls return false
     * straight away.
     */
    private boolean isInboundStreamOpenInternal() throws EIOConnectionClosedException, EIOException
    {
	if (!flgClosed)
	{
	    if (multiConnection != null)
	    {
                if (packetHandler != null)
		{
		    boolean open = multiConnection.isInboundStreamOpen();
		    if (!open)
			packetHandler = null;
		    return open;
		}
		else
		    return false;
	    }
	    else
		return false;
	}
	else
	    throw new EIOConnectionClosedException();
    }

    private int getOutboundStreamBufferSizeInternal() throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOException
    {
	if (!flgClosed)
	{
            if (!flgFailed)
	    {
		if (multiConnection != null)
		    return multiConnection.getOutboundStreamBufferSize();
		else
		    throw new EIOConnectionNotConnectedException();
	    }
	    else
		throw new EIOConnectionFailedException();
        }
	else
	    throw new EIOConnectionClosedException();
    }

    /**
     * Refuses to close while the inbound stream is open. It closes the core first and then each
     * wrapper, tracing wrapper failures and going on. If closing the core throws, flgClosed stays
     * false and the object can be closed again.
     */
    private void closeInternal() throws EIOInboundStreamOpenException, EIOFlushPendingException, EIOException
    {
	Iterator iterator;
	Connection connection;
	if (!flgClosed)
	{
	    if (isInboundStreamOpenInternal())
		throw new EIOInboundStreamOpenException();
	    trace.outln("Closing...", 4);
	    trace.outln("Closing core multi-connection...", 4);
	    if (multiConnection != null)
                multiConnection.close();
	    trace.outln("Closing individual connections...", 4);
	    iterator = connections.iterator();
	    while (iterator.hasNext())
	    {
		connection = (Connection)iterator.next();
		try
		{
		    connection.close();
		}
		catch (Exception e)
		{
                    trace.outln("Failed to close individual connection " + connection + " during multi-connection " + this + " close", 2);
		}
	    }
	    // Set even when some wrappers failed to close.
	    flgClosed = true;
	    trace.outln("Connection closed.", 3);
	}
    }

    private boolean isClosedInternal() throws EIOException
    {
	return flgClosed;
    }

    private boolean isFailedInternal() throws EIOConnectionClosedException, EIOException
    {
	// Unlike isClosed, this throws once the connection is closed.
	if (!flgClosed)
	    return flgFailed;
	else
	    throw new EIOConnectionClosedException();
    }

    /**
     * Like the other public entry points, this takes the synchronizer lock only when threaded, so
     * the Internal methods never lock it themselves.
     */
    final List getInDoubtPackets() throws EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		return getInDoubtPacketsInternal();
	    }
	}
	else
	    return getInDoubtPacketsInternal();
    }

    final IONetworkConnection getUnderlyingConnection(String descriptor) throws EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		return getUnderlyingConnectionInternal(descriptor);
	    }
	}
	else
	    return getUnderlyingConnectionInternal(descriptor);
    }

    final IIOConnectionStatistics getStatistics()
    {
        // Reads the core with no lock and no state checks, so the core must exist, either from a
        // successful connect or from the accepting constructor.
        return multiConnection.getStatistics();
    }

    final void add(String descriptor, IIOConnection conn) throws EIOConnectionClosedException, EIOConnectionFailedException, EIOConnectionNotConnectedException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		addInternal(descriptor, conn);
	    }
	}
	else
	    addInternal(descriptor, conn);
    }

    final void connect() throws EIOConnectionAlreadyConnectedException, EIOConnectionClosedException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		connectInternal();
	    }
	}
	else
	    connectInternal();
    }

    final boolean isConnected() throws EIOConnectionClosedException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		return isConnectedInternal();
	    }
	}
	else
	    return isConnectedInternal();
    }

    final SysListHead receive(int timeout) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOTimeoutException, EIOInboundStreamOpenException, EIOException
    {
	// Pull-style receiving is not offered; packets arrive only through read's handler.
	throw new UnsupportedOperationException("method not implemented");
    }

    final void read(IEvsDispatcher dispatcher, IIOConnectionPacketHandler packetHandler) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOInboundStreamOpenException, EIOInboundStreamClosedException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		readInternal(dispatcher, packetHandler);
	    }
	}
	else
	    readInternal(dispatcher, packetHandler);
    }

    final IIOConnectionPacketHandler setPacketHandler(IIOConnectionPacketHandler packetHandler) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOInboundStreamClosedException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		return setPacketHandlerInternal(packetHandler);
	    }
	}
	else
	    return setPacketHandlerInternal(packetHandler);
    }

    final boolean write(IIOPacket packet, IIOConnection.FlushContext flushContext, int packetID) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOFlushPendingException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		return writeInternal(packet, flushContext, packetID);
	    }
	}
	else
	    return writeInternal(packet, flushContext, packetID);
    }

    final void flush(IIOConnection.FlushContext flushContext) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOFlushPendingException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		flushInternal(flushContext);
	    }
	}
	else
	    flushInternal(flushContext);
    }

    final boolean isInboundStreamOpen() throws EIOConnectionClosedException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		return isInboundStreamOpenInternal();
	    }
	}
	else
	    return isInboundStreamOpenInternal();
    }

    final int getOutboundStreamBufferSize() throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOException
    {
	if (threaded)
	{
	    synchronized (synchronizer)
	    {
		return getOutboundStreamBufferSizeInternal();
	    }
	}
	else
	    return getOutboundStreamBufferSizeInternal();
    }

    /**
     * Forcing a failure is not offered; the failed state comes only from inbound errors reported
     * by the core.
     */
    final void fail(Exception e) throws EIOConnectionNotConnectedException, EIOConnectionClosedException, EIOConnectionFailedException, EIOInboundStreamClosedException, EIOException
    {
	throw new UnsupportedOperationException("fail() not supported on multi network connections");
    }

    final void close() throws EIOInboundStreamOpenException, EIOFlushPendingException, EIOException
    {
	// Suspends this object's reconnect scheduling before taking the lock, so a connector action
	// cannot reopen a link during close.
	IOMultiNetworkConnectionActiveConnector.getInstance().suspend(this);
	try
	{
	    if (threaded)
	    {
		synchronized (synchronizer)
		{
		    closeInternal();
		}
	    }
	    else
		closeInternal();
	    // The owner or connector is told only after a close that did not throw.
	    notifyAcceptorConnectorOfClose();
	}
	catch (EIOException e)
	{
	    // On an EIOException, for example while the inbound stream is still open, the connector is
	    // resumed and the object stays usable.
	    IOMultiNetworkConnectionActiveConnector.getInstance().resume(this);
	    throw e;
	}
    }

    final boolean isClosed() throws EIOException
    {
	// Still answers after close, unlike most other queries.
	if (threaded)
	    synchronized (synchronizer)
	    {
		return isClosedInternal();
	    }
	else
	    return isClosedInternal();
    }

    final boolean isFailed() throws EIOConnectionClosedException, EIOException
    {
	if (threaded)
	    synchronized (synchronizer)
	    {
		return isFailedInternal();
	    }
	else
	    return isFailedInternal();
    }

    public final String toString()
    {
	return "[" + id + "]";
    }

    protected final void finalize()
    {
	// Unregisters from the connector when the object is garbage collected, even if it was never
	// closed.
	IOMultiNetworkConnectionActiveConnector.getInstance().unregister(this);
    }

    /**
     * Forwards core events to handleEvent on whatever thread the core uses to deliver them.
     */
    private final class EventHandler
	implements IIOConnectionEventHandler
    {
	public final void handleEvent(int event, Object data)
	{
	    IOMultiNetworkConnectionActive.this.handleEvent(event, data);
	}
    };

    /**
     * Forwards core packets and errors to handlePacket, which in turn calls the user's handler.
     */
    private final class PacketHandler
	implements IIOConnectionPacketHandler
    {
	public final void handlePacket(EIOException e, IIOPacket packet)
	{
	    IOMultiNetworkConnectionActive.this.handlePacket(e, packet);
	}
    };

    /**
     * Per-descriptor wrapper that keeps the creation settings, so its network connection can be
     * rebuilt for each reconnect attempt.
     */
    final class Connection
    {
	String descriptor;
	boolean threaded;
	IIOPacketSerializer packetSerializer;
	IIONetworkConnectionPingPacketManager pingPacketManager;
        IONetworkConnection.Parameters parameters;
        /**
         * Replaced by each prepareForConnect call; the previous instance must be closed first.
         */
        IIOConnection ioConnection;

	/**
	 * Builds the network connection right away, so invalid settings fail at construction rather
	 * than at connect.
	 */
	Connection(String descriptor, boolean userThreaded, IIOPacketSerializer packetSerializer, IIONetworkConnectionPingPacketManager pingPacketManager, IONetworkConnection.Parameters params) throws EIOException
	{
            init(descriptor, userThreaded, packetSerializer, pingPacketManager, params, null);
	    prepareForConnect();
	    trace.outln("Created connection " + this + "...", 4);
	}

        private Connection(String descriptor, IIOConnection ioConnection)
	{
            // Wraps an accepted link as is: threaded mode comes from the link, and no serializer,
            // ping manager or parameters are kept.
            init(descriptor, ioConnection.isThreaded(), null, null, null, ioConnection);
        }

	private void init(String descriptor, boolean userThreaded, IIOPacketSerializer packetSerializer, IIONetworkConnectionPingPacketManager pingPacketManager, IONetworkConnection.Parameters params, IIOConnection ioConnection)
	{
	    this.descriptor = descriptor;
	    this.threaded = userThreaded;
	    this.packetSerializer = packetSerializer;
	    this.pingPacketManager = pingPacketManager;
	    this.parameters = params;
            this.ioConnection = ioConnection;
	}

	final void prepareForConnect() throws EIOException
	{
	    // Creates a new, unconnected network connection from the stored settings in place of the
	    // current reference; the current one is not closed here.
	    this.ioConnection = IONetworkConnection.create(true, descriptor, threaded, packetSerializer, pingPacketManager, parameters);
	}

        /**
         * Connects the link and then runs a blocking handshake that sends the owning object's id
         * and waits up to the handshake timeout. A non-null status means the handshake failed and
         * is thrown, wrapped if it is not an EIOException. Success fires event 301. Any failure
         * closes and rebuilds the link, fires event 300 and rethrows.
         */
        final void connect() throws EIOException
	{
	    IOMultiConnectionHandshaker.HandshakeCompletionData handshakeCompletionData;
	    trace.outln("Establishing connection " + this, 4);
	    try
	    {
                ioConnection.connect();
		handshakeCompletionData = IOMultiConnectionHandshaker.doSynchronousHandshake(ioConnection, IOMultiConnectionHandshaker.HandshakeRequestData.create(IOMultiNetworkConnectionActive.this.id), IOMultiNetworkConnectionActive.this.parameters.getHandshakeTimeout(), null, IOMultiNetworkConnectionActive.this.packetManager);
		trace.outln("Handshake completion data " + handshakeCompletionData, 4);
		if (handshakeCompletionData.status != null)
		{
		    if (handshakeCompletionData.status instanceof EIOException)
			throw (EIOException)handshakeCompletionData.status;
		    else
			throw new EIOException(handshakeCompletionData.status);
		}
		if (IOMultiNetworkConnectionActive.this.eventHandler != null)
		    IOMultiNetworkConnectionActive.this.eventHandler.handleEvent(301, new IOMultiNetworkConnectionEvents.ConnectionUpEventData(descriptor));
		trace.outln("Connection " + this + " successfully established.", 4);
	    }
	    catch (EIOException e)
	    {
		trace.outln("Connection " + this + " establishment failed [" + e.getMessage() + "]", 4);
                try
		{
		    close();
		    prepareForConnect();
		}
		catch (Exception f)
		{
                    trace.outln("Failed to prepare connection for reconnect after failed connect attempt [" + f.getMessage() + "]", 2);
		}
		// Refers to the outer object's event handler, because Connection has no field of that
		// name.
		if (eventHandler != null)
		    eventHandler.handleEvent(300, new IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData(descriptor, e));
		throw e;
	    }
	}

        final void close() throws EIOException
	{
	    trace.outln("Closing connection " + this + "...", 4);
	    // Closes the current network connection, which prepareForConnect may have replaced since
	    // the wrapper was built.
	    ioConnection.close();
	}

	public final String toString()
	{
	    // Shows only the descriptor, so wrappers for the same link look the same in trace output.
	    return "[active, url=" + descriptor + "]";
	}
    };
};
