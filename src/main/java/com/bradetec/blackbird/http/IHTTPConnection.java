package com.bradetec.blackbird.http;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

import java.net.InetAddress;
import java.nio.channels.SelectableChannel;

/**
 * An HTTP connection over a network link, carrying messages both ways.
 */
public interface IHTTPConnection
{
    public void reset();
    public void setNetworkLink(IEvsNetworkLink link);
    public Object getTransport();
    public IEvsNetworkLink getNetworkLink();
    public SelectableChannel getChannel();
    public int getRemotePort();
    public InetAddress getRemoteInetAddress();
    public int getLocalPort();
    public InetAddress getLocalInetAddress();
    /**
     * These take a link result. On an unfinished operation it tells what the call waits for, and
     * the call is repeated once that is ready.
     */
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException;
    public boolean close(EvsNetworkLinkResult result) throws EEvsIOException;
    public boolean write(EvsNetworkLinkResult result) throws EEvsIOException;
    /**
     * Data already read but not yet taken by a message.
     */
    public boolean hasReadDataBuffered();
    public boolean commitBufferedData(IEvsAsyncWriteListener listener) throws EEvsIOException;
    public int getRequestedHttpDataReserve();
}
