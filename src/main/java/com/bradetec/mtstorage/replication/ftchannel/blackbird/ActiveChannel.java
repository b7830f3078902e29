/*
 * Runs the connecting side of a replication link over a multi-network connection that can span
 * several weighted descriptors. open builds the connection, unless one was supplied through the
 * package-private open, connects it and starts a daemon dispatcher thread. Incoming packets and
 * connection events come back through handlePacket and handleEvent and are passed to the
 * IChannelListener. send writes and flushes one data packet under the object's monitor. close sets
 * m_closing, which the dispatcher polls before draining input and releasing the connection; a
 * non-early close waits for the dispatcher on the monitor through m_dispatchRunning.
 */
package com.bradetec.mtstorage.replication.ftchannel.blackbird;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsNotOwnerException;
import com.galletro.blackbird.evs.EEvsTimeoutException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.nio.EvsDispatcher;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionEventHandler;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.evs.IOMultiNetworkConnection;
import com.galletro.blackbird.io.evs.IOMultiNetworkConnectionEvents;
import com.galletro.blackbird.io.evs.IONetworkConnection;
import com.galletro.blackbird.io.multi.IOMultiConnection;
import com.galletro.blackbird.io.multi.IOMultiConnectionWeightedFlowBalancer;
import com.galletro.blackbird.pdu.PDUPacketData;
import com.galletro.blackbird.pdu.PDUPacketMultiConnectionPacketManager;
import com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager;
import com.galletro.blackbird.pdu.PDUPacketSerializer;
import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.util.BitUtil;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * this object establish and maintains the active end of the replication channel
 * 
 */
public class ActiveChannel implements IActiveChannel, ChannelConstants, IIOConnectionPacketHandler,
		IIOConnectionEventHandler {

    /**
     * Holds one URL per connection descriptor, built in createConnection or supplied by the
     * wrapping open. Traces show only m_urls[0].
     */
    private String[] m_urls = null;

    /**
     * Holds indices into m_urls in the order returned by PassiveChannel.sortByWeight.
     * testStopConnection picks the connection to fail through it.
     */
    private int[] m_connectionsByWeights = null;

    /**
     * Holds one entry per URL. Every entry is null when m_parameters is null.
     */
    private IONetworkConnection.Parameters[] m_urlConnectionParameters = null;

    /**
     * Becomes true only after connect succeeds or the wrapping open runs. It gates send and
     * decides whether doClose waits for the dispatcher.
     */
    private boolean m_connOpen = false;

    /**
     * Only ever set to true. The dispatcher loop, send, both handlers and the test thread all
     * check it.
     */
    private boolean m_closing = false;

    /**
     * The dispatcher thread sets this after registering for reads, and dispatchTerminated clears
     * it. waitForDisptachTermination blocks while it is true.
     */
    private boolean m_dispatchRunning = false;

    /**
     * doClose sets this to null, so any later doClose returns at once.
     */
    private IIOConnection m_connection = null;

    private IChannelListener m_listener;

    private HashMap m_parameters = null;

    private boolean m_isPrimary;

    /**
     * When false, connection drops reach the listener with a null message and handleEvent reports
     * nothing.
     */
    private boolean m_reportConnFailuers = true;

    /**
     * testCommFailure returns this value when no forced failure is requested.
     */
    private static final int TEST_FAIL_NONE = -1;
    
    static class TestListener implements IChannelListener {
    	public void connectionDropped(String error) {
    		System.out.println("connectionDropped: " + error);
        }
       
        public void reportEvent(String event, boolean failure) {
        	System.out.println("reportEvent: " + event);
        }
        
        public void messageReceived(byte[] message) {
        	System.out.println("messageReceived: " + message.length + " bytes ");
        }
        
    }
    
    /**
     * Connects to the host and port given in args[0] and args[1] over a single tcp descriptor of
     * weight 1, then sends a fixed 10-byte buffer five times.
     */
    public static void main(String [] args) throws Exception {
    	HashMap map = new HashMap();
    	map.put(ChannelConstants.HOST, args[0]);
    	map.put(ChannelConstants.PORT, new Integer(args[1]));
    	map.put(ChannelConstants.PROTOCOL, "tcp");
    	map.put(ChannelConstants.WEIGHT, new Integer(1));
    	map.put(ChannelConstants.MY_HOST, args[0]);
    	 
    	HashMap [] connDesc = new HashMap[1];
    	connDesc[0] = map;
    	ActiveChannel ac = new ActiveChannel();
    	boolean retry = true;
    	while (retry) {
    		try {    			
    			// With retryable false a runtime failure becomes a PermanentException, but this
    			// loop catches every Exception and retries every 5 seconds anyway.
    			ac.open(connDesc, null, new TestListener(), false, false, true);
    			retry = false;    			
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			Thread.sleep(5000);
    		}
    	}
    	byte [] data = new byte[10];
        data[9] = 0x0B;

        // The first four bytes hold the int 6, byte 9 was set above, and the bytes in between stay
        // zero.
        BitUtil.putInt(data, 0, 6);
        
        for (int i = 0; i < 5; i++) {
        	Thread.sleep(1000);
        	ac.send(data, 0, data.length);
        }
        // The dispatcher thread is a daemon, so this sleep is what keeps the process alive to
        // receive data.
        Thread.sleep(1000000000);    	   	

    }

    public synchronized void open(HashMap[] urls, HashMap parameters, IChannelListener listener,
            boolean retryable, boolean isPrimary, boolean reportConnFailures) throws IOException,
            PermanentException {
        // These fields are assigned first because createConnection reads m_parameters and
        // m_isPrimary when it builds the URLs and parameter objects.
        m_reportConnFailuers = reportConnFailures;
        m_isPrimary = isPrimary;
        m_parameters = parameters;
        m_connectionsByWeights = PassiveChannel.sortByWeight(urls);
        
        // A connection that already exists, for example one set by the wrapping open, is reused
        // and only connected.
        if (m_connection == null) {
            createConnection(urls, listener, retryable);
        } 
        try {
            Tracer.VERBOSE_TRACE("ActiveChannel trying to connect to " + m_urls[0] + " (showing one of the urls)");
            m_connection.connect();
            m_connOpen = true;
            Tracer.TRACE("ActiveChannel Connected to " + m_urls[0] + " (showing one of the urls)");
        } catch (EIOException ex) {
            Tracer.TRACE(ex);
            IOException io = new IOException(ex.toString());
            io.initCause(ex); 
            throw io;
        } catch (RuntimeException ex) {
            Tracer.TRACE(ex);
            if (!retryable) {
		    	PermanentException pex = new PermanentException(ex.toString());
            	pex.initCause(ex);
            	throw pex;            	
            }
            IOException io = new IOException(ex.toString());
            io.initCause(ex);            
            throw io;
        } catch (Throwable t) {
            Tracer.TRACE(t);
            PermanentException pex = new PermanentException(t.toString());
            pex.initCause(t);
            throw pex;            	
        }
        
        // Reading starts only after connect has succeeded. Every exception path above leaves
        // m_connOpen false and starts no dispatcher.
        disptachInboundData();
        // For testing Replication Comm Failure
        String commFailItsOn      = System.getProperty("_TEST_PSEReplication_CommFailure");
        // When this system property is set, its value is the path of the file that the test thread
        // polls.
        if(commFailItsOn != null) {
           testCommunication(commFailItsOn);
        }
    }

    public void doNotReportFailure() {
        m_reportConnFailuers = false;
    }
    
    // sets this object to act as a wrapper to existing connection
    // without creating new blackbird connection
    synchronized void open(IIOConnection connection, String[] urls, int[] connectionsByWeight,
            HashMap parameters, IChannelListener listener, boolean retryable, boolean isPrimary,
            boolean reportConnFailures) throws IOException {
        // Adopts the given connection without calling connect and marks it open at once. The
        // dispatcher then starts reading from it.
        m_reportConnFailuers = reportConnFailures;
        m_isPrimary = isPrimary;
        m_parameters = parameters;
        m_connection = connection;
        m_urls = urls;
        m_connectionsByWeights = connectionsByWeight;
        m_connOpen = true;
        m_listener = listener;
        disptachInboundData();                
    }
    
    // creates the multi-network connection for the given connection descriptors
    private void createConnection(HashMap[] urls, IChannelListener listener, boolean retryable) throws IOException, PermanentException {
        m_listener = listener;        
        m_urls = new String[urls.length];
        this.m_urlConnectionParameters = new IONetworkConnection.Parameters[urls.length];
        for (int i = 0; i < m_urls.length; i++) {
            // Each descriptor is turned into a URL using the channel parameters and m_isPrimary,
            // with true as the last argument.
            m_urls[i] = PassiveChannel.mapToURL(urls[i], this.m_parameters, m_isPrimary, true);
            m_urlConnectionParameters[i] = createUrlConnectionParameters(m_parameters);
            Tracer.TRACE("ActiveChannel Connect to replication connection " + m_urls[i]);
        }

        try {
            // This object is passed as the event handler, so connection events arrive in
            // handleEvent.
            m_connection = IOMultiNetworkConnection.create(true, m_urls, true, m_urlConnectionParameters,
                    PDUPacketSerializer.create(), PDUPacketNetworkConnectionPingPacketManager
                            .create(), this, PDUPacketMultiConnectionPacketManager.create(),
                    IOMultiConnectionWeightedFlowBalancer.create(), createParameters(m_parameters));
        } catch (EIOException e) {
            Tracer.TRACE(e);
            // The same failure becomes an IOException when the caller can retry and a
            // PermanentException otherwise.
            if (retryable) {
                throw new IOException(e.toString());
            }
            throw new PermanentException(e);
        }
       
    }

    public synchronized void send(byte[] message, int off, int len) throws IOException {

        // Once close has been called, sends fail immediately even while the dispatcher is still
        // draining input.
        if (!m_connOpen || m_closing) {
            throw new IOException("The connection is down");
        }

        PDUPacketData packet = PDUPacketData.create(message, off, len);

        try {
            // Each message is written and flushed within this synchronized call, so concurrent
            // senders do not interleave packets.
            m_connection.write(packet, null, 1);
            m_connection.flush(null);
        } catch (EIOException e) {
            Tracer.TRACE(e);
            throw new IOException(e.toString());
        }
    }

    public synchronized void close(boolean notWaitForDispatchToTerminate) {
        Tracer.TRACE("ActiveChannel close; just mark closing " + notWaitForDispatchToTerminate);
        m_closing = true;
        // An early close only marks the channel as closing; the dispatcher thread notices within
        // its 300 ms poll and calls doClose itself.
        if (notWaitForDispatchToTerminate) {
            return;
        }
        doClose();
    }

    private synchronized void doClose() {
        if (m_connection == null) {
            return;
        }
        // The wait runs only when a dispatcher thread was started; a channel that never connected
        // closes at once.
        if (m_connOpen) {
            waitForDisptachTermination();
        }
        try {
            m_connection.close();
        } catch (Exception e) {
            Tracer.TRACE(e);
        } finally {
            // The field is cleared even when close throws, so a later doClose does nothing.
            m_connection = null;
        }
    }

    // could be called more then once
    private synchronized void waitForDisptachTermination() {
        while (m_dispatchRunning) {
            try {
                // Called from the synchronized method, so wait releases the monitor and
                // dispatchTerminated can acquire it to notify. An interrupt ends the wait early.
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private synchronized void dispatchTerminated() {
        // Safe to call more than once: only the first call after the flag is set notifies, and
        // later calls do nothing.
        if (m_dispatchRunning) {
            m_dispatchRunning = false;
            notifyAll();
            return;
        }
    }

    private void disptachInboundData() {
        Thread t = new Thread("PSE ftchannel.blackbird.ActiveChannel dipatcher") {
            public void run() {
                IEvsDispatcher dispatcher = null;
                try {
                    dispatcher = EvsDispatcher.create("reader", true, null);

                    // The flag is set only after the read registration succeeds; a failure there
                    // goes straight to the catch block.
                    m_connection.read(dispatcher, ActiveChannel.this);
                    m_dispatchRunning = true;
                    // Dispatching in 300 ms slices bounds how long the thread takes to notice
                    // m_closing; a timeout just loops again.
                    while (!m_closing) {
                        try {
                            dispatcher.dispatch(300);
                        } catch (EEvsTimeoutException e) {
                        }
                    }

                    // Passing nulls detaches the packet handler, and the loop below drains until
                    // the inbound stream reports closed.
                    m_connection.read(null, null);

                    try {
                        while (m_connection.isInboundStreamOpen()) {
                            dispatcher.dispatch(-1);
                        }
                    } catch (Throwable t) {
                        Tracer.TRACE(t);
                    }

                    // Closing may not have waited for dispatch, so release the connection here.
                    dispatchTerminated();
                    doClose();

                } catch (Throwable t) {
                    dispatchTerminated();
                    Tracer.TRACE(t);
                    // close now, to free goodies after connection
                    // has gone
                    doClose();
                    // The drop is reported only when it was not caused by close, with the error
                    // text suppressed when reporting is off.
                    if (!m_closing && m_listener != null) {
                        String error = m_reportConnFailuers ? t.toString() : null;
                        m_listener.connectionDropped(error);
                    }
                } finally {
                    // Running in every path ensures the flag is cleared and the dispatcher
                    // released even when an earlier step threw.
                    dispatchTerminated();
                    try {
                        dispatcher.close();
                    } catch (EEvsNotOwnerException e) {
                        Tracer.TRACE(e);
                    } catch (EEvsIOException e) {
                        Tracer.TRACE(e);
                    }
                }
            }
        };
        // As a daemon thread, the dispatcher does not keep the process alive by itself.
        t.setDaemon(true);
        t.start();
    }

    /*
     * IIOConnectionPacketHandler
     */
    // m_listener can legally be null
    public final void handlePacket(EIOException cause, IIOPacket packet) {
        // Packets arriving after close, or with no listener, are dropped.
        if (m_closing || m_listener == null) { // just dispose
            return;
        }
        
        // A non-null cause reports the loss of all connections rather than delivering a packet.
        if (cause != null) {
            Tracer.TRACE("ActiveChannel connection dropped: " + cause.getMessage());
            String msg = "Lost all replication connections: " + cause.getMessage();
            m_listener.connectionDropped(m_reportConnFailuers ? msg : null);
        } else {
            PDUPacketData data = (PDUPacketData) packet;
            // the message follows a 4 byte prefix in the packet data
            byte [] bytes = data.getData();
            // For example, 14 bytes of packet data yield a 10-byte message starting at byte 4.
            byte [] message = new byte[bytes.length - 4];
            System.arraycopy(bytes, 4, message, 0, message.length);
            m_listener.messageReceived(message);
            return;
        }
    }

    // strips the weight part from a connection descriptor
    private String cleanDescriptor(String descriptor) {
        String res = descriptor;
        if (descriptor != null) {
            // For example, "abc&weight=5" becomes "abc", and a descriptor without "&weight" is
            // returned unchanged.
            int index = descriptor.indexOf("&weight");
            if (index != -1) {
                res = descriptor.substring(0, index);
            }
        }
        return res;
    }

    /*
     * IIOConnectionEventHandler
     */
    public final void handleEvent(int eventTypeId, Object eventData) {
        if (m_closing) {
            return;
        }

        String description = "Replication connection ";
        String error = null;
        String event;

        // Codes 300 and 302 add the cause's message as error text, while 301 adds none. For
        // example, a 302 event yields "Replication connection <descriptor> lost: <cause message>".
        switch (eventTypeId) {
        case 300: // connect failed
            IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData connectFailEventData = (IOMultiNetworkConnectionEvents.ConnectionConnectFailEventData) eventData;
            event = cleanDescriptor(connectFailEventData.descriptor);
            error = connectFailEventData.cause.getMessage();
            Tracer.TRACE(connectFailEventData.cause);
            event = description + event + " failed to connect";
            break;

        case 301: // connection up
            IOMultiNetworkConnectionEvents.ConnectionUpEventData connectUpEventData = (IOMultiNetworkConnectionEvents.ConnectionUpEventData) eventData;
            event = cleanDescriptor(connectUpEventData.descriptor);
            event = description + event + " (re)established ";
            break;
        case 302: // connection down
            IOMultiNetworkConnectionEvents.ConnectionDownEventData connectDownEventData = (IOMultiNetworkConnectionEvents.ConnectionDownEventData) eventData;
            event = cleanDescriptor(connectDownEventData.descriptor);
            error = connectDownEventData.cause.getMessage();
            Tracer.TRACE(connectDownEventData.cause);
            event = description + event + " lost";
            break;

        default:
            event = "Event " + eventTypeId + " occured in connection <unknown>";
        }

        if (error != null) {
            event += ": " + error; 
        }
        
        if (m_listener == null) {
            return;
        }
        if (m_reportConnFailuers) {
            // Every event except connection-up (301) is flagged as a failure.
            m_listener.reportEvent(event, eventTypeId != 301);
        }
    }

    /*
     * This method is used to launch a test thread that communicates with the Blackbird connection
     * and calls Blackbird's internal method "forceFail" to test connection redudancy
     */
    private void testCommunication(String testFileName) {
        System.out
                .println("_TEST_PSEReplication_CommFailure is set: Communication Test Thread is ON; test file "
                        + testFileName);
        Thread t = new Thread("Test Communication") {
            public void run() {
                // Polls the test file once a second, and stops after forcing one failure or once
                // the channel starts closing.
                while (!m_closing) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    int testFailCon = testCommFailure(testFileName);
                    if (testFailCon != TEST_FAIL_NONE) {
                        testStopConnection(testFailCon);
                        break;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /*
     * Reads the number of the connection to fail from the test file, if it exists,
     * and deletes the file.
     */
    private int testCommFailure(String testFileName) {
        File tf = new File(testFileName);
        if (tf.exists()) {
            try {
                InputStream in = new FileInputStream(tf);
                int conNum = in.read();
                int conConstant = 48;
                conNum -= conConstant;
                in.close();
                // The file is deleted after reading, so each file triggers at most one forced
                // failure.
                tf.delete();
                // A negative result maps to connection 0; for example, an empty file makes read
                // return -1, which is still negative after the subtraction.
                return conNum >= 0 ? conNum : 0;
            } catch (Exception e) {
            }
        }
        return TEST_FAIL_NONE;
    }

    /*
     * This method forces Blackbird to "fail" the selected connection so that
     * connection redundancy can be tested.
     */
    private void testStopConnection(int testFailConn) {
        int selectedConn = testFailConn;
        // An out-of-range request is clamped to the last connection; for example, a request for 5
        // with two connections selects index 1.
        if (testFailConn >= m_connectionsByWeights.length) {
            selectedConn = m_connectionsByWeights.length - 1;
        }

        // The selected position is mapped through the weight ordering to an index into m_urls.
        int connByWeight = m_connectionsByWeights[selectedConn];
        try {
            System.out
                    .println("Test: Calling Blackbird's FailureGovernor.forceFail() for connection: "
                            + m_urls[connByWeight]);
            ((IOMultiNetworkConnection) m_connection).getUnderlyingConnection(m_urls[connByWeight])
                    .getFailureGovernor().forceFail();
        } catch (Exception e) {
            e.printStackTrace(); // debug in case there is a problem
        }
    }

    /*
     * Applies the configured replication ping interval to a single connection.
     */
    static IONetworkConnection.Parameters createUrlConnectionParameters(HashMap parameters) {
        IONetworkConnection.Parameters p = null;
        // Without parameters this returns null, and createConnection stores that null for every
        // URL.
        if (parameters != null) {
            // The map must hold an Integer under REPLICATION_PING_INTERVAL; a missing key throws
            // NullPointerException on unboxing.
            p = IONetworkConnection.Parameters.create(((Integer) parameters
                    .get("REPLICATION_PING_INTERVAL")).intValue(), 0);
        }
        return p;
    }

    /*
     * Applies the configured replication retry interval to the multi-network connection.
     */
    static IOMultiNetworkConnection.Parameters createParameters(HashMap parameters) {
        IOMultiNetworkConnection.Parameters p = null;
        if (parameters != null) {
            // The map must hold an Integer under REPLICATION_RETRY_INTERVAL, for the same unboxing
            // reason; a null map returns null instead.
            p = IOMultiNetworkConnection.Parameters.create(
            		"",  // We generate connection description ourselves
                    ((Integer) parameters.get("REPLICATION_RETRY_INTERVAL")).intValue(),
                    1,
                    0, // Flow to N connections: 0 means balance among all connections
                    IOMultiConnection.Parameters.create(
                            2, 0));
        }
        return p;
    }

}
