package com.bradetec.blackbird.evs.nio.nwlink.ssl;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.tcp.EvsTCPNetworkLink;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * An SSL link: a TCP link whose bytes go through an SSLEngine, blocking or not as the TCP link
 * is. The handshake runs on connect, or on the first read or write. Keys and trust come from
 * CONTEXT, by default the JDK's default SSLContext (javax.net.ssl.keyStore, trustStore...).
 */
public class EvsSSLNetworkLink extends EvsNetworkLink
{
    /** The SSL context of new links; null: SSLContext.getDefault(). */
    public static SSLContext CONTEXT = null;

    private final EvsTCPNetworkLink m_tcp;
    private final SSLEngine m_engine;
    /**
     * m_netIn and m_appIn are kept flipped, ready to read, between calls; each use compacts and
     * flips them back.
     */
    private ByteBuffer m_netIn;
    private ByteBuffer m_appIn;
    private final LinkedList m_writes = new LinkedList();
    /**
     * Set when unwrap reports CLOSED or the TCP link reads end of stream.
     */
    private boolean m_eof = false;

    public EvsSSLNetworkLink(int mode, SelectableChannel channel, INetworkLinkConfig config) throws EEvsIOException
    {
        // Client mode only when connecting out; a listening link or an already connected channel
        // gives a server-mode engine.
        this(new EvsTCPNetworkLink(mode, channel, config), mode != 0 && channel == null, config);
    }

    private EvsSSLNetworkLink(EvsTCPNetworkLink tcp, boolean client, INetworkLinkConfig config) throws EEvsIOException
    {
        super(config);
        m_tcp = tcp;
        try
        {
            // Read at construction, so setting CONTEXT later affects only new links.
            SSLContext ctx = CONTEXT != null ? CONTEXT : SSLContext.getDefault();
            // Client engines get the remote host and port, which the host-name check below needs.
            m_engine = client ? ctx.createSSLEngine(config.getRemoteInterfaceAddress(), config.getRemotePort()) : ctx.createSSLEngine();
        }
        catch (Exception e)
        {
            // Covers NoSuchAlgorithmException from getDefault and any failure creating the engine.
            throw new EEvsIOException(e.getMessage(), e);
        }
        m_engine.setUseClientMode(client);
        if (client)
        {
            SSLParameters params = m_engine.getSSLParameters();
            // The server's certificate must match the remote host name as for HTTPS; a mismatch
            // fails the handshake.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            m_engine.setSSLParameters(params);
        }
        // Buffers start at the session's sizes; the flip leaves them empty and ready to read.
        int packet = m_engine.getSession().getPacketBufferSize();
        m_netIn = ByteBuffer.allocate(packet);
        m_netIn.flip();
        m_appIn = ByteBuffer.allocate(m_engine.getSession().getApplicationBufferSize());
        m_appIn.flip();
    }

    public boolean isBlocking() { return m_tcp.isBlocking(); }
    public void setSOTimeout(int timeout) throws EEvsIOException { m_tcp.setSOTimeout(timeout); }
    public int getSOTimeout() throws EEvsIOException { return m_tcp.getSOTimeout(); }

    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // The handshake starts only after TCP connects; false from either means call again once
        // the result's ops are ready.
        return m_tcp.connect(result) && handshake(result);
    }

    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException
    {
        EvsTCPNetworkLink tcp = (EvsTCPNetworkLink) m_tcp.accept(result);
        // Accepted links share this link's config, run in server mode and take CONTEXT as it is at
        // accept time.
        return tcp == null ? null : new EvsSSLNetworkLink(tcp, false, m_config);
    }

    /** Sends the engine's records; false while the TCP link cannot take them all. */
    private boolean wrap(ByteBuffer app, EvsNetworkLinkResult result) throws EEvsIOException
    {
        // Each call wraps what the engine takes in one step; callers loop while app has bytes
        // left.
        try
        {
            ByteBuffer net = ByteBuffer.allocate(m_engine.getSession().getPacketBufferSize());
            SSLEngineResult r = m_engine.wrap(app, net);
            net.flip();
            // Empty output is not queued.
            if (net.hasRemaining())
                m_tcp.addWrite(net, null);
            // An engine closed for output cannot send the data that is left.
            if (r.getStatus() == SSLEngineResult.Status.CLOSED && app.hasRemaining())
                throw new EEvsIOException("closed");
            // True only when the TCP link's whole queue, this record included, is written.
            return m_tcp.write(result);
        }
        catch (SSLException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    /** Decrypts what has come in; false when more bytes are needed and none are there yet. */
    private boolean unwrap(EvsNetworkLinkResult result) throws EEvsIOException
    {
        try
        {
            while (true)
            {
                // Compacted to take output, then flipped back even when unwrap throws, so it stays
                // ready to read.
                m_appIn.compact();
                SSLEngineResult r;
                try
                {
                    r = m_engine.unwrap(m_netIn, m_appIn);
                }
                finally
                {
                    m_appIn.flip();
                }
                switch (r.getStatus())
                {
                    case OK:
                        // One record or handshake step done; callers check the handshake status or
                        // the data themselves.
                        return true;
                    case CLOSED:
                        m_eof = true;
                        return true;
                    case BUFFER_OVERFLOW:
                        // Holds the unread plaintext plus a full application buffer, then retries
                        // the same record.
                        ByteBuffer bigger = ByteBuffer.allocate(m_appIn.remaining() + m_engine.getSession().getApplicationBufferSize());
                        bigger.put(m_appIn).flip();
                        m_appIn = bigger;
                        continue;
                    default: // BUFFER_UNDERFLOW: read more
                        // No full record yet: make room and read more from TCP.
                        m_netIn.compact();
                        if (!m_netIn.hasRemaining())
                        {
                            // The buffer is full of an incomplete record, so it doubles: 1000
                            // bytes become 2000.
                            ByteBuffer larger = ByteBuffer.allocate(m_netIn.capacity() * 2);
                            // Leaves larger in write mode holding the bytes, as m_netIn is after
                            // compact, for the read below.
                            m_netIn.flip();
                            larger.put(m_netIn);
                            m_netIn = larger;
                        }
                        int n;
                        try
                        {
                            n = m_tcp.read(m_netIn, result);
                        }
                        finally
                        {
                            // Flipped back even on failure, so m_netIn stays ready for unwrap.
                            m_netIn.flip();
                        }
                        // End of stream counts as a close; callers see it through m_eof.
                        if (n < 0)
                        {
                            m_eof = true;
                            return true;
                        }
                        // Nothing there yet on a non-blocking link; the result says what to wait
                        // for.
                        if (n == 0)
                            return false;
                }
            }
        }
        catch (SSLException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    /**
     * Drives the handshake until it is done or must wait on TCP; true once done and every record
     * is sent.
     */
    private boolean handshake(EvsNetworkLinkResult result) throws EEvsIOException
    {
        try
        {
            // Returns at once when no handshake is running and the session is valid; every read
            // and write comes through here via connect.
            if (m_engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && m_engine.getSession().isValid())
                return true;
            m_engine.beginHandshake();
        }
        catch (SSLException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
        while (true)
        {
            switch (m_engine.getHandshakeStatus())
            {
                case NEED_WRAP:
                    // An empty source: the engine only produces handshake records.
                    if (!wrap(ByteBuffer.allocate(0), result))
                        return false;
                    break;
                case NEED_UNWRAP:
                case NEED_UNWRAP_AGAIN:
                    if (!unwrap(result))
                        return false;
                    // A close before the handshake ends is an error, not an end of stream.
                    if (m_eof)
                        throw new EEvsEOFException("Connection closed during the SSL handshake", null);
                    break;
                case NEED_TASK:
                    // Delegated tasks run on the calling thread, blocking it even on a
                    // non-blocking link.
                    for (Runnable t; (t = m_engine.getDelegatedTask()) != null; )
                        t.run();
                    break;
                default:
                    // Handshake over: flush the last records before reporting done.
                    return m_tcp.write(result);
            }
        }
    }

    public int read(ByteBuffer dst, EvsNetworkLinkResult result) throws EEvsIOException
    {
        // 0 while the handshake or TCP is still waiting; -1 only after the peer closed and all
        // plaintext has been read.
        if (!connect(result))
            return 0;
        // Plaintext left from earlier records is served before end of stream.
        while (!m_appIn.hasRemaining())
        {
            if (m_eof)
                return -1;
            if (!unwrap(result))
                return 0;
        }
        // Copies what fits; the rest stays in m_appIn for the next read.
        int n = Math.min(dst.remaining(), m_appIn.remaining());
        ByteBuffer part = m_appIn.duplicate();
        part.limit(part.position() + n);
        dst.put(part);
        m_appIn.position(m_appIn.position() + n);
        return n;
    }

    public synchronized void addWrite(ByteBuffer src, IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        // Only queues, under this monitor, so it may run on a different thread than write.
        m_writes.add(new Object[] { src, listener });
    }

    /** Encrypts the queued buffers (each is complete once handed to the TCP link) and sends. */
    public boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {
        // Wraps queued buffers in order; false means call again once the result's ops are ready.
        if (!connect(result))
            return false;
        while (true)
        {
            Object[] w;
            // The lock covers only the queue, not the wrapping, so addWrite is never held up by
            // the network.
            synchronized (this)
            {
                if (m_writes.isEmpty())
                    return m_tcp.write(result);
                w = (Object[]) m_writes.getFirst();
            }
            ByteBuffer b = (ByteBuffer) w[0];
            while (b.hasRemaining())
                if (!wrap(b, result) && b.hasRemaining())
                    return false;
            synchronized (this)
            {
                m_writes.removeFirst();
            }
            // Called outside the lock, with b fully consumed.
            if (w[1] != null)
                ((IEvsAsyncWriteListener) w[1]).onAsyncWriteComplete(b);
        }
    }

    public boolean close(EvsNetworkLinkResult result, boolean force) throws EEvsIOException
    {
        boolean queued;
        synchronized (this)
        {
            queued = !m_writes.isEmpty();
        }
        // A gentle close flushes queued writes first; false means call close again once the
        // result's ops are ready.
        if (!force && queued && !write(result))
            return false;
        if (!force && !m_engine.isOutboundDone())
        {
            // Sends close_notify to the peer; a forced close skips this and closes TCP at once.
            m_engine.closeOutbound();
            // A failure sending close_notify does not stop the TCP close.
            try { wrap(ByteBuffer.allocate(0), result); } catch (EEvsIOException e) { /* closing anyway */ }
        }
        return m_tcp.close(result, force);
    }

    public int getRemotePort() { return m_tcp.getRemotePort(); }
    public InetAddress getRemoteInetAddress() { return m_tcp.getRemoteInetAddress(); }
    public int getLocalPort() { return m_tcp.getLocalPort(); }
    public InetAddress getLocalInetAddress() { return m_tcp.getLocalInetAddress(); }
    public SelectableChannel getChannel() { return m_tcp.getChannel(); }
    public SelectableChannel getServerChannel() { return m_tcp.getServerChannel(); }
    /**
     * No reserve asked for: records are built in buffers of their own.
     */
    public int getRequestedHeaderReserve() { return 0; }
    public int getRequestedTrailerReserve() { return 0; }
    /**
     * 0: this link sends no keep-alives of its own.
     */
    public long getKeepAlive() { return 0; }
}
