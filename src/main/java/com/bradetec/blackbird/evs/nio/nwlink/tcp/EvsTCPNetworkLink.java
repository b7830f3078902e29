package com.bradetec.blackbird.evs.nio.nwlink.tcp;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * A TCP link on NIO channels. Mode 0 listens on the configured local address and port; other
 * modes connect to the configured remote address and port, or wrap an accepted channel. With
 * blocking I/O configured, every operation completes (reads honour the SO timeout); otherwise
 * the channels are non-blocking and the result tells what an unfinished operation waits for.
 */
public class EvsTCPNetworkLink extends EvsNetworkLink
{
    private final boolean m_blocking;
    private ServerSocketChannel m_server = null;
    private SocketChannel m_channel = null;
    private InputStream m_blockingIn = null;
    private final LinkedList m_writes = new LinkedList();
    private boolean m_closed = false;

    /**
     * An accepted SocketChannel is wrapped whatever the mode. Mode 0 without one binds a listening
     * server channel. Any other mode leaves both channels null until connect opens the client
     * channel.
     */
    public EvsTCPNetworkLink(int mode, SelectableChannel channel, INetworkLinkConfig config) throws EEvsIOException
    {
        super(config);
        m_blocking = config.getBlockingIO();
        try
        {
            if (channel instanceof SocketChannel)
            {
                m_channel = (SocketChannel) channel;
                setUp(m_channel);
            }
            else if (mode == 0)
            {
                m_server = ServerSocketChannel.open();
                String local = config.getLocalInterfaceAddress();
                // A null or empty local address binds the wildcard address, so the link listens on
                // every interface.
                InetAddress addr = local == null || local.length() == 0 ? null : LINK_INTERCEPTOR.getInetAddressByName(local);
                // This must come before bind to take effect. It lets the port be bound again while
                // an earlier socket on it still lingers after close.
                m_server.socket().setReuseAddress(true);
                m_server.socket().bind(new InetSocketAddress(addr, config.getLocalPort()), config.getTCPServerBackLog());
                // This is set after bind. When non-blocking, accept returns null whenever no
                // connection is waiting.
                m_server.configureBlocking(m_blocking);
            }
        }
        catch (IOException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    /**
     * Every client channel, whether accepted or opened by connect, gets the same options from the
     * configuration.
     */
    private void setUp(SocketChannel ch) throws IOException
    {
        ch.configureBlocking(m_blocking);
        ch.socket().setTcpNoDelay(m_config.getTCPNoDelay());
        ch.socket().setKeepAlive(m_config.getTCPKeelAlive());
        // A timeout of zero or less leaves the socket's own setting unchanged.
        if (m_config.getSocketSoTimeout() > 0)
            ch.socket().setSoTimeout(m_config.getSocketSoTimeout());
    }

    public boolean isBlocking() { return m_blocking; }

    /**
     * This applies to the client channel if there is one, otherwise to the server socket. With
     * neither, it does nothing. In blocking mode, reads honour it through the socket's stream.
     */
    public void setSOTimeout(int timeout) throws EEvsIOException
    {
        try
        {
            if (m_channel != null)
                m_channel.socket().setSoTimeout(timeout);
            else if (m_server != null)
                m_server.socket().setSoTimeout(timeout);
        }
        catch (IOException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    public int getSOTimeout() throws EEvsIOException
    {
        try
        {
            // This returns 0 when neither channel exists yet.
            return m_channel != null ? m_channel.socket().getSoTimeout() : m_server != null ? m_server.socket().getSoTimeout() : 0;
        }
        catch (IOException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    private void checkOpen() throws EEvsIOException
    {
        if (m_closed)
            throw new EEvsIOException("closed");
    }

    /**
     * False while a non-blocking connect is still under way (the result then waits for
     * OP_CONNECT): reads and writes may be asked for before the connect is done.
     */
    private boolean connected(EvsNetworkLinkResult result) throws IOException
    {
        // Only a non-blocking connect can still be pending here. Callers ensure that m_channel is
        // not null.
        if (m_channel.isConnectionPending() && !m_channel.finishConnect())
        {
            result.block(m_channel, SelectionKey.OP_CONNECT);
            return false;
        }
        return true;
    }

    /**
     * The first call opens the channel and starts the connect. It returns true at once when the
     * connect completes, as it does with blocking I/O. Later calls finish a pending connect. On
     * false, the result waits for OP_CONNECT.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException
    {
        checkOpen();
        try
        {
            if (m_channel == null)
            {
                m_channel = SocketChannel.open();
                setUp(m_channel);
                InetAddress addr = LINK_INTERCEPTOR.getInetAddressByName(m_config.getRemoteInterfaceAddress());
                if (m_channel.connect(new InetSocketAddress(addr, m_config.getRemotePort())))
                    return true;
            }
            else if (m_channel.isConnected())
                return true;
            else if (m_channel.finishConnect())
                return true;
            result.block(m_channel, SelectionKey.OP_CONNECT);
            return false;
        }
        catch (IOException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException
    {
        checkOpen();
        if (m_server == null)
            throw new EEvsIOException("Accept not supported for client link");
        try
        {
            // A non-blocking server returns null when no connection is waiting.
            SocketChannel ch = m_server.accept();
            if (ch == null)
            {
                result.block(m_server, SelectionKey.OP_ACCEPT);
                return null;
            }
            // The accepted link shares this listener's configuration, and setUp gives its socket
            // the same options.
            return new EvsTCPNetworkLink(1, ch, m_config);
        }
        catch (IOException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    public int read(ByteBuffer dst, EvsNetworkLinkResult result) throws EEvsIOException
    {
        checkOpen();
        if (m_channel == null)
            throw new EEvsIOException("not connected");
        try
        {
            if (m_blocking)
            {
                // the channel's own read ignores the SO timeout; its socket's stream honours it
                if (m_blockingIn == null)
                    m_blockingIn = m_channel.socket().getInputStream();
                // A call reads at most 64 KiB and never more than dst has room for. With dst full,
                // the array is empty and read returns 0.
                byte[] b = new byte[Math.min(dst.remaining(), 65536)];
                int n = m_blockingIn.read(b);
                if (n > 0)
                    dst.put(b, 0, n);
                // The value is -1 at end of stream, as with the channel.
                return n;
            }
            // While the connect is pending, this returns 0 and the result waits for OP_CONNECT.
            if (!connected(result))
                return 0;
            int n = m_channel.read(dst);
            // 0 means no data yet, so wait for OP_READ. At end of stream the value is -1 and
            // nothing is blocked.
            if (n == 0)
                result.block(m_channel, SelectionKey.OP_READ);
            return n;
        }
        catch (SocketTimeoutException e)
        {
            throw new EEvsIOException("read timed out", e);
        }
        catch (IOException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    /**
     * Buffers go out in the order added, on later calls to write. The listener may be null.
     */
    public synchronized void addWrite(ByteBuffer src, IEvsAsyncWriteListener listener) throws EEvsIOException
    {
        checkOpen();
        m_writes.add(new Object[] { src, listener });
    }

    /**
     * Drains the queue in order and returns true once it is empty. The lock is held only around
     * queue access, so addWrite may run while the channel writes.
     */
    public boolean write(EvsNetworkLinkResult result) throws EEvsIOException
    {
        checkOpen();
        try
        {
            // With no channel, this returns false without setting anything to wait for.
            if (m_channel == null || !connected(result))
                return false;
            while (true)
            {
                Object[] w;
                synchronized (this)
                {
                    if (m_writes.isEmpty())
                        return true;
                    w = (Object[]) m_writes.getFirst();
                }
                ByteBuffer buf = (ByteBuffer) w[0];
                m_channel.write(buf);
                // The entry stays at the head, and the next call resumes from the buffer's
                // position.
                if (buf.hasRemaining())
                {
                    result.block(m_channel, SelectionKey.OP_WRITE);
                    return false;
                }
                synchronized (this)
                {
                    m_writes.removeFirst();
                }
                // The listener is called after the entry is removed, with the lock no longer held.
                if (w[1] != null)
                    ((IEvsAsyncWriteListener) w[1]).onAsyncWriteComplete(buf);
            }
        }
        catch (IOException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
    }

    /**
     * A second close returns true. Without force, queued writes are flushed first. False means
     * they have not all gone out, and the result waits for OP_WRITE. Force drops them.
     */
    public boolean close(EvsNetworkLinkResult result, boolean force) throws EEvsIOException
    {
        if (m_closed)
            return true;
        if (!force && m_channel != null && !write(result))
            return false;
        // This is set before the channels are closed, so later calls fail checkOpen even if
        // closing throws.
        m_closed = true;
        try
        {
            if (m_channel != null)
                m_channel.close();
            if (m_server != null)
                m_server.close();
        }
        catch (IOException e)
        {
            throw new EEvsIOException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * These return -1 or null when there is no client channel, as on a listening link.
     */
    public int getRemotePort() { return m_channel == null ? -1 : m_channel.socket().getPort(); }
    public InetAddress getRemoteInetAddress() { return m_channel == null ? null : m_channel.socket().getInetAddress(); }
    public int getLocalPort() { return m_channel != null ? m_channel.socket().getLocalPort() : m_server != null ? m_server.socket().getLocalPort() : -1; }
    public InetAddress getLocalInetAddress() { return m_channel != null ? m_channel.socket().getLocalAddress() : m_server != null ? m_server.socket().getInetAddress() : null; }
    /**
     * This is null on a listening link; use getServerChannel there.
     */
    public SelectableChannel getChannel() { return m_channel; }
    public SelectableChannel getServerChannel() { return m_server; }
    public int getRequestedHeaderReserve() { return 0; }
    public int getRequestedTrailerReserve() { return 0; }
    public long getKeepAlive() { return 0; }

    public String toString()
    {
        return "EvsTCPNetworkLink[" + (m_channel != null ? m_channel : m_server) + "]";
    }
}
