package com.bradetec.mtstorage.replication.ftchannel.socket;

import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.IPassiveChannel;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * Listens on a single TCP port, taken from the first connection, for one active peer at a time.
 */
public class PassiveChannel implements IPassiveChannel, ChannelConstants {
    
    private ServerSocket m_serverSocket;
    
    private boolean m_open = false;
    
    /**
     * Not volatile, so a call to interruptAccept from another thread may not be seen by the
     * polling loop at once.
     */
    private boolean m_interruptAccept = false;
    
    private boolean m_alwaysRetry = false;
    
    public PassiveChannel() {
    }
    
    public void doNotReportFailure () {
        // Ignored
    }
    
    /**
     * creates listening socket on given port
     * 
     * @param connections
     *            array of connections represents each of the HashMaps
     * @param parameters
     *            channel parameters, in a HashMap
     * @param alwaysRetry
     *            indicates if should always retry upon "connection failure".
     *            During primary-primary connection, set this flag to false.
     */
    public synchronized void open(HashMap[] connections, HashMap parameters,
            boolean alwaysRetry, boolean isPrimary,
            boolean reportFailure) throws IOException {
        
        m_alwaysRetry = alwaysRetry;
        
        HashMap connProperties = connections[0];
        int port = ((Integer) connProperties.get("PORT")).intValue();
        
        // Binds on all interfaces; HOST is not used on this side.
        m_serverSocket = new ServerSocket(port);
        
        /* set the time out value to a given number of milliseconds
         * When a timeout is not zero and operation blocks for longer than
         *   the timeout, the operation throws a SocketTimeoutException
        */
        m_serverSocket.setSoTimeout(1000);

        m_open = true;
    }
    
    public void interruptAccept() {
        m_interruptAccept = true;
    }
    
    /**
     * blocks waiting for active connection
     * 
     * @return an accepted active connection
     */
    public IActiveChannel accept(IChannelListener listener) throws IOException {
        ActiveChannel activeChannel = new ActiveChannel();
        Socket connection = null;
        
        // block until listen or interrupt
        while (connection == null && !m_interruptAccept) {
            try {
                connection = m_serverSocket.accept();
            } catch (SocketTimeoutException e) {
                // timeout, try again
            }
        }
        
        // if interrupted
        if (m_interruptAccept) {
            if (connection != null) {
                connection.close();
            }
            // Cleared so the next accept is not cancelled by this interrupt.
            m_interruptAccept = false;
            throw new InterruptedIOException();
        }
        
        activeChannel.open(connection, null, listener, m_alwaysRetry, false);
        
        return activeChannel;
    }
    
    public void accepted() {
        // Only one connection is served; after a peer is accepted the listening socket closes.
        close();
    }
    
    /**
     * closes the server socket (protected by a sync lock)
     */
    public synchronized void close() {
        if (!m_open)
            return;
        
        try {
            // m_open stays true, so close may run again on an already-closed socket.
            m_serverSocket.close();
        } catch (Exception e) {
            Tracer.TRACE(e);
        }
    }
    
    static public void main (String[] args) throws Exception {
        HashMap prop1 = new HashMap();
        // Reads args[1] for the port; args[0] is needed but unused.
        prop1.put("PORT", new Integer(args[1]));
        
        HashMap[] connections = new HashMap[1];
        connections[0] = prop1;
        
        PassiveChannel channel = new PassiveChannel ();
        channel.open (connections, null, false, false, true);
        channel.accept (new TestListener());
        
        Thread.sleep (1000000000l);
    }

    static class TestListener implements IChannelListener {
        public void connectionDropped (String reason) {
            System.out.println("connectionDropped: " + reason);
        }
        
        public void reportEvent (String eventLine, boolean forcedReport) {
            System.out.println("reportEvent: " + eventLine);
        }
        
        public void messageReceived (byte[] message) {
            System.out.println("messageReceived: " + message.length + " bytes ");
        }
    }

}
