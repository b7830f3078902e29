/*
 * Presents a group of network connections through the single IIOConnection interface by delegating
 * to one of two role objects. An active instance connects and carries packets; a passive instance
 * accepts incoming multi-network connections. The role is fixed at construction by the active
 * flag, and each public method tests that flag before forwarding its arguments unchanged. A call
 * belonging to the other role throws IllegalStateException, which is unchecked and so absent from
 * the throws clauses. accept wraps each accepted active instance in a new facade, so accepted and
 * created connections are used through the same type.
 */
package com.galletro.blackbird.io.evs;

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
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysListHead;

import java.util.List;

public final class IOMultiNetworkConnection
extends IOObject
implements IIOConnection
{
    /**
     * Parameters that control connection timeouts, reconnect behavior, etc.
     */
    static public class Parameters
    extends IOObject
    {
        /**
         * All fields are final and hold resolved values. Sentinel arguments are replaced once in
         * the constructor, and the getters never consult system properties again.
         */
        private final String name;
        private final int connectRetryInterval;
        private final int maxAcceptBacklog;
        private final int handshakeTimeout;
        /**
         * These are settings handed through to the multi-connection layer. They may be null;
         * create() passes null, and clone keeps null as null.
         */
        private final IOMultiConnection.Parameters multiParameters;

        private Parameters(String name,
                int connectRetryInterval,
                int maxAcceptBacklog,
                int handshakeTimeout,
                IOMultiConnection.Parameters multiParameters)
        {
            this.name = name;
            // Zero means unset, so the value is read from the system property
            // bb.io.multi.nwconn.connectRetryInterval with 5.0 passed as the default. The (int)
            // cast drops any fraction, so a property of 2.5 yields 2. Any non-zero argument,
            // including a negative one, is kept as given.
            this.connectRetryInterval = connectRetryInterval == 0 ?
                (int)SysConfig.getConfigValue(System.getProperties(),
                        "bb.io.multi.nwconn.connectRetryInterval", 5.0) :
                    connectRetryInterval;
            // The sentinel here is -1 rather than 0, so an explicit backlog of 0 is kept. Only -1
            // triggers the lookup of bb.io.multi.nwconn.maxAcceptBacklog, with 0.0 passed as the
            // default.
            this.maxAcceptBacklog = maxAcceptBacklog == -1 ?
                (int)SysConfig.getConfigValue(System.getProperties(),
                        "bb.io.multi.nwconn.maxAcceptBacklog", 0.0) :
                    maxAcceptBacklog;
            // This uses the same rule as the retry interval: 0 falls back to
            // bb.io.multi.nwconn.handshakeTimeout, with 5.0 passed as the default and any fraction
            // truncated.
            this.handshakeTimeout = handshakeTimeout == 0 ?
                (int)SysConfig.getConfigValue(System.getProperties(),
                        "bb.io.multi.nwconn.handshakeTimeout", 5.0) :
                    handshakeTimeout;
            this.multiParameters = multiParameters;
        }

        /**
         * The getter is package-private, so code outside this package cannot read the name back.
         * toString reads it through this getter.
         */
        final String getName() {
            return(this.name);
        }

        /**
         * Returns the connect retry interval in seconds.
         *
         */
        public final int getConnectRetryInterval()
        {
            return(this.connectRetryInterval);
        }

        /**
         * Returns the maximum accept backlog.
         *
         */
        public final int getMaxAcceptBacklog()
        {
            return(this.maxAcceptBacklog);
        }

        /**
         * Return the handshake timeout in seconds.
         *
         */
        public final int getHandshakeTimeout()
        {
            return(this.handshakeTimeout);
        }

    	public final IOMultiConnection.Parameters getMultiParameters()
    	{
    		return(this.multiParameters);
    	}

        /// construction

        public static Parameters create(String name, 
                int connectRetryInterval, int acceptQueueSize,
                int handshakeTimeout,
                IOMultiConnection.Parameters multiParameters)
        {
            // The argument acceptQueueSize is stored as maxAcceptBacklog. Passing 0, -1 or 0 in
            // the three numeric positions asks for the property-derived value of each.
            return(new Parameters(name,
                        connectRetryInterval, acceptQueueSize, handshakeTimeout,
                        multiParameters));
        }

        /**
         * Create a Parameters object with all default values.
         *
         */
        public static Parameters create()
        {
            // Every numeric argument is a sentinel, so all three settings come from system
            // properties, while name and multiParameters stay null.
            return(create(null, 0, -1, 0, null));
        }

        public Object clone()
        {
            // The already-resolved values are fed back through create. A value that happened to
            // resolve to a sentinel, such as a retry interval of 0 read from properties, is looked
            // up again at this point. The multi-connection parameters are copied by calling their
            // own clone when present.
            return(create(this.name, this.connectRetryInterval,
                        this.maxAcceptBacklog, this.handshakeTimeout,
                        (IOMultiConnection.Parameters)(this.multiParameters
        						== null ? null :
            				this.multiParameters.clone())));
        }

        public final String toString()
        {
            // multiParameters is left out of the text, so two Parameters that differ only there
            // print identically.
            return("["+"name="+getName()+" "+"connectRetryInterval="+
                    getConnectRetryInterval()+" "+
                    "maxAcceptBacklog="+
                    getMaxAcceptBacklog()+" "+
                    "handshakeTimeout="+getHandshakeTimeout()+"]");
        }
    }

    /** If true, we are an active multi-network connection. */
    private boolean active = true;

    /** If active, this variable holds the active instance. */
    private IOMultiNetworkConnectionActive activeConnection;

    /** If not active, this variable holds the passive instance. */
    private IOMultiNetworkConnectionPassive passiveConnection;

    /**
     * Construction -- Used to wrap an accepted active connection.
     */
    private IOMultiNetworkConnection(IOMultiNetworkConnectionActive active)
    {
        // Used only by accept. The instance handed in came from the passive listener, and marking
        // this wrapper active makes every active-only method available on it.
        this.active = true;
        this.activeConnection = active;
    }

    /**
     * Construction -- Used to construct an active or passive connection.
     */
    private IOMultiNetworkConnection(boolean active,
            String[] connDescriptors, boolean threaded,
            IONetworkConnection.Parameters[] nwParameters, IIOPacketSerializer serializer,
            IIONetworkConnectionPingPacketManager pingPacketManager,
            IIOConnectionEventHandler eventHandler,
            IIOMultiConnectionPacketManager packetManager,
            IIOMultiConnectionFlowBalancer flowBalancer,
            Parameters parameters)
    throws EIOException
    {
        this.active = active;
        // This sets a field inherited from the superclass rather than declared here. isThreaded
        // reports it.
        this.threaded = threaded;

        // Exactly one of activeConnection and passiveConnection is assigned here; the other stays
        // null. That is why every method must branch on active before touching either of them.
        if (active)
            this.activeConnection = new IOMultiNetworkConnectionActive(
                    connDescriptors, threaded, nwParameters, serializer,
                    pingPacketManager,
                    eventHandler, packetManager,
                    flowBalancer, parameters);
        else
            this.passiveConnection = new IOMultiNetworkConnectionPassive(
                    connDescriptors, threaded, nwParameters, serializer,
                    pingPacketManager,
                    eventHandler, packetManager,
                    flowBalancer, parameters);

        // The trace level is read from the property bb.io.multi.trace before the creation message
        // is written. The level-4 message below is therefore filtered by the configured level.
        this.trace.updateLevelFromProperty(
                SysConfig.getProperties(), "bb.io.multi.trace");

    	this.trace.outln("Created multi-network connection"+
    			" (active="+active+") with "+
                "parameters "+parameters,
    				4);
    }
    
    // unsynchronized
    public static IIOConnection create(boolean active,
    						String[] connDescriptors, boolean threaded,
    						IONetworkConnection.Parameters[] nwParameters, IIOPacketSerializer serializer,
    						IIONetworkConnectionPingPacketManager pingPacketManager,
            				IIOConnectionEventHandler eventHandler,
            				IIOMultiConnectionPacketManager packetManager,
            				IIOMultiConnectionFlowBalancer flowBalancer,
    						Parameters parameters)
    throws EIOException
    {
       	// Descriptors are checked here, before any role object is built. A null array and an empty
       	// array both raise IllegalArgumentException rather than an EIOException.
       	if (connDescriptors == null)
       		throw(new IllegalArgumentException("connection"+
       							" descriptor list cannot be null"));
       	if (connDescriptors.length == 0)
       		throw(new IllegalArgumentException("descriptor"+
       							" list cannot be empty"));

    	// A null parameters argument becomes Parameters.create(), so the role objects always
    	// receive a non-null Parameters with property-derived defaults.
    	return(new IOMultiNetworkConnection(active,
    								connDescriptors, threaded, nwParameters,
    								serializer, pingPacketManager,
    								eventHandler,
    								packetManager, flowBalancer,
    								(parameters == null ? 
    								Parameters.create() :
    								parameters)));
    }

    /**
     * Returns the packets whose delivery to the application is in doubt.
     * Only permitted on an active connection.
     * <p>
     * @return a {@link List} of {@link IIOPacket} objects.
     * @throws EIOException if an I/O error is detected.
     */
    public final List getInDoubtPackets()
    throws EIOException
    {
    	// Every role-checked method in this class follows this pattern: forward when the role
    	// matches, otherwise throw IllegalStateException. The list is returned exactly as the
    	// active instance supplies it.
    	if (this.active)
    		return(this.activeConnection.getInDoubtPackets());

    	throw(new IllegalStateException("operation not permitted"+
    			" on a passive connection"));
    }

    /**
     * get the named underlying network connection.
     * @param name is the name of the network connection.
     * @return {@link IONetworkConnection} object.
     * @throws EIOException if an I/O error is detected.
     */
    public final IONetworkConnection getUnderlyingConnection(String name)
    throws EIOException
    {
        // The name is forwarded unchanged. How an unknown name is handled is left to the active
        // instance.
        if (this.active)
            return(this.activeConnection.getUnderlyingConnection(name));

        throw(new IllegalStateException("operation not permitted"+
                " on a passive connection"));
    }

    /**
     * Returns whether this connection was created in threaded mode.
     */
    public final boolean isThreaded()
    {
        return(this.threaded);
    }

    /**
     * Return a {@link IIOConnectionStatistics} object for this
     * {@link IOMultiNetworkConnection} instance or null if
     * statistics are unavailable.
     */
    public final IIOConnectionStatistics getStatistics()
    {
        // A passive connection reports no statistics. Callers must therefore handle null instead
        // of catching an exception, unlike the other active-only calls.
        if (this.active)
            return(this.activeConnection.getStatistics());

        return(null);
    }

    /**
     * Connects the active connection; not permitted on a passive one.
     */
    public final void connect()
    throws EIOConnectionAlreadyConnectedException,
    			EIOConnectionClosedException,
    			EIOException
    {
        // Connecting is only meaningful for the active role. A passive listener gets connections
        // through accept instead.
        if (this.active)
        	this.activeConnection.connect();
        else
            throw(new IllegalStateException("operation not permitted"+
                            " on a passive connection"));
    }
    
    /**
     * Returns whether the active connection is connected.
     */
    public final boolean isConnected()
    throws EIOConnectionClosedException,
    		EIOException
    {
        if (this.active)
            return(this.activeConnection.isConnected());

        throw(new IllegalStateException("operation not permitted"+
                            " on a passive connection"));
    }
    
    /**
     * Accepts a connection; only permitted on a passive connection.
     */
    public final IIOConnection accept(int allowableTime)
    throws EIOConnectionClosedException, EIOTimeoutException,
    			EIOException
    {
    	// The passive listener yields an active instance. Wrapping it gives the caller a full
    	// IIOConnection on which read, write, flush and the other active-only calls are permitted.
    	if (this.active == false)
    		return(new IOMultiNetworkConnection(
    				this.passiveConnection.accept(allowableTime)));

    	throw(new IllegalStateException("operation not permitted"+
        			" on an active connection"));
    }

    /**
     * Not synchronized
     */
    public final SysListHead receive(int allowableTime)
    throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOTimeoutException,
                EIOInboundStreamOpenException,
                EIOException
    {
        // allowableTime is forwarded as is; its interpretation belongs to the active instance.
        if (this.active)
        	return(this.activeConnection.receive(
        			allowableTime));

        throw(new IllegalStateException("operation not permitted"+
                    " on a passive connection"));
    }

    /**
     * Not synchronized.
     */
    public final void read(IEvsDispatcher eventContext,
                            IIOConnectionPacketHandler pktHandler)
    throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOInboundStreamOpenException,
                EIOInboundStreamClosedException,
                EIOException
    {
        // Both the dispatcher and the handler are forwarded unchanged. This method keeps no
        // reference to either.
        if (this.active)
        	this.activeConnection.read(eventContext, pktHandler);
        else
            throw(new IllegalStateException("operation not permitted"+
                    " on a passive connection"));
    }

    /**
     * Not synchronized.
     */
    public IIOConnectionPacketHandler setPacketHandler(
                    IIOConnectionPacketHandler pktHandler)
    throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOInboundStreamClosedException,
                EIOException
    {
        // The previous handler returned by the active instance is passed straight back to the
        // caller.
        if (this.active)
        	return(this.activeConnection.setPacketHandler(
        			pktHandler));

        throw(new IllegalStateException("operation not permitted"+
                    " on a passive connection"));
    }

    /**
     * Not synchronized.
     */
    public final boolean write(IIOPacket packet,
                            FlushContext flushContext,
                            int writeFlag)
    throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOFlushPendingException,
                EIOException
    {
        // The packet, the flags (the IOFLAG bit values of IIOConnection) and the boolean result
        // all pass through untouched.
        if (this.active)
        	return(this.activeConnection.write(packet, flushContext,
        			writeFlag));

        throw(new IllegalStateException("operation not permitted"+
                " on a passive connection"));
	}

    /**
     * Not synchronized.
     */
	public final void flush(FlushContext flushContext)
    throws EIOConnectionNotConnectedException,
            EIOConnectionClosedException,
            EIOConnectionFailedException,
            EIOFlushPendingException,
            EIOException
	{
        // The context is forwarded without being reset or inspected here.
        if (this.active)
        	this.activeConnection.flush(flushContext); 
        else
            throw(new IllegalStateException("operation not permitted"+
                    " on a passive connection"));
	}

    /**
     * Not synchronized.
     */
    public final boolean isInboundStreamOpen()
    throws EIOConnectionClosedException,
    		EIOException
    {
        if (this.active)
        	return(this.activeConnection.isInboundStreamOpen());

        throw(new IllegalStateException("operation not permitted"+
                " on a passive connection"));
    }

    /**
     * Not synchronized.
     */
    public final int getOutboundStreamBufferSize()
    throws EIOConnectionNotConnectedException,
    		EIOConnectionClosedException,
    		EIOConnectionFailedException,
    		EIOException
    {
        // The active instance supplies the size; a passive connection has no outbound stream to
        // report on.
        if (this.active)
        	return(this.activeConnection.getOutboundStreamBufferSize());

        throw(new IllegalStateException("operation not permitted"+
                " on a passive connection"));
    }

    /**
     * Fails the active connection; not permitted on a passive one.
     */
    public final void fail(Exception cause)
    throws EIOConnectionNotConnectedException,
    			EIOConnectionClosedException,
    			EIOConnectionFailedException,
    			EIOInboundStreamClosedException,
    			EIOException
    {
        // The cause is forwarded unchanged to the active instance.
        if (this.active)
        	this.activeConnection.fail(cause);
        else
            throw(new IllegalStateException("operation not permitted"+
                    " on a passive connection"));
    }

    /**
     * Closes the active or passive connection.
     * <p>
     * @throws EIOInboundStreamOpenException if the inbound stream is open.
     * @throws EIOFlushPendingException if a flush is pending.
     * @throws EIOException for other I/O failures.
     */
    public final void close()
    throws EIOInboundStreamOpenException, EIOFlushPendingException, EIOException
    {
        // close is the one state-changing call valid for both roles, so a passive listener can be
        // shut down through the same interface as an active connection.
        if (this.active)
        	this.activeConnection.close();
        else
            this.passiveConnection.close();

        return;
    }

    /**
     * Returns whether the active or passive connection is closed.
     */
    public final boolean isClosed()
    throws EIOException
    {
        if (this.active)
            return(this.activeConnection.isClosed());

        // This line is reached only when the connection is passive, so passiveConnection is the
        // non-null field here.
        return(this.passiveConnection.isClosed());
    }

    /**
     * Returns whether the active connection has failed; not permitted
     * on a passive connection.
     */
    public final boolean isFailed()
    throws EIOConnectionClosedException,
            EIOException
    {
        // Only the active role tracks failure. A passive connection raises IllegalStateException
        // here rather than returning false.
        if (this.active)
            return(this.activeConnection.isFailed());

        throw(new IllegalStateException("operation not permitted"+
                " on a passive connection"));
    }
}
