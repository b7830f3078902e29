package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

/**
 * A network link (TCP, HTTP tunnel...). A blocking link finishes each operation before
 * returning; a non-blocking one returns false (or 0 bytes) and says in the result what it waits
 * for. Writes are queued with addWrite and pushed with write.
 */
public interface IEvsNetworkLink
{
    public boolean isBlocking();

    public INetworkLinkConfig getNetworkLinkConfig();

    public void setSOTimeout(int timeout) throws EEvsIOException;

    public int getSOTimeout() throws EEvsIOException;

    /**
     * True once connected; a non-blocking link returns false and records in result what it waits
     * for.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException;

    /** Server links: the next connection, or null when none is waiting. */
    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException;

    /** Bytes read into dst, 0 when none are available yet, -1 at end of stream. */
    public int read(ByteBuffer dst, EvsNetworkLinkResult result) throws EEvsIOException;

    /**
     * The link keeps src itself, not a copy, so callers must leave it alone until the listener is
     * told.
     */
    public void addWrite(ByteBuffer src, IEvsAsyncWriteListener listener) throws EEvsIOException;

    /** Writes queued buffers; true when none is left. */
    public boolean write(EvsNetworkLinkResult result) throws EEvsIOException;

    /**
     * With force, queued writes are not flushed; false means close must be called again once the
     * result's ops are ready.
     */
    public boolean close(EvsNetworkLinkResult result, boolean force) throws EEvsIOException;

    public int getRemotePort();

    public InetAddress getRemoteInetAddress();

    public int getLocalPort();

    public InetAddress getLocalInetAddress();

    /**
     * May be null, as for the HTTP tunnel links, which have no channel of their own.
     */
    public SelectableChannel getChannel();

    public SelectableChannel getServerChannel();

    /** Bytes the link would like free in front of / after each buffer given to addWrite. */
    public int getRequestedHeaderReserve();

    public int getRequestedTrailerReserve();

    /** The keep-alive interval in ms (0: none). */
    public long getKeepAlive();
}
