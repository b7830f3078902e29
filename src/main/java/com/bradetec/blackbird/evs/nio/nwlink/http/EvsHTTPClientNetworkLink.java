/*
 * Presents an HTTP tunnel as a client network link by splitting traffic across three HTTP clients.
 * The write client carries the connect handshake and then POSTs outgoing data in sequence-numbered
 * chunks. The read client keeps sequence-numbered data requests outstanding and pulls response
 * bodies into the caller's buffer. The close client is created only once connect succeeds and
 * sends the final close request. connect must reach the connected state before reads or writes,
 * because it installs the connection id and negotiated timeouts on all three clients. connect,
 * write, read and close each keep their own state, so a non-blocking caller repeats an unfinished
 * call and it resumes where it stopped.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.Version;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPMessage;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Enumeration;
import java.util.Properties;

import progress.message.resources.prMessageFormat;

public class EvsHTTPClientNetworkLink extends EvsHTTPNetworkLink
{
    private static final boolean DEBUG = DEBUG_NEW_HTTP;
    private static final boolean DEBUG_UNEXPECTED = EvsHTTPNetworkLink.DEBUG_UNEXPECTED;
    private static final boolean DEBUG_PERFORMANCE = EvsHTTPNetworkLink.DEBUG_PERFORMANCE;
    private static final boolean DEBUG_LIFECYCLE = EvsHTTPNetworkLink.DEBUG_LIFECYCLE;
    
    public static final boolean ALLOW_MULTI_RESPONSE_READ = false;
           
    /**
     * HTTP Connection state info
     */
    private static final byte STATE_INIT = 0;
    private static final byte STATE_HTTP_CONNECT = 1;
    private static final byte STATE_HTTP_CONNECT_RESPONSE = 2;
    private static final byte STATE_CONNECTED = 3;
    private static final byte STATE_CLOSE_WRITE = 4;
    private static final byte STATE_CLOSE_READ = 5;
    private static final byte STATE_CLOSE_WAIT = 6;
    private static final byte STATE_CLOSED = 7;
    /**
     * Shared by connect and close. connect advances it from STATE_INIT to STATE_CONNECTED, and
     * close moves it through the close states to STATE_CLOSED. connect refuses to run once any
     * close state has been reached.
     */
    private byte m_connectState = STATE_INIT;   
    
    /**
     * HTTP Connection state vars
     */
    IHTTPRequest m_connectRequest = null;
    /**
     * Non-null only while a connect response is being examined; it is cleared once the response is
     * handled, or when the request queue is reset for another try.
     */
    IHTTPResponse m_connectResponse = null;    
    /**
     * Filled from the ConnectionId header of the connect response, then added as a standard header
     * on every later request of all three clients.
     */
    private String m_connectionId = "";   
    
    /**
     * HTTP client handlers for ongoing communication
     */
    private IHTTPClient m_httpWriteClient = null;
    /**
     * Used only for data requests and their response bodies; its pipelining support bounds how
     * many read requests stay outstanding.
     */
    private IHTTPClient m_httpReadClient = null;
    /**
     * Stays null until connect receives a 200 response; close uses that null to skip the close
     * request for a link that never connected.
     */
    private IHTTPClient m_httpCloseClient = null;   
    
    /**
     * High level interface context handlers
     */    
    private final WriteContext m_writeContext;
    private final ReadContext m_readContext;    
    
    /**
     * Upper bound on read requests kept outstanding at once. It is lowered to 1 by the
     * constructor, by the negotiated parameters or by a failed pipeline test, and is never raised
     * above its starting value.
     */
    private int MAX_READ_REQUESTS = HTTP_MAX_HTTP_READ_REQUESTS;
         
    //Tunneling Parameters, defaults
    private int PEER_TUNNELING_VERSION;
    /**
     * Starts as the configured maximum and, for peer version 1, is replaced by the peer's
     * max-msg-size. It caps each outgoing request body and the excess buffer used for oversized
     * read responses.
     */
    private int MAX_MESSAGE_SIZE;
    /**
     * Default response timeout until a connect response supplies one; it is also what getSOTimeout
     * reports.
     */
    private int IDLE_TIMEOUT = 5000;
    /**
     * Replaced by the SonicPingInterval header value on connect; getKeepAlive reports it.
     */
    private int KEEPALIVE_INTERVAL = 2500;       
    private final int CLOSE_TIMEOUT;
    private final int CONNECT_TIMEOUT;    
    
    /**
     * Builds the write and read clients with identical no-cache, binary-body and custom headers;
     * the close client is deferred until connect succeeds. The write client starts with the
     * connect timeout because its first request is the connect request, and handleConnectHeaders
     * later swaps in the idle timeout.
     */
    EvsHTTPClientNetworkLink(int mode, SelectableChannel ch,  
            INetworkLinkConfig syncNwLinkConfig) throws EEvsIOException
    {        
        super(syncNwLinkConfig); 
        
        m_writeContext = new WriteContext();
        m_readContext = new ReadContext();
        
        CLOSE_TIMEOUT= syncNwLinkConfig.getHTTPCloseTimeout();
        CONNECT_TIMEOUT = syncNwLinkConfig.getHTTPConnectTimeout();
        MAX_MESSAGE_SIZE = syncNwLinkConfig.getHTTPMaxMessagetSize();
        
        m_httpWriteClient = HTTPClientFactory.createHTTPClient(m_config);        
        m_httpWriteClient.addStandardHeader("Cache-Control", "no-cache");
        m_httpWriteClient.addStandardHeader("Pragma", "no-cache");
        m_httpWriteClient.addStandardHeader("Content-Type", "application/octet-stream");        
        m_httpWriteClient.setResponseTimeout(CONNECT_TIMEOUT);
        
        /*
         * Add Custom Headers
         */
        Enumeration e = m_config.getHTTPCustomHeaders().keys();
        while(e.hasMoreElements())
        {
            String name = (String)e.nextElement();
            m_httpWriteClient.addStandardHeader(name, 
                    m_config.getHTTPCustomHeaders().getProperty(name));
        }
        
        m_httpReadClient = HTTPClientFactory.createHTTPClient(m_config);        
        m_httpReadClient.addStandardHeader("Cache-Control", "no-cache");
        m_httpReadClient.addStandardHeader("Pragma", "no-cache");
        m_httpReadClient.addStandardHeader("Content-Type", "application/octet-stream");
        /*
         * Add Custom Headers
         */
        e = m_config.getHTTPCustomHeaders().keys();
        while(e.hasMoreElements())
        {
            String name = (String)e.nextElement();
            m_httpReadClient.addStandardHeader(name, 
                    m_config.getHTTPCustomHeaders().getProperty(name));
        }      
        
        // Pipelined reads need a read client that supports pipelining, pipelining enabled in the
        // configuration, and non-blocking IO. If any of these is missing, only one read request is
        // kept outstanding.
        if(!m_httpReadClient.getPipelineEnabled() || !m_config.getHTTPPipeliningEnabled() || m_config.getBlockingIO())
        {
            MAX_READ_REQUESTS = 1;
        }
    }

    public final boolean isBlocking()
    {
        return m_config.getBlockingIO();
    }
    
    /**
     * Socket timeouts do not apply to this link. The setter ignores its argument, and the getter
     * reports the idle timeout from the connect handshake.
     */
    public void setSOTimeout(int timeout) throws EEvsIOException {
    }

    public int getSOTimeout() throws EEvsIOException {
        return IDLE_TIMEOUT;
    }

    /**
     * No selectable channel backs this link, so null is returned for both the channel and the
     * server channel.
     */
    public SelectableChannel getChannel() {
        return null;
    }
    
    public SelectableChannel getServerChannel() {
        return null;
    }

    /**
     * Address and port queries go to the write client's current connection and yield -1 or null
     * while it has none.
     */
    public int getRemotePort() {        
        IHTTPConnection connection = m_httpWriteClient.getHTTPConnection();
        if(connection != null)
            return connection.getRemotePort();
        else
            return -1;
    }

    public InetAddress getRemoteInetAddress() {        
        IHTTPConnection connection = m_httpWriteClient.getHTTPConnection();
        if(connection != null)
            return connection.getRemoteInetAddress();
        else
            return null;
    }
    
    public int getLocalPort() {
        IHTTPConnection connection = m_httpWriteClient.getHTTPConnection();
        if(connection != null)
            return connection.getLocalPort();
        else
            return -1;
    }

    public InetAddress getLocalInetAddress() {
        IHTTPConnection connection = m_httpWriteClient.getHTTPConnection();
        if(connection != null)
            return connection.getLocalInetAddress();
        else
            return null;
    }
    
    /**
     * Drives the handshake as a resumable state machine. A null response returns false with the
     * state left at STATE_HTTP_CONNECT_RESPONSE, so the next call waits for the same response
     * instead of sending a second connect request. Returns true once connected, including on later
     * calls, and throws once close has begun.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
    {
        //loops again after a bad connect response once the request queue was reset
        while(true)
        {
            switch(m_connectState)
            {
                case STATE_INIT:
                case STATE_HTTP_CONNECT:
                    // m_connectRequest is cleared right after queuing, so a fresh connect request
                    // is built every time this branch runs.
                    if(m_connectRequest == null)
                    {
                        m_connectRequest = m_httpWriteClient.createRequest();                 
                        m_connectRequest.setRequestURI(CONNECT_PATH);
                        
                        addConnectHeaders(m_connectRequest);   
                        
                        // The connect request goes through the write client's queue, the same one
                        // later used for data writes.
                        m_httpWriteClient.addRequest(m_connectRequest);   
                    }     
                    
                    m_connectRequest = null;
                
                    // Falls through to the response state within the same call, so a response that
                    // is already available is handled without another call.
                    m_connectState = STATE_HTTP_CONNECT_RESPONSE;
                    
                case STATE_HTTP_CONNECT_RESPONSE:                
                    if(m_connectResponse == null)
                    {
                        // A null response returns false; the state is already
                        // STATE_HTTP_CONNECT_RESPONSE, so the next call only waits.
                        m_connectResponse = m_httpWriteClient.getResponse(result);	
                        if(m_connectResponse == null)
                        {
                            if(DEBUG)
                                debug("Unable to get connect response: "+result);
                            return false;
                        }
                    }
                    
                    IHTTPResponse response = m_connectResponse;
                    short code = response.getStatusCode();
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, goes to the retry path.
                    if(code == 200)
                    {
                        if(DEBUG)
                            debug("Received 2XX HTTP Connect Response: "+m_connectResponse);
                    }
                    else
                    {
                        if(DEBUG_UNEXPECTED)
                        {
                            debug("Received invalid HTTP Connect Response: "+m_connectResponse);
                        }
                        
                        // If the write client can reset its request queue, the loop waits again in
                        // the response state without building a new connect request; otherwise the
                        // bad status becomes an exception.
                        if(!m_httpWriteClient.resetRequestQueue(false))
                        {  
                            throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Error creating HTTP Connection, bad response: {0}"), 
                                    new Object[] {m_connectResponse.getStatusCode() + " " 
                                            + m_connectResponse.getReasonPhrase()}));
                        }
                        else
                        {
                            m_connectResponse = null;
                            continue;
                        }
                    }                 
                    
                    // The close client must exist before handleConnectHeaders runs, since that
                    // method installs the connection id and close timeout on it.
                    try {
                        m_httpCloseClient = HTTPClientFactory.createHTTPClient(m_config);
                        m_httpCloseClient.setResponseTimeout(CLOSE_TIMEOUT);
                    } catch (EEvsIOException e) 
                    {
                        if(DEBUG_UNEXPECTED)
                            debug("ERROR CREATING CLOSE CLIENT", e);
                        throw e;
                    }
                    
                    m_httpCloseClient.addStandardHeader("Cache-Control", "no-cache");
                    m_httpCloseClient.addStandardHeader("Pragma", "no-cache");
                    m_httpCloseClient.addStandardHeader("Content-Type", "application/octet-stream");
                   /*
                    * Add Custom Headers
                    */
                    Enumeration e= m_config.getHTTPCustomHeaders().keys();
                    while(e.hasMoreElements())
                    {
                        String name = (String)e.nextElement();
                        m_httpCloseClient.addStandardHeader(name, 
                                m_config.getHTTPCustomHeaders().getProperty(name));
                    }     
                    
                    // Applies the negotiated parameters to all clients; an invalid value throws
                    // before the state reaches STATE_CONNECTED.
                    handleConnectHeaders(m_connectResponse);
                    
                    m_connectResponse.setHandled();
                    m_connectResponse = null;  
                    
                    m_connectState = STATE_CONNECTED;
                    break;
                case STATE_CONNECTED:                           
                    break;
                case STATE_CLOSE_WRITE:
                case STATE_CLOSE_READ:   
                case STATE_CLOSE_WAIT:
                case STATE_CLOSED:
                    // Connecting after close has begun always fails; a closed link cannot be
                    // reopened.
                    throw new EEvsIOException(prAccessor.getString("Illegal State: Connection Closed"), null);
                default:
                    throw new EEvsIOException(prAccessor.getString("Illegal State in Link Connect"), null);
            }   
            
            return true; //connected successfully
        }
    }
    
    /**
     * Advertises protocol version 1 plus repeated SonicTunnelingParams headers for client id,
     * version, the local maximum message size and whether more than one read request may be
     * outstanding. For example, a MAX_READ_REQUESTS of 4 sends pipeline-enabled=true and 1 sends
     * false.
     */
    private final void addConnectHeaders(IHTTPMessage m)
    {
        m.setHeader("SonicTunnelingProtocol", "1");
        m.addHeader("SonicTunnelingParams", "client-id=java");
        m.addHeader("SonicTunnelingParams", "client-version=" + 
            com.bradetec.blackbird.Version.getFullVersion()  );
        m.addHeader("SonicTunnelingParams", "max-msg-size=" + MAX_MESSAGE_SIZE  );
        m.addHeader("SonicTunnelingParams", "pipeline-enabled=" + 
                Boolean.toString(MAX_READ_REQUESTS > 1).toLowerCase());
    }
    
    /**
     * Reads the peer's protocol version and settings from the connect response and applies them.
     * Version 1 requires positive idle-timeout and max-msg-size parameters and a positive
     * SonicPingInterval header, and throws for any non-positive value. Any other version takes
     * only the ping interval, doubles it for the idle timeout (2500 gives 5000) and disables read
     * pipelining. Finally the connection id goes onto every client, with the idle timeout as the
     * response timeout for reads and writes and the close timeout for the close client.
     */
    private final void handleConnectHeaders(IHTTPResponse response) throws EEvsIOException
    {
        m_connectionId = response.getHeaderValue("ConnectionId");
        PEER_TUNNELING_VERSION = response.getHeaderAsInt("SonicTunnelingProtocol");
        
        if(PEER_TUNNELING_VERSION == 1)
        {
            Properties props = null;
            
            try
            {
                props = HTTPParseUtil.parseHeaderParams(response.getHeaderValue("SonicTunnelingParams"));
            }
            catch (Exception ex)
            {
                throw new EEvsIOException(prMessageFormat.format(
                            prAccessor.getString("Invalid connection parameter {0} - {1}"), 
                            new Object[] {"SonicTunnelingProtocol", response.getHeaderValue("SonicTunnelingProtocol")}), ex);
            }
            
            if(DEBUG)
                debug("Got broker connection parameters: " + props);
            
            // Any non-positive result, including the -1 default passed here, is rejected below.
            IDLE_TIMEOUT = getIntConnectionHeaderProperty(
            		"idle-timeout", props, 
            		-1, true);
            
            if (IDLE_TIMEOUT <= 0)
            {
                throw new EEvsIOException(prMessageFormat.format(
                            prAccessor.getString("Invalid connection parameter {0} - {1}"), 
                            new Object[] {"idle-timeout", props.getProperty("idle-timeout")}));
            }
            
            // The ping interval comes from its own header, not from the parameter list, and must
            // also be positive.
            KEEPALIVE_INTERVAL = response.getHeaderAsInt("SonicPingInterval");
            
            if(KEEPALIVE_INTERVAL <= 0)
            {
                throw new EEvsIOException(prMessageFormat.format(
                        prAccessor.getString("Invalid connection parameter {0} - {1}"), 
                        new Object[] {"SonicPingInterval", KEEPALIVE_INTERVAL+""}));
            }
            
            // The peer's limit replaces the configured one, so outgoing chunks and the excess
            // buffer follow the peer's size from here on.
            MAX_MESSAGE_SIZE = getIntConnectionHeaderProperty(
            		"max-msg-size", props, 
            		-1, true);
            
            if(MAX_MESSAGE_SIZE <= 0)
            {
                throw new EEvsIOException(prMessageFormat.format(
                        prAccessor.getString("Invalid connection parameter {0} - {1}"), 
                        new Object[] {"max-msg-size", props.getProperty("max-msg-size")}));
            }
            
            // A peer that turns pipelining off forces one outstanding read request; true leaves
            // the current limit untouched.
            if(!getBooleanConnectionHeaderProperty(
            		"pipeline-enabled", props, 
            		false, true))
            {
                MAX_READ_REQUESTS = 1;
            }
        }
        else
        {
            KEEPALIVE_INTERVAL = response.getHeaderAsInt("SonicPingInterval");
            IDLE_TIMEOUT = KEEPALIVE_INTERVAL * 2;
            
            MAX_READ_REQUESTS = 1;
            if(DEBUG_UNEXPECTED)
                debug("Old tunneling version detected "+response);
        }      
        
       
        m_httpWriteClient.addStandardHeader("ConnectionId", m_connectionId);  
        m_httpWriteClient.setResponseTimeout(IDLE_TIMEOUT);
        
        m_httpReadClient.addStandardHeader("ConnectionId", m_connectionId);  
        m_httpReadClient.setResponseTimeout(IDLE_TIMEOUT);
        
        m_httpCloseClient.addStandardHeader("ConnectionId", m_connectionId);  
        m_httpCloseClient.setResponseTimeout(CLOSE_TIMEOUT);
    }
    
    /**
     * True when SonicConnection equals closed in any letter case. write and read use it to throw
     * on a bad response instead of resetting and retrying.
     */
    private final boolean hasClosedHeader(IHTTPMessage msg)
    {
        String val = msg.getHeaderValue("SonicConnection");
        if(val != null && val.equalsIgnoreCase("closed"))
            return true;
        return false;
    }
    
    /**
     * Client links cannot accept connections, so accept always throws.
     */
    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException
    {
        throw new EEvsIOException(prAccessor.getString("Accept not supported for client link"), null);
    }  

    /**
     * Queues without waiting; responses for the queued requests are collected later by write.
     */
    public final void addWrite(ByteBuffer buffer, IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        if(buffer == null)
            throw new NullPointerException("null write buffer");
        
        m_writeContext.addWrite(buffer, listener);
    }  
    
    /**
     * Processes responses to outstanding write requests.
     * Returns true if everything has been written,
     * otherwise returns false and it will be called again later
     */
    public final boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {        
        return m_writeContext.write(result);       
    }
    
    
    public long getKeepAlive()
    {
        return KEEPALIVE_INTERVAL;
    }
    
    /**
     * Reads are driven by the read context's state machine, which keeps partial progress between
     * calls.
     */
    public int read(ByteBuffer buffer, EvsNetworkLinkResult result ) throws EEvsIOException
    {
        return m_readContext.processReadState(buffer, result);
    }
    
    /**
     * Steps through closing the write client, the read client and then the close client, falling
     * through the states so one call can finish everything. Errors from closing each client are
     * logged and swallowed so later steps still run. Without immediate, a missing close response
     * returns false and the next call resumes in STATE_CLOSE_WAIT without sending another close
     * request. With immediate, the close client is shut down whether or not a response arrived.
     * Being synchronized, concurrent callers step through the states one at a time.
     */
    public synchronized boolean close(EvsNetworkLinkResult result, boolean immediate) throws EEvsIOException
    {         
        IHTTPRequest request;
        IHTTPResponse response;  
        
        if(DEBUG || DEBUG_LIFECYCLE)
            debug("In close "+Thread.currentThread()+m_connectState);
        
        switch(m_connectState)
        {
            case STATE_INIT:
            case STATE_HTTP_CONNECT:
            case STATE_HTTP_CONNECT_RESPONSE:
            case STATE_CONNECTED:
                // Any state before closing, including an unfinished connect, starts the close
                // sequence.
                m_connectState = STATE_CLOSE_WRITE;
                
            case STATE_CLOSE_WRITE:
                try
                {
                    m_httpWriteClient.close(result);
                }
                catch(EEvsIOException ioe)
                {
                    if( DEBUG || DEBUG_UNEXPECTED)
                        debug("Error closing write client: "+ioe.getMessage(), ioe);
                }
                
                m_connectState = STATE_CLOSE_READ;
            case STATE_CLOSE_READ:
                try
                {
                    m_httpReadClient.close(result);
                }
                catch(EEvsIOException ioe)
                {
                    if( DEBUG || DEBUG_UNEXPECTED)
                        debug("Error closing read client: "+ioe.getMessage(), ioe);
                }
                
                // A null close client means connect never succeeded, so no close request is sent
                // and the link is marked closed at once.
                if(m_httpCloseClient == null)
                {
                    m_connectState = STATE_CLOSED;
                    return true;
                }         
                
                // The close request goes to CLOSE_PATH with Connection: close and carries the
                // connection id installed by handleConnectHeaders.
                request = m_httpCloseClient.createRequest();
                request.setHeader("Connection", "close");
                request.setRequestURI(CLOSE_PATH);
                                
                m_httpCloseClient.addRequest(request);
                
                m_connectState = STATE_CLOSE_WAIT;
            case STATE_CLOSE_WAIT:
                if(DEBUG || DEBUG_LIFECYCLE)
                    debug("In close "+Thread.currentThread()+m_connectState);
                response = m_httpCloseClient.getResponse(result);
                if(response == null)
                {                  
                    if(!immediate)
                    {
                        if(DEBUG || DEBUG_LIFECYCLE)
                            debug("In close "+Thread.currentThread()+m_connectState);
                        return false;
                    }
                }
                else
                    response.setHandled();
                
                try
                {
                    m_httpCloseClient.close(result);
                }
                catch(EEvsIOException ioe)
                {
                    if( DEBUG || DEBUG_UNEXPECTED)
                        debug("Error closing close client: "+ioe.getMessage(), ioe);
                }
                
                m_connectState = STATE_CLOSED;
                break;
                
            case STATE_CLOSED: //previously closed
                break;
            default: //cant happen
                throw new IllegalStateException("Illegal state in close");    
        }
        
        return true;
    }        
    
  
    
    /**
     * Pairs the caller's original buffer with its listener. It is attached only to the last
     * request of a write, so the listener is told once, with the whole buffer, when that request
     * gets a 200 response.
     */
    final class ClientWriteInfo
	{
	    final ByteBuffer buffer;
	    final IEvsAsyncWriteListener listener;
	    
	    ClientWriteInfo(ByteBuffer buffer, IEvsAsyncWriteListener listener)
	    {
	        this.listener = listener;
	        this.buffer = buffer;
	    }
	}
    
    /**
     * Turns queued buffers into sequence-numbered write requests on the write client and counts
     * those still awaiting a response. addWrite only queues; write collects responses until the
     * count reaches zero.
     */
    private final class WriteContext
    {
        private int m_writeRequestsOutstanding = 0;
        /**
         * Numbers every write request, chunks included, starting at 0 and never reset.
         */
        private int m_writeSeqNumber = 0;
        /**
         * Only gates the one-time debug report of the pipeline length.
         */
        private boolean m_firstResponse = true;
        private int m_retryCount = 0;
        private final boolean m_isBlocking;
        
        WriteContext()
        {
            m_isBlocking = m_config.getBlockingIO();
        }
        
        /**
         * A buffer whose remaining bytes fit in MAX_MESSAGE_SIZE goes out as one request; a larger
         * one is cut into chunks of that size plus a last chunk no larger. With position 0, limit
         * 2500 and a maximum of 1000, three requests carry bytes 0-1000, 1000-2000 and 2000-2500
         * with consecutive sequence numbers, and only the third carries the ClientWriteInfo.
         * Exactly 1000 remaining bytes take the single-request path. Chunks are slices sharing the
         * caller's buffer, so its contents must stay unchanged until the listener fires.
         */
        private final void addWrite(ByteBuffer b, IEvsAsyncWriteListener listener)
        {       
        	if(DEBUG)
        		debug("Sending: "+b.remaining());
            
            if(b.remaining() > MAX_MESSAGE_SIZE)
            {
                
                if(DEBUG)
                    debug("Slicing buffer: "+b);
                //split up request
                int lim;
                // dup is taken from index 0 so the slice below starts at the buffer's own index 0;
                // its limit marks the end of the first chunk.
                ByteBuffer dup = b.duplicate();
                dup.position(0);
                dup.limit(b.position() + MAX_MESSAGE_SIZE);

                lim = b.limit();

                IHTTPRequest request;

                request = m_httpWriteClient.createRequest();
                request.setRequestURI(WRITE_DATA_PATH);
                request.setHeader("SequenceNumber", m_writeSeqNumber+++"");

                // Setting the slice's position to the original position leaves exactly
                // MAX_MESSAGE_SIZE bytes remaining, starting where the caller's data starts.
                ByteBuffer segment = dup.slice();  
                //make it look like the correct buffer position
                segment.position(b.position());
                request.setBody(segment);
                // Intermediate chunks carry no attachment, so their 200 responses only lower the
                // outstanding count.
                request.setAttachment(null);

                //add to write HTTPClient
                m_httpWriteClient.addRequest(request); 
                m_writeRequestsOutstanding++;

                // The next chunk starts where this one ended; restoring the full limit lets the
                // loop measure what is still left.
                dup.position(dup.limit());  
                dup.limit(lim);
                while(dup.remaining() > MAX_MESSAGE_SIZE)
                {
                    dup.limit((dup.position() + MAX_MESSAGE_SIZE));
                    
                    request = m_httpWriteClient.createRequest();
                    request.setRequestURI(WRITE_DATA_PATH);
                    request.setHeader("SequenceNumber", m_writeSeqNumber+++"");

                    segment = dup.slice();                    
                    request.setBody(segment);
                    request.setAttachment(null);

                    //add to write HTTPClient
                    m_httpWriteClient.addRequest(request);

                    m_writeRequestsOutstanding++;

                    dup.position(dup.limit());
                    dup.limit(lim);

                }
                // The last chunk holds the remainder, at most MAX_MESSAGE_SIZE bytes, and is the
                // only one tied to the listener.
                request = m_httpWriteClient.createRequest();
                request.setRequestURI(WRITE_DATA_PATH);
                request.setHeader("SequenceNumber", m_writeSeqNumber+++"");
                
                segment = dup.slice(); 
                request.setBody(segment);
                
                request.setAttachment(new ClientWriteInfo(
                        b, listener));
                
                //add to write HTTPClient
                m_httpWriteClient.addRequest(request);

                m_writeRequestsOutstanding++;       
            }
            else
            {
                IHTTPRequest request = null;
                    
                {
                    request = m_httpWriteClient.createRequest();

                    request.setRequestURI(WRITE_DATA_PATH);
                    
                    request.setHeader("SequenceNumber", m_writeSeqNumber+++"");
                    
                    request.setBody(b);
                    
                    request.setAttachment(new ClientWriteInfo(
                            b, listener));
                    
                    //add to write HTTPClient
                    m_httpWriteClient.addRequest(request);

                    m_writeRequestsOutstanding++;
                }
            }
            
        }// END addWrite
        
        /**
         * Collects write responses one at a time until none are outstanding. A 200 notifies the
         * listener, if the request carried one, and lowers the count. A 204 resets the write queue
         * with true and retries without lowering it. Any other status resets and retries, or
         * throws when the peer sent a closed header or the reset fails.
         */
        private final boolean write(EvsNetworkLinkResult result) throws EEvsIOException
        {	       
            while(m_writeRequestsOutstanding > 0) {

                IHTTPResponse response = m_httpWriteClient.getResponse(result);
                if(response != null)
                {
                    if(DEBUG && m_firstResponse)
                    {
                    	m_firstResponse = false;
                    	
                    	if(DEBUG_PERFORMANCE)
                    	    debug("Got first response with a pipeline length of: "+
                    	      m_writeRequestsOutstanding+" "+response);
                    }                    

                    switch(response.getStatusCode())
                    {
                        case(200):
                        {
                            // A sequence mismatch is only logged, never treated as an error.
                            if(DEBUG_UNEXPECTED && PEER_TUNNELING_VERSION > 1 && 
                                    response.getHeaderAsInt("SequenceNumber") != 
                                        response.getHTTPRequest().getHeaderAsInt("SequenceNumber"))
                            {
                                debug(prMessageFormat.format(
                                        prAccessor.getString("Invalid write sequence header in response: {0}. Expected {1}"), 
                                        new Object[] {response.getHeaderValue("SequenceNumber"), 
                                        "" + response.getHTTPRequest().getHeaderValue("SequenceNumber")}));
                            }

                            // The answered request is reached through getHTTPRequest, so its
                            // attachment decides whether a listener is notified.
                            ClientWriteInfo writeInfo = 
                                (ClientWriteInfo)response.getHTTPRequest().getAttachment();

                            if(writeInfo != null)
                                writeInfo.listener.onAsyncWriteComplete(writeInfo.buffer);          

                            response.setHandled();
                            m_writeRequestsOutstanding--;
                            break;
                            
                        }
                        case(204):
                            if(DEBUG_UNEXPECTED)
                                debug("Got 204 response for: "+response+
                                    ", Corresponding Request:\n"+
                                    response.getHTTPRequest());
                            
                            // The result of this reset is ignored and the outstanding count is
                            // unchanged, so the loop keeps waiting with the same count.
                            m_httpWriteClient.resetRequestQueue(true);
                            break;
                        default:
							if(!hasClosedHeader(response) && m_httpWriteClient.resetRequestQueue(false))
                            	break;
                            
                            EEvsIOException eioe = new EEvsIOException(prMessageFormat.format(
                                    prAccessor.getString("Bad HTTP Response: {0} {1}"), 
                                    new Object[] {response.getStatusCode()+"", response.getReasonPhrase()}), null);
                            if(DEBUG_UNEXPECTED)
						    {
							    debug("Bad HTTP Response: "+response);
							    eioe.printStackTrace();
					        }						
							throw eioe;
                    }
                }
                else
                {
                    if(DEBUG && m_firstResponse)	                    
                            debug("Unable to read response: "+result);
                    
                    // Blocking mode keeps polling on a missing response; non-blocking mode returns
                    // so the caller calls write again later.
                    if(m_isBlocking) //only keep trying if we block
                        continue;
                    
                    if(m_writeRequestsOutstanding <= 0)
                        return true;        						
                    else
                        return false;
                    
                }
            }                        
            
            return true;
        }
    }
    
    /**
     * Keeps read requests outstanding on the read client and copies their response bodies into
     * caller buffers. Each 200 body is read into the caller's buffer; whatever does not fit goes
     * into an excess buffer that the next calls drain before touching the network. Finishing a
     * response advances the acknowledged sequence number, which the next request reports to the
     * peer in SonicAckSeqNo.
     */
    private final class ReadContext
    {        
        private static final int STATE_NEW_READ = 0;
        private static final int STATE_DRAIN_EXCESS_BUFFER = 1;
        private static final int STATE_RESPONSE_WAIT = 2;
        private static final int STATE_RESPONSE_READ = 3;
        private static final int STATE_FILL_EXCESS_BUFFER =4;
        private static final int STATE_ACK_DATA = 5;
        /**
         * Starts in STATE_RESPONSE_WAIT rather than STATE_NEW_READ, so the first call skips the
         * buffer-space check and the excess drain.
         */
        private int m_state = STATE_RESPONSE_WAIT;
        
        private IHTTPResponse m_response = null;
        /**
         * Read requests are numbered from 1, while the first response is expected to carry 2. Each
         * consumed 200 or 204 response raises the expected number by one, and m_lastRespSeqNo
         * records the last consumed one for acknowledgement, 0 before any.
         */
        private int m_reqSeqNumber = 1;
        private int m_respSeqNumber = 2;
        private int m_lastRespSeqNo = 0;
        /**
         * Requests queued on the read client but not yet consumed; it drops only when a response
         * is finished or is a 204.
         */
        private int m_requestsOutstanding = 0;
        private int m_noResponseCount = 0;
        
        /**
         * Bytes placed in the caller's buffer during the current read, including any drained from
         * the excess buffer; this is the value returned.
         */
        private int m_bytesRead = 0;	
        private boolean m_continuedRead = false;
        /**
         * Caller buffer position where the current response's body began, used to roll back a
         * failed or oversized read.
         */
        private int m_readBufferRewindPos=0;
        
        /**
         * Holds the part of a response body that did not fit the caller's buffer. After flip it is
         * drained by later calls, and it is null when there is nothing pending.
         */
        private ByteBuffer m_excessBuffer=null;
        private int m_excessBytesAlreadyRead=0;     
        /**
         * Read requests to keep outstanding right now. It starts at 1 and is set to
         * MAX_READ_REQUESTS when pipeline detection starts. It then grows with 200 responses and
         * shrinks with 204 responses, staying between 1 and MAX_READ_REQUESTS.
         */
        private int m_readRequestCount = 1;
        
        private final boolean m_isBlocking;
        
        private ReadContext()
        {
            m_isBlocking = m_config.getBlockingIO();
        }
        
        /**
         * Detection starts at most once. m_pipelineDetect marks the requests sent with
         * SonicPipelineTest, and m_pipelineCapable turns on adaptive request counts once a
         * response echoes true.
         */
        private boolean m_pipelineTested = false;
        private boolean m_pipelineDetect = false;
        private boolean m_pipelineCapable = false;
        
        /**
         *  Writes all outstanding read requests
         *  Returns when something has been read or
         *  if in non-blocking when nothing is available to
         *  read
         */
        private final int processReadState(ByteBuffer buffer, EvsNetworkLinkResult result) throws EEvsIOException
        {             
            // Each pass of the loop tops up outstanding requests before acting on m_state, so any
            // continue sends replacements for consumed responses. Returns the bytes copied into
            // the caller's buffer, or 0 when a non-blocking call finds nothing ready; partial
            // state is kept so the next call resumes.
            while(true) {

                // While the read client reports a pipeline length of 1 or less, this check repeats
                // on every pass. Otherwise the limit is capped to that length, or detection is
                // skipped when only one request is allowed.
                if(!m_pipelineTested)
                {
                    if(m_httpReadClient.getMaxPipelineLength() > 1)
                    {
                        if(MAX_READ_REQUESTS <= 1)
                        {
                            m_pipelineTested = true;
                            m_pipelineCapable = false;
                            MAX_READ_REQUESTS = 1;
                        }
                        else
                        {
                            MAX_READ_REQUESTS = Math.min(m_httpReadClient.getMaxPipelineLength(), 
                                    MAX_READ_REQUESTS);
                            m_pipelineDetect = true;
                            m_readRequestCount = MAX_READ_REQUESTS;
                        }
                    }
                }
                                    
                //First check to make sure we have all our read requests
                //This step is required to support HTTP pipelining where
                //a node can send multiple pending requests
                //without waiting for the response to come back for 
                //a higher level application response scheme
                while(m_requestsOutstanding < m_readRequestCount)
                {
                    final IHTTPRequest request;

                    request = m_httpReadClient.createRequest();
                    if(m_pipelineDetect)
                        request.setHeader("SonicPipelineTest", "true");
                    request.setRequestURI(GET_DATA_PATH); 
                    // Each request carries its own sequence number and acknowledges the last
                    // consumed response. With a count of 3 and one request outstanding, two
                    // requests numbered next in order are queued.
                    request.setHeader("SequenceNumber", m_reqSeqNumber+++"");  
                    request.setHeader("SonicAckSeqNo", m_lastRespSeqNo+"");

                    //add to read HTTPClient
                    m_httpReadClient.addRequest(request);

                    m_requestsOutstanding++;
                } 
                
                // Only the first batch of requests carries the test header, since the test is
                // marked done once they are queued.
                if(m_pipelineDetect)
                    m_pipelineTested = true;

                switch(m_state)
                {
                case(STATE_NEW_READ):
                    // A full caller buffer is rejected because nothing could be read into it.
                    if(!buffer.hasRemaining())
                        throw new IllegalStateException("Buffer Underflow");

                    m_bytesRead = 0;	            
                    m_continuedRead = false;

                    m_state = STATE_DRAIN_EXCESS_BUFFER;
                    //Fall Through
                case(STATE_DRAIN_EXCESS_BUFFER):
                    // Bytes left over from an oversized response are delivered before any new
                    // response is read. With 300 bytes left and room for 100, the limit is
                    // narrowed so put copies 100, then restored so 200 wait for the next call.
                    if(m_excessBuffer != null)
                    {
                        if(m_excessBuffer.remaining() > buffer.remaining())
                        {
                            int lim = m_excessBuffer.limit();
                            m_excessBuffer.limit(m_excessBuffer.position() + buffer.remaining());

                            m_bytesRead = m_excessBuffer.remaining();
                            
                            if(DEBUG_PERFORMANCE)
                                debug("Draining "+m_bytesRead+" from excess buffer");

                            buffer.put(m_excessBuffer);

                            m_excessBuffer.limit(lim);
                        }
                        else
                        {
                            m_bytesRead = m_excessBuffer.remaining();
                            
                            if(DEBUG_PERFORMANCE)
                                debug("Completely Draining excess buffer: "+m_bytesRead);

                            buffer.put(m_excessBuffer);
                            m_excessBuffer = null;
                        }

                        // Returning here keeps excess bytes and a new response out of the same
                        // call; the next call drains again or goes on to the network.
                        m_state = STATE_NEW_READ;

                        return m_bytesRead;
                    }

                    m_state = STATE_RESPONSE_WAIT;
                    //Fall Through
                case(STATE_RESPONSE_WAIT):	               
                    m_response = m_httpReadClient.getResponse(result);	                  

                    if(m_response == null)
                    {
                        if( DEBUG_UNEXPECTED || DEBUG_PERFORMANCE )
                        {
                            m_noResponseCount++;
                            if(m_noResponseCount > 5)
                                debug("Still no read response available after: "+
                                        m_noResponseCount+" "+result);
                        }
                        
                        if(m_continuedRead) // we already have some data
                        {
                            m_state = STATE_NEW_READ;
                            return m_bytesRead;
                        }
                        else if(m_isBlocking)
                        {
                            continue;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                    else
                    {
                        if( DEBUG_UNEXPECTED || DEBUG_PERFORMANCE )
                            m_noResponseCount = 0;
                    }

                    // For protocol version 1 and above, a 200 or 204 must carry the next expected
                    // sequence number. A mismatch resets the queue and retries, or throws when the
                    // reset fails.
                    if(PEER_TUNNELING_VERSION >= 1)
                    {
                        int seqNo = m_response.getHeaderAsInt("SequenceNumber");
                        if( (m_response.getStatusCode() == 200 || m_response.getStatusCode() == 204 ) && 
                                seqNo != m_respSeqNumber )
                        {	
                            if(DEBUG_UNEXPECTED)
                                debug("Invalid read sequence header,  Expected: "+m_respSeqNumber+" from "+m_response);

                            if(m_continuedRead) //We already have some data
                            {
                                m_state = STATE_NEW_READ;
                                return m_bytesRead;
                            }
                            else if( m_httpReadClient.resetRequestQueue(false))
                                continue;
                            else                            
                                throw new EEvsIOException(prMessageFormat.format(
                                        prAccessor.getString("Invalid read sequence header: {0}. Expected {1}"), 		                    		
                                        new Object[] {m_response.getHeaderValue("SequenceNumber"), m_respSeqNumber+""}), null);
                        }
                    }

                    //Pipeline testing    
                    if(m_pipelineDetect)
                    {
                        // A response without the test header leaves detection on for the next one;
                        // any value other than true drops back to one outstanding request.
                        String pipeline = m_response.getHeaderValue("SonicPipelineTest");
                        if(pipeline != null )
                        {
                            if(pipeline.trim().equalsIgnoreCase("true"))
                            {
                                m_pipelineCapable = true;
                            }
                            else
                            {
                                if(DEBUG || DEBUG_PERFORMANCE)
                                    debug("Failed pipeline test!");

                                m_pipelineCapable = false;
                                MAX_READ_REQUESTS = 1;
                                m_readRequestCount = MAX_READ_REQUESTS;
                            }
                            m_pipelineDetect = false;	
                        }                   
                    }

                    switch(m_response.getStatusCode())
                    {
                        case(200):
                            m_state = STATE_RESPONSE_READ;
                            // Once the peer has passed the pipeline test, each data-bearing
                            // response widens the pipeline by one request, up to
                            // MAX_READ_REQUESTS.
                            if(m_pipelineCapable)
                            {
                                if(m_readRequestCount < MAX_READ_REQUESTS)
                                {
                                    m_readRequestCount++;
                                }
                            }
                            // Remembers where this body begins so a later failure can roll the
                            // caller's buffer back to exclude its partial bytes.
                            m_readBufferRewindPos = buffer.position();	                        
                            break;
                        // A 204 carries no data. It is consumed and acknowledged like a finished
                        // response and narrows the pipeline by one, down to 1. The loop then
                        // queues a replacement request and waits for the next response.
                        case(204): 
                            m_response.setHandled();                        
                            m_lastRespSeqNo = m_respSeqNumber;
                            m_requestsOutstanding--;
                            m_respSeqNumber++;	

                            if(m_pipelineCapable)
                            {
                                if(m_readRequestCount > 1) 
                                {
                                    m_readRequestCount--;
                                }
                            }

                            m_state = STATE_RESPONSE_WAIT;

                            continue;

                        default:
                            if(DEBUG || DEBUG_UNEXPECTED)
                                debug("Received bad response to get data request: "+m_response);

                            // A bad status throws if the peer reported the connection closed or
                            // the queue cannot be reset; otherwise the loop retries after the
                            // reset.
                            if(m_continuedRead)
                            {
                                m_state = STATE_NEW_READ;
                                return m_bytesRead;
                            }
							else if(hasClosedHeader(m_response) || !m_httpReadClient.resetRequestQueue(false))						
                                throw new EEvsIOException(prMessageFormat.format(
                                        prAccessor.getString("Bad Read response: {0} {1}"), 
                                        new Object[] {m_response.getStatusCode()+"", m_response.getReasonPhrase()}), null);
                            
                            continue;
                    }

                    //Fall Through on success only
                case(STATE_RESPONSE_READ):	                
                        
                    //read body into buffer
                    if( ! m_response.isFinished() )
                    {
                        int pos=buffer.position();	                        
                        try
                        {	 
                        	m_httpReadClient.readResponseBody(buffer, result);
                            m_bytesRead += (buffer.position() - pos);
                        }
                        catch(EEvsIOException eeioe)
                        {
                            // The failed read drops everything this response wrote into the
                            // buffer. With the body starting at 50 and the position at 120 before
                            // the failed read, m_bytesRead loses 70 and the position returns to
                            // 50.
                            if(DEBUG_UNEXPECTED)
                                debug("IOException reading response "+m_bytesRead+" bytes read so far. Response: "+m_response, eeioe);     
                            					//	 Rewind back to start of read
                            m_bytesRead -= (pos - m_readBufferRewindPos);
                            buffer.position(m_readBufferRewindPos);                            
                            m_state = STATE_RESPONSE_WAIT;
                            
                            if( m_httpReadClient.resetRequestQueue(false) )
                                continue;

                            throw eeioe;
                        }
                    }

                    // A finished body goes to STATE_ACK_DATA through the loop top, which first
                    // queues a replacement request acknowledging this response.
                    if( m_response.isFinished())
                    {
                        m_response.setHandled();
                        m_requestsOutstanding--;
                        m_lastRespSeqNo = m_respSeqNumber;
                        m_respSeqNumber++;

                        m_state = STATE_ACK_DATA;
                        continue;
                    }
                    else if(buffer.hasRemaining()) //return if we cant block or theres nothing else to read
                    {
                        if(DEBUG)
                            debug("Unable to finish reading response "+m_response.getRemainingBody()+" left in response. Read So far"+
                                    m_bytesRead+" "+result);                            

                        // The body is not yet available and the buffer still has room. The state
                        // stays STATE_RESPONSE_READ, so the next call keeps filling the same
                        // buffer and adding to m_bytesRead.
                        if(m_isBlocking)
                            continue;
                        
                        return 0;                            
                    }

                    //bytes of this response already read into the caller's buffer
                    m_excessBytesAlreadyRead = buffer.position() - m_readBufferRewindPos;		
                   
                    /*
                     * Allocate the excess buffer for the rest of the response body,
                     * using the max message size if the content length is unknown
                     * or larger than the max message size
                     */
                    int bodyLimit;
                    // The excess buffer holds the rest of the body, capped by the content length
                    // and MAX_MESSAGE_SIZE. With 1000 bytes already read, a content length of 3000
                    // gives 2000 bytes, and a content length of 5000 with a maximum of 4096 gives
                    // 3096. An unknown length uses the maximum minus 1000, and the size is never
                    // negative.
                    if(m_response.getContentLength() >= 0)
                        bodyLimit = Math.min(m_response.getContentLength(), MAX_MESSAGE_SIZE);
                    else
                        bodyLimit = MAX_MESSAGE_SIZE;
                    m_excessBuffer = ByteBuffer.allocate(Math.max(0, bodyLimit - m_excessBytesAlreadyRead));
                    
                    m_state = STATE_FILL_EXCESS_BUFFER;	                    
                    //Fall Throgh
                case(STATE_FILL_EXCESS_BUFFER):	                  
                    
                        // Reading into the excess buffer keeps the caller's full buffer intact. On
                        // failure, both the caller's partial bytes for this response and the
                        // excess buffer are discarded before a reset or rethrow.
                        if( ! m_response.isFinished() )
                        {
                            try
                            {	 
                                m_httpReadClient.readResponseBody(m_excessBuffer, result);
                            }
                            catch(EEvsIOException eeioe)
                            {
                                if(DEBUG_UNEXPECTED)
                                    debug("IOException reading request"+m_bytesRead+" bytes read so far. Response: "+m_response);                                
                                
                                //	 Rewind back to start of read	
                                m_bytesRead -= (buffer.position() - m_readBufferRewindPos);
                                buffer.position(m_readBufferRewindPos);	
                                m_excessBuffer = null;
                                
                                m_state = STATE_RESPONSE_WAIT;
                                
                                if(m_httpReadClient.resetRequestQueue(false))
                                    continue;
                                    
                                throw eeioe;
                            }
                        }

                        if( m_response.isFinished())
                        {
                            m_response.setHandled();
                            m_requestsOutstanding--;
                            m_lastRespSeqNo = m_respSeqNumber;
                            m_respSeqNumber++;
                            // Flipping makes the collected bytes readable for the drain step of
                            // the next call.
                            m_excessBuffer.flip();
                            m_state = STATE_ACK_DATA;
                            continue;
                        }
                        else if(m_excessBuffer.hasRemaining()) 
                        {
                            if(DEBUG)
                                debug("Unable to finish reading response into excess buffer "+m_response.getRemainingBody()+" left in response. Read So far"+
                                        m_bytesRead+" "+result);
                            // The excess buffer still has room but more body is not yet available,
                            // so the call waits or returns 0 and resumes filling later.
                            if(m_isBlocking)
                                continue;
                            
                            return 0;                             
                        }
                        else
                        {
                            // A full excess buffer with body still unread means the response is
                            // larger than the allowed size. It is dropped, the caller's buffer is
                            // rolled back, and the queue is reset or the read fails.
                            if(DEBUG_UNEXPECTED)
                                debug("Maximum request size exceeded: "+m_excessBuffer.capacity()+m_bytesRead+" bytes read, response: "+m_response);                            
                            
                            // The capacity is kept before the buffer is dropped so it can appear
                            // in the error message.
                            int excessCapacity = m_excessBuffer.capacity();
                    	    //	 Rewind back to start of read
                        	buffer.position(m_readBufferRewindPos);    
                            m_excessBuffer = null; 
                            m_state = STATE_RESPONSE_WAIT;
                            
                            if(!m_httpReadClient.resetRequestQueue(false))
                        		throw new EEvsIOException("Maximum request size exceeded: "+excessCapacity+m_bytesRead);                                
                            
                            continue;
                        }
                    
                case(STATE_ACK_DATA):	
                    // A failed flush is only logged, and the bytes already read are still
                    // returned.
                    if(!m_httpReadClient.writeRequests(result))
                    {
                        if(DEBUG_PERFORMANCE)
                        	debug("Unable to write ack");
                    }

                    // Returning through STATE_NEW_READ means the next call first drains any excess
                    // buffer filled by this response.
                    m_state = STATE_NEW_READ;	                      

                    return m_bytesRead;

                default: /// Should never occur
                    throw new IllegalStateException(prMessageFormat.format(prAccessor.getString("Illegal state for HTTP client link read: {0}"), 
                            new Object[] {m_state+""}));
                }
            }                    
        }
    }


	/**
	 * No header space is reserved when HTTP_HEADER_RESERVE is 0; otherwise the write client
	 * decides how much to request.
	 */
	@Override
	public final int getRequestedHeaderReserve() {
		if(HTTP_HEADER_RESERVE == 0)
            return 0;

		return m_httpWriteClient.getRequestedHttpDataReserve();
	}

	
	@Override
	public final int getRequestedTrailerReserve() {
		// No trailer space is ever requested for this link.
		return 0;
	}
}
