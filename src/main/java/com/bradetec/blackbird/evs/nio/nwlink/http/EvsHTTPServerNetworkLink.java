package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.DelegatingNetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPRequest;
import com.bradetec.blackbird.http.impl.HTTPResponse;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The server side of the HTTP tunnel (tunnelling protocol 1). In mode 0 it listens on the
 * configured local address and port (over SSL for the "https" link type) and serves the tunnel requests (a thread per HTTP
 * connection): POST /SC/New opens a tunnel connection, which accept returns as a link of its
 * own; /SC/Exist carries the client's data to it (the answer repeats its SequenceNumber);
 * /SC/ReqData waits for data the server wrote (204 when none came in time), answered with the
 * request's SequenceNumber plus one; /SC/Close ends it. The tunnel connection links are blocking.
 */
public class EvsHTTPServerNetworkLink extends EvsHTTPNetworkLink
{
    private static final boolean DEBUG = DEBUG_NEW_HTTP;

    // listening link
    private IEvsNetworkLink m_listener = null;
    /**
     * Tunnel links opened by /SC/New and not yet returned by accept; guarded by the list's own
     * monitor.
     */
    private final LinkedList m_acceptQueue = new LinkedList();
    /**
     * Open tunnel links by id; guarded by the map's own monitor, since request threads add and
     * look up concurrently.
     */
    private final Map m_connections = new HashMap();
    /**
     * Ids count up from 1 and are only changed under the m_connections lock.
     */
    private int m_nextId = 1;
    private final long m_idleTimeout;
    private final int m_maxMsgSize;

    // tunnel connection link
    private EvsHTTPServerNetworkLink m_server = null;
    private String m_connectionId = null;
    /**
     * Buffers received from /SC/Exist, read in order; guarded by this link's monitor.
     */
    private final LinkedList m_in = new LinkedList();
    /**
     * Pairs of buffer and listener, waiting for /SC/ReqData polls to take them.
     */
    private final LinkedList m_out = new LinkedList();
    private boolean m_closed = false;
    /**
     * 0 or less: read and accept wait without limit.
     */
    private int m_soTimeout = 0;
    private InetAddress m_remoteAddress = null;
    /**
     * Stays -1 on the listening link.
     */
    private int m_remotePort = -1;

    /**
     * Listening link: opens the listener and starts a daemon acceptor thread, so the constructor
     * returns at once.
     */
    EvsHTTPServerNetworkLink(int mode, SelectableChannel channel, INetworkLinkConfig config) throws EEvsIOException
    {
        super(config);
        long idle = config.getHTTPServerLinkIdleTimeout();
        // 0 or less gives 30000 ms; the value is also sent to clients and halved for pings.
        m_idleTimeout = idle > 0 ? idle : 30000;
        // Default is 1 << 20 = 1048576 bytes; a larger request body ends the HTTP connection.
        m_maxMsgSize = config.getHTTPMaxMessagetSize() > 0 ? config.getHTTPMaxMessagetSize() : 1 << 20;
        // https: the tunnel runs over SSL
        m_listener = EvsNetworkLinkFactory.create("https".equalsIgnoreCase(config.getLinkType()) ? "ssl" : "tcp", 0, null,
            new DelegatingNetworkLinkConfig(config)
            {
                // The acceptor and request threads block on the listener, whatever the configured
                // mode.
                public boolean getBlockingIO() { return true; }
            });
        // Started last, so acceptLoop already sees the listener set.
        Thread t = new Thread(new Runnable() { public void run() { acceptLoop(); } }, "HTTP tunnel acceptor " + getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /**
     * Tunnel connection link: shares the server's config and limits; the HTTP connection only
     * supplies the client's address, since later requests for it may come on other connections.
     */
    private EvsHTTPServerNetworkLink(EvsHTTPServerNetworkLink server, String id, IEvsNetworkLink tcp)
    {
        super(server.m_config);
        m_server = server;
        m_connectionId = id;
        m_idleTimeout = server.m_idleTimeout;
        m_maxMsgSize = server.m_maxMsgSize;
        m_remoteAddress = tcp.getRemoteInetAddress();
        m_remotePort = tcp.getRemotePort();
    }

    private void acceptLoop()
    {
        EvsNetworkLinkResult result = new EvsNetworkLinkResult();
        while (true)
        {
            final IEvsNetworkLink tcp;
            try
            {
                tcp = m_listener.accept(result);
            }
            catch (EEvsIOException e)
            {
                // Any accept failure ends the loop for good; no new HTTP connections are served
                // after it.
                if (DEBUG) debug("Tunnel acceptor ends", e);
                return;
            }
            // One thread per HTTP connection, so a /SC/ReqData waiting for data does not hold up
            // other connections.
            Thread t = new Thread(new Runnable() { public void run() { serve(tcp); } }, "HTTP tunnel connection " + tcp.getRemotePort());
            t.setDaemon(true);
            t.start();
        }
    }

    /** Reads requests from one HTTP connection and answers each in turn. */
    private void serve(IEvsNetworkLink tcp)
    {
        // Serves requests one after another on a single HTTP connection until either side asks to
        // close or an error occurs.
        HTTPConnection conn = new HTTPConnection();
        conn.setNetworkLink(tcp);
        EvsNetworkLinkResult result = new EvsNetworkLinkResult();
        try
        {
            while (true)
            {
                HTTPRequest request = new HTTPRequest(conn, 1);
                request.readMessageHeader(result);
                // Checked before reading, so an oversized body is never buffered.
                if (request.getContentLength() > m_maxMsgSize)
                    throw new EEvsIOException("request body too large");
                byte[] body = readBody(request, result);
                HTTPResponse response = new HTTPResponse(conn, 0);
                response.setHTTPRequest(request);
                response.setHeader("Content-Type", CONTENT_TYPE);
                response.setHeader("Cache-Control", "no-cache");
                handle(request, body, response, tcp);
                response.finish(result);
                // Stops after this exchange when either message carries a close header.
                if (request.hasCloseHeader() || response.hasCloseHeader())
                    break;
            }
        }
        catch (EEvsIOException e)
        {
            // Errors and end of stream end only this HTTP connection; tunnel links stay open and
            // can be reached over another one.
            if (DEBUG) debug("Tunnel HTTP connection ends", e);
        }
        // Always closed forcibly, whatever ended the loop.
        try { tcp.close(result, true); } catch (EEvsIOException e) { /* closing anyway */ }
    }

    /**
     * Reads the whole body into memory: in one buffer of the content length, or with no positive
     * length, in 8192-byte pieces.
     */
    private static byte[] readBody(HTTPRequest request, EvsNetworkLinkResult result) throws EEvsIOException
    {
        int length = request.getContentLength();
        // Math.max keeps a negative length from failing the stream's constructor.
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.max(0, length));
        ByteBuffer buf = ByteBuffer.allocate(length > 0 ? length : 8192);
        while (true)
        {
            boolean done = request.readBody(buf, result);
            buf.flip();
            // Copies whatever this pass read, which may be nothing.
            body.write(buf.array(), 0, buf.limit());
            buf.clear();
            if (done)
                return body.toByteArray();
        }
    }

    /**
     * Answers one tunnel request and throws nothing: unknown or closed ids get 410 and unknown
     * paths get 404.
     */
    private void handle(HTTPRequest request, byte[] body, HTTPResponse response, IEvsNetworkLink tcp)
    {
        String path = request.getRequestURI().getPath();
        String seq = request.getHeaderValue(SONIC_HEADER_SEQUENCE_NUMBER);
        // Echoed on every answer; /SC/ReqData replaces it below.
        if (seq != null)
            response.setHeader(SONIC_HEADER_SEQUENCE_NUMBER, seq);
        // The connect path without a ping id opens a new tunnel connection; with one, it is a ping
        // of an existing connection.
        if (path.equals(CONNECT_PATH.getPath()) && request.getHeaderValue(SONIC_HEADER_PING_ID) == null)
        {
            EvsHTTPServerNetworkLink link;
            // The id and the map entry are made under one lock, so two /SC/New requests never
            // share an id.
            synchronized (m_connections)
            {
                String id = Integer.toString(m_nextId++);
                link = new EvsHTTPServerNetworkLink(this, id, tcp);
                m_connections.put(id, link);
            }
            response.setHeader(SONIC_HEADER_CONNECTION_ID, link.m_connectionId);
            response.setHeader(SONIC_HEADER_TUNNELING_PROTOCOL, Integer.toString(TUNNELING_VERSION_7_5));
            response.setHeader(SONIC_HEADER_TUNNELING_PARAMS, TOKEN_SERVER_ID + "=java, "
                + TOKEN_SERVER_VERSION + "=" + com.bradetec.blackbird.Version.getFullVersion() + ", "
                + TOKEN_IDLE_TIMEOUT + "=" + m_idleTimeout + ", " + TOKEN_MAX_MSG_SIZE + "=" + m_maxMsgSize + ", "
                + TOKEN_PIPELINE_ENABLED + "=false");
            // Half the idle timeout and at least 1 ms: 30000 gives 15000.
            response.setHeader(SONIC_HEADER_PING_INTERVAL, Long.toString(Math.max(1, m_idleTimeout / 2)));
            ok(response, null);
            // Queued before the response is sent, so accept may return the link before the client
            // has its id.
            synchronized (m_acceptQueue)
            {
                m_acceptQueue.addLast(link);
                m_acceptQueue.notifyAll();
            }
            return;
        }
        EvsHTTPServerNetworkLink link;
        synchronized (m_connections)
        {
            // a client ping (to the connect path) names its connection in the ping header
            String id = request.getHeaderValue(path.equals(CONNECT_PATH.getPath()) ? SONIC_HEADER_PING_ID : SONIC_HEADER_CONNECTION_ID);
            // Trimmed, so padding in the header still finds the link.
            link = id == null ? null : (EvsHTTPServerNetworkLink) m_connections.get(id.trim());
        }
        // A closed link still answers /SC/Close with 200, so the client's close completes; other
        // requests to it get 410.
        if (link == null || (link.isClosed() && !path.equals(CLOSE_PATH.getPath())))
        {
            status(response, 410, "Gone");
            response.setHeader(SONIC_HEADER_CONNECTION, TOKEN_CONNECTION_CLOSED);
        }
        else if (path.equals(WRITE_DATA_PATH.getPath()))
        {
            link.received(body);
            ok(response, null);
        }
        else if (path.equals(GET_DATA_PATH.getPath()))
        {
            // data responses are numbered one above their request (the client counts them from 2)
            if (seq != null)
                response.setHeader(SONIC_HEADER_SEQUENCE_NUMBER, Integer.toString(request.getHeaderAsInt(SONIC_HEADER_SEQUENCE_NUMBER) + 1));
            // Holds the request up to half the idle timeout, the same as the ping interval, at
            // least 1 ms.
            byte[] data = link.takeOutput(Math.max(1, m_idleTimeout / 2));
            if (data != null)
                ok(response, data);
            else if (link.isClosed())
            {
                status(response, 410, "Gone");
                response.setHeader(SONIC_HEADER_CONNECTION, TOKEN_CONNECTION_CLOSED);
            }
            else
                status(response, 204, "No Content");
        }
        else if (path.equals(CLOSE_PATH.getPath()) || path.equals(KEEP_ALIVE_PATH.getPath()) || path.equals(CONNECT_PATH.getPath()))
        {
            // Keep-alives and pings only get 200; /SC/Close also shuts the link down, but it stays
            // in the map until its own close, so later requests get 410.
            if (path.equals(CLOSE_PATH.getPath()))
                link.shutdown();
            ok(response, null);
        }
        else
            status(response, 404, "Not Found");
    }

    /**
     * A null body becomes an empty one, so every 200 carries a body, possibly of length 0.
     */
    private static void ok(HTTPResponse response, byte[] body)
    {
        status(response, 200, "OK");
        response.setBody(ByteBuffer.wrap(body == null ? new byte[0] : body));
    }

    private static void status(HTTPResponse response, int code, String reason)
    {
        response.setStatusCode((short) code);
        response.setReasonPhrase(reason);
    }

    // ---- tunnel connection side ----

    private synchronized boolean isClosed() { return m_closed; }

    /**
     * An empty body adds nothing but still wakes waiters, which then check their deadline and the
     * closed flag again.
     */
    private synchronized void received(byte[] data)
    {
        if (data.length > 0)
            m_in.addLast(ByteBuffer.wrap(data));
        notifyAll();
    }

    /** Waits up to ms for written data; gives what is queued (up to the message size), or null. */
    private synchronized byte[] takeOutput(long ms)
    {
        // Called on a request thread while holding this link's monitor, which wait gives up
        // meanwhile.
        long end = System.currentTimeMillis() + ms;
        while (m_out.isEmpty() && !m_closed)
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            // An interrupt gives null, so the request is answered with 204, or 410 if the link is
            // closed.
            try { wait(left); } catch (InterruptedException e) { return null; }
        }
        // Closed with nothing queued: null, and the caller answers 410.
        if (m_out.isEmpty())
            return null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Takes whole buffers plus part of the one that crosses the limit; the rest stays queued.
        // With a 1048576 limit and two 600000-byte buffers, this poll takes 600000 and 448576
        // bytes.
        while (!m_out.isEmpty() && data.size() < m_maxMsgSize)
        {
            Object[] w = (Object[]) m_out.getFirst();
            ByteBuffer b = (ByteBuffer) w[0];
            int n = Math.min(b.remaining(), m_maxMsgSize - data.size());
            byte[] chunk = new byte[n];
            b.get(chunk);
            data.write(chunk, 0, n);
            if (!b.hasRemaining())
            {
                m_out.removeFirst();
                // The listener runs with this link's monitor held, so it must not wait on a thread
                // that needs that monitor.
                if (w[1] != null)
                    ((IEvsAsyncWriteListener) w[1]).onAsyncWriteComplete(b);
            }
        }
        // Wakes write, which waits for m_out to empty.
        notifyAll();
        return data.toByteArray();
    }

    private synchronized void shutdown()
    {
        // Queued input stays readable: read gives -1 only once it is used up. addWrite fails from
        // now on.
        m_closed = true;
        notifyAll();
    }

    /**
     * Tunnel links always block: read, accept and write wait on monitors instead of reporting ops
     * in the result.
     */
    public boolean isBlocking() { return true; }

    /**
     * Bounds read and accept; 0 or less waits without limit. write ignores it.
     */
    public synchronized void setSOTimeout(int timeout) { m_soTimeout = timeout; }

    public synchronized int getSOTimeout() { return m_soTimeout; }

    /**
     * A tunnel link is already connected when accept returns it; the listening link cannot
     * connect.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
    {
        if (m_server == null)
            throw new EEvsIOException(prAccessor.getString("Illegal State in Link Connect"), null);
        return true;
    }

    /** Waits (up to the SO timeout) for the next tunnel connection. */
    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // Only the listening link accepts; a tunnel link throws.
        if (m_server != null)
            throw new EEvsIOException(prAccessor.getString("Accept not supported for client link"), null);
        synchronized (m_acceptQueue)
        {
            // With no SO timeout the deadline is Long.MAX_VALUE; the 1000 ms wake-ups check
            // whether the listener has been closed.
            long end = m_soTimeout > 0 ? System.currentTimeMillis() + m_soTimeout : Long.MAX_VALUE;
            while (m_acceptQueue.isEmpty())
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                try { m_acceptQueue.wait(Math.min(left, 1000)); }
                catch (InterruptedException e) { throw new EEvsIOException("accept interrupted", e); }
                // Checked after every wake-up, so close, which notifies the queue, ends a waiting
                // accept with an exception.
                if (m_listener.getServerChannel() == null || !m_listener.getServerChannel().isOpen())
                    throw new EEvsIOException(prAccessor.getString("Link has been closed."));
            }
            return (IEvsNetworkLink) m_acceptQueue.removeFirst();
        }
    }

    /**
     * Times out with an exception rather than returning 0, as the link always blocks.
     */
    public synchronized int read(ByteBuffer dst, EvsNetworkLinkResult result) throws EEvsIOException
    {
        long end = m_soTimeout > 0 ? System.currentTimeMillis() + m_soTimeout : Long.MAX_VALUE;
        while (m_in.isEmpty())
        {
            // Queued data is always delivered before end of stream is reported.
            if (m_closed)
                return -1;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                throw new EEvsIOException("read timed out");
            try { wait(Math.min(left, 1000)); }
            catch (InterruptedException e) { throw new EEvsIOException("read interrupted", e); }
        }
        int n = 0;
        // Copies across buffers until dst is full; a partly read buffer stays first, with its
        // position advanced.
        while (!m_in.isEmpty() && dst.hasRemaining())
        {
            ByteBuffer b = (ByteBuffer) m_in.getFirst();
            int k = Math.min(b.remaining(), dst.remaining());
            // A duplicate with a narrowed limit copies only k bytes without changing b's limit.
            ByteBuffer part = b.duplicate();
            part.limit(part.position() + k);
            dst.put(part);
            b.position(b.position() + k);
            n += k;
            if (!b.hasRemaining())
                m_in.removeFirst();
        }
        return n;
    }

    public synchronized void addWrite(ByteBuffer src, IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        if (m_closed || m_server == null)
            throw new EEvsIOException(prAccessor.getString("write"), null);
        // Kept, not copied; /SC/ReqData polls consume it by moving its position.
        m_out.addLast(new Object[] { src, listener });
        notifyAll();
    }

    /** Waits until the client has fetched everything written. */
    public synchronized boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // Sends nothing itself: waits without limit until polls have taken every buffer, and
        // throws if the link closes first.
        while (!m_out.isEmpty())
        {
            if (m_closed)
                throw new EEvsIOException(prAccessor.getString("Link has been closed."));
            try { wait(1000); }
            catch (InterruptedException e) { throw new EEvsIOException("write interrupted", e); }
        }
        return true;
    }

    /**
     * Listening link: closes the listener, shuts down every tunnel link and wakes accept. Tunnel
     * link: unless immediate, first waits for the client to take what was written.
     */
    public boolean close(EvsNetworkLinkResult result, boolean immediate) throws EEvsIOException
    {
        if (m_server == null)
        {
            // Closed before accept is woken, so its channel check finds it closed.
            m_listener.close(result, true);
            synchronized (m_connections)
            {
                // These links stay in the map; only their own close removes them.
                for (Object l : m_connections.values())
                    ((EvsHTTPServerNetworkLink) l).shutdown();
            }
            synchronized (m_acceptQueue) { m_acceptQueue.notifyAll(); }
            return true;
        }
        if (!immediate)
            write(result);
        // Shut down before removal, so a request still holding the link sees it closed.
        shutdown();
        synchronized (m_server.m_connections)
        {
            m_server.m_connections.remove(m_connectionId);
        }
        return true;
    }

    /**
     * Half the idle timeout, 15000 ms for the default 30000.
     */
    public long getKeepAlive() { return m_idleTimeout / 2; }
    public int getRemotePort() { return m_remotePort; }
    public InetAddress getRemoteInetAddress() { return m_remoteAddress; }
    /**
     * Tunnel links report the address of the server's listener.
     */
    public int getLocalPort() { return (m_server == null ? this : m_server).m_listener.getLocalPort(); }
    public InetAddress getLocalInetAddress() { return (m_server == null ? this : m_server).m_listener.getLocalInetAddress(); }
    /**
     * No channel: tunnel traffic is moved by the request threads, not by a selector.
     */
    public SelectableChannel getChannel() { return null; }
    public SelectableChannel getServerChannel() { return m_server == null ? m_listener.getServerChannel() : null; }

    public String toString()
    {
        return "EvsHTTPServerNetworkLink[" + (m_server == null ? "listening on " + getLocalPort() : "connection " + m_connectionId) + "]";
    }
}
