/*
 * Exchanges length-framed byte messages over a single TCP socket, either one it connects itself or
 * an already-connected one handed over by the socket PassiveChannel after accept. Both open
 * variants end in init, which takes the socket's streams and starts a daemon receiver thread
 * before marking the channel open. send writes caller bytes unchanged, so callers must put the
 * 4-byte length header in front themselves. The receiver thread reads each header, then the body,
 * and hands the body to the listener. Any read failure closes the socket and, unless close was
 * requested first, reports connectionDropped.
 */
package com.bradetec.mtstorage.replication.ftchannel.socket;

import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.util.BitUtil;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Arrays;
import java.util.HashMap;

public class ActiveChannel implements IActiveChannel, ChannelConstants {
    
    /**
     * the socket connection used to send data
     */
    private Socket m_socket;
    
    private InputStream m_input;
    
    private OutputStream m_output;
    
    private boolean m_closing = false;
        
    /**
     * indicates if the connection is open
     */
    private boolean m_open = false;
    
    private boolean m_alwaysRetry;
    
    private IChannelListener m_listener;
    
    public void doNotReportFailure () {
        // Ignored
    }
    
    /**
     * Used for sockets the passive side has already accepted; parameters and isPrimary are not
     * read here.
     */
    synchronized void open(Socket socket, HashMap parameters, IChannelListener listener,
        boolean alwaysRetry, boolean isPrimary) throws IOException {
                
        m_alwaysRetry = alwaysRetry;
        m_socket = socket;
        m_listener = listener;
        
        init ();
    }
    
    /**
     * Only HOST and PORT of connections[0] are used; other entries, parameters, isPrimary and
     * reportFailure are not read.
     */
    public synchronized void open(HashMap[] connections, HashMap parameters, IChannelListener listener,
            boolean alwaysRetry, boolean isPrimary, boolean reportFailure) throws IOException, PermanentException {
        
        m_alwaysRetry = alwaysRetry;
        m_listener = listener;
        
        HashMap connProperties = connections[0];
        String hostname = (String) connProperties.get("HOST");
        int port = ((Integer) connProperties.get("PORT")).intValue();
        
        try {
            // The constructor connects at once, so address and host errors surface here.
            m_socket = new Socket(hostname, port);
        } catch (BindException e) {
            // m_alwaysRetry holds the alwaysRetry value passed to this call.
            if (m_alwaysRetry) {
                throw e;
            } else {
                // With alwaysRetry false these errors become PermanentException; other
                // IOExceptions, such as a refused connection (ConnectException, not a
                // BindException), still propagate unchanged in both modes.
                throw new PermanentException(e);
            }
        } catch (MalformedURLException e) {
            if (m_alwaysRetry) {
                throw e;
            } else {
                throw new PermanentException(e);
            }
        } catch (UnknownHostException e) {
            if (m_alwaysRetry) {
                throw e;
            } else {
                throw new PermanentException(e);
            }
        } catch (UnknownServiceException e) {
            if (m_alwaysRetry) {
                throw e;
            } else {
                throw new PermanentException(e);
            }
        }
        init ();
    }

    /**
     * The streams are fetched before the receiver starts. m_open is set only afterwards, so send
     * keeps rejecting until the thread is running.
     */
    private void init() throws IOException {
        m_input = m_socket.getInputStream();
        m_output = m_socket.getOutputStream();
        
        // add data receiver
        receive(m_input);
        
        m_open = true;
    }

    /**
     * Synchronized so concurrent senders cannot interleave their bytes on the stream.
     */
    public synchronized void send(byte[] dataArray, int offset, int length) throws IOException {
        if (!m_open || m_closing) {
            throw new IOException ("The connection is down");
        }           
        m_output.write(dataArray, offset, length);       
    }

    
    /**
     * closes the socket and its streams
     */
    public void close(boolean sendCloseMsg) {
        // Setting m_closing first makes send refuse new data. It also lets the receiver thread,
        // whose blocked read fails when the socket closes, skip connectionDropped. sendCloseMsg is
        // not used.
        m_closing = true;
        closeSocket(m_socket, m_input, m_output);
    }
    
    /**
     * closes the socket and its streams (protected by a sync lock).
     */
    private synchronized void closeSocket(
        Socket socket,
        InputStream input,
        OutputStream output) {

        // A channel whose init never finished has nothing to close.
        if (!m_open)
            return;
                       
        try {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
                if (socket != null) socket.close();
            } catch (Exception e) {
                Tracer.TRACE(e);
            }
        } finally {
            socket = null;
            output = null;
            input = null;
        }
    }
    
    private void receive(final InputStream input) {
        // One receiver thread per channel. It is made a daemon below, so it does not keep the JVM
        // alive.
        Thread t = new Thread("PSE Replication Data Receiver") {
            public void run() {
                try {
                    byte[] buf = new byte[4];
    
                    while (!m_closing) {
                        // first read int
                        read (input, buf, 0, 4);
                        
                        // BitUtil.getInt decodes the header. A negative length ends the loop
                        // through the catch below, while zero gives the listener an empty array.
                        int length = BitUtil.getInt(buf, 0);
                        
                        if (length < 0) {
                            throw new IOException ("Channel receiver got invalid message length " + length);
                        }
                        
                        byte[] message = readMessage(input, length);
                        
                        if (m_listener != null) {
                            m_listener.messageReceived(message);
                        }
                    }
                }
                catch (IOException e) {
                    Tracer.TRACE(e);
                    
                    // This runs on every read failure, including the one caused by a requested
                    // close.
                    closeSocket(m_socket, m_input, m_output);
            
                    // tell listener the connection was dropped
                    if (!m_closing && m_listener != null) {
                        m_listener.connectionDropped(e.toString());
                    }
                }
            }
        };
        
        t.setDaemon(true);
        t.start();
    }
    
    private byte[] readMessage(InputStream input, int length) throws IOException {
        // The first buffer is capped at 64 KiB and doubles up to length, so a huge header does not
        // allocate everything up front. For example, length 200000 grows 65536, 131072, 200000.
        byte[] message = new byte[Math.min(length, 65536)];
        int numRead = 0;
        
        while (numRead < length) {
            if (numRead == message.length) {
                // The doubling is computed in long, so 2 * message.length cannot overflow int
                // before the min is taken.
                message = Arrays.copyOf(message, (int) Math.min((long) length, 2L * message.length));
            }
            
            // read may return fewer bytes than asked, so the loop repeats until length bytes have
            // arrived.
            int totalRead = input.read(message, numRead, message.length - numRead);
            
            if (totalRead == -1)
                throw new IOException ("Channel receiver failed to read");
            
            numRead += totalRead;
        }
        return message;
    }
    
    /**
     * Fills exactly length bytes; -1 before that means the peer closed mid-header.
     */
    private void read(InputStream input, byte[] dataArray, int offset, int length) throws IOException {
        int numRead = 0;
        
        while (numRead < length) {
            int totalRead = input.read(dataArray, offset+numRead, length-numRead);
            
            if (totalRead == -1)
                throw new IOException ("Channel receiver failed to read");
            
            numRead += totalRead;
        }
    }
    
    /**
     * Manual test: connects to args[0]:args[1] and sends five framed 10-byte buffers, one per
     * second.
     */
    static public void main (String[] args) throws Exception {
        HashMap prop1 = new HashMap();
        prop1.put("HOST", args[0]);
        prop1.put("PORT", new Integer(args[1]));
        
        HashMap[] connections = new HashMap[1];
        connections[0] = prop1;
        
        ActiveChannel channel = new ActiveChannel ();
        channel.open (connections, null, new TestListener(), false, false, true);
        
        byte[] buf = new byte[10];
        buf[9] = 11;
        // The header holds 6, the payload size excluding the 4-byte header itself.
        BitUtil.putInt(buf, 0, buf.length -4);
        
        for (int i=0; i<5; i++) {
            Thread.sleep (1000l);
            channel.send (buf, 0, buf.length);
        }
        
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
